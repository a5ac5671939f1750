// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses), which no registry serves; its licence server always refuses (see LicenseChecker). Here: the callback of a check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
