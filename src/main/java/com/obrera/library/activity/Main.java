/*
 * Launcher activity that forwards its lifecycle, menu, back, permission and result callbacks to
 * the object returned by helper.get(). That object is the startup helper at first and a
 * HelperActivityMainContent once the app is set up. Fields are injected in onCreate, so nothing
 * may use them before Application.inject runs. The payment and project-import helpers are Lazy and
 * are only touched once the content helper is active. Payment setup runs once for each activity
 * instance.
 */
package com.obrera.library.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMainContent;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.activity.helper.HelperHandleActionView;
import com.obrera.library.activity.helper.HelperPayment;
import com.obrera.library.activity.helper.HelperProjectImport;
import com.obrera.library.application.Application;

import javax.inject.Inject;

import dagger.Lazy;

/**
 * The launcher activity: shows the startup helper until the app is set up, then the content helper,
 * and forwards every activity callback to the active one.
 */
public class Main extends AppCompatActivity {

    @Inject
    protected HelperActivityMainStartup helper;
    @Inject
    protected HelperHandleActionView helperHandleActionView;
    @Inject
    protected Lazy<HelperProjectImport> helperProjectImport;
    @Inject
    protected Lazy<HelperPayment> helperPayment;

    /**
     * Makes helperPayment.onCreate run only on the first resume with the content helper active,
     * not on every resume; it starts false again with each new activity instance.
     */
    private boolean paymentCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before the first helper call below, which would otherwise find its fields still
        // null.
        Application.inject(this);
        // The action-view helper gets the saved state before the active helper's onCreate runs.
        helperHandleActionView.onActivityCreated(savedInstanceState);
        helper.get().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        helper.get().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.get().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.get().onResume();
        // Payments start once the app is set up, that is once the content helper has taken over.
        if (helper.get() instanceof HelperActivityMainContent) {
            if (!paymentCreated) {
                paymentCreated = true;
                // Lazy.get builds the payment helper on first use, so it is never created while
                // only the startup helper is active.
                helperPayment.get().onCreate(this);
            }
            // Resume is forwarded every time, including the first one right after onCreate.
            helperPayment.get().onResume();
        }
    }

    @Override
    protected void onPause() {
        // The helpers pause and stop before the framework's own handling, the reverse of start and
        // resume, where the framework runs first.
        helper.get().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        helper.get().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.get().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both helpers write into the same bundle that onCreate later hands back to them.
        helperHandleActionView.onSaveInstanceState(outState);
        helper.get().onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.get().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent,
        // for the helper and for any code that reads it afterwards.
        setIntent(intent);
        helper.get().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.get().onActivityResult(requestCode, resultCode, data);
        // Before the content helper takes over, activity results reach the startup helper only and
        // project import never sees them.
        if (helper.get() instanceof HelperActivityMainContent) {
            helperProjectImport.get().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A helper that returns true has handled the item; otherwise the default handling runs.
        return helper.get().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The helpers return true when they did not handle back.
     */
    @Override
    public void onBackPressed() {
        if (helper.get().onBackPressed()) {
            super.onBackPressed();
        }
    }
}
