/*
 * Drives an Activity's lifecycle by forwarding each Android callback to injected managers and
 * helpers. onCreate has to run first: it keeps the Activity cast to Main, creates helperAuth,
 * initializes the database, user, data and installation managers, and hands the saved state to
 * helperUI and helperFragment. The saved Bundle is held from onCreate until the next onStart,
 * which passes it to helperFragment and then clears it. Back presses, activity results and
 * permission results are delegated to the helpers that handle them.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.obrera.library.activity.Main;
import com.obrera.library.activity.helper.auth.HelperAuth;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.DatabaseManager;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.widget.rate.HelperRate;
import com.squareup.otto.Bus;

import dagger.Lazy;

import javax.inject.Inject;

public class HelperActivityMainContent implements HelperActivityMain {
	@Inject protected Synchronization synchronization;
	@Inject protected HelperFragment helperFragment;
	@Inject protected HelperUI helperUI;
	@Inject protected UserManager userManager;
	@Inject protected Bus bus;
	@Inject protected SupportRequestManager supportRequestManager;
	@Inject protected Lazy<LogRecordManager> logRecordManager;
	@Inject protected ProjectManager projectManager;
	@Inject protected MenuManager menuManager;
	@Inject protected HelperRate helperRate;
	@Inject protected HelperPayment helperPayment;
	@Inject protected PaymentManager paymentManager;
	@Inject protected HelperActivity helperActivity;
	@Inject protected ApplicationConfiguration configuration;
	@Inject protected DataManager dataManager;
	@Inject protected HelperLicensing helperLicensing;
	@Inject protected InstallationManager installationManager;
	@Inject protected StatisticsManager statisticsManager;
	@Inject protected HelperExportToFile helperExportToFile;
	@Inject protected DatabaseManager databaseManager;
	@Inject protected HelperPermissions helperPermissions;
	@Inject protected HelperImageChooser helperImageChooser;
	@Inject protected BusEventHandler eventHandler;

	/**
	 * Built in onCreate from the Activity and several injected objects rather than injected
	 * itself. onResume, onPause, onDestroy and onActivityResult dereference it, so they rely on
	 * onCreate having run.
	 */
	private HelperAuth helperAuth = null;
	private Main activity = null;

	private Bundle onCreateState = null;

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// Throws ClassCastException unless the Activity is a Main. The cast value is kept in the
		// field because the resume helpers read it later.
		final Main activityMain = this.activity = (Main) activity;

		databaseManager.initialize();
		statisticsManager.onCreate(activity);
		helperLicensing.onCreate(activity);

		// Both post() calls are subscribed here without keeping the result, so nothing in onCreate
		// waits for them or reacts to them. The Lazy's get() creates the LogRecordManager at this
		// point.
		supportRequestManager.post().subscribe();
		logRecordManager.get().post().subscribe();

		userManager.initialize();
		helperAuth = new HelperAuth(activity, bus, userManager, configuration);
		// helperUI.create runs first and its result is passed to helperFragment.onCreate. The same
		// assignment also stores the saved state for onStart.
		helperFragment.onCreate(activityMain, helperUI.create(activityMain, onCreateState = savedInstanceState));

		synchronization.synchronize();
		dataManager.update();
		installationManager.initialize();
    }

	@Override
	public void onStart() {
		statisticsManager.onStart();
		helperFragment.onStart(onCreateState);
		// Cleared after one use so that a later onStart, following a stop, passes null instead of
		// stale state.
		onCreateState = null;
	}

	@Override
	public void onResume() {
		helperUI.resume();
		helperFragment.resume();
		helperAuth.resume();
		eventHandler.resume(activity);
		helperRate.resume(activity);
		helperActivity.resume(activity);
		helperPayment.resume(activity);
		helperExportToFile.onResume(activity);
		helperPermissions.resume(activity);
		helperImageChooser.resume(activity);
		statisticsManager.onResume();
	}
	
	@Override
	public void onPause() {
		helperPayment.pause();
		helperAuth.pause();
		helperUI.pause();
		helperFragment.pause();
		eventHandler.pause();
		helperRate.pause();
		helperActivity.pause();
		helperExportToFile.onPause();
		helperPermissions.pause();
		helperImageChooser.pause();
		statisticsManager.onPause();
	}

	@Override
	public void onStop() {
		statisticsManager.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		helperUI.onSaveInstanceState(outState);
		helperFragment.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		helperLicensing.destroy();
		helperAuth.destroy();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		helperUI.onPostCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		helperUI.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return helperUI.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when neither helper handles the press. If helperFragment returns true,
		// helperUI is never asked and the result is false. If the fragment returns false and the
		// UI returns false, the result is true.
		return !helperFragment.onBackPressed() && !helperUI.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result reaches all four handlers in this order, whatever its requestCode, so each
		// handler also sees codes that belong to the others.
		helperAuth.onActivityResult(requestCode, resultCode, data);
		paymentManager.onActivityResult(requestCode, resultCode, data);
		helperExportToFile.onActivityResult(requestCode, resultCode, data);
		helperImageChooser.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		statisticsManager.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		helperPermissions.onRequestPermissionsResult(requestCode, permissions, results);
	}
}
