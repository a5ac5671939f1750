/*
 * Callback that receives the current device id together with the one used before it.
 */
package com.eltenix.core.utils;

public interface DeviceIdsCallback {
    void onDeviceIdsReceived(String deviceId, String prevDeviceId);
}
