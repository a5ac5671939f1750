/*
 * Callback that receives an advertising id and whether ad tracking is enabled for it.
 */
package com.eltenix.core.utils;

public interface AdvertiserIdCallback {
    void onAdvertiserIdReceived(String advertiserId, boolean isAdTrackingEnabled);
}
