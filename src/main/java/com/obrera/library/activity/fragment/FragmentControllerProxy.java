/*
 * Fragment that hosts a FragmentController, obtained from Application.get, and forwards lifecycle,
 * menu, configuration, back-press and UI-state calls to it. Because a recreated fragment starts
 * with no controller, onSaveInstanceState stores the controller's class name, arguments and its
 * own saved state in a nested bundle under "ProxyState". onCreateView reads that bundle back and
 * rebuilds the controller through setup. When there is no controller, most calls fall back to the
 * Fragment default or do nothing.
 */
package com.obrera.library.activity.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;

import rx.Observable;

public class FragmentControllerProxy extends Fragment implements HasUiState {

	private FragmentController content = null;

	private Bundle savedInstanceState = null;
	/**
	 * State handed over by setup; used when the framework passes no saved bundle.
	 */
	private Bundle externalSavedState = null;

	void setSavedInstanceState(Bundle savedInstanceState) {
		externalSavedState = savedInstanceState;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (content != null)
			content.onActivityCreated(getExternalSavedState(savedInstanceState).contentState);
		else
			this.savedInstanceState = savedInstanceState;
	}

	/**
	 * Never returns null; with no bundle every field is null. It reads the nested BUNDLE_KEY entry
	 * written by onSaveInstanceState.
	 */
	private InternalState getExternalSavedState(@Nullable Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		if (bundle == null)
			bundle = externalSavedState;
		if (bundle != null)
			bundle = bundle.getBundle(InternalState.BUNDLE_KEY);
		if (bundle == null)
			return new InternalState();
		return new InternalState(bundle);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		InternalState s = getExternalSavedState(savedInstanceState);

		// Rebuilds the controller only when none is attached and a class name was saved. Any
		// failure leaves content null, so the call falls through to Fragment's default view below.
		if (content == null && s.contentClass != null)
			try {
				setup(this, (Class<? extends FragmentController>) Class.forName(s.contentClass), s.contentArguments, savedInstanceState);
			} catch (Throwable e) {}

		return content != null ? content.onCreateView(inflater, container, s.contentState) : super.onCreateView(inflater, container, savedInstanceState);
	}

	public Bundle getSavedInstanceState() {
		return savedInstanceState;
	}

	public boolean isEmpty() {
		return this.content == null;
	}

	public boolean onBackPressed() {
		return this.content != null && this.content.onBackPressed();
	}

	public void hide () {
		if (this.content != null)
			this.content.hide();
	}

	public boolean contentInstanceOf(Class<? extends FragmentController> contentClass) {
		return this.content != null && contentClass.isAssignableFrom(this.content.getClass());
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.content != null)
			this.content.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.content != null)
			this.content.onPause();
	}

	@Override
	public void onDestroy() {
		// Controller first, then super: the reverse of onResume and onPause, which call super
		// first.
		if (this.content != null)
			this.content.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (this.content != null)
			this.content.onDestroyView();

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (this.content != null)
			this.content.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBundle(InternalState.BUNDLE_KEY, new InternalState(this).toBundle());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.content != null)
			this.content.onConfigurationChanged(newConfig);
	}

	@Override
	public UiState getUiState(Context context) {
		return this.content != null && this.content instanceof HasUiState
				? ((HasUiState) this.content).getUiState(context)
				: null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no controller the selection counts as handled. Otherwise the controller gets the
		// first chance, then Fragment's default.
		return this.content == null || this.content.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public static FragmentControllerProxy factory(Class<? extends FragmentController> class_, Bundle arguments, Bundle savedInstanceContent) {
		FragmentControllerProxy fragment = new FragmentControllerProxy();

		try {
			return setup(fragment, class_, arguments, savedInstanceContent);
		} catch (Exception e) {
			// Wraps checked exceptions from setup, so callers don't have to handle them.
			throw new RuntimeException(e);
		}
	}

	private static FragmentControllerProxy setup(FragmentControllerProxy fragment, Class<? extends FragmentController> class_, Bundle arguments, Bundle savedInstanceContent) throws Exception {
		fragment.content = Application.get(class_);
		// Links the controller back to its hosting fragment before arguments and saved state are
		// attached.
		fragment.content.setProxyFragment(fragment);
		fragment.setSavedInstanceState(savedInstanceContent);
		fragment.setArguments(arguments);
		return fragment;
	}

	public Observable<Void> onStopping() {
		// Without a controller this emits a single null and completes, so callers can still chain
		// on the result.
		return content != null ? content.onStopping() : Observable.<Void>just(null);
	}

	public Observable<Void> onStarted() {
		return content != null ? content.onStarted() : Observable.<Void>just(null);
	}

	/**
	 * Snapshot of the hosted controller, stored under the "state", "class" and "arguments" keys of
	 * the nested bundle. Each of these fields is null when no controller was attached.
	 */
	private static class InternalState {
		private static final String BUNDLE_KEY = "ProxyState";
		private final Bundle contentState;
		private final String contentClass;
		private final Bundle contentArguments;

		private InternalState (){
			contentState = null;
			contentClass = null;
			contentArguments = null;
		}

		private InternalState (FragmentControllerProxy proxy){
			FragmentController content = proxy.content;

			if (content != null){
				contentState = new Bundle();

				content.onSaveInstanceState(contentState);

				contentClass = content.getClass().getName();
			} else {
				contentState = null;
				contentClass = null;
			}

			// Arguments are saved even without a controller, since they belong to the proxy
			// fragment.
			contentArguments = proxy.getArguments();
		}

		private InternalState (Bundle state){
			contentState = state.getBundle("state");
			contentClass = state.getString("class");
			contentArguments = state.getBundle("arguments");
		}

		private Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putBundle("state", contentState);
			bundle.putString("class", contentClass);
			bundle.putBundle("arguments", contentArguments);
			return bundle;
		}
	}
}
