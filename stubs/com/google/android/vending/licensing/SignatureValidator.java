// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses), which no registry serves; its licence server always refuses (see LicenseChecker). Here: the hook that checks a signed licence answer (the app asks its server); never called, as no answer is signed.
package com.google.android.vending.licensing;

public interface SignatureValidator {
    boolean verify(String signedData, String signature) throws Throwable;
}
