// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.CardboardViewNativeImpl, the
// native side of a GvrView, which the app reaches by reflection for its private field gvrApi.
package com.google.vr.sdk.base;

import com.google.vr.ndk.base.GvrApi;

public class CardboardViewNativeImpl {
	private final GvrApi gvrApi = new GvrApi();
}
