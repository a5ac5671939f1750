/*
 * Base class for screen controllers hosted by a FragmentControllerProxy, which forwards fragment
 * callbacks and services to it. The getters for activity, view, arguments, strings and resources
 * delegate to the proxy and return null until setProxyFragment has been called. Subclasses
 * override the lifecycle hooks; the base class itself signals onStarted subscribers from
 * onActivityCreated, builds menu listeners and destroys bitmap targets when the view is destroyed.
 */
package com.obrera.library.activity.fragment;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.menu.MenuBuilder;
import com.obrera.library.services.menu.MenuItemListeners;

import rx.Observable;
import rx.Subscriber;

public abstract class FragmentController implements LifecycleOwner {
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    /**
     * Set by the proxy; the delegating getters check it for null before use.
     */
    private FragmentControllerProxy proxy = null;
    private MenuItemListeners menuItemListeners = null;
    /**
     * Subscriber from the latest onStarted subscription, waiting for onActivityCreated.
     */
    private Subscriber<? super Void> subscriber = null;

    void setProxyFragment(FragmentControllerProxy proxy) {
        this.proxy = proxy;
    }

    public Activity getActivity() {
        return proxy == null ? null : proxy.getActivity();
    }

    public View getView() {
        return proxy == null ? null : proxy.getView();
    }

    public Bundle getArguments() {
        return proxy == null ? null : proxy.getArguments();
    }

    protected void setHasOptionsMenu(boolean hasMenu) {
        if (proxy != null) proxy.setHasOptionsMenu(hasMenu);
    }

    public String getString(@StringRes int resId, Object... arguments) {
        return proxy == null ? null : proxy.getString(resId, arguments);
    }

    protected Resources getResources() {
        return proxy == null ? null : proxy.getResources();
    }


    @Nullable
    protected abstract View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Emits one null and completes, then drops the subscriber so a later onActivityCreated
        // does not signal it again.
        if (subscriber != null) {
            subscriber.onNext(null);
            subscriber.onCompleted();
            subscriber = null;
        }
    }

    protected void onResume() {

    }

    protected void onPause() {

    }

    protected void onDestroy() {

    }

    protected void onDestroyView() {
        // Destroys the targets registered through getBitmapTargetManager once the view is gone.
        bitmapTargetManager.destroy();
    }

    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        final MenuBuilder builder = createMenuBuilder(menu, inflater);

        // Subclasses that keep the default createMenuBuilder get no listeners, and
        // onOptionsItemSelected then returns false.
        menuItemListeners = builder == null ? null : builder.build();
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    protected void onConfigurationChanged(Configuration newConfig) {

    }


    /**
     * Passes the selected item to the listeners built in onCreateOptionsMenu.
     *
     * @return True if the item has been handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (menuItemListeners != null) {

            return menuItemListeners.onOptionsItemSelected(getActivity(), item);

        } else {

            return false;

        }


    }

    protected MenuBuilder createMenuBuilder(Menu menu, MenuInflater inflater) {
        return null;
    }

    public Observable<Void> onStopping() {
        // Default lets the controller stop at once by emitting a single null and completing.
        return Observable.just(null);
    }

    /**
     * Each subscription replaces the stored subscriber, so only the most recent subscriber is
     * signalled.
     */
    public Observable<Void> onStarted() {
        //Emits once onActivityCreated is called
        return Observable.create(subscriber -> FragmentController.this.subscriber = subscriber);
    }

    protected BitmapTargetManager getBitmapTargetManager() {
        // Targets registered here are destroyed in onDestroyView.
        return bitmapTargetManager;
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public android.arch.lifecycle.Lifecycle getLifecycle() {
        return proxy.getLifecycle();
    }

    public void hide() {

    }
}
