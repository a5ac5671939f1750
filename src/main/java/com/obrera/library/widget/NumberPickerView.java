/*
 * Keeps one integer in step across an EditText, a seek bar and a PublishSubject of changes. Typed
 * text arrives through afterTextChanged, seek-bar drags through onProgressChanged, and button
 * presses through delta. All three end in setValue, which clamps the value to range, rewrites the
 * text only when it differs, and moves the seek bar to value minus range[0]. Holding a button
 * starts a loop on a new thread whose ticks reach delta on the main thread until the finger lifts.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.badlogic.gdx.math.MathUtils;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.drawable.Drawable;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Integer input with plus/minus buttons that repeat while held, and an optional seek bar.
 */
public class NumberPickerView extends FrameLayout {

    /**
     * Guards the subscription field, because all touch handling runs inside this lock.
     */
    private final Object lock = new Object();
    private final PublishSubject<Integer> subject = PublishSubject.create();
    /**
     * Inclusive bounds [min, max], used for clamping, for the seek-bar offset and as the fallback
     * for empty or unparseable text. setRange overwrites both entries.
     */
    private final int[] range = {-9999, 9999};
    /**
     * Holds the active auto-repeat subscription while a button is held, and null otherwise.
     */
    private Subscription subscription = null;
    private EditTextWithValidator viewInput;
    private AppCompatSeekBar viewSeekBar;
	@Inject protected Formatter formatter;
	/**
	 * Is false only while setValue writes its own text, so afterTextChanged ignores that write
	 * instead of re-entering onChangedValue.
	 */
	private boolean textChangeEnabled = true;

    public NumberPickerView(Context context) {
        super(context);
        initialize(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {

        // Injection happens first so formatter is set before any setValue call can use it.
        Application.inject(this);

        View.inflate(context, R.layout.view_number_picker, this);

        final ImageButton buttonPlus = (ImageButton) findViewById(R.id.plus);
        final ImageButton buttonMinus = (ImageButton) findViewById(R.id.minus);

        viewInput = (EditTextWithValidator) findViewById(R.id.text);
        viewSeekBar = (AppCompatSeekBar) findViewById(R.id.seek_bar);

        Drawable.tint(viewSeekBar.getProgressDrawable(), ContextCompat.getColor(context, R.color.main_theme_color));
        Drawable.tint(viewSeekBar.getThumb(), ContextCompat.getColor(context, R.color.main_theme_color));

        buttonPlus.setImageDrawable(Drawable.vector(context, R.drawable.icon_numberpicker_plus, null));
        buttonPlus.setOnTouchListener((v, event) -> onButtonTouchEvent(event, 1));

        buttonMinus.setImageDrawable(Drawable.vector(context, R.drawable.icon_numberpicker_minus, null));
        buttonMinus.setOnTouchListener((v, event) -> onButtonTouchEvent(event, -1));

        viewInput.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Five characters fit the default range of -9999..9999, including the minus sign of
        // "-9999".
        viewInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        viewInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!textChangeEnabled) {
                    return;
                }
                final String valueString = s.toString();
                // Empty or unparseable text falls back to the minimum; for example, clearing the
                // field with range 1..10 yields 1, and setValue then writes "1" back.
                int value = range[0];

                if (!valueString.isEmpty()) {
                    try {
                        value = Integer.parseInt(valueString);
                    } catch (NumberFormatException ex) {
                        //Ignore exception
                    }
                }

                // Passing true marks the value as typed, which lets setValue leave a too-small
                // partial entry on screen.
                onChangedValue(value, true);
            }
        });
        viewInput.setSelectAllOnFocus(true);

        // Applies the default range to the seek bar and to the keyboard type.
        setRange(range[0], range[1]);

        viewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags are handled, so setValue's own setProgress calls do not loop
                    // back. Progress counts from the minimum; for example, range -5..5 with
                    // progress 7 gives 2.
                    onChangedValue(range[0] + progress, false);
                }
            }
        });
    }

    /**
     * Applies a typed or dragged value and emits its clamped form, so subscribers never see a
     * value outside the range even when the field shows one.
     */
    private void onChangedValue(int value, boolean input) {

        setValue(value, input);
        subject.onNext(getValueClamped(value));
    }

    /**
     * ACTION_DOWN steps once immediately, then replaces any earlier repeat loop with a new one.
     * ACTION_UP or ACTION_CANCEL stops the loop.
     */
    private boolean onButtonTouchEvent(MotionEvent event, int delta) {

        synchronized (lock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    delta(delta);

                    if (subscription != null) {
                        subscription.unsubscribe();
                    }

                    final Observable<Long> observable = Observable.create(new Observable.OnSubscribe<Long>() {
                        @Override
                        public void call(final Subscriber<? super Long> subscriber) {

                            long time;
                            final long timeStart = System.currentTimeMillis();
                            long timeIncrement = 48;
                            long timeSignDelta = 1;

                            while (!subscriber.isUnsubscribed()) {

                                time = System.currentTimeMillis() - timeStart;

                                // The delay shrinks the longer the button is held: 384 ms in the
                                // first second, 192 ms in the second, 96 ms in the third, then 48
                                // ms. After four seconds each tick steps by 2 instead of 1.
                                if (time < 1000) {
                                    timeIncrement = 384;
                                } else if (time < 2000) {
                                    timeIncrement = 192;
                                } else if (time < 3000) {
                                    timeIncrement = 96;
                                } else {
                                    timeIncrement = 48;

                                    if (time > 4000) {
                                        timeSignDelta = 2;
                                    }
                                }

                                try {
                                    // The sleep blocks only the new thread from subscribeOn, never
                                    // the UI thread; an interrupt just cuts the wait short and the
                                    // loop goes on.
                                    Thread.sleep(timeIncrement);
                                } catch (InterruptedException e) {
                                    //Ignore exception,
                                }

                                // This check runs again after the sleep, so no tick is sent if the
                                // button was released during the wait.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(timeSignDelta);
                                }
                            }

                            subscriber.onCompleted();
                        }
                    });

                    // The loop runs on its own thread, ticks are dropped when the main thread lags
                    // behind, and delta runs on the main thread where the views may be touched.
                    subscription = observable.subscribeOn(Schedulers.newThread()).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Long>() {
                        @Override
                        public void onCompleted() {/* Ignore completion */}
                        @Override
                        public void onError(Throwable e) {/* Ignore error */}
                        @Override
                        public void onNext(Long timeSignDelta) {
                            // The step is the button's sign times the tick's size; for example,
                            // minus held past four seconds gives -1 × 2 = -2.
                            delta(delta * timeSignDelta.intValue());
                        }
                    });
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Unsubscribing ends the loop at its next isUnsubscribed check.
                    if (subscription != null) {
                        subscription.unsubscribe();
                        subscription = null;
                    }
                    break;
            }
            // Returns false in every case, so the touch is not consumed and the button keeps its
            // normal pressed handling.
            return false;
        }
    }

	/**
	 * A disabled seek bar is GONE and takes no space, and the input then gets its own boxed
	 * background; with the bar shown, that background is removed.
	 */
	public void setSeekBarEnabled(boolean enabled) {

		viewSeekBar.setVisibility(enabled ? View.VISIBLE : View.GONE);

		if (enabled) {
			viewInput.setBackground(null);
		} else {
			viewInput.setBackgroundResource(R.drawable.background_item_properties_input);
		}
	}

    /**
     * Steps from the number currently shown, not from a stored value. Unparseable text restarts at
     * 0, which setValue then clamps. For example, "9999" plus 1 gives 10000, which is clamped back
     * to 9999, and nothing is emitted because the text is unchanged.
     */
    private void delta(int delta) {

        int value;

        try {
            value =  Integer.valueOf(viewInput.getText().toString()) + delta;
        } catch (NumberFormatException ex) {
            value = 0;
        }

        // Keeps the text from before the write, to tell whether the step changed anything.
        final String text = viewInput.getText().toString();
        setValue(value);
        // The watcher skips the picker's own write, so a step that changes the number is emitted here.
        if (!text.equals(viewInput.getText().toString())) {
            subject.onNext(getValueClamped(value));
        }
        // Re-selects the text so the next typed digit replaces the whole number.
        viewInput.selectAll();
    }

    /**
     * A programmatic set: it clamps the value and updates both views but never emits on changed().
     */
    public void setValue(int value) {
        setValue(value, false);
    }

    /**
     * For example, -12000 becomes -9999 and 12000 becomes 9999 with the default range.
     */
    private int getValueClamped(int value) {
        return MathUtils.clamp(value, range[0], range[1]);
    }

    private void setValue(int value, boolean input) {

        final int valueLocal = getValueClamped(value);
	    // Lets partial typing pass below a positive minimum. With range 10..99, typing "5" leaves
	    // "5" on screen so a second digit can follow, while the seek bar and subscribers get 10.
	    boolean textWatcherDisabledForLockRange = input && range[0] > 0 && value < range[0];

	    if (textChangeEnabled && !textWatcherDisabledForLockRange) {

		    final String valueString = formatter.number(valueLocal);

		    // Equal text is skipped so the field's cursor and selection are not reset for nothing.
		    if (!valueString.equals(viewInput.getText().toString())) {
			    // The flag is lowered around setText so afterTextChanged returns early instead of
			    // re-entering onChangedValue.
			    textChangeEnabled = false;
			    viewInput.setText(valueString);
			    textChangeEnabled = true;
		    }
	    }

        // Progress is the offset from the minimum; for example, range 10..99 and value 25 give 15.
        viewSeekBar.setProgress(valueLocal - range[0]);

        // A zero keeps the whole text selected while the field is focused and enabled, so the next
        // keystroke replaces it.
        if (value == 0) {
            if (viewInput.hasFocus() && viewInput.isEnabled()) {
                viewInput.selectAll();
            }
        }
    }

    /**
     * Reads the text as shown, not a clamped copy, so a partial entry such as "5" under range
     * 10..99 returns 5. Empty or unparseable text returns the minimum.
     */
    public int getValue() {

        Integer value = null;

        try {
            value = Integer.valueOf(viewInput.getText().toString());
        } catch (NumberFormatException ex) {
            //Ignore exception
        }

        return value == null ? range[0] : value;
    }

    /**
     * Emits values from typing, dragging and the buttons, each one clamped. setValue(int) does not
     * emit.
     */
    public rx.Observable<Integer> changed() {
        return subject;
    }

    /**
     * The keyboard allows a minus sign only when a bound is negative. The seek bar spans max minus
     * min steps; for example, -10..10 gives 20.
     */
    public void setRange(int min, int max) {
        int inputType = InputType.TYPE_CLASS_NUMBER;

        if (min < 0 || max < 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }

        range[0] = min;
        range[1] = max;
        viewSeekBar.setMax(range[1] - range[0]);
        viewSeekBar.setProgress(viewSeekBar.getProgress() - range[0]);
        viewInput.setRawInputType(inputType);
        viewInput.setInputType(inputType);
        // The field is focusable only if it is enabled at the moment of this call.
        viewInput.setFocusable(viewInput.isEnabled());
    }

    public void setHint(CharSequence hint) {
        viewInput.setHint(hint);
    }
}
