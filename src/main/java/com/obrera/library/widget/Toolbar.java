/*
 * Colours the support toolbar. setColors paints the background, the title and the navigation and
 * overflow icons at once, and records the background colour. goToState returns a cold Observable
 * that, for each subscription, animates the background on the main thread from the recorded colour
 * to the state's colour. It then applies the state's full colours through setColors, so the
 * recorded colour becomes the start of the next transition.
 */
package com.obrera.library.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.drawable.Drawable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * App toolbar whose title, icons and background follow the active UI state, with a short colour
 * transition between states.
 */
public class Toolbar extends android.support.v7.widget.Toolbar {

	private static final long DURATION = 250;

	/**
	 * Stays 0 until setColors runs, so the first transition animates from that value.
	 */
	@ColorInt private int colorBackground = 0;

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setColors(@ColorInt int color, @ColorInt int colorBackground) {
		this.colorBackground = colorBackground;
		setBackgroundColor(colorBackground);
		setTitleTextColor(color);
		Drawable.tint(getNavigationIcon(), color);
		Drawable.tint(getOverflowIcon(), color);
	}

	/**
	 * Animates to the state's colours when subscribed; emits once and completes at the end.
	 */
	public Observable<Void> goToState(final UiState uiState) {
		return Observable.create((Subscriber<? super Void> subscriber) -> {
			final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colorBackground, uiState.colorToolbarBackground);
			// A zero duration still ends through onAnimationEnd, so the subscriber still gets its
			// value and completion when the colour does not change.
			animator.setDuration(colorBackground == uiState.colorToolbarBackground ? 0 : DURATION);
			animator.addUpdateListener(animation -> setBackgroundColor((Integer) animation.getAnimatedValue()));
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Only the end sets the text and icon colours and updates colorBackground;
					// frames in between change the background alone.
					setColors(uiState.colorToolbar, uiState.colorToolbarBackground);
					subscriber.onNext(null);
					subscriber.onCompleted();
				}
			});
			animator.start();
		}).subscribeOn(AndroidSchedulers.mainThread());
	}
}
