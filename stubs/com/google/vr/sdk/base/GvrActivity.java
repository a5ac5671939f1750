// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.GvrActivity: an activity that
// holds its GvrView in the private field cardboardView, resumes and pauses it with itself, shuts it down on destroy,
// and takes the headset trigger through onCardboardTrigger (the stand-in's headset has no trigger of its own).
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
	private GvrView cardboardView;

	public void setGvrView(GvrView gvrView) {
		cardboardView = gvrView;
	}

	public void onCardboardTrigger() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cardboardView != null) {
			cardboardView.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (cardboardView != null) {
			cardboardView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		cardboardView.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cardboardView.onBackPressed();
		super.onBackPressed();
	}
}
