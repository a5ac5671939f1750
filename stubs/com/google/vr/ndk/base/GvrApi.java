// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.ndk.base.GvrApi. The stand-in's viewer
// is a Cardboard (viewer type 0; 1 would be a Daydream headset).
package com.google.vr.ndk.base;

public class GvrApi {
	public int getViewerType() {
		return 0;
	}
}
