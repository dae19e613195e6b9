/*
 * Watches telephony call-state changes and, for each change, decides whether to end the incoming
 * call and whether to show or hide the caller popup. onCallStateChanged tests the number against
 * the blocklist and three preference-driven rules. On a match, blockCall ends the call through the
 * hidden ITelephony interface, records it in the block history if the phone was ringing, and may
 * post a notification. The popup is IncomingCallService, and the intent that started it is kept in
 * a field so later states can stop the same service.
 */
package com.galbetix.whocall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.BlockHistoryManager;
import com.galbetix.whocall.database.BlockManager;
import com.galbetix.whocall.dto.BlockHistoryDBEntity;
import com.galbetix.whocall.util.PrefUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallStateListener extends PhoneStateListener {

    private Context mContext;
    private Intent intent;

    public CallStateListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // The blocklist, country, first-digits and unknown-caller rules are alternatives, so at most
        // one of them ends the call.
        if (BlockManager.getBlockCallListString().contains(incomingNumber)) {
            blockCall(state, incomingNumber);
        } else if (PrefUtils.getPrefInt(mContext, "block_by_country") == 0
                && incomingNumber.startsWith(
                PrefUtils.getPrefString(mContext, "country_code"))) {
                blockCall(state, incomingNumber);
        } else if (PrefUtils.getPrefInt(mContext, "block_by_first") == 0
                && AppInfo.trimPhoneNumber(incomingNumber).startsWith(
                PrefUtils.getPrefString(mContext, "first_digits")) ){
            blockCall(state, incomingNumber);
        } else if (PrefUtils.getPrefInt(mContext, "block_unknown") == 0
                && !TextUtils.isEmpty(incomingNumber)
                && !BlockManager.contactExists(mContext, incomingNumber)){
               blockCall(state, incomingNumber);
        }
        // This runs for every state, whether or not a block was attempted, and always after
        // blockCall.
        showBlockingNotification(state, incomingNumber);
    }

    private void showBlockingNotification(int state, String incomingNumber) {
        // The popup is managed only while showPopup reads 0, which is also the value used when the
        // preference is unset.
        if (PrefUtils.getPrefInt(mContext, "showPopup", 0) == 0) {
            switch (state) {
                // Idle, and any other state such as off-hook, stops the popup started by the last
                // ringing state; with no stored intent there is nothing to stop.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (this.intent != null) {
                        mContext.stopService(this.intent);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Each ring replaces the stored intent, so the later stop calls use the latest
                    // one.
                    this.intent = new Intent(mContext, IncomingCallService.class);
                    this.intent.putExtra(IncomingCallService.EXTRA_INCOMING_NUMBER, incomingNumber);
                    mContext.startService(this.intent);
                    break;
                default:
                    if (this.intent != null) {
                        mContext.stopService(this.intent);
                    }
                    break;
            }
        }
    }

    private void blockCall(int state, String incomingNumber) {
        try {
            TelephonyManager tm = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is a hidden TelephonyManager method, so it is looked up by reflection
            // on the runtime class and made accessible before the call. The same is done for
            // endCall on the returned object.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);

            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.setAccessible(true);
            m.invoke(telephonyService);

            // Only a block made in the ringing state is recorded, so ending a call in any other
            // state leaves no history entry.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                addToHistory(incomingNumber);
            }

            if (intent != null) {
                mContext.stopService(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToHistory(String phone) {
        BlockHistoryDBEntity entity = new BlockHistoryDBEntity();
        SimpleDateFormat s = new SimpleDateFormat("MM/dd HH:mm");
        String currentTime = s.format(new Date());
        entity.setPhone(phone);
        entity.setDate(currentTime);
        // Type 0 marks a blocked call; SmsService uses 1 for messages.
        entity.setType(0);
        SharedPreferences preference = mContext.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        int showNotification = preference.getInt("block_notification", 0);
        // The notification is posted only when the history insert reports success and
        // block_notification is 1; that preference's default of 0 keeps notifications off.
        if (BlockHistoryManager.add(entity) && showNotification == 1) {
            showNotification(phone);
        }
    }

    private void showNotification(String phone) {

        Intent activityIntent = new Intent(mContext, MainActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(mContext.getString(R.string.call_blocked));
        builder.setContentText(phone).setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);
        builder.setTicker(String.format(mContext.getString(R.string.call_has_been_blocked), phone));

        NotificationManager notificationManager
                = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Clearing every notification first and reusing one fixed id means only the latest blocked
        // call stays listed.
        notificationManager.cancelAll();

        // On Lollipop and later, the white icon replaces the small icon set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_white).setAutoCancel(true);
        }

        Notification notification = builder.build();
        notificationManager.notify(R.drawable.logo, notification);
    }
}
