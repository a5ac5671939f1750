/*
 * Checks the start-up arguments in a fixed order (API level, context, app key, secret key), logs
 * the first problem found and reports whether every check passed.
 */
package com.eltenix.core.logic.lifecycle;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class InitValidator {
    /**
     * The checks run only while config is null or not ready; a ready config skips them and the
     * result stays false. An empty key counts the same as a null one.
     */
    public boolean validateConfig(Context ctx, String appKey, String secretKey, SdkConfig config) {
        boolean isValid = false;
        if (config == null || !config.isReady()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Log.e("ElteNix", "Device api < ICE_CREAM_SANDWICH, sdk take off");
            } else if (ctx == null) {
                Log.e("ElteNix", "Context is null");
            } else if (appKey == null || appKey.equals("")) {
                Log.e("ElteNix", "Application key is null or empty");
            } else if (secretKey == null || secretKey.equals("")) {
                Log.e("ElteNix", "Secret key is null or empty");
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
