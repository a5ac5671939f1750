/*
 * Builds and posts a push notification off the main thread from a context and a raw parameter set.
 * The parameters, a Bundle or a Map, are flattened into string pairs and wrapped in a PushMessage.
 * Hidden messages go straight to the PushManager. Visible ones get a channel, styling and a
 * broadcast tap intent, and are then shown under the message's system id. The task's result is
 * always null.
 */
package com.eltenix.push.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.android.R;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.NotificationStyler;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] data) {
        return buildNotification(data);
    }

    /**
     * data[0] must be the Context and data[1] the parameter set; the casts fail for any other
     * order.
     */
    protected Notification buildNotification(Object... data) {
        final Context context = (Context)data[0];
        PushMessage message = new PushMessage(parsePushParameters(data[1]));
        // The system id is passed to notify, so a later message with the same id replaces the
        // notification already in the tray.
        int systemId = message.getSystemId();
        Log.d("DTDPushMessages", "Message: " + message);
        // A hidden message is handed to the PushManager with null as the last argument, and
        // nothing is shown.
        if (message.isHidden()) {
            PushManager.getInstance().handleMessage(context, message, null);
        } else {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
            } else {
                Intent clickIntent = createClickIntent(context);
                if (clickIntent != null) {
                    // The message rides on the click broadcast, so whoever receives the click gets
                    // the message with it.
                    clickIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);

                    String channel = message.getChannel();

                    // On API 26 and above a notification needs a channel, so the "_eltenix"
                    // fallback channel is created if it does not exist yet.
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationChannel eltenixChannel = notificationManager.getNotificationChannel("_eltenix");
                        if (eltenixChannel == null) {
                            CharSequence name = context.getString(R.string.default_notification_channel_name);
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            eltenixChannel = new NotificationChannel("_eltenix", name, importance);
                            notificationManager.createNotificationChannel(eltenixChannel);
                        }
                    }

                    Notification.Builder builder;

                    if (Build.VERSION.SDK_INT >= 26) {
                        // Uses the channel named in the message only if that channel already
                        // exists; otherwise it falls back to "_eltenix".
                        if (channel == null || notificationManager.getNotificationChannel(channel) == null) {
                            builder = new Notification.Builder(context, "_eltenix");
                        } else {
                            builder = new Notification.Builder(context, channel);
                        }
                    } else {
                        builder = new Notification.Builder(context);
                    }

                    NotificationStyler notificationStyler = new NotificationStyler(context);
                    // The content intent set next replaces any one the styler may have set.
                    notificationStyler.apply(builder, message);

                    PendingIntent pendingIntent = createContentPendingIntent(context, clickIntent);
                    builder.setContentIntent(pendingIntent);

                    Notification notification;
                    // Builder.build() exists from API 16; older versions use getNotification().
                    if (Build.VERSION.SDK_INT >= 16) {
                        notification = builder.build();
                    } else {
                        notification = builder.getNotification();
                    }

                    // Auto-cancel removes the notification from the tray once it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Call notify to display the notification in the tray
                    notificationManager.notify(systemId, notification);
                }
            }
        }
        return null;
    }


    /**
     * The request code is taken from the current time, so each notification gets its own
     * PendingIntent and keeps its own extras.
     */
    private PendingIntent createContentPendingIntent(Context context, Intent clickIntent) {
        // The cast keeps only the low 32 bits of the millisecond clock. With FLAG_UPDATE_CURRENT,
        // an existing PendingIntent with the same request code has its extras replaced.
        int requestCode = (int)System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, clickIntent, flags);
        return pendingIntent;
    }

    private Intent createClickIntent(Context context) {
        Intent clickIntent = new Intent();
        // Restricting the broadcast to the app's own package means only this app's receivers get
        // the click action.
        clickIntent.setPackage(context.getPackageName());
        clickIntent.setAction("com.eltenix.android.push.CLICKED");
        return clickIntent;
    }

    /**
     * Bundle values go through String.valueOf, so a null value becomes the text "null". Any other
     * input is treated as a Map and copied without conversion, so its keys and values must already
     * be strings.
     */
    private HashMap<String, String> parsePushParameters(Object parametersRepresentation) {
        HashMap<String, String> msgsHash = new HashMap<String, String>();
        if (parametersRepresentation instanceof Bundle) {
            Bundle codeBundle = (Bundle)parametersRepresentation;
            for(String key : codeBundle.keySet()) {
                msgsHash.put(key, String.valueOf(codeBundle.get(key)));
            }
        }
        else
        {
            msgsHash = new HashMap<String, String>((Map)parametersRepresentation);
        }
        return msgsHash;
    }
}
