/*
 * Holds the SDK's context and keys and owns the persisted users and network storages. The keys
 * come through the Builder, and loadStorages reads the storages from disk. loadStorages must run
 * before bindStorages, setupSession or the tracking methods, because those dereference the users
 * storage or need both storages. saveStorages writes both back under the same tags that
 * loadStorages reads.
 */
package com.eltenix.core.logic.lifecycle;

import android.content.Context;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UserData;
import com.eltenix.core.logic.UsersStorage;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.TrackingAvailability;
import com.eltenix.core.utils.log.CoreLog;

public class SdkConfig {
    final private Context context;
    private String appKey;
    private String secretKey;

    private UsersStorage usersStorage;
    private NetworkStorage networkStorage;

    private SdkConfig(final Context ctx) {
        this.context = ctx;
    }

    /**
     * build() returns the single instance made in the constructor, so every call yields the same
     * object and setter calls after build still change it.
     */
    static public class Builder {
        private SdkConfig config;

        public Builder(final Context ctx) {
            config = new SdkConfig(ctx);
        }

        public Builder setAppKey(String appKey) {
            config.appKey = appKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }

    public void setNetworkStorage(final NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public boolean isReady() {
        return usersStorage != null && networkStorage != null;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorage getUsersStorage() {
        return usersStorage;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void bindStorages() {
        if (isReady()) {
            usersStorage.attachNetworkStorage(context, networkStorage);
        }
    }

    public int getBatchSize() {
        return networkStorage != null ? networkStorage.getCountForRequest() : 10;
    }

    public String getUserId() {
        return usersStorage != null ? usersStorage.getUserId() : null;
    }

    /**
     * With no stored users a first user is added; otherwise the saved active user is restored.
     * Only after that is the active user validated and then initialized. A change in tracking
     * availability detected from the context is flagged on the users storage.
     */
    public void setupSession() {
        if (usersStorage.getUsersCount() == 0) usersStorage.addUser("");
        else usersStorage.restoreActiveUser();

        usersStorage.validateActiveUser();
        usersStorage.initActiveUser();

        if (TrackingAvailability.isChanged(context)) usersStorage.setTrackingChanged(true);
    }

    public void setTrackingAvailability(boolean value) {
        usersStorage.setTrackingAvailability(value);
    }

    public boolean isTrackingEnabled() {
        return usersStorage.isTrackingAvailable();
    }

    //region Store/Load
    public void loadStorages() {
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.TAG, true);
        usersStorage = IOUtils.loadStorage(context, UsersStorage.class, "UsersStorages", true);
        // Migration runs after usersStorage is loaded because it writes the legacy data into it.
        migrateLegacyStorages();
    }

    public void saveStorages() {
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.TAG, true);
            IOUtils.saveStorage(context, usersStorage, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }

    }

    private void migrateLegacyStorages() {
        // Legacy data sits in separate UserData and MetricsStorage files. Their content moves
        // under the user id read from UserData, together with both device ids, and both files are
        // then deleted so the move happens once.
        if (IOUtils.isStorageExist(context, UserData.TAG)) {
            final UserData dataStorage = IOUtils.loadDataStorage(context);
            final MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);

            final String userId = dataStorage.getUserId();
            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putUserData(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);
            usersStorage.setPrevDeviceId(dataStorage.getPrevDeviceId());
            usersStorage.setDeviceId(dataStorage.getDeviceId());

            IOUtils.deleteStorage(context, UserData.TAG);
            IOUtils.deleteStorage(context, "MetricsStorage");
        }
    }
    //endregion
}
