/*
 * Static helpers over the Android Context for looking up resources, reading the installed
 * package's version, opening its store page and starting activities by class or class name.
 * Version lookups share getPackageInfo, which turns any failure into null so callers fall back to
 * placeholder values.
 */
package com.obrera.library.services.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

public class AndroidApplication {

    /**
     * getIdentifier returns 0 when no resource with that name and type exists in this package.
     */
    public static int getResourceId(Context context, String name, String definitionType) {
        return context.getResources().getIdentifier(name, definitionType, context.getPackageName());
    }

    /**
     * Any failure in the lookup is swallowed and reported as null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable ignored) {}
        return pinfo;
    }

    /**
     * Joins code and name with an underscore, e.g. 12 and "1.4" give "12_1.4", or "0_?" when the
     * package info cannot be read.
     */
    public static String getApplicationVersionCodeAndName(Context context){
        return getApplicationVersionCode(context) + "_" + getApplicationVersionName(context);
    }

    public static String getApplicationVersionName(Context context){
        PackageInfo pinfo = getPackageInfo(context);
        return (pinfo == null) ? "?" : pinfo.versionName;
    }

    public static int getApplicationVersionCode(Context context){
        PackageInfo pinfo = getPackageInfo(context);
        return (pinfo == null) ? 0 : pinfo.versionCode;
    }

    public static Uri getStoreUri(Context context) {
        // With no context, the fixed package name is used so a store link can still be built.
        String myPackageName = context == null ? "com.obrera.obrera" : context.getApplicationContext().getPackageName();
        String marketLink = "market://details?id=";

        if (myPackageName.equals("com.obrera.obrera.amazon"))
            marketLink = "amzn://apps/android?p=";

        return Uri.parse(marketLink + myPackageName);
    }

    public static void openStore(Activity activity){
        if (activity == null)
            return;

        try {
            // If no installed app handles the store URI, the call does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, getStoreUri(activity)));
        } catch (ActivityNotFoundException ignored) {}
    }

    public static void startActivity(Activity context, Class<? extends Activity> activity, Bundle bundle){
        // Passes the fully qualified class name, which the String overload needs to build the
        // component.
        startActivity(context, activity.getName(), bundle);
    }

    public static void startActivity(Activity context, String activity, Bundle bundle){
        Intent intent = new Intent();
        // The target is resolved inside the caller's own package, so only activities of this app
        // can be named.
        intent.setComponent(new ComponentName(context.getPackageName(), activity));

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }
}
