/*
 * On each broadcast it receives, registers a new CallStateListener for call-state changes and
 * starts PushService, so call blocking and the caller popup run without the app being opened
 * first.
 */
package com.galbetix.whocall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SMS", "OnBootReceiver");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new CallStateListener(context), PhoneStateListener.LISTEN_CALL_STATE);

        Intent serviceLauncher = new Intent(context, PushService.class);
        context.startService(serviceLauncher);
        Log.v("WhoCallingPushService", "Service loaded while device boot.");
    }
}
