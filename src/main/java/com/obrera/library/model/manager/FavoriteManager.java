/*
 * Keeps favourites as "path + id" strings in one preference string set. set tells the server first
 * and only then updates the set, while get reads the set alone without any network call.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.R;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * The gallery records the user marked as favourite, by their gallery path and id: sent to the
 * server and remembered on the device.
 */
@Singleton
public class FavoriteManager {

    private static final String KEY = "favorites";

    private final SharedPreferences preferences;
    private final ObreRa api;

    @Inject
    public FavoriteManager(SharedPreferences preferences, ObreRa api) {
        this.preferences = preferences;
        this.api = api;
    }

    public boolean get(long id, String path) {
        // Path "x" and id 7 give the key "x7". A missing set counts as empty.
        return preferences.getStringSet(KEY, new HashSet<>()).contains(path + id);
    }

    public Observable<Void> set(final long id, final boolean add, final String path) {
        return RxUtils.background(subscriber -> {
            try {
                // The server receives 1 to add and 0 to remove. On any failure the stored set
                // stays unchanged and the subscriber gets error_network.
                api.favorite(id, add ? 1 : 0, path);
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
                return;
            }
            // The set returned by getStringSet is copied before editing, because Android
            // preferences must not have a returned set changed in place.
            Set<String> list = new HashSet<>(preferences.getStringSet(KEY, new HashSet<>()));
            if (add) {
                list.add(path + id);
            } else {
                list.remove(path + id);
            }
            // Adding a key that is already present, or removing one that is absent, still writes
            // and completes normally.
            preferences.edit().putStringSet(KEY, list).apply();
            subscriber.onNext(null);
            subscriber.onCompleted();
        });
    }
}
