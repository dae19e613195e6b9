// Stand-in for the device's hidden telephony interface: not the real com.android.internal.telephony.ITelephony.
// It exists only so CallStateListener compiles (android-all 35's ITelephony has no endCall()); on a device
// the platform's own class is used.
package com.android.internal.telephony;

/**
 * The one call CallStateListener makes on the telephony service it gets by reflection.
 */
public interface ITelephony {

    /**
     * Ends the current call.
     */
    void endCall();
}
