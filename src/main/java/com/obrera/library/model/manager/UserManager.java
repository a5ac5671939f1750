/*
 * Keeps track of the signed-in account and its paid state, talks to the remote API for sign-in,
 * profile and purchases, and answers whether the current user may use paid content. Every sign-in
 * path (external, email and sign-up) ends in loginComplete. That method makes the user current
 * through setLoggedIn, which persists the account, moves or clears projects, syncs and posts
 * UserLoginEvent, and then loads the paid state. Two monitors divide the work: lock guards
 * loggedIn, the payment helpers and writes of the account to SharedPreferences, while lockApi
 * serializes API requests. executeApiWithUser runs a request only while the given User is still
 * the logged-in instance, so results of work started for an earlier account are dropped.
 * Entitlement combines the server's paid days, purchases kept on the device per SKU type, and a
 * license flag.
 */
package com.obrera.library.model.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Pair;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.activity.helper.auth.HelperAuth;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.User;
import com.obrera.library.model.UserMessage;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.Image;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.bitmaploader.background.BitmapLoaderCache;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.services.utility.TempFile;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class UserManager extends Manager {

    /**
     * getIsPaidForever treats paidDays strictly above this as unlimited, while the catalog check
     * treats a purchase of this many days or more as unlimited.
     */
    public static final int UNLIMITED_DAYS = 720;
    /**
     * Preference key for the stored user id; initialize treats a stored value of 0 or below as no
     * account.
     */
    public static final String FIELD_USER = "user_id";
    private static final String KEY_USER_MESSAGES = "UserMessages";
    private static final String KEY_REQUEST_MODELS_DOWNLOAD = "RequestModelsDownload";
    /**
     * Id that a sign-in response must never carry: login logs the response and fails on it.
     * getUserId also returns it for a null user.
     */
    public static final long ANONYMOUS_USER_ID = 0;
    /**
     * Serializes every API request through executeApi. loginComplete holds it across setting the
     * user and requesting the paid state, so no other request runs in between.
     */
    private final Object lockApi = new Object();
    /**
     * Guards loggedIn, helpersUserPayment and the account fields written by flushToPreferences; it
     * is reentrant, so nested use from setLoggedIn is allowed.
     */
    private final Object lock = new Object();
    /**
     * A product to buy once a sign-in finishes. setLoggedIn posts a PurchaseEvent for it after the
     * next paid refresh and then clears it, so it fires at most once.
     */
    private ProductSkuType purchaseAfterLoginProduct = null;

    private User loggedIn = null;
    /**
     * Only consulted by getIsPaidByLicense when the configured licensing type is nonzero.
     */
    private boolean licensed = false;
    /**
     * Set once initialize has run, making every later call a no-op.
     */
    private boolean initialized = false;
    @Inject
    protected Bus bus;
    @Inject
    protected SharedPreferences preferences;
    /**
     * Lazy handles are resolved with get on first use; the other injected fields are already built
     * when injection finishes.
     */
    @Inject
    protected Lazy<FolderManager> folderManager;
    @Inject
    protected Lazy<ProjectManager> projectManager;
    @Inject
    protected Lazy<SnapshotManager> snapshotManager;
    @Inject
    protected Lazy<TextureManager> textureManager;
    @Inject
    protected Synchronization synchronization;
    @Inject
    protected ImageManager imageManager;
    @Inject
    protected InstallationManager installationManager;
    @Inject
    protected BuiltInDataManager builtInDataManager;
    @Inject
    protected Lazy<LogRecordManager> logRecordManager;
    @Inject
    protected Lazy<PaymentManager> paymentManager;
    @Inject
    protected Formatter formatter;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected ObreRa api;
    @Inject
    protected Lazy<DatabaseManager> databaseManager;
    @Inject
    protected Lazy<StatisticsManager> statisticsManager;
    @Inject
    protected Lazy<Application> application;

    /**
     * Holds one helper per SKU type, created on demand by getUserPaymentProvider and guarded by
     * lock.
     */
    private Map<ProductSkuType, UserPaymentProviderHelper> helpersUserPayment = new HashMap<>();

    /**
     * Builds {"service": source, "data": {id, token, name}, "from": "android", "package": ...},
     * leaving name out when it is null. A JSON failure comes back as an error Observable instead
     * of a thrown exception.
     */
    public Observable<User> login(String source, String id, String token, String name) {
        try {
            JSONObject data = new JSONObject(), service = new JSONObject();

            service.put("id", id);
            service.put("token", token);

            if (name != null) {
                service.put("name", name);
            }

            data.put("service", source);
            data.put("data", service);
            data.put("from", "android");
            data.put("package", application.get().getPackageName());

            return login(data, true);
        } catch (JSONException e) {
            return Observable.error(e);
        }
    }

    /**
     * Email sign-in sends the password under the "pass" key and goes through the same private
     * login as external sign-in, but with external set to false.
     */
    public Observable<User> login(final String email, final String password) {
        try {
            JSONObject data = new JSONObject();

            data.put("email", email);
            data.put("pass", password);
            data.put("from", "android");

            return login(data, false);
        } catch (JSONException e) {
            return Observable.error(e);
        }
    }

    /**
     * Reads the previous user before switching to the background, so the comparison uses whoever
     * was signed in when the call was made. If the same account id signs in again, its User object
     * is reused. moveToUser is true only when nobody was signed in, so projects from an anonymous
     * session move to the new account, but switching from one account to another moves nothing.
     */
    private Observable<User> login(final JSONObject data, final boolean external) {
        final User userOld;

        synchronized (lock) {
            userOld = loggedIn;
        }

        return RxUtils.background(subscriber -> {
            try {
                // executeApi holds lockApi, so this sign-in request cannot overlap any other API
                // call.
                Response response = executeApi(() -> external ? api.signInExternal(data) : api.signIn(data));
                long id = response.object.getLong("uid");

                // Reuse the current user object when the same account signs in again
                User user = create(response, userOld != null && userOld.id == id ? userOld : null);

                // The zero id is logged as a LogRecord before the exception is thrown; the catch
                // below passes it to the subscriber.
                if (user.id == ANONYMOUS_USER_ID) {
                    Exception exception = new Exception("Invalid user id");
                    logRecordManager.get().saveAndPost(new LogRecord("login", response.object == null ? null : response.object.toString(), exception)).subscribe();
                    throw exception;
                }

                // keepAllDemoProjects is false here. The result of loginComplete is forwarded to
                // the same subscriber, so the caller receives the User only after the paid state
                // is loaded or has failed.
                loginComplete(user, false, userOld == null).subscribe(subscriber);
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * With nobody signed in, this completes at once after emitting a single null. Otherwise
     * sign-out runs under the user-identity check, and the user is cleared inside the request only
     * if signOut returns without throwing; on failure the account stays signed in and the error is
     * passed on.
     */
    public Observable<Void> logout() {
        return RxUtils.background(subscriber -> {
            User userOld = getLoggedIn();

            if (userOld == null) {
                subscriber.onNext(null);
                subscriber.onCompleted();
                return;
            }

            try {
                executeApiWithUser(userOld, () -> {
                    Response response = api.signOut();
                    this.setLoggedIn(null, false, false);

                    return response;
                });

                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    public User getLoggedIn() {
        synchronized (lock) {
            return loggedIn;
        }
    }

    public boolean getIsLoggedIn() {
        return getLoggedIn() != null;
    }

    /**
     * Restores the last account from preferences without a network call. If the stored paid fields
     * no longer match their stored hash, paidDays and paidFrom are zeroed, so getIsPaid stays
     * false until refreshPaid brings fresh values. Example: if user_paid_days is changed from 30
     * to 999 outside this class, the recomputed hash differs and paidDays becomes 0. With no
     * stored account, demo projects are created.
     */
    public void initialize() {
        if (!initialized) {
            long id = preferences.getLong(FIELD_USER, 0);

            if (id > 0) {
                User user = new User();

                user.id = id;
                user.hash = preferences.getString("user_hash", null);
                user.name = preferences.getString("user_name", null);
                user.email = preferences.getString("user_email", null);
                user.image = preferences.getString("user_image", null);
                user.paidSnapshots = preferences.getInt("user_paid_snapshots", 0);
                user.paidDays = preferences.getInt("user_paid_days", 0);
                // The empty default set gives an empty freeModels array when nothing was stored.
                Set<String> list = preferences.getStringSet("user_free_models", new HashSet<>());
                user.freeModels = list.toArray(new String[list.size()]);

                long timestamp = preferences.getLong("user_paid_from", 0);

                user.paidFrom = timestamp == 0 ? null : new Date(timestamp);

                if (!getUserPaidHash(user).equals(preferences.getString("user_paid_hash", null))) {
                    user.paidDays = 0;
                    user.paidFrom = null;
                }

                // moveToUser is false because the stored projects already belong to this account.
                setLoggedIn(user, false, false);
                refreshPaid(user).subscribe();
            } else {
                projectManager.get().createDemoProjects();
            }

            initialized = true;
        }
    }

    /**
     * Order matters. The user is stored and persisted under lock first, then projects are moved if
     * asked, then in-memory data is cleared on sign-out or synced on sign-in, then UserLoginEvent
     * is posted, and last the paid state is refreshed. A pending purchase is posted on the main
     * thread after that refresh, whether it succeeds or fails, because onError calls onCompleted.
     */
    private void setLoggedIn(User value, boolean keepUnmodifiedProjects, boolean moveToUser) {
        synchronized (lock) {
            loggedIn = value;
            flushToPreferences(value);
        }

        if (moveToUser) {
            // Passes the negation of keepUnmodifiedProjects: sign-up passes true, so false is
            // sent, while sign-in from an anonymous session passes false, so true is sent.
            projectManager.get().moveProjectsToUser(value.id, !keepUnmodifiedProjects);
        }

        // On sign-out, the in-memory textures, folders and projects of the previous account are
        // dropped.
        if (value == null) {
            textureManager.get().clear();
            folderManager.get().clear();
            projectManager.get().clear();
        } else {
            synchronization.synchronize();
            textureManager.get().synchronizeTexturesUser();
        }

        bus.post(new UserLoginEvent());

        // For a null user, executeApiWithUser throws inside refreshPaid, which swallows the error
        // and still completes, so a pending purchase is still posted after sign-out.
        refreshPaid(value).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        if (purchaseAfterLoginProduct != null) {
                            bus.post(new PurchaseEvent(purchaseAfterLoginProduct, null));
                            purchaseAfterLoginProduct = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onCompleted();
                    }

                    @Override
                    public void onNext(User user) {

                    }
                });
    }

    /**
     * Writes only when the given model is still the current user, so a refresh that finishes after
     * an account switch does not overwrite the new account. A null user writes zeros and nulls,
     * which initialize reads as no account.
     */
    private void flushToPreferences(User model) {
        synchronized (lock) {
            if (model == loggedIn) {
                SharedPreferences.Editor editor = preferences.edit();

                editor.putLong(FIELD_USER, loggedIn != null ? loggedIn.id : 0);
                editor.putString("user_hash", loggedIn != null ? loggedIn.hash : null);
                editor.putString("user_name", loggedIn != null ? loggedIn.name : null);
                editor.putString("user_email", loggedIn != null ? loggedIn.email : null);
                editor.putString("user_image", loggedIn != null ? loggedIn.image : null);
                editor.putInt("user_paid_snapshots", loggedIn != null ? loggedIn.paidSnapshots : 0);
                editor.putInt("user_paid_days", loggedIn != null ? loggedIn.paidDays : 0);
                editor.putLong("user_paid_from", loggedIn != null && loggedIn.paidFrom != null ? loggedIn.paidFrom.getTime() : 0);
                // The hash is rewritten on every write because it covers paidFrom, paidDays, hash,
                // id and email, and any of those may have changed.
                editor.putString("user_paid_hash", loggedIn != null ? getUserPaidHash(loggedIn) : null);

                Set<String> list = new HashSet<>();

                if (loggedIn != null) {
                    Collections.addAll(list, loggedIn.freeModels);
                }

                editor.putStringSet("user_free_models", list);
                editor.apply();
            }
        }
    }

    // Checksum guarding the stored paid state against edits of the preferences
    private String getUserPaidHash(User model) {
        // Chains three hashes: MD5 of paidFrom millis and paidDays, then SHA1 of that with the
        // user hash and a fixed suffix, then MD5 of that with id and email. Example: paidFrom null
        // and paidDays 30 give the innermost input "0_30".
        return Crypt.hash(Crypt.hash(
                Crypt.hash("" + (model.paidFrom == null ? 0 : model.paidFrom.getTime()) + "_" + model.paidDays, "MD5") + "_" + model.hash + "_appsalt",
                "SHA1"
        ) + "_" + model.id + "_" + model.email, "MD5");
    }

    /**
     * Sends a forgot-password request. A server "Not found" message is turned into
     * error_remind_not_found, and any other failure follows subscriberOnError.
     */
    public Observable<Void> remind(final String email) {
        return RxUtils.background(subscriber -> {
            try {
                executeApi(() -> {
                    JSONObject data = new JSONObject();

                    data.put("action", "forgot");
                    data.put("email", email);

                    return api.remind(data);
                });

                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_remind_not_found);
            }
        });
    }

    /**
     * A new account starts from a fresh User and calls loginComplete with keepAllDemoProjects and
     * moveToUser both true, so every local project, unmodified demos included, moves to the new
     * account.
     */
    public Observable<User> signUp(final String email, final String password) {
        return RxUtils.background(subscriber -> {
            try {
                Response response = executeApi(() -> {
                    JSONObject data = new JSONObject();

                    data.put("email", email);
                    data.put("pass", password);
                    data.put("from", "android");

                    return api.signUp(data);
                });

                User user = create(response, null);

                loginComplete(user, true, true).subscribe(subscriber);
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_network);
            }
        });
    }

    /**
     * Setting the user and requesting its paid state happen inside one lockApi section, so
     * executeApiWithUser sees the new user and no other request runs between them. On success the
     * request-models prompt is reset, UserPaidEvent is posted and the installation's user_id is
     * updated.
     */
    private Observable<User> loginComplete(final User user, final boolean keepAllDemoProjects, final boolean moveToUser) {
        return RxUtils.background(subscriber -> {
            try {
                Response responsePaid;

                synchronized (lockApi) {
                    setLoggedIn(user, keepAllDemoProjects, moveToUser);
                    responsePaid = executeApiWithUser(user, api::userPaid);
                }

                // setupUserPaid skips an error response, so the user keeps whatever paid values it
                // already had.
                setupUserPaid(user, responsePaid);

                setRequestModelsDownloadShown(false);

                bus.post(new UserPaidEvent());
                installationManager.updateInstallation("user_id", () -> user.id);

                subscriber.onNext(user);
                subscriber.onCompleted();
            } catch (Throwable e) {
                // When the paid request fails, the user is set again so the sign-in still takes
                // effect; setLoggedIn's side effects run a second time and the error then reaches
                // the subscriber.
                synchronized (lockApi) {
                    setLoggedIn(user, keepAllDemoProjects, moveToUser);
                }

                subscriber.onError(e);
            }
        });
    }

    /**
     * A missing user or image, or the default userpic.svg, gives a null result at once. Otherwise
     * any trailing "_<digits>.jpg" is cut off and "_128.jpg" is added to the base URL taken from a
     * system property. Example: "u/42_64.jpg" becomes "u/42_128.jpg", while a name with no match,
     * such as "a.png", becomes "a.png_128.jpg".
     */
    public void getIcon(User user, int size, BitmapTarget target) {
        if (user == null || user.image == null || user.image.endsWith("userpic.svg")) {
            target.setResult(null, null);
        } else {
            String image = System.getProperty("obrera.images.url", "https://images.example") + "/";
            image += user.image.split("_[0-9]+\\.jpg$")[0] + "_128.jpg";

            imageManager.getFromUri(image, size, size, target, 2L);
        }
    }

    private User create(Response response, User user) throws JSONException {
        return create(response.object, user);
    }

    /**
     * Fills the given User, or a new one if none is given. name and email are required, and
     * getString throws JSONException when they are missing. hash is replaced only when the
     * response has one, and is required when the user has none yet. pic and uid are optional and
     * leave the old values when absent.
     */
    private User create(JSONObject object, User user) throws JSONException {
        if (user == null) {
            user = new User();
        }

        user.name = object.getString("name");

        if (user.hash == null || object.has("hash")) {
            user.hash = object.getString("hash");
        }

        user.email = object.getString("email");

        if (object.has("pic")) {
            user.image = object.getString("pic");
        }
        if (object.has("uid")) {
            user.id = object.getLong("uid");
        }

        return user;
    }

    /**
     * With an image, this uploads it, refreshes the user from the server and only then saves name
     * and password, and each stage reports its own error message. Without an image, it goes
     * straight to saving.
     */
    public Observable<User> save(final String name, final String password, final String passwordOld, final Bitmap image, final Context context) {
        final User user = getLoggedIn();

        return image != null ? Observable.create(subscriber -> setUserImage(user, context, image)
                .subscribe(response -> refreshUser(user).subscribe(
                        dummy -> save(user, name, password, passwordOld).subscribe(subscriber),
                        throwable -> subscriber.onError(new ErrorMessageException(R.string.error_updating_user_profile))
                ), throwable -> subscriber.onError(new ErrorMessageException(R.string.error_saving_user_image)))) : save(user, name, password, passwordOld);
    }

    /**
     * Copies email, about and location from accountInfo into the saved record so they are sent
     * unchanged. A password change is included only when both the old and the new password are
     * given.
     */
    private Observable<User> save(final User user, final String name, final String password, final String passwordOld) {
        return RxUtils.background(subscriber -> {
            try {
                JSONObject data = new JSONObject();

                data.put("name", name);

                if (passwordOld != null && password != null) {
                    data.put("passnew", password);
                    data.put("passold", passwordOld);
                }

                Response response = executeApiWithUser(user, api::accountInfo);

                data.put("email", response.object.getString("email"));
                data.put("about", response.object.getString("about"));
                data.put("location", response.object.getString("location"));

                response = executeApiWithUser(user, () -> api.accountSave(data));

                if (response.hasError() || user == null) {
                    throw new JSONException("Response error");
                }

                user.name = response.object.getString("name");

                if (response.object.has("email")) {
                    user.email = response.object.getString("email");
                }

                // Persisted only if this user is still the current one; the updated User is
                // emitted either way.
                flushToPreferences(user);

                subscriber.onNext(user);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_invalid_password);
            }
        });
    }

    /**
     * Maps known server messages to string resources and falls back to error_network for null or
     * unknown messages. "Not found" maps to the resource the caller passes in, so remind gets
     * error_remind_not_found and save gets error_invalid_password.
     */
    private void subscriberOnError(Subscriber subscriber, Throwable e, int returnNotFound) {
        String message = e != null ? e.getMessage() : null;
        int messageRes = R.string.error_network;

        if (message != null) {
            if ("Your current password is missing or incorrect".equals(message)) {
                messageRes = R.string.error_invalid_password;
            } else if ("Not found".equals(message)) {
                messageRes = returnNotFound;
            } else if ("Already exist".equals(message)) {
                messageRes = R.string.error_sign_up_email_exists;
            }
        }

        subscriber.onError(new ErrorMessageException(messageRes));
    }

    /**
     * Integer division rounds down to whole days, so 36 hours after paidFrom counts as 1 day.
     */
    private long getDaysSinceLastCheck(User user) {
        return (new Date().getTime() - user.paidFrom.getTime()) / (1000 * 60 * 60 * 24); //86400000L
    }

    public boolean getHasPaidSnapshotsOnServer(User user) {
        return getPaidSnapshotsOnServer(user) > 0;
    }

    public boolean getHasPaidSnapshots(User user) {
        return getHasPaidSnapshotsOnDevice() || getHasPaidSnapshotsOnServer(user);
    }

    public boolean getHasPaidSnapshotsOnDevice() {
        return getUserPaymentProvider(ProductSkuType.TYPE_SNAPSHOT).isPaid();
    }

    public int getPaidSnapshotsOnServer(User user) {
        return user == null ? 0 : user.paidSnapshots;
    }

    /**
     * Paid while whole days since paidFrom are at most paidDays. Example: with paidDays 30,
     * exactly 30 days later is still paid and 31 is not. paidFrom is reset to the current time on
     * every successful refresh, so the count restarts from the last check.
     */
    public boolean getIsPaid(User user) {
        return user != null && user.paidDays > 0 && (getIsPaidForever(user) || getDaysSinceLastCheck(user) <= user.paidDays);
    }

    /**
     * Joins the user's free models with the ones unlocked for this installation. Ids are not
     * deduplicated, and a null user gives only the installation's list.
     */
    public String[] getUserFreeModels(User user) {
        String[] unlocked = installationManager.getUnlocked();
        List<String> list = new ArrayList<>();

        if (user != null) {
            Collections.addAll(list, user.freeModels);
        }

        Collections.addAll(list, unlocked);

        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns every built-in item id that is in neither free list; each id is checked with a
     * linear contains.
     */
    public String[] getUserPaidModels(User user) {
        List<String> idsUnlocked = Arrays.asList(getUserFreeModels(user));
        List<String> result = new ArrayList<>();

        for (String id : builtInDataManager.getItemIds(false, null)) {
            if (!idsUnlocked.contains(id)) {
                result.add(id);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Negative paidDays become 0.
     */
    public int getDaysRemaining(User user) {
        return user != null ? Math.max(user.paidDays, 0) : 0;
    }

    public boolean getIsPaidForever(User user) {
        return user != null && user.paidDays > UNLIMITED_DAYS;
    }

    public boolean getIsPaidForeverFromAnySource(User user) {
        return getIsPaidForever(user) || isPaidOnUserPaymentProviderForCatalogForever();
    }

    /**
     * Copies the "info" object of the response into this same User and persists it under lock, so
     * readers never see a half-updated record.
     */
    private Observable<Void> refreshUser(User user) {
        return RxUtils.background(subscriber -> {
            try {
                Response response = executeApiWithUser(user, api::userInfo);

                synchronized (lock) {
                    create(response.object.getJSONObject("info"), user);
                    flushToPreferences(user);
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Never fails: request and parse errors are swallowed, and the user is emitted and completed
     * either way. The new paid values apply only if the user is still the current one when the
     * response arrives.
     */
    public Observable<User> refreshPaid(User user) {
        return RxUtils.background(subscriber -> {
            try {
                Response response = executeApiWithUser(user, api::userPaid);

                if (response != null) synchronized (lock) {
                    if (loggedIn == user) {
                        setupUserPaid(user, response);
                        bus.post(new UserPaidEvent());
                    }
                }
            } catch (Throwable ignored) {
            }

            subscriber.onNext(user);
            subscriber.onCompleted();
        });
    }

    /**
     * Successful responses only. paidFrom becomes now, the snapshot count is clamped to zero or
     * more, and a missing freeItems clears the free list. A JSONException is ignored, leaving the
     * fields already assigned before it.
     */
    private void setupUserPaid(User model, Response response) {
        if (!response.hasError()) {
            try {
                JSONObject object = response.object;

                synchronized (lock) {
                    model.paidDays = object.getInt("accessDays");
                    model.paidFrom = new Date();
                    model.paidSnapshots = Math.max(0, object.getJSONObject("m").getInt("r"));

                    if (object.has("freeItems")) {
                        JSONArray list = object.getJSONArray("freeItems");

                        model.freeModels = new String[list.length()];

                        for (int i = 0; i < list.length(); i++) {
                            model.freeModels[i] = list.getString(i);
                        }
                    } else {
                        model.freeModels = new String[0];
                    }

                    flushToPreferences(model);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Read and cleared by setLoggedIn after the next paid refresh.
     */
    public void setAfterLoginPurchase(ProductSkuType product) {
        this.purchaseAfterLoginProduct = product;
    }

    /**
     * Writes the bitmap as a JPEG at quality 98 to a temp file under the external cache's temp
     * folder and uploads it with the user's hash. The finally block deletes the file whether or
     * not the upload succeeds.
     */
    public Observable<Response> setUserImage(final User user, final Context context, final Bitmap image) {
        return RxUtils.background(subscriber -> {
            File dir = new File(context.getExternalCacheDir(), "temp");
            File file = null;

            if (dir.exists() || dir.mkdirs()) {
                try {
                    file = TempFile.create("temp_set_user_image", "jpg", dir);
                    image.compress(Bitmap.CompressFormat.JPEG, 98, new FileOutputStream(file));

                    TypedFile fileLocal = new TypedFile("image/jpeg", file);

                    Response response = executeApiWithUser(user, () -> api.userImage(fileLocal, new TypedString(user.hash)));

                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    if (file != null && file.isFile()) {
                        file.delete();
                    }
                }
            } else {
                subscriber.onError(new Exception("Could not create file"));
            }
        });
    }

    /**
     * Crops the largest centered square on the thread pool. Example: 400x300 gives size 300 at x
     * 50, y 0. A null image emits null.
     */
    public Observable<Bitmap> prepareImageForProfile(final Bitmap image) {
        return Observable.<Bitmap>create(subscriber -> {
            try {
                if (image == null) {
                    subscriber.onNext(null);
                } else {
                    int size = Math.min(image.getWidth(), image.getHeight());
                    subscriber.onNext(Image.createBitmap(image, image.getWidth() / 2 - size / 2, image.getHeight() / 2 - size / 2, size, size));
                }

                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        }).subscribeOn(SchedulersExtended.threadPool());
    }

    /**
     * Paid if any source says so: server days, a catalog purchase on the device, or the license.
     */
    public boolean getIsPaidFromAnySource(User user) {
        return getIsPaid(user) || isPaidOnUserPaymentProviderForCatalog() || getIsPaidByLicense();
    }

    /**
     * Returns the purchase timestamp the server validates. On a network failure it falls back to
     * the purchase saved on the device, but only if the SKU names match. Any other failure returns
     * null.
     */
    public Long validatePurchaseForUser(Activity activity, Purchase purchase, long userId) {
        try {
            Long timestampUtc = paymentManager.get().validatePurchase(activity, purchase, userId);
            return timestampUtc;
        } catch (RetrofitError e) {
            if (e.getKind() == RetrofitError.Kind.NETWORK) {
                Pair<String, Long> saved = getUserPaymentProvider(purchase).getPurchase();

                if (saved != null && saved.first.equals(purchase.getSku().name)) {
                    return saved.second;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * After the code is accepted, the paid state is refreshed and the Observable completes
     * whatever the refresh outcome; it never emits an item. A rejected code gives
     * error_promo_code_invalid, or error_promo_code_expired for "Already used", or the
     * possibly-Google message when the code is longer than 8 characters, for example a
     * 12-character code.
     */
    public Observable<Void> consumePromoCode(final User user, final String code) {
        return RxUtils.background(subscriber -> {
            try {
                executeApiWithUser(user, () -> {
                    JSONObject data = new JSONObject();

                    data.put("code", code);

                    return api.consumePromoCode(data);
                });

                refreshPaid(user).subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onCompleted();
                    }

                    @Override
                    public void onNext(User user) {

                    }
                });
            } catch (RetrofitError e) {
                int messageResId = R.string.error_network;

                Response response = ResponseException.extractResponse(e);

                if (response != null && response.hasError()) {
                    messageResId = R.string.error_promo_code_invalid;

                    if ("Already used".equals(response.errorMessage)) {
                        messageResId = R.string.error_promo_code_expired;
                    } else if (code.length() > 8) {
                        messageResId = R.string.error_promo_code_invalid_possibly_google;
                    }
                }

                subscriber.onError(new ErrorMessageException(messageResId));
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Limits access only when purchases unlock items, the item is an ItemNs and the user is not
     * paid from any source. A null model id or a free catalog item is allowed, and an id missing
     * from the catalog counts as not free. Otherwise the item is allowed only if its id is in the
     * user's free models.
     */
    public boolean getCanUseItem(User user, Item model) {
        if (configuration.purchaseUnlocksItems() && model instanceof ItemNs && !getIsPaidFromAnySource(user)) {
            String idModel = ((ItemNs) model).getModelId();
            CatalogItem item;

            if (idModel != null && ((item = builtInDataManager.getCatalogItem(idModel)) == null || !item.free)) {
                for (String idUnlockedModel : getUserFreeModels(user)) {
                    if (idModel.equals(idUnlockedModel)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Any request or parse failure yields no messages instead of an error. At most one message is
     * emitted: the first whose id is not in the shown set. The "uri" key is kept apart from the
     * content map, and request_update "1" makes an update message.
     */
    public Observable<UserMessage> getUserMessage(final Context context) {
        final String appId = context.getPackageName();
        final long appVersion = AndroidApplication.getApplicationVersionCode(context);

        return RxUtils.background(subscriber -> {
            JSONArray items;
            Iterator<String> iterator;
            String key, uri;
            List<UserMessage> messages = new ArrayList<>();
            UserMessage message;
            long id;

            try {
                Response response = api.messagesToUser(appId, appVersion, SystemInformation.device(), SystemInformation.android());

                if (!response.hasError() && response.object.has("items")) {
                    items = response.object.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        JSONObject objectContent = object.getJSONObject("content");
                        Map<String, String> content = new HashMap<>();

                        // A non-numeric id throws into the outer catch, which stops parsing;
                        // messages already parsed can still be emitted.
                        id = Long.valueOf(object.getString("id"));
                        uri = objectContent.getString("uri");
                        iterator = objectContent.keys();

                        while (iterator.hasNext()) {
                            if (!"uri".equals(key = iterator.next())) {
                                content.put(key, objectContent.getString(key));
                            }
                        }

                        if ("1".equals(object.getString("request_update"))) {
                            if (content.isEmpty()) {
                                message = UserMessage.update(id);
                            } else {
                                message = UserMessage.update(id, content);
                            }
                        } else {
                            message = UserMessage.message(id, content, uri);
                        }

                        messages.add(message);
                    }
                }
            } catch (Throwable ignored) {
            }

            Set<String> idsShown = preferences.getStringSet(KEY_USER_MESSAGES, new HashSet<>());

            for (UserMessage messageNotHidden : messages) {
                if (!idsShown.contains(String.valueOf(messageNotHidden.id))) {
                    subscriber.onNext(messageNotHidden);
                    break;
                }
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Sticky messages are never recorded, so getUserMessage can return them again. The set
     * returned by getStringSet must not be modified, so a copy with the new id is written instead.
     */
    public void setUserMessageShown(UserMessage message) {
        if (!message.isSticky()) {
            String id = String.valueOf(message.id);
            Set<String> idsShown = preferences.getStringSet(KEY_USER_MESSAGES, new HashSet<>());

            if (!idsShown.contains(id)) {
                Set<String> list = new HashSet<>();
                list.addAll(idsShown);
                list.add(id);

                preferences.edit().putStringSet(KEY_USER_MESSAGES, list).apply();
            }
        }
    }

    public boolean getRequestModelsDownloadShown() {
        return preferences.getBoolean(KEY_REQUEST_MODELS_DOWNLOAD, false);
    }

    /**
     * loginComplete resets this to false, so the prompt can be shown again after each sign-in.
     */
    public void setRequestModelsDownloadShown(boolean shown) {
        preferences.edit().putBoolean(KEY_REQUEST_MODELS_DOWNLOAD, shown).apply();
    }

    /**
     * Every request holds lockApi, which is reentrant, so callers already inside it, such as
     * executeApiWithUser and loginComplete, can nest calls.
     */
    private Response executeApi(ApiUserRequest request) throws Throwable {
        synchronized (lockApi) {
            return request.execute();
        }
    }

    /**
     * Runs the request only if user is non-null and is the same instance as loggedIn, checked
     * while lockApi is held. Example: a refresh started for account A after a switch to B throws
     * "Other user is logged in" instead of applying A's data.
     */
    public Response executeApiWithUser(User user, ApiUserRequest request) throws Throwable {
        synchronized (lockApi) {
            if (loggedIn == user && user != null) {
                return executeApi(request);
            }
        }

        throw new Exception("Other user is logged in");
    }

    public void setPaidByLicense(boolean enabled) {
        this.licensed = enabled;
    }

    /**
     * With licensing type 0 the result depends only on the payment provider being 0; with any
     * other type it is the license flag. Example: type 0 with provider 1 gives false.
     */
    public boolean getIsPaidByLicense() {
        int type = configuration.licensingType();
        return (type != 0 && licensed) || (type == 0 && configuration.paymentProvider() == 0);
    }

    /*Helpers*/

    public static long getUserId(User user) {
        return user == null ? ANONYMOUS_USER_ID : user.id;
    }

    /**
     * Creates a helper for each type on first use. The snapshot type stores under a key with a
     * "_snapshot" suffix, and every other type uses the plain key, so those types read the same
     * stored purchase.
     */
    private UserPaymentProviderHelper getUserPaymentProvider(ProductSkuType type) {
        synchronized (lock) {
            if (!helpersUserPayment.containsKey(type)) {
                helpersUserPayment.put(type, new UserPaymentProviderHelper(preferences, "anonymous_purchase" + (type == ProductSkuType.TYPE_SNAPSHOT ? "_snapshot" : "")));
            }
            return helpersUserPayment.get(type);
        }
    }

    private UserPaymentProviderHelper getUserPaymentProvider(Purchase purchase) {
        return getUserPaymentProvider(purchase.getSku().type);
    }

    /**
     * Resets only helpers already created; types never requested keep whatever is stored under
     * their keys.
     */
    public void setNotPaidOnUserPaymentProvider() {
        synchronized (lock) {
            for (ProductSkuType type : helpersUserPayment.keySet()) {
                setNotPaidOnUserPaymentProvider(type);
            }
        }
    }

    public void setNotPaidOnUserPaymentProvider(ProductSkuType type) {
        synchronized (lock) {
            getUserPaymentProvider(type).setPaid(null, null);
        }
    }

    /**
     * Stores the purchase only when the helper reports it as not expired, and returns whether it
     * was stored.
     */
    public boolean setPaidOnUserPaymentProvider(Purchase purchase, Long purchaseTimestampUtc) {
        UserPaymentProviderHelper helper = getUserPaymentProvider(purchase);
        if (!helper.isPaymentNotExpired(purchase.getSku().name, purchaseTimestampUtc)) {
            return false;
        }
        helper.setPaid(purchase, purchaseTimestampUtc);
        return true;
    }


    public boolean isPaidOnUserPaymentProviderForCatalog() {
        return getUserPaymentProvider(ProductSkuType.TYPE_CATALOG).isPaid();
    }

    public boolean isPaidOnUserPaymentProviderForCatalogForever() {
        return getDaysRemainingOnUserPaymentProviderForCatalog() >= UNLIMITED_DAYS;
    }

    /**
     * A forever SKU returns its day number directly. Any other SKU returns whole days left from
     * purchase time plus its days, but at least 1 while any time remains. Example: a 30-day SKU
     * bought 29.5 days ago gives 1, and one bought 31 days ago gives 0.
     */
    public int getDaysRemainingOnUserPaymentProviderForCatalog() {
        Pair<String, Long> purchase = getUserPaymentProvider(ProductSkuType.TYPE_CATALOG).getPurchase();
        if (purchase != null && purchase.first != null && purchase.second != null) {
            ProductSku sku = ProductSku.get(purchase.first);
            Integer days = sku.getNumber();

            if (days != null) {
                if (sku.isCatalogForever()) {
                    return days;
                } else {
                    long skuExpiration = purchase.second + (days * 1000L * 60 * 60 * 24) - (new Date()).getTime();
                    return skuExpiration <= 0 ? 0 : (int) Math.max(1, skuExpiration / 86400000);
                }
            }
        }
        return 0;
    }

    public String getUserPaidRandomModel(User user) {
        String[] paid = getUserPaidModels(user);
        // Math.random below 1 keeps the index within 0 to length-1.
        return paid.length > 0 ? paid[(int) (paid.length * Math.random())] : null;
    }

    public Observable<Void> clearPrivateData(Activity activity, final User user, final String passwordOld) {
        // concat starts each step only after the one before completes, and an error stops the
        // chain. For example, if deleting on the server fails, sign-out and device clearing never
        // run.
        return Observable.concat(clearPrivateExternalSignIn(activity), clearPrivateDataOnServer(user, passwordOld), logout(), clearPrivateDataOnDevice());
    }

    private Observable<Void> clearPrivateDataOnServer(final User user, final String passwordOld) {
        return RxUtils.background(subscriber -> {
            try {
                String installationHash = installationManager.getInstallationHashLocal();

                // && binds tighter than ||, so the request is sent when there is a non-empty
                // installation hash or a user.
                if (installationHash != null && !installationHash.isEmpty() || user != null) {
                    JSONObject data = new JSONObject();

                    data.put("installation_hash", installationHash);

                    if (user != null) {
                        data.put("user_id", user.id);
                        data.put("user_password", passwordOld);
                    }

                    Response response = api.deletePrivateData(data);

                    if (!response.hasError()) {
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception(response.error + ": " + response.errorMessage));
                    }
                } else {
                    subscriber.onError(new Exception("No data to delete"));
                }
            } catch (Throwable e) {
                subscriber.onError(e instanceof Exception ? e : new Exception(e));
            }
        });
    }

    /**
     * Clears statistics, database, projects, all preferences and the startup helper state, then
     * deletes every file in the files directory except the two built-in databases and the bitmap
     * cache database.
     */
    private Observable<Void> clearPrivateDataOnDevice() {
        return RxUtils.background(subscriber -> {
            try {
                statisticsManager.get().clear();
                databaseManager.get().clear();
                projectManager.get().clear();

                preferences.edit().clear().apply();

                HelperActivityMainStartup.clear();

                File filesDir = application.get().getFilesDir();

                if (filesDir != null) {
                    List<File> filesKeep = Arrays.asList(
                            new File[]{
                                    builtInDataManager.getDatabaseFile(true),
                                    builtInDataManager.getDatabaseFile(false),
                                    BitmapLoaderCache.getDatabaseFile(application.get()),
                            });

                    for (File file : filesDir.listFiles()) {
                        if (!filesKeep.contains(file)) {
                            FileUtils.deleteQuietly(file);
                        }
                    }
                }

                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        });
    }

    private Observable<Void> clearPrivateExternalSignIn(Activity activity) {
        return RxUtils.background(subscriber -> {
            try {
                new HelperAuth(activity, bus, this, configuration).clear();
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        });
    }

    /**
     * Inner class with a private constructor, so only UserManager can create it. It is posted on
     * every change of the current user, sign-out included.
     */
    public class UserLoginEvent {
        private UserLoginEvent() {
        }
    }

    /**
     * Posted after the paid state of the current user is updated.
     */
    public static class UserPaidEvent {

    }

    /**
     * Lets API calls be passed as lambdas or method references that throw checked exceptions,
     * which executeApi passes on unchanged.
     */
    public interface ApiUserRequest {
        Response execute() throws Throwable;
    }
}
