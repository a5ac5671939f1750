/*
 * Carries device ids, a network storage and an ordered list of metrics storages. Helpers take
 * entries from the head of the list, fold later storages into the first one, and copy the newest
 * user ids onto older entries. The list must be set before any helper runs, since none of them
 * checks it for null.
 */
package com.eltenix.core.utils.storage;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class StorageHolder {
    private String deviceId;
    private String prevDeviceId;
    private NetworkStorage networkStorage;
    private ArrayList<MetricsStorage> metricsStorages;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    public void setPrevDeviceId(String devicePrevId) {
        this.prevDeviceId = devicePrevId;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public ArrayList<MetricsStorage> getMetricsStorages() {
        return metricsStorages;
    }

    public void setMetricsStorages(ArrayList<MetricsStorage> metricsStoragesList) {
        metricsStorages = metricsStoragesList;
    }

    /**
     * Returns null on an empty list. Otherwise it removes and returns the first entry, so repeated
     * calls walk the list in order.
     */
    public MetricsStorage pollMetricsStorage() {
        MetricsStorage storage = null;
        if (metricsStorages.size() > 0) {
            storage = metricsStorages.get(0);
            metricsStorages.remove(storage);
        }
        return storage;
    }

    /**
     * Each later storage passes its people data to the first one. Storages left empty are removed
     * only after the loop, so the indices stay valid. For example, [A, B, C] where B ends up empty
     * becomes [A, C].
     */
    public void mergeMetricsStorages() {
        if (metricsStorages.size() > 1) {
            MetricsStorage fromStorage = metricsStorages.get(0);
            ArrayList<MetricsStorage> toDelete = new ArrayList<MetricsStorage>();
            for (int i = 1; i < metricsStorages.size(); i++) {
                MetricsStorage toStorage = metricsStorages.get(i);
                fromStorage.absorbPeopleData(toStorage);
                if (toStorage.size() == 0) toDelete.add(toStorage);
            }
            metricsStorages.removeAll(toDelete);
        }
    }

    /**
     * The last entry supplies the ids. For example, [A, B, C] leaves A and B with C's user id and
     * previous user id.
     */
    public void propagateUserIds() {
        if (metricsStorages.size() > 1) {
            MetricsStorage lastStorage = metricsStorages.get(metricsStorages.size() - 1);

            for(int i = 0; i < metricsStorages.size() - 1; i++){
                final MetricsStorage toStorage = metricsStorages.get(i);
                toStorage.setUserId(lastStorage.getUserId());
                toStorage.setPrevUserId(lastStorage.getPrevUserId());
            }
        }
    }
}
