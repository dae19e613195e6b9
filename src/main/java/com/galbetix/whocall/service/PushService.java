package com.galbetix.whocall.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started at boot by OnBootReceiver. A sticky started service keeps the process, and with it the
 * call listener registered at boot, alive; the system restarts it if it is killed.
 */
public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("WhoCallingPushService", "PushService started");
        return START_STICKY;
    }
}
