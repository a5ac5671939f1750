/*
 * Pulls a PushMessage extra out of the intent that opened the app and passes it, with that intent,
 * to PushManager.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.data.PushMessage;

/**
 * Takes the push message from the intent that opened the app (put there by PushClickReceiver)
 * and counts it as opened, once.
 */
public class ElteNixPushManager {

    public static void init(Intent intent) {
        setIntent(intent);
    }

    public static void setIntent(Intent intent) {
        Context context = SDKClient.getInstance().getContext();
        // Does nothing before the SDK has a context, or for an intent without a PushMessage under
        // the extra key.
        if (intent == null || context == null || !(intent.getSerializableExtra(PushClickReceiver.EXTRA_MESSAGE) instanceof PushMessage))
            return;
        PushMessage message = (PushMessage) intent.getSerializableExtra(PushClickReceiver.EXTRA_MESSAGE);
        // The extra is removed before it is handled, so calling again with the same intent, for
        // example after recreation, finds nothing and counts nothing twice.
        intent.removeExtra(PushClickReceiver.EXTRA_MESSAGE);
        PushManager.getInstance().handleMessage(context, message, intent);
    }
}
