package com.ed.t900phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

/**
 * Turns an incoming SMS into a numbered message frame: SmsStore records its route, ReadSync
 * tracks it under the key "sms", and the frame goes to the bridge service.
 */
public final class SmsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null) return;
        // One broadcast carries the parts of one message, in order.
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : parts) if (part != null && part.getMessageBody() != null)
            text.append(part.getMessageBody());
        String number = parts[0].getOriginatingAddress();
        long sent = parts[0].getTimestampMillis();
        // -1 when the broadcast names no SIM; SmsStore then replies through the default SMS SIM.
        int subscription = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        byte[] frame = SmsStore.get(context).receive(number, text.toString(), sent, subscription);
        if (frame == null) return;
        // Only a number an SMS can go to is kept for read matching; others track without one.
        String address = SmsRules.number(number);
        ReadSync.get(context).track(Protocol.integer(frame, 4), Protocol.integer(frame, 8), "sms",
                sent, SmsRules.canReply(address) ? address : null, text.toString());
        if (BridgeService.instance != null) BridgeService.instance.postMessage(frame);
    }
}
