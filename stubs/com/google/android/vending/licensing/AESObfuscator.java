// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses), which no registry serves; its licence server always refuses (see LicenseChecker). Here: the obfuscator of the policy's cached answers; nothing is cached, so it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
