/*
 * Static helpers that report device identifiers, either through callbacks or as a return value.
 * Both callback methods call back on the calling thread before they return. getDeviceIDs reads its
 * ids from the users storage of the SDKClient singleton, so that storage must exist when it is
 * called. getOdin1 works from the Android id alone.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorage;

import java.security.MessageDigest;

public class DeviceUtils {

    /**
     * Play services' advertising id client is not part of this build, so no advertising id is
     * known and ad tracking is reported as off.
     */
    public static void getAdvertiserID(Context context, AdvertiserIdCallback callback) {
        // The callback runs at once with a null id, so callers never wait on a background lookup.
        callback.onAdvertiserIdReceived(null, false);
    }

    /**
     * The SDK's own device id and the one used before it, both kept in the users storage.
     */
    public static void getDeviceIDs(Context context, DeviceIdsCallback callback) {
        // A null users storage would make the next line throw, so the SDK client must already have
        // set one up.
        UsersStorage users = SDKClient.getInstance().getUsersStorages();
        callback.onDeviceIdsReceived(users.getDeviceId(), users.getPrevDeviceId());
    }

    /**
     * ODIN-1: the hex SHA-1 of the Android id; null when the device has none.
     */
    public static String getOdin1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
            return null;
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving 40 characters;
            // the 0xff mask makes a byte of -1 print as "ff" rather than a sign-extended value.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing SHA-1 provider, gives the same null as a device with
            // no Android id.
            return null;
        }
    }
}
