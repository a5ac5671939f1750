/*
 * Fills a Notification.Builder from a PushMessage, looking up the icon through ResourceHelper with
 * the context passed to the constructor.
 */
package com.eltenix.push.logic.notification;

import android.app.Notification;
import android.content.Context;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.tasks.ResourceHelper;

/**
 * Title (the app's name when the message has none), text and small icon (the named drawable, else
 * the app icon, else a system one) of a push notification.
 */
public class NotificationStyler {
    private final Context context;

    public NotificationStyler(Context context) {
        this.context = context;
    }

    public void apply(Notification.Builder builder, PushMessage message) {
        // An id of 0 means no drawable was found under the message's icon name.
        int icon = ResourceHelper.getResourceId(context, "drawable", message.getIcon());
        // The null-name lookup is repeated only when a name was given and missed; with no name,
        // the first lookup already used null.
        if (icon == 0 && message.getIcon() != null)
            icon = ResourceHelper.getResourceId(context, "drawable", null);
        String title = message.getTitle();
        // The system ic_dialog_info is used only when both lookups gave 0.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message.getMessage())
                .setStyle(new Notification.BigTextStyle().bigText(message.getMessage()));
    }
}
