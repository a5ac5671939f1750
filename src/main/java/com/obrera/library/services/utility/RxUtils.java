/*
 * Each helper wraps onSubscribe so that it runs again on a background scheduler for every
 * subscription, with the results moved to the main thread.
 */
package com.obrera.library.services.utility;

import com.obrera.library.services.SchedulersExtended;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Cold observables whose work runs off the main thread and whose results arrive on it.
 */
public class RxUtils {

    public static <T> Observable<T> background(Observable.OnSubscribe<T> onSubscribe) {
        return background(false, onSubscribe);
    }

    /**
     * With dropWhenBusy, values the main thread can't take yet are dropped instead of failing
     * with a backpressure error; terminal events always arrive.
     */
    public static <T> Observable<T> background(boolean dropWhenBusy, Observable.OnSubscribe<T> onSubscribe) {
        Observable<T> observable = Observable.create(onSubscribe).subscribeOn(SchedulersExtended.threadPool());
        if (dropWhenBusy) {
            // Placed before observeOn, so values are dropped when observeOn's buffer is full.
            observable = observable.onBackpressureDrop();
        }
        return observable.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Like background, on a thread of its own for long work.
     */
    public static <T> Observable<T> backgroundNewThread(Observable.OnSubscribe<T> onSubscribe) {
        // Schedulers.newThread starts a new thread per subscription; this helper has no drop
        // option.
        return Observable.create(onSubscribe).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }
}
