/*
 * Forwards a notification click to the app's launcher activity, carrying along every extra of the
 * broadcast.
 */
package com.eltenix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the click broadcast of a push notification ("com.eltenix.android.push.CLICKED") and
 * opens the app's launcher activity with the message, where ElteNixPushManager reads it.
 */
public class PushClickReceiver extends BroadcastReceiver {
    /**
     * Key for the serialized PushMessage; ElteNixPushManager reads and then removes the same key.
     */
    static final String EXTRA_MESSAGE = "com.eltenix.android.MESSAGE_BUNDLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the package has no launcher activity, and then the click is dropped.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(intent);
            // A receiver's context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
