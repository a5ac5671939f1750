/*
 * Reads device facts on each call: OS release, maker and model, the primary CPU ABI, whether a
 * network is connected, screen size in dp and its layout class, and whether a gyroscope exists. It
 * can also register a receiver for connectivity changes, which the caller must unregister.
 */
package com.obrera.library.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class SystemInformation {

    public static String android() {
        return Build.VERSION.RELEASE;
    }

    public static String device() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuABI() {
        // On API 21 and up the first SUPPORTED_ABIS entry is the preferred ABI; older releases
        // offer only the deprecated CPU_ABI.
        return Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static boolean isOnline(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline, and so does a network
        // that is still connecting.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The receiver hears every connectivity change until the caller unregisters it.
     */
    public static BroadcastReceiver registerReceiverNetworkChange(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returns the same receiver so the caller can keep it for unregisterReceiver.
        return receiver;
    }

    public static int getScreenSizeDpMin(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Taking the minimum makes the result independent of orientation, e.g. 360x640 and 640x360
        // both give 360.
        return Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
    }

    public static int getScreenSizeDpMax(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        return Math.max(configuration.screenWidthDp, configuration.screenHeightDp);
    }

    public static boolean isScreenNormal(Context context) {
        // Small, xlarge and undefined sizes are neither normal nor large, so both checks return
        // false for them.
        return getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isScreenLarge(Context context) {
        return getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasSensorGyroscope(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    private static int getScreenLayoutSize(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // it.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
