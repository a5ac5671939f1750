/*
 * Static entry points that forward every call to the single SDKClient. Call init with an Activity
 * first: until then the getters return null, while realPayment and tracking changes are handed to
 * the client to run once init has finished.
 */
package com.eltenix.core;

import android.app.Activity;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

/**
 * The SDK's entry points for the app.
 */
public class ElteNix {

    public static void init(Activity activity, String appKey, String secretKey) {
        SDKClient.getInstance().initialize(activity, appKey, secretKey);
    }

    public static void setTrackingAvailability(boolean available) {
        SDKClient.getInstance().setTrackingAvailability(available);
    }

    public static String getUserId() {
        return SDKClient.getInstance().getUserId();
    }

    public static String getOdin1() {
        // The context is the Application that init stores, so this stays null until init has
        // passed validation.
        return SDKClient.getInstance().getContext() != null ? DeviceUtils.getOdin1(SDKClient.getInstance().getContext()) : null;
    }

    public static String getUUID() {
        return SDKClient.getInstance().getDeviceId();
    }

    public static void realPayment(String orderId, float price, String name, String currencyIso) {
        SDKClient.getInstance().realPayment(orderId, price, name, currencyIso);
    }
}
