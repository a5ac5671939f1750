/*
 * Supplies a licence checker; the raw type leaves its handle type open.
 */
package com.obrera.library.services.licensing;

public interface LicenseCheckerFactory {
    LicenseChecker factory();
}
