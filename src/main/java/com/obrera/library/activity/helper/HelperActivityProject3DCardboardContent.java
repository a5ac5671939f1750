/*
 * Connects the cardboard activity's lifecycle to an Editor3DCardboardController that it creates in
 * onCreate. Resume, pause, destroy and the trigger are passed on to that controller, and the
 * remaining HelperActivityMain callbacks do nothing. onCreate must run before any forwarded call.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.Project3DCardboard;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController;

import javax.inject.Inject;

/**
 * Content helper of the cardboard activity, handed over to by the startup helper: it owns the cardboard 3D
 * controller and forwards the lifecycle and the trigger to it.
 */
public class HelperActivityProject3DCardboardContent implements HelperActivityMain {
	/**
	 * Null until onCreate; every forwarded call uses it, so onCreate must come first.
	 */
	private Editor3DCardboardController controller = null;

	@Inject
	public HelperActivityProject3DCardboardContent() {
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// The activity must be a Project3DCardboard that holds an R.id.content ViewGroup, since
		// both casts are unchecked until run.
		controller = new Editor3DCardboardController((Project3DCardboard) activity, (ViewGroup) activity.findViewById(R.id.content));
	}

	@Override
	public void onResume() {
		controller.onResume();
	}

	@Override
	public void onPause() {
		controller.onPause();
	}

	@Override
	public void onDestroy() {
		controller.onDestroy();
	}

	/**
	 * Not part of HelperActivityMain, so callers need this concrete type to reach it.
	 */
	public void onCardboardTrigger() {
		controller.onCardboardTrigger();
	}

	/**
	 * Back is not handled here.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * This callback and the other empty ones below have no effect for this activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are never reported as handled.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
