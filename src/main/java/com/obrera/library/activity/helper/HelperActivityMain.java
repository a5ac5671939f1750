/*
 * Contract for an object that receives an activity's lifecycle, intent, result, menu, back-press,
 * configuration and permission callbacks. onCreate is the only method given the Activity itself,
 * and onBackPressed and onOptionsItemSelected return a boolean to the caller.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

public interface HelperActivityMain {

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onPostCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    boolean onBackPressed();

    boolean onOptionsItemSelected(MenuItem item);

    void onSaveInstanceState(Bundle outState);

    void onConfigurationChanged(Configuration newConfig);

    void onStart();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
