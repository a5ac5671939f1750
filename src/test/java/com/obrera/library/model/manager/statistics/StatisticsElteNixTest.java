/*
 * Runs the analytics SDK against a local AnalyticsServer created with the app's keys, and checks
 * what StatisticsManager makes it upload. After onCreate initializes the SDK, purchases are
 * tracked with a repeated order id. A push is then shown and clicked to open the app. Finally
 * clear() turns tracking off, so anything tracked before the next onCreate is never sent.
 * uploaded() counts how often a text appears in the bodies received on the core worker path.
 */
package com.obrera.library.model.manager.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.tasks.PushNotificationTask;
import com.eltenix.server.AnalyticsServer;
import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.application.Application;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSku;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatisticsElteNixTest extends AppTest {

    @Test
    public void sdkUploadsToItsServerCountsAPurchaseOnceShowsPushesAndStopsWhenTrackingIsOff() throws Exception {
        AnalyticsServer server = new AnalyticsServer(app.getString(R.string.eltenix_app_key), app.getString(R.string.eltenix_secret_key), 0);
        server.config.put("countForRequest", 1);
        // Points the SDK at the local server instead of its default endpoint.
        System.setProperty("eltenix.server.url", server.getUrl());
        try {
            StatisticsManager statistics = field(field(Application.inject(new FolderEdit()), "userManager"), "statisticsManager");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            statistics.onCreate(activity);
            waitFor(() -> SDKClient.getInstance().isInitialized());
            // Initialization sends exactly one request to /web.
            assertEquals(1, server.getReceived("/web").size());

            // Registers the SKU that the Product below refers to before any purchase is tracked.
            ProductSku.create("catalog30", true, null, null);
            Product product = new Product("catalog30", "4.99");
            statistics.trackPurchaseComplete(activity, product, "order-1");
            waitFor(() -> uploaded(server, "\"rp\"") == 1);
            // The repeated order-1 is not sent again: at the end order-1 appears once, while
            // order-2 arrives.
            statistics.trackPurchaseComplete(activity, product, "order-1");
            statistics.trackPurchaseComplete(activity, product, "order-2");
            waitFor(() -> uploaded(server, "order-2") == 1);

            Bundle push = new Bundle();
            push.putString("id", "7");
            push.putString("title", "New catalog");
            push.putString("message", "Sofas are in");
            // The push's id, 7, is the id the notification is looked up by.
            new PushNotificationTask().execute(activity, push);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(notifications).getNotification(7) != null);
            Notification notification = shadowOf(notifications).getNotification(7);
            assertEquals("New catalog", shadowOf(notification).getContentTitle().toString());
            // The content intent is a broadcast with the SDK's click action. Sending it and idling
            // the main looper lets its receiver start the app's launch activity.
            Intent click = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.eltenix.android.push.CLICKED", click.getAction());
            app.sendBroadcast(click);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());
            // Handing the launch intent back to the manager records the open, seen as an upload
            // containing the "po" text.
            statistics.onNewIntent(opened);
            waitFor(() -> uploaded(server, "\"po\"") == 1);

            // removing personal data turns tracking off: what is tracked then is never sent
            statistics.clear();
            statistics.trackPurchaseComplete(activity, product, "order-3");
            statistics.onCreate(activity);
            statistics.trackPurchaseComplete(activity, product, "order-4");
            // order-3, tracked after clear() and before onCreate, never arrives. onCreate restarts
            // tracking, so order-4 does.
            waitFor(() -> uploaded(server, "order-4") == 1);
            assertEquals(0, uploaded(server, "order-3"));
            assertEquals(1, uploaded(server, "order-1"));
        } finally {
            server.stop();
        }
    }

    private static int uploaded(AnalyticsServer server, String text) {
        int count = 0;
        for (AnalyticsServer.Received request : server.getReceived("/worker/core")) {
            String body = request.body.toString();
            // The search resumes one character after each match, so overlapping occurrences are
            // counted too.
            for (int i = body.indexOf(text); i >= 0; i = body.indexOf(text, i + 1)) count++;
        }
        return count;
    }
}
