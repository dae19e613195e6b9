// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget;

import android.util.Log;

/**
 * The SDK's log: info and debug lines under one tag.
 */
public final class Tracer {

    private static final String TAG = "AdSdk";

    private Tracer() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
