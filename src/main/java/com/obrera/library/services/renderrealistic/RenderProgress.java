/*
 * Holds an immutable snapshot of render state for display: a string resource title, plus an
 * optional progress fraction, sample counts, timing, and a preview bitmap or output snapshot. Each
 * constructor fills one subset of fields and leaves the rest null. The getters return null for
 * anything absent, so callers pick what to show by null checks.
 */
package com.obrera.library.services.renderrealistic;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.StringRes;
import android.text.Html;

import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.services.utility.Formatter;

public class RenderProgress {
	private final int stateTitle;
	private final Long samplesComplete, samplesTotal, timeStart, timeEnd, timeFinished;
	private final Float progress;
	public final SnapshotLocal output;
	public final Bitmap bitmap;

	public RenderProgress(@StringRes int title) {
		this.stateTitle = title;
		this.samplesComplete = null;
		this.samplesTotal = null;
		this.timeStart = null;
		this.timeEnd = null;
		this.timeFinished = null;
		this.output = null;
		this.progress = null;
		this.bitmap = null;
	}

	public RenderProgress(@StringRes int title, float progress) {
		this.stateTitle = title;
		this.progress = progress;
		this.samplesComplete = null;
		this.samplesTotal = null;
		this.timeStart = null;
		this.timeEnd = null;
		this.timeFinished = null;
		this.output = null;
		this.bitmap = null;
	}

	/**
	 * This is the finished form. timeFinished is a duration and output is the saved snapshot, and
	 * no start or end time is kept, so getTimeElapsed and getTimeLeft return null.
	 */
	RenderProgress(
			@StringRes int title,
			float progress,
			long samplesComplete,
			long samplesTotal,
			Long timeFinished,
			Bitmap bitmap,
			SnapshotLocal output
	) {
		this.stateTitle = title;
		this.samplesComplete = samplesComplete;
		this.samplesTotal = samplesTotal;
		this.timeStart = null;
		this.timeEnd = null;
		this.timeFinished = timeFinished;
		this.output = output;
		this.progress = progress;
		this.bitmap = bitmap;
	}

	/**
	 * This is the in-progress form. Elapsed and remaining times are computed from these at call
	 * time, so getTimeLeft turns negative once the estimated end has passed.
	 */
	RenderProgress(
			@StringRes int title,
			float progress,
			long samplesComplete,
			long samplesTotal,
			Long timeStart,
			Long timeEnd,
			Bitmap bitmap
	) {
		this.stateTitle = title;
		this.samplesComplete = samplesComplete;
		this.samplesTotal = samplesTotal;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		this.timeFinished = null;
		this.progress = progress;
		this.bitmap = bitmap;
		this.output = null;
	}

	public CharSequence getTitle(Context context) {
		return Html.fromHtml(context.getString(stateTitle));
	}

	public Long getTimeFinished() {
		return timeFinished;
	}

	public Long getTimeElapsed() {
		return timeStart == null ? null : (System.currentTimeMillis() - timeStart);
	}

	public Long getTimeLeft() {
		return timeEnd == null ? null : (timeEnd - System.currentTimeMillis());
	}

	public String getProgressSamples(Formatter formatter) {
		return samplesComplete != null && samplesTotal != null
				? formatter.number(samplesComplete) + " / " + formatter.number(samplesTotal)
				: null;
	}

	public String getProgressString(Formatter formatter) {
		return progress == null ? null : formatter.percentage(progress);
	}

	public Float getProgress() {
		return progress;
	}

	/**
	 * True only for objects built by the title-and-progress constructor, because every other
	 * constructor that sets progress also sets both counts.
	 */
	public boolean isOnlyProgress() {
		return samplesComplete == null && samplesTotal == null && progress != null;
	}
}
