/*
 * Watches a running render process. A pool thread reads its standard output, parses the tile
 * progress lines and publishes a RenderProgress to the task about once a second. Finished tile
 * image files are painted into one preview bitmap, watermarked and saved to a local snapshot.
 * start() blocks its caller until the process exits, and throws if stderr had content or the exit
 * code was non-zero. finish() ends the reader loop, and getFinalProgress() then gives the
 * completed state. The progressBitmap monitor guards drawing and saving, and locker guards the
 * progress counters and the complete flag.
 */
package com.obrera.library.services.renderrealistic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.obrera.library.R;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.Image;
import com.obrera.library.services.SchedulersExtended;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

import rx.Observable;

class RenderProcessWatcher {
	private final Bitmap progressBitmap, watermark;
	private final Canvas progressBitmapCanvas;
	private final Rect watermarkBounds;
	private final long start;
	private final File outputTiles, binary;
	private final RenderTask task;
	private final Process process;
	private final SnapshotManager snapshotManager;
	private final User user;
	private final Context context;
	/**
	 * Guards progressComplete, progressTotal, progressTimeEnd and complete, which the reader
	 * thread and finish() share.
	 */
	private final Object locker = new Object();
	/**
	 * Created by the first save and reused after that, so every later save overwrites the same
	 * image file.
	 */
	private SnapshotLocal snapshot = null;
	private File snapshotFile = null;
	private boolean complete = false;
	/**
	 * These stay null until a tile line is parsed, and progress is published only once both
	 * counters are set.
	 */
	private Long progressComplete = null, progressTotal = null, progressTimeEnd = null;

	RenderProcessWatcher(Context context, SnapshotManager snapshotManager, User user, Process process, RenderTask task, File outputTiles, File binary) throws Exception {
		this.process = process;
		this.task = task;
		this.progressBitmap = Image.createBitmap(task.variant.width, task.variant.height, Bitmap.Config.ARGB_8888);

		if((this.watermark = Image.loadFromResourceRaw(context, R.raw.watermark)) == null)
			throw new IOException("Error loading rendering resources");

		// Pins the watermark to the bottom-right corner. For example, a 100x40 image on a 640x480
		// variant gives bounds (540, 440, 640, 480).
		watermarkBounds = new Rect(
			task.variant.width - this.watermark.getWidth(),
			task.variant.height - this.watermark.getHeight(),
			task.variant.width,
			task.variant.height
		);

		progressBitmapCanvas = new Canvas(progressBitmap);
		progressBitmapCanvas.drawBitmap(watermark, watermarkBounds.left, watermarkBounds.top, null);

		start = System.currentTimeMillis();
		this.outputTiles = outputTiles;

		this.snapshotManager = snapshotManager;
		this.context = context;
		this.user = user;

		this.binary = binary;
	};

	private void updateProgressBitmap() {
		try {
			synchronized (progressBitmap) {
				// Each file name is split on dots: part 1 is x, part 2 is y measured from the
				// bottom, and parts 3 and 4 are width and height. Every file in the directory that
				// holds outputTiles is read as a tile, and any parse or load error silently ends
				// the pass.
				for (File file : outputTiles.getParentFile().listFiles()) {
					String[] parts = file.getName().split("\\.");
					Rect tile = new Rect();
					tile.left = Integer.valueOf(parts[1]);
					tile.right = tile.left + Integer.valueOf(parts[3]);

					// Converts from a bottom origin to the bitmap's top origin. For example,
					// height 480, y 0 and tile height 32 give bottom 480 and top 448.
					tile.bottom = task.variant.height - Integer.valueOf(parts[2]);
					tile.top = tile.bottom - Integer.valueOf(parts[4]);

					progressBitmapCanvas.drawBitmap(Image.loadFromFile(file), tile.left, tile.top, null);

					// intersect clips tile in place to the overlap, so temp maps that overlap into
					// watermark coordinates and only the covered part of the watermark is redrawn
					// over the tile.
					if (tile.intersect(watermarkBounds)) {
						Rect temp = new Rect();
						temp.left = tile.left - watermarkBounds.left;
						temp.top = tile.top - watermarkBounds.top;
						temp.right = temp.left + tile.width();
						temp.bottom = temp.top + tile.height();
						progressBitmapCanvas.drawBitmap(watermark, temp, tile, null);
					}
					// Saving after each tile keeps the snapshot image current, and deleting the
					// file stops the next pass from drawing it again.
					saveProgressBitmapToFile();

					file.delete();
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private void saveProgressBitmapToFile() throws Throwable {
		synchronized (progressBitmap) {
			if (snapshot == null) {
				snapshot = snapshotManager.createLocalSnapshot(context, user, task.variant, null);
				snapshotFile = snapshotManager.getSnapshotLocalImage(context, snapshot);
			}
			Image.saveToFile(progressBitmap, snapshotFile);
		}
	}

	void start() throws Exception {
		Observable.create((Observable.OnSubscribe<Object>) subscriber -> {
			try {
				InputStream stream = process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

				Long currentProgress = null, currentTotal = null;

				while (true) {
					boolean updateBitmap = false;

					// Reads the available lines for at most one second, so the publish step below
					// still runs regularly under heavy output.
					for (long updateTime = System.currentTimeMillis(); reader.ready() && (System.currentTimeMillis() - updateTime) < 1000; ) {
						String line = reader.readLine();

						if (line.contains("Path Tracing Tile ")) {
							synchronized (locker) {
								if (progressComplete == null)
									progressComplete = 0l;
								// Strips the text up to "Path Tracing Tile N/" and from the first
								// comma on, which leaves the total. progressComplete starts at
								// zero so progress can show before any tile is written.
								progressTotal = Long.valueOf(line.replaceAll("(^.+Path Tracing Tile [0-9]+/|,.+$)", "").trim());
							}
						} else if (line.contains("Written tile to file: ")) {
							// Keeps the text between the last "(" and the closing ")" and splits
							// it on "/". For example, "(3/12)" gives 3 complete of 12.
							String[] parts = line.replaceAll("(^.+\\(|\\)$)", "").split("/");
							synchronized (locker) {
								progressComplete = Math.max(0l, Long.valueOf(parts[0].trim()));
								progressTotal = Long.valueOf(parts[1].trim());

								// The end estimate is recomputed only when the counts change and
								// at least one tile is done, which keeps its divisor nonzero.
								if (progressComplete > 0 && (!progressComplete.equals(currentProgress) || !progressTotal.equals(currentTotal)))
									progressTimeEnd = getEstimatedTimeEnd(progressComplete, progressTotal, start, System.currentTimeMillis());

								currentProgress = progressComplete;
								currentTotal = progressTotal;
								updateBitmap = true;
							}
						}
					}

					if (updateBitmap)
						updateProgressBitmap();

					synchronized (locker) {
						if (progressComplete != null && progressTotal != null)
							task.setProgress(new RenderProgress(R.string.render_state_rendering, 0.2f + (float) progressComplete / progressTotal * 0.8f, progressComplete, progressTotal, start, progressTimeEnd, progressBitmap));
						// Only finish() sets complete, so the loop runs until then, unless a
						// thrown error ends it early without any report.
						if (complete)
							break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {
					}
				}
			} catch (Throwable ignored) {
			}

			subscriber.onCompleted();
		}).subscribeOn(SchedulersExtended.threadPool()).subscribe();

		// Blocks the caller until the process ends; the reader runs on a pool thread meanwhile.
		// stderr is drained first, so a process that writes more than the pipe holds can still
		// exit.
		String error = getErrors(process.getErrorStream());

		process.waitFor();

		updateProgressBitmap();

		if (error != null && !error.isEmpty())
			throw new Exception("Rendering failed: " + error);

		// The message includes the output of the version query from tryRunCycles.
		if (process.exitValue() != 0)
			throw new Exception("Rendering failed with exit code: " + process.exitValue() + " - " + tryRunCycles(binary));
	}

	/**
	 * Runs the binary with --version and returns its trimmed stdout and stderr joined by " :: ". A
	 * failure gives a "failed:" string with the exception message instead of throwing.
	 */
	private String tryRunCycles(File binary) {
		Process process = null;

		try {
			process = Runtime.getRuntime().exec(new String[]{
				binary.getAbsolutePath(),
				"--version"
			});
			process.waitFor();

			String errors = IOUtils.toString(process.getErrorStream());
			String output = IOUtils.toString(process.getInputStream());

			return ""
				+ (output != null && !output.isEmpty() ? output.trim() : "")
				+ " :: "
				+ ((errors != null && !errors.isEmpty()) ? errors.trim() : "");
		} catch (Throwable exceptionSecondaryCommand) {
			return "failed: " + (process == null ? "null" : process.exitValue()) + " ::: " + exceptionSecondaryCommand.getMessage();
		}
	}

	private String getErrors(InputStream stream) throws Exception {
		String result = IOUtils.toString(stream);
		// Only on API 22, lines matching the unused DT entry warning are dropped, so those
		// warnings alone do not make start() fail.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && result != null) {
			List<String> lines = new ArrayList<>();
			Collections.addAll(lines, result.split("\n"));

			for (Iterator<String> iterator = lines.iterator(); iterator.hasNext(); ) {
				String item = iterator.next();
				if (item.matches("^WARNING:.+unused DT entry: type.+$"))
					iterator.remove();
			}

			result = TextUtils.join("\n", lines);
		}
		return result;
	}

	RenderProgress getFinalProgress() {
		// Falls back to 1 of 1 if no total was ever parsed.
		long complete = 1;

		// Polls once a second, for up to ten seconds, for the reader thread to parse a total.
		for (int i = 0; i < 10; i++) {
			synchronized (locker) {
				if (progressTotal != null) {
					complete = progressTotal;
					break;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
		}

		updateProgressBitmap();

		// Here timeFinished holds the elapsed milliseconds since start, not a clock time.
		return new RenderProgress(R.string.render_state_complete, 1f, complete, complete, System.currentTimeMillis() - start, progressBitmap, snapshot);
	}

	private Long getEstimatedTimeEnd(long complete, long total, long start, long current) {
		// Scales the elapsed time by total/complete. For example, start 0, now 10000 and 2 of 8
		// done give an end at 40000.
		return (long) ((double) (current - start) / complete * total) + start;
	}

	void finish() {
		synchronized (locker) {
			// Only the first call destroys the process, and later calls just leave complete true.
			if (!complete)
				process.destroy();
			complete = true;
		}
	}
}
