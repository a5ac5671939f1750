/*
 * Checks the app license and records the outcome in UserManager's paid-by-license flag. onCreate
 * attaches the activity. validateLicensing returns an Observable that either succeeds at once when
 * the configured licensing type is 0 or starts a checker run. destroy detaches the activity and
 * destroys the running check's handle. The activity and the handle are shared with checker
 * callbacks, and access to them is guarded by lock.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.provider.Settings;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.licensing.LicenseChecker;
import com.obrera.library.services.licensing.LicenseCheckerCallback;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseSignatureValidator;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Helper for checking the application license
 */
@Singleton
public class HelperLicensing {

	private final ObreRa api;
	private final Formatter formatter;
	private final UserManager userManager;
	private final ApplicationConfiguration configuration;
	private final LicenseChecker checker;

	private final Object lock = new Object();
	private Activity activity = null;
	private Object handle = null;

	@Inject
	public HelperLicensing(final ObreRa api, final Formatter formatter, final UserManager userManager, final ApplicationConfiguration configuration, final LicenseCheckerFactory factory) {
		this.api = api;
		this.formatter = formatter;
		this.userManager = userManager;
		this.configuration = configuration;
		this.checker = factory.factory();
	}

	/**
	 * Setup instance
	 *
	 * @param activity Activity reference
	 */
	public void onCreate(final Activity activity) {
		// Reset so a newly attached activity starts unpaid until a check succeeds.
		userManager.setPaidByLicense(false);

		synchronized (lock) {
			this.activity = activity;
		}
	}

	/**
	 * Destroy instance
	 */
	public void destroy() {
		synchronized (lock) {
			this.activity = null;
			if (this.handle != null) {
				// Only a started check leaves a handle to destroy; the handle is then cleared, so
				// a second destroy does nothing.
				checker.destroy(this.handle);
				this.handle = null;
			}
		}
	}

	public Observable<Void> validateLicensing() {
		// This runs when validateLicensing is called, not on subscribe, so the flag stays false
		// while a check is pending.
		userManager.setPaidByLicense(false);
		return Observable.<Void>create(subscriber -> {
			// Licensing type 0 skips the checker and counts as paid.
			if (configuration.licensingType() == 0) {
				userManager.setPaidByLicense(true);

				subscriber.onNext(null);
				subscriber.onCompleted();
			} else {
				startLicenseCheck(subscriber);
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	private void startLicenseCheck(final Subscriber<? super Void> subscriber) {
		synchronized (lock) {
			// Without an attached activity no check is started.
			if (activity != null) {
				final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				handle = checker.validate(activity, deviceId, configuration, new LicenseSignatureValidator(activity, deviceId, api, formatter), new LicenseCheckerCallback() {
					// Captures the activity that was current when the check began, so denied can
					// compare it with the one attached later.
					private final Activity activity = HelperLicensing.this.activity;

					@Override
					public void failedRetry() {
						// Reports a fixed retry message rather than a checker-provided error.
						subscriber.onError(new ErrorMessageException(R.string.error_license_check_failed_retry));
					}

					@Override
					public void denied(final ErrorMessageException error) {
						// A denial for an activity that is gone is reported as a retryable failure
						synchronized (lock) {
							if (activity != HelperLicensing.this.activity) {
								failedRetry();
								return;
							}
						}
						subscriber.onError(error);
					}

					@Override
					public void authorized() {
						userManager.setPaidByLicense(true);

						subscriber.onNext(null);
						subscriber.onCompleted();
					}
				});
			}
		}
	}
}
