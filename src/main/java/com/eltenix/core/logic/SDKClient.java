/*
 * A lazily created singleton that owns the SdkConfig, a main-thread Handler and the deferred task
 * queue. initialize validates and builds the config, then onWorkerServer, called back with the
 * worker server's answer, binds the storages, sets up the session, marks the client initialized,
 * flushes deferred calls and starts the periodic send. addMetric fills the active user's
 * MetricsStorage; sendMetrics queues that storage, takes the user's whole queue and uploads it.
 * State is guarded by the instance monitor, and the upload itself starts after the lock is
 * released.
 */
package com.eltenix.core.logic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.lifecycle.DeferredTasks;
import com.eltenix.core.logic.lifecycle.InitValidator;
import com.eltenix.core.logic.lifecycle.SdkConfig;
import com.eltenix.core.logic.lifecycle.SessionTracker;
import com.eltenix.core.network.StorageCallback;
import com.eltenix.core.utils.TrackingAvailability;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.tasks.SavedMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The SDK: init, the metric queue of the active user and its uploads (when a storage reaches the
 * server's batch size, on the server's send period and when a session ends), and sessions. Calls
 * made before init has finished wait in the deferred tasks.
 */
public class SDKClient {

    private static SDKClient instance;

    private final DeferredTasks deferredTasks = new DeferredTasks();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper: it sends, then posts itself again, so uploads repeat on every send
     * period.
     */
    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendMetrics();
            scheduleSend();
        }
    };
    private Application application;
    private SdkConfig config;
    private boolean initialized;

    public static synchronized SDKClient getInstance() {
        if (instance == null)
            instance = new SDKClient();
        return instance;
    }

    /**
     * Loads the storages, then asks the server for the worker and its configuration; the rest of
     * init runs when that answer (or the saved or default configuration) is there.
     */
    public synchronized void initialize(Activity activity, String appKey, String secretKey) {
        // Receives the existing config, which is null on the first call; if validation fails, all
        // state is left untouched.
        if (!new InitValidator().validateConfig(activity, appKey, secretKey, config))
            return;
        application = activity.getApplication();
        config = new SdkConfig.Builder(application).setAppKey(appKey).setSecretKey(secretKey).build();
        // Storages are loaded here, before the network request, and bound only once the answer
        // arrives in onWorkerServer.
        config.loadStorages();
        NetworkHelper.loadWorkerServer(application, new StorageCallback() {
            @Override
            public void onResult(NetworkStorage networkStorage) {
                onWorkerServer(networkStorage);
            }
        });
    }

    /**
     * Synchronized like initialize, so no other client call interleaves while the storages are
     * bound and the session is set up.
     */
    private synchronized void onWorkerServer(NetworkStorage networkStorage) {
        config.setNetworkStorage(networkStorage);
        config.bindStorages();
        config.setupSession();
        // A tracking change still flagged in the loaded users is applied before initialized is
        // set.
        if (config.getUsersStorage().isTrackingChanged())
            onTrackingChanged();
        config.saveStorages();
        // Set before the deferred tasks run, so the addMetric calls they replay take the direct
        // path instead of being deferred again.
        initialized = true;
        CoreLog.i("ElteNix", "Initialized: " + networkStorage);
        application.registerActivityLifecycleCallbacks(new SessionTracker());
        deferredTasks.runDeferred();
        SavedMetrics.resendSavedMetrics(application);
        // Started only here, because scheduleSend reads the network storage that was set above.
        scheduleSend();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized String getApplicationKey() {
        return config != null ? config.getAppKey() : null;
    }

    public synchronized String getSecretKey() {
        return config != null ? config.getSecretKey() : null;
    }

    public synchronized Context getContext() {
        return application;
    }

    public synchronized UsersStorage getUsersStorages() {
        return config != null ? config.getUsersStorage() : null;
    }

    public synchronized void saveUsers() {
        config.saveStorages();
    }

    public synchronized String getUserId() {
        return config != null ? config.getUserId() : null;
    }

    public synchronized String getDeviceId() {
        UsersStorage users = getUsersStorages();
        return users != null ? users.getDeviceId() : null;
    }

    /**
     * Adds the metric to the active user's storage unless tracking is off or the server's
     * configuration excludes it; a full storage is sent at once.
     */
    public void addMetric(final Metric metric) {
        synchronized (this) {
            // Before init the call is queued; when replayed after init it re-enters addMetric with
            // initialized true.
            if (!initialized) {
                deferredTasks.runOrDefer(new Runnable() {
                    @Override
                    public void run() {
                        addMetric(metric);
                    }
                });
                return;
            }
            // The metric is dropped silently when tracking is off or the network storage rejects
            // it.
            if (!config.isTrackingEnabled() || !config.getNetworkStorage().isAllowed(metric))
                return;
            UsersStorage users = config.getUsersStorage();
            users.getActiveMetricsStorage().addMetric(metric);
            // Below the batch size the metric is only saved; reaching the size triggers an
            // immediate send. Example: with a batch size of 50, people values included, the 50th
            // item sends.
            if (users.getActiveMetricsStorage().size() < config.getBatchSize()) {
                saveUsers();
                return;
            }
        }
        // Called after leaving the lock; sendMetrics takes the lock itself for the storage work
        // and uploads outside it.
        sendMetrics();
    }

    /**
     * A payment of real money, counted once per order id.
     */
    public synchronized void realPayment(final String orderId, final float price, final String name, final String currency) {
        // The body reads config, so it relies on runOrDefer to hold the task until init has
        // finished.
        deferredTasks.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (config.getUsersStorage().getActiveUserData().addTransactionIfNew(orderId))
                    return;
                try {
                    // The metric goes through addMetric, so the tracking, filtering and batch
                    // rules apply to it; the float price is stored as a JSON number.
                    addMetric(new Metric("rp", new JSONObject().put("id", orderId).put("price", price).put("name", name).put("currency", currency)));
                } catch (JSONException e) {
                    CoreLog.e("ElteNix", "realPayment", e);
                }
            }
        });
    }

    public synchronized void setTrackingAvailability(final boolean available) {
        deferredTasks.runOrDefer(new Runnable() {
            @Override
            public void run() {
                config.setTrackingAvailability(available);
                // onTrackingChanged runs only when the users storage reports a pending change.
                if (config.getUsersStorage().isTrackingChanged())
                    onTrackingChanged();
            }
        });
    }

    /**
     * Turning tracking off drops what was gathered and not yet sent.
     */
    private void onTrackingChanged() {
        // The TrackingAvailability flag is set before the work and cleared after the save,
        // bracketing the whole change.
        TrackingAvailability.setChanged(application, true);
        UsersStorage users = config.getUsersStorage();
        if (!users.isTrackingAvailable()) {
            // Both the queued storages and the one being filled are taken and discarded, so
            // nothing gathered before tracking was turned off is sent later.
            users.getActiveUserData().takeStorages();
            users.takeMetricsStorage();
        }
        // The flag is cleared before saving, so the change is not applied again at the next init.
        users.setTrackingChanged(false);
        saveUsers();
        TrackingAvailability.setChanged(application, false);
    }

    /**
     * Queues the active storage when it holds anything and uploads the active user's queue.
     */
    private void sendMetrics() {
        ArrayList<MetricsStorage> storages;
        NetworkStorage networkStorage;
        synchronized (this) {
            // With tracking off, nothing is taken and the queued storages stay where they are.
            if (!initialized || !config.isTrackingEnabled())
                return;
            UsersStorage users = config.getUsersStorage();
            // An empty active storage is not queued, so a periodic send adds no empty storage;
            // storages queued earlier are still sent.
            if (users.getActiveMetricsStorage().size() > 0)
                users.getActiveUserData().addStorage(users.takeMetricsStorage());
            storages = users.getActiveUserData().takeStorages();
            networkStorage = config.getNetworkStorage();
            // Saved right after the take, so the taken storages are gone from the saved users and
            // belong to the upload from here on.
            saveUsers();
        }
        if (!storages.isEmpty())
            NetworkHelper.sendStorages(application, networkStorage, storages);
    }

    private void scheduleSend() {
        handler.removeCallbacks(sendTask);
        // Waits at least 1000 ms between sends; a period of 0 from the server still gives 1000 ms.
        handler.postDelayed(sendTask, Math.max(config.getNetworkStorage().getTimeForRequest(), 1000));
    }

    public synchronized void startSession() {
        // Before init, session starts are ignored rather than deferred.
        if (initialized) {
            config.getUsersStorage().startSession();
            saveUsers();
        }
    }

    public void endSession() {
        synchronized (this) {
            if (!initialized)
                return;
            config.getUsersStorage().endSession();
        }
        // Ending a session sends everything gathered so far.
        sendMetrics();
    }
}
