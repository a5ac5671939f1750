// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses), which no registry serves; its licence server always refuses (see LicenseChecker). Here: the answers a check can give.
package com.google.android.vending.licensing;

public interface Policy {
    /**
     * The library's Policy also declares LICENSED and the methods processServerResponse and
     * allowAccess, but this one holds only these two constants.
     */
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
