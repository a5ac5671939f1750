// Stands in for Google Play's licensing library (LVL, com.google.android.vending.licensing, in the modified form the app
// uses: a LicenseChecker that takes a SignatureValidator), which no registry serves. Its licence server always refuses:
// checkAccess answers dontAllow(Policy.NOT_LICENSED) on the main thread; no key is made and nothing lets a check pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey, SignatureValidator signatureValidator) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // The answer is posted to the main looper here, while the library calls its callbacks on a
        // background thread of its own.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops an answer not yet delivered. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
