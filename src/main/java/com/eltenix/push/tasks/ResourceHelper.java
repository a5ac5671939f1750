/*
 * Resolves a resource id in the app's own package by name and type, and falls back to the
 * application icon when a drawable is requested without a name.
 */
package com.eltenix.push.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceHelper {
    public static int getResourceId(Context context, String resourceType, String resourceName) {
        int resId = 0;
        // getIdentifier yields 0 when no such resource exists. A null name with a type other than
        // drawable, or a failed package lookup, also leaves 0.
        if (resourceName != null) {
            resId = context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
        } else if (resourceType.equalsIgnoreCase("drawable")) {
            try {
                PackageManager pm = context.getPackageManager();
                String appName = context.getPackageName();
                ApplicationInfo ai = pm.getApplicationInfo(appName, 0);
                resId = ai.icon;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resId;
    }
}
