// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.cardboard.AndroidNCompat. VR mode needs
// the device's VR services and is left off; the sustained performance mode is Android's own (API 24+).
package com.google.vr.cardboard;

import android.app.Activity;
import android.os.Build;

public class AndroidNCompat {
	public static void setVrModeEnabled(Activity activity, boolean enabled, int flags) {
	}

	public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
		if (Build.VERSION.SDK_INT >= 24) {
			activity.getWindow().setSustainedPerformanceMode(enabled);
		}
	}
}
