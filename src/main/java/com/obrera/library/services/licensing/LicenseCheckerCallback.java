/*
 * Receives a licence check's outcome: allowed, a retryable failure, or a denial carrying its
 * error.
 */
package com.obrera.library.services.licensing;

import com.obrera.library.services.utility.ErrorMessageException;

public interface LicenseCheckerCallback {
    void authorized();

    /**
     * The check could not be made now and may be tried again.
     */
    void failedRetry();

    void denied(ErrorMessageException error);
}
