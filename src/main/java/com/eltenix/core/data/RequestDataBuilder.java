/*
 * Each call to build reads fresh values from the Build constants, the package manager, and the
 * default locale and time zone, and returns a new flat JSON object. A JSONException is rethrown
 * unchecked, so callers only ever get a finished object.
 */
package com.eltenix.core.data;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device and app description sent with the worker server request, with the version of the
 * configuration the SDK holds.
 */
public class RequestDataBuilder {
    private final Context context;
    private final String configVersion;

    public RequestDataBuilder(Context context, String configVersion) {
        this.context = context;
        this.configVersion = configVersion;
    }

    public JSONObject build() {
        JSONObject json = new JSONObject();
        try {
            // A missing config version is sent as an empty value, so the configVersion key is
            // always present.
            json.put("configVersion", configVersion != null ? configVersion : "");
            json.put("platform", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("package", context.getPackageName());
            // If the package lookup fails, only appVersion is left out; every other field is still
            // sent.
            try {
                json.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception ignored) {
            }
            json.put("locale", Locale.getDefault().toString());
            json.put("timeZone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            // Rethrown unchecked so that build declares no checked exception.
            throw new RuntimeException(e);
        }
        return json;
    }
}
