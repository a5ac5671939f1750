/*
 * Drives a floating action button that reveals a popup content view, and a second button that
 * shows a PreloaderDrawable while work is running. The constructor styles both buttons, hides the
 * content view and builds the AnimationsCoordinator. If the container has no size yet, that step
 * is retried once through post. open and close hand off to the coordinator, and only when its
 * animation ends do they attach or detach the listeners that let a tap dismiss the popup. dispose
 * sets the disposed flag, after which the public methods do nothing, and removes the views
 * asynchronously.
 */
package com.obrera.library.widget.fab.helper;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.fab.animation.AnimationsCoordinator;
import com.obrera.library.widget.popupview.PopupView;
import com.obrera.library.widget.preloader.PreloaderDrawable;

import io.codetail.widget.RevealFrameLayout;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class HelperFab {
	/**
	 * One tint value shared by the preloader button background and the coordinator, so both are
	 * tinted with the same color.
	 */
	private static final int COLOR_FAB = 0xfff1453d;
	private final FloatingActionButton button;
	private final FloatingActionButton buttonPreloader;
	private final ViewGroup contentViewContainer;
	/**
	 * Set only in dispose and never reset; once true, setupCoordinator, open, close and
	 * setButtonPreloader return early.
	 */
	private boolean disposed = false;
	/**
	 * Stays null until setupCoordinator succeeds; it is assigned under lock, and open, close and
	 * isOpen take their snapshot of it under the same lock.
	 */
	private AnimationsCoordinator coordinator = null;
	private final Object lock = new Object();
	final PopupView contentView;

	public HelperFab(ViewGroup contentViewContainer, FloatingActionButton button, FloatingActionButton buttonPreloader, boolean fullScreenHeight, PopupView contentView) {
		this.contentViewContainer = contentViewContainer;
		this.contentView = contentView;
		this.button = button;
		this.buttonPreloader = buttonPreloader;

		buttonPreloader.setImageDrawable(new PreloaderDrawable(button.getContext(), -1, R.dimen.fab_preloader_padding));
		Drawable background = buttonPreloader.getContentBackground();
		// MULTIPLY combines the tint with the background's own pixels, and invalidateSelf makes
		// the changed filter redraw.
		background.setColorFilter(COLOR_FAB, PorterDuff.Mode.MULTIPLY);
		background.invalidateSelf();


		button.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(contentView.getContext(), R.drawable.icon_plus_fab, -1));

		// The content stays invisible until the coordinator opens it or setButtonPreloader shows
		// it.
		contentView.setVisibility(View.INVISIBLE);
		// A container that has not been laid out yet reports zero size. The posted retry runs
		// once, after layout. If it fails again, or dispose ran in between, no coordinator is
		// built and open and close stay no-ops.
		if (!setupCoordinator(fullScreenHeight)) {
			contentViewContainer.post(() -> setupCoordinator(fullScreenHeight));
		}
	}

	private boolean setupCoordinator(boolean fullScreenHeight) {
		// Returns false with no side effects, so the posted retry can repeat the whole setup.
		if (disposed || contentViewContainer.getMeasuredWidth() == 0 || contentViewContainer.getMeasuredHeight() == 0) {
			return false;
		}
		// AT_MOST lets the content wrap up to the container's size, and that measured size is what
		// the coordinator animates.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(contentViewContainer.getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(contentViewContainer.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
		int margin = contentViewContainer.getResources().getDimensionPixelSize(R.dimen.editor_popup_margin);
		Point size = new Point(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, !fullScreenHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
		// The wrapper that holds contentView is what finished() later removes through
		// contentView.getParent().
		RevealFrameLayout revealFrameLayout = new RevealFrameLayout(contentViewContainer.getContext());
		revealFrameLayout.addView(contentView, layoutParams);
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
		contentViewContainer.addView(revealFrameLayout, layoutParams);
		// The coordinator is still null here, so the main button is shown and the preloader is
		// hidden.
		setButtonIcon(false);
		synchronized (lock) {
			// Worked example for the fifth argument, with margin 8 and size 300x200: (300-48)/2 =
			// 126 and (200-32)/2 = 84, so 84 is passed.
			coordinator = new AnimationsCoordinator(button, contentView, size, -margin, Math.min((size.x - margin * 6) / 2, (size.y - margin * 4) / 2), COLOR_FAB, -1);
		}
		return true;
	}

	public void open(boolean instant) {
		AnimationsCoordinator coordinator;

		synchronized (lock) {
			coordinator = this.coordinator;
		}
		// Calls that arrive before setup finishes, or after dispose, are silently dropped.
		if (disposed || coordinator == null) {
			return;
		}

		// The outside-tap and close listeners are installed only after the open animation
		// finishes.
		coordinator.open(instant, () -> setupListeners(true));
	}

	public void close(Runnable onFinished) {
		AnimationsCoordinator coordinator;

		synchronized (lock) {
			coordinator = this.coordinator;
		}
		if (disposed || coordinator == null) {
			return;
		}

		// The close animation always runs (false). Listeners are removed before onFinished runs,
		// and onFinished is skipped entirely on the early return.
		coordinator.close(false, () -> {
			setupListeners(false);
			if (onFinished != null) {
				onFinished.run();
			}
		});
	}

	public void setButtonPreloader(boolean preloader, boolean hide) {
		synchronized (lock) {
			if (disposed) {
				return;
			}

			// isOpen takes lock again; Java monitors are reentrant, so this does not block.
			contentView.setVisibility(isOpen() && !hide && !preloader ? View.VISIBLE : View.INVISIBLE);

			if (hide) {
				button.setVisibility(View.INVISIBLE);
				buttonPreloader.setVisibility(View.INVISIBLE);
			} else {
				setButtonIcon(preloader);
			}
		}
	}

	private void setButtonIcon(boolean preloader) {
		// The main button hides while the preloader shows or while the popup is open.
		button.setVisibility(preloader || (coordinator != null && coordinator.isOpen()) ? View.INVISIBLE : View.VISIBLE);
		buttonPreloader.setVisibility(preloader ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isOpen() {
		synchronized (lock) {
			return coordinator != null && coordinator.isOpen();
		}
	}

	public Observable<Void> dispose(boolean instant) {
		// Nothing runs until the Observable is subscribed. Each subscription gets one null
		// followed by completion; once the helper is disposed, that happens immediately.
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				synchronized (lock) {
					if (disposed) {
						subscriber.onNext(null);
						subscriber.onCompleted();
					} else {
						if (coordinator != null && !coordinator.isOpen() && !coordinator.isAnimating()) {
							// This runs before disposed is set, because setButtonPreloader returns
							// early once the helper is disposed.
							setButtonPreloader(false, true);
						}
						disposed = true;
						setupListeners(false);

						Observable<Void> observable;
						if (coordinator != null) {
							observable = coordinator.dispose(instant).observeOn(AndroidSchedulers.mainThread());
						} else {
							// With no coordinator, an Observable that only completes stands in for
							// the teardown animation.
							observable = RxUtils.background((Subscriber<? super Void> subscriberCreate1) -> subscriberCreate1.onCompleted());
						}

						observable.subscribe(new Subscriber<Void>() {
							@Override
							public void onCompleted() {
								finished(subscriber);
							}

							@Override
							public void onError(Throwable e) {
								// Errors are treated as completion, so the views are still removed
								// and the outer subscriber still finishes.
								onCompleted();
							}

							@Override
							public void onNext(Void aVoid) {
							}
						});
					}
				}
			}

			private void finished(Subscriber<? super Void> subscriber) {
				// Removes the RevealFrameLayout wrapper that setupCoordinator added around
				// contentView.
				contentViewContainer.removeView((View) contentView.getParent());
				contentViewContainer.setBackground(null);
				button.setVisibility(View.INVISIBLE);

				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	private void setupListeners(boolean forOpen) {
		if (forOpen) {
			contentViewContainer.setOnTouchListener((view, motionEvent) -> {
				closeIfCan();
				// Returning false leaves the touch event unconsumed for the container.
				return false;
			});
			contentView.setOnCloseClickListener(view -> closeIfCan());
		} else {
			contentViewContainer.setOnTouchListener(null);
			contentViewContainer.setClickable(false);
			contentView.setOnCloseClickListener(null);
		}
	}

	private void closeIfCan() {
		// getCanClose lets the content view veto closing on an outside tap or the close button.
		if (contentView.getCanClose()) {
			close(null);
		}
	}
}
