// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.Viewport, the screen area of a
// finished frame; the app reads nothing from it.
package com.google.vr.sdk.base;

public class Viewport {
}
