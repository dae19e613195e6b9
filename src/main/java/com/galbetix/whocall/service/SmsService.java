/*
 * Records one blocked SMS per start request and optionally notifies the user. onStartCommand takes
 * the sender and text from the intent extras and stores them as a type 1 block-history entry.
 * Depending on the block_notification preference, it then either posts a notification or stops
 * itself at once; showNotification stops the service after posting.
 */
package com.galbetix.whocall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.database.BlockHistoryManager;
import com.galbetix.whocall.dto.BlockHistoryDBEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsService extends Service {

    /**
     * Sender from the latest request; showNotification reads it for the notification text and
     * ticker.
     */
    private String from;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent, and that case
        // is skipped here.
        if (intent != null) {
            from = intent.getExtras().getString("from");
            String content = intent.getExtras().getString("content");
            addToHistory(from, content);
            SharedPreferences preference = getSharedPreferences("WhoCallingPreferences", MODE_PRIVATE);
            int showNotification = preference.getInt("block_notification", 0);
            // A block_notification value of 1 turns notifications on; the default of 0 leaves them
            // off.
            if (showNotification == 1) {
                showNotification();
            } else {
                stopSelf();
            }
        }

        return START_STICKY;
    }

    private void addToHistory(String phone, String content) {
        BlockHistoryDBEntity entity = new BlockHistoryDBEntity();
        SimpleDateFormat s = new SimpleDateFormat("MM/dd HH:mm");
        String currentTime = s.format(new Date());
        entity.setPhone(phone);
        entity.setDate(currentTime);
        // Type 1 marks a blocked SMS, which is the only kind of entry given content here; the
        // insert result is ignored.
        entity.setType(1);
        entity.setContent(content);
        BlockHistoryManager.add(entity);
    }

    private void showNotification() {

        Intent activityIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a new task, clearing any activities above
        // an existing instance.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Context context = getApplicationContext();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(getString(R.string.an_sms_blocked));
        builder.setContentText(from).setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);
        builder.setTicker(String.format(getString(R.string.an_sms_has_been_blocked), from));

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // All of this app's notifications are cleared and the same fixed id as blocked calls is
        // reused, so only the latest blocked call or message stays listed.
        notificationManager.cancelAll();

        // On Lollipop and later, the white icon replaces the small icon set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_white).setAutoCancel(true);
        }

        Notification notification = builder.build();
        notificationManager.notify(R.drawable.logo, notification);
        // The service stops once the notification is shown; without one, onStartCommand stops it.
        stopSelf();
    }


}
