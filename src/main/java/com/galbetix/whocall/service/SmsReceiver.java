package com.galbetix.whocall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.galbetix.whocall.database.BlockManager;

/**
 * Receives incoming SMS. A message from a sender on the SMS block list is stopped from reaching
 * other receivers and handed to SmsService, which records it; other messages pass untouched.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        // A long SMS arrives in parts from one sender; the parts are joined in order.
        String from = messages[0].getOriginatingAddress();
        StringBuilder content = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                content.append(message.getMessageBody());
            }
        }

        if (from != null && BlockManager.getBlockSmsListString().contains(from)) {
            abortBroadcast();
            Intent service = new Intent(context, SmsService.class);
            service.putExtra("from", from);
            service.putExtra("content", content.toString());
            context.startService(service);
        }
    }
}
