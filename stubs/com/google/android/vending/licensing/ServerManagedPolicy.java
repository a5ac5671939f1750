// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses), which no registry serves; its licence server always refuses (see LicenseChecker). Here: the policy that the app hands to the checker; nothing is ever allowed, so it holds nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
