// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.controller.ControllerManager, the
// link to a Daydream controller. The stand-in has no controller to link to: start and stop do nothing and no event
// ever comes.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
	private final Controller controller = new Controller();

	public ControllerManager(Context context, EventListener listener) {
	}

	public Controller getController() {
		return controller;
	}

	public void start() {
	}

	public void stop() {
	}

	public interface EventListener {
		void onApiStatusChanged(int state);

		void onRecentered();
	}
}
