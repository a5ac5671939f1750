/*
 * Forwards screen, purchase, ads and lifecycle events to one StatisticsBackend, obtained once from
 * the injected factory. All screen-tracking overloads reduce to a single string name before
 * reaching the backend. Purchase tracking tags the start and the completion with an action word.
 * The lifecycle methods pass straight through and mirror Activity callbacks by name; onCreate
 * receives the Activity itself.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.model.payments.Product;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatisticsManager {

    private final StatisticsBackend backends;

    @Inject
    public StatisticsManager(final StatisticsBackendFactory factory) {
        // The backend is built once here, and every later call goes to this same instance.
        backends = factory.factory();
    }

    public void trackScreen(final AuthExternalEvent event){
        // The name is the event class's toString, which carries the "class " prefix, joined by
        // dots with service and type. For example, service s and type t give "class <event class
        // name>.s.t".
        trackScreen(event.getClass() + "." + event.service + "." + event.type);
    }

    public void trackScreen(final Class<?> cls){
        trackScreen(cls, null);
    }

    public void trackScreen(final Class<?> cls, final String action){
        // A null action yields just the class name; otherwise the result is name:action, e.g.
        // com.x.Foo with "edit" gives com.x.Foo:edit.
        trackScreen(cls.getName() + (action == null ? "" : ":" + action));
    }

    private void trackScreen(final String screenName){
        backends.trackScreen(screenName);
    }

    public void trackPurchaseStart(final Activity context, final Product model) {
        trackPurchase(context, model, null, "click");
    }

    public void trackPurchaseComplete(final Activity context, final Product model, final String orderId) {
        trackPurchase(context, model, orderId, "purchase");
    }

    public void trackPurchaseUnlock(final String category, final String action) {
        backends.trackPurchaseUnlock(category, action);
    }

    public void trackPurchaseAds(final String category, final String action) {
        backends.trackPurchaseAds(category, action);
    }

    public void trackAds(final String network, final String event) {
        backends.trackAds(network, event);
    }

    /**
     * Starts pass a null orderId with action "click", and completions pass the order id with
     * "purchase". The backend receives action before orderId, the reverse of this method's
     * parameter order.
     */
    private void trackPurchase(final Activity context, final Product model, final String orderId, final String action) {
        backends.trackPurchase(context, model, action, orderId);
    }

    public void onCreate(final Activity context) {
        backends.onCreate(context);
    }

    public void onResume() {
        backends.onResume();
    }

    public void onPause() {
        backends.onPause();
    }

    public void onStart() {
        backends.onStart();
    }

    public void onStop() {
        backends.onStop();
    }

    public void onNewIntent(Intent intent) {
        backends.onNewIntent(intent);
    }

    public void clear() {
        backends.clear();
    }
}
