// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.controller.Controller, a Daydream
// controller. The stand-in's is never connected, so its click button stays up and its listener gets no update.
package com.google.vr.sdk.controller;

public class Controller {
	public boolean clickButtonState = false;

	public void setEventListener(EventListener listener) {
	}

	public void update() {
	}

	public static class EventListener {
		public void onConnectionStateChanged(int state) {
		}

		public void onUpdate() {
		}
	}
}
