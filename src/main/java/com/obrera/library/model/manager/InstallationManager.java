/*
 * Registers this installation with the server and caches what the server returns. Every reply goes
 * through store, which writes only the keys present and posts an InstallationUpdateEvent.
 * Registration sends the stored hash, the collected service ids, and app and device details. The
 * hash comes from a reply, so the code lookup and code entry register first when it is missing.
 * The lock guards read-modify-write of the preferences across callers and background work.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.application.Application;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import rx.Observable;
import rx.functions.Func0;

/**
 * This installation as the server knows it: its hash, its code that others can enter, the unlocks
 * it has to spend on catalog items and the items unlocked. The server's replies are kept in the
 * preferences; ids of the app's services (updateInstallation) are sent with the registration.
 */
@Singleton
public class InstallationManager {

    /**
     * Posted when the server's view of this installation has been stored.
     */
    public static class InstallationUpdateEvent {}

    private static final String KEY_HASH = "installation_hash";
    private static final String KEY_CODE = "installation_code";
    private static final String KEY_UNLOCKS = "installation_unlocks";
    private static final String KEY_UNLOCKED = "installation_unlocked";
    private static final String KEY_DATA = "installation_data";

    private final Application application;
    private final SharedPreferences preferences;
    private final Lazy<ObreRa> api;
    private final Bus bus;
    /**
     * Guards read-modify-write of the installation keys. registerInstant and store hold it only
     * around preference access, with the server call outside it.
     */
    private final Object lock = new Object();

    @Inject
    public InstallationManager(Application application, SharedPreferences preferences, Lazy<ObreRa> api, Bus bus) {
        this.application = application;
        this.preferences = preferences;
        this.api = api;
        this.bus = bus;
    }

    public void initialize() {
        // Registration failures are ignored, and the stored values stay as they were.
        register().subscribe(dummy -> {}, error -> {});
    }

    public String getInstallationHashLocal() {
        // Null until a registration reply has supplied a hash.
        return preferences.getString(KEY_HASH, null);
    }

    public int getUnlocksAvailable() {
        return preferences.getInt(KEY_UNLOCKS, 0);
    }

    public String[] getUnlocked() {
        Set<String> list = preferences.getStringSet(KEY_UNLOCKED, new HashSet<>());
        // Returns a new array, empty when nothing is unlocked.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Spends one unlock on the item at once and tells the server; false when none is left.
     */
    public boolean unlockItem(final String itemId) {
        synchronized (lock) {
            final String hash = getInstallationHashLocal();
            int unlocks = getUnlocksAvailable();
            // An id that is already unlocked still costs one unlock; the set simply keeps a single
            // copy of it.
            if (hash == null || unlocks <= 0 || itemId == null) {
                return false;
            }
            Set<String> unlocked = new HashSet<>(preferences.getStringSet(KEY_UNLOCKED, new HashSet<>()));
            unlocked.add(itemId);
            // The local spend is written before the server call, so the item is usable at once.
            // For example, 3 unlocks become 2.
            preferences.edit().putInt(KEY_UNLOCKS, unlocks - 1).putStringSet(KEY_UNLOCKED, unlocked).apply();
            RxUtils.<Void>background(subscriber -> {
                try {
                    // The server's reply then overwrites the local counts through store. If the
                    // call fails, the local spend stays as written.
                    store(api.get().unlockItem(hash, itemId));
                } catch (Throwable ignored) {
                }
                subscriber.onCompleted();
            }).subscribe(dummy -> {}, error -> {});
        }
        // Posted after the lock is released, for the local change; store posts again when the
        // reply arrives.
        bus.post(new InstallationUpdateEvent());
        return true;
    }

    /**
     * Keeps a service's id for this installation under the key and sends it; a null value is
     * skipped.
     */
    public void updateInstallation(String key, Func0<Object> value) {
        // The value is produced before the lock is taken, so its call can do slow work without
        // holding the lock.
        Object data = value.call();
        if (data == null) {
            return;
        }
        synchronized (lock) {
            try {
                // Service ids collect in one JSON object under KEY_DATA, and an existing key is
                // replaced.
                JSONObject object = new JSONObject(preferences.getString(KEY_DATA, "{}"));
                object.put(key, data);
                preferences.edit().putString(KEY_DATA, object.toString()).apply();
            } catch (JSONException ignored) {
                // If the stored data is not valid JSON, the update stops and nothing is sent.
                return;
            }
        }
        // Each update re-registers, so the server receives the whole data object and not just the
        // new key.
        register().subscribe(dummy -> {}, error -> {});
    }

    public Observable<String> getInstallationCode() {
        return RxUtils.background(subscriber -> {
            try {
                // Registration runs only while no code is stored. After that the cached code is
                // emitted without a network call, and null is emitted if the reply held no code.
                if (preferences.getString(KEY_CODE, null) == null) {
                    registerInstant();
                }
                subscriber.onNext(preferences.getString(KEY_CODE, null));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
            }
        });
    }

    /**
     * Enters another installation's code, which gives unlocks; a code the server refuses ends in
     * error_installation_code_invalid.
     */
    public Observable<Void> consumeInstallationCode(final String code) {
        return RxUtils.background(subscriber -> {
            try {
                if (getInstallationHashLocal() == null) {
                    registerInstant();
                }
                // The code is trimmed and lowercased, so " AbC " is sent as "abc".
                store(api.get().consumeInstallationCode(getInstallationHashLocal(), code.trim().toLowerCase()));
                subscriber.onCompleted();
            } catch (RetrofitError e) {
                // A RetrofitError that carries a server response means the server refused the
                // code. One without a response is treated as a network failure.
                subscriber.onError(new ErrorMessageException(ResponseException.extractResponse(e) != null ? R.string.error_installation_code_invalid : R.string.error_network));
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
            }
        });
    }

    /**
     * The installation's details for support, as HTML.
     */
    public String getInstallationInformation() {
        String hash = getInstallationHashLocal();
        // Every value is HTML-escaped before it goes into the string resource, and a missing hash
        // shows as "-".
        return application.getString(R.string.installation_information,
            TextUtils.htmlEncode(hash == null ? "-" : hash),
            TextUtils.htmlEncode(AndroidApplication.getApplicationVersionCodeAndName(application)),
            TextUtils.htmlEncode(SystemInformation.device()),
            TextUtils.htmlEncode(SystemInformation.android()));
    }

    private Observable<Void> register() {
        return RxUtils.background(subscriber -> {
            try {
                registerInstant();
                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    private void registerInstant() throws JSONException {
        JSONObject data = new JSONObject();
        synchronized (lock) {
            // A null hash leaves "hash" out of the request, because org.json's put removes the key
            // for a null value.
            data.put("hash", getInstallationHashLocal());
            data.put("data", new JSONObject(preferences.getString(KEY_DATA, "{}")));
        }
        data.put("app", application.getPackageName());
        data.put("version", AndroidApplication.getApplicationVersionCode(application));
        data.put("device", SystemInformation.device());
        data.put("android", SystemInformation.android());
        // The server call runs outside the lock; store takes the lock again for the write.
        store(api.get().installation(data));
    }

    /**
     * Reply keys: "hash", "code", "unlocks" (left to spend) and "unlocked" (item ids).
     */
    private void store(Response response) throws JSONException {
        JSONObject object = response.object;
        SharedPreferences.Editor editor = preferences.edit();
        synchronized (lock) {
            // Keys absent from a reply keep their stored values, so a partial reply does not clear
            // the rest.
            if (object.has("hash")) editor.putString(KEY_HASH, object.getString("hash"));
            if (object.has("code")) editor.putString(KEY_CODE, object.getString("code"));
            if (object.has("unlocks")) editor.putInt(KEY_UNLOCKS, object.getInt("unlocks"));
            if (object.has("unlocked")) {
                // The unlocked list replaces the stored set outright rather than merging with it.
                Set<String> unlocked = new HashSet<>();
                JSONArray list = object.getJSONArray("unlocked");
                for (int i = 0; i < list.length(); i++) {
                    unlocked.add(list.getString(i));
                }
                editor.putStringSet(KEY_UNLOCKED, unlocked);
            }
            editor.apply();
        }
        // Posted after every stored reply, even when no key changed.
        bus.post(new InstallationUpdateEvent());
    }
}
