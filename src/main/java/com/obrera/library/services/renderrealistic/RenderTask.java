/*
 * Shared between RenderCycles' run thread, its watcher and observers. RenderCycles guards started,
 * stopped and watcher with the task's lock, setProgress and finish use the same lock for progress,
 * and warnings has a lock of its own.
 */
package com.obrera.library.services.renderrealistic;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * One realistic render of a project (by id or by its data) with a variant and a camera. Holds the
 * latest progress, the warnings and, once finished, the error; every change is signalled on
 * changes, which completes (or fails) when the task finishes.
 */
public class RenderTask {
	public final RenderVariant variant;
	public final RenderCamera camera;
	final Long projectId;
	final byte[] projectData;
	/**
	 * Serialized because signals can come from different threads; the values are always null.
	 */
	final Subject<Void, Void> changes = BehaviorSubject.<Void>create().toSerialized();
	private final List<Throwable> warnings = new ArrayList<>();
	private volatile RenderProgress progress = null;
	private volatile Throwable error = null;
	private volatile boolean finished = false;
	volatile boolean started = false;
	volatile boolean stopped = false;
	RenderProcessWatcher watcher = null;

	/**
	 * Only code in this package can create tasks, as RenderCycles.createRenderTask does.
	 */
	RenderTask(Long projectId, byte[] projectData, RenderVariant variant, RenderCamera camera) {
		this.projectId = projectId;
		this.projectData = projectData;
		this.variant = variant;
		this.camera = camera;
	}

	/**
	 * Ignored once the task has finished, so a late report can't replace the final progress.
	 */
	public void setProgress(RenderProgress progress) {
		synchronized (this) {
			if (finished) return;
			this.progress = progress;
		}
		// Signalled outside the lock, so observers run without holding it.
		changes.onNext(null);
	}

	public RenderProgress getProgress() {
		return progress;
	}

	public boolean isFinished() {
		return finished;
	}

	public Throwable getError() {
		return error;
	}

	public void addWarning(Throwable warning) {
		synchronized (warnings) {
			warnings.add(warning);
		}
		changes.onNext(null);
	}

	public Throwable[] getWarnings() {
		synchronized (warnings) {
			return warnings.toArray(new Throwable[warnings.size()]);
		}
	}

	void finish(RenderProgress progress, Throwable error) {
		synchronized (this) {
			// A null progress keeps the last reported one; finished is set before the signal, so
			// observers see it as true.
			if (progress != null) this.progress = progress;
			this.error = error;
			finished = true;
		}
		if (error == null) {
			changes.onCompleted();
		} else {
			changes.onError(error);
		}
	}
}
