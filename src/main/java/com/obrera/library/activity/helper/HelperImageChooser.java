/*
 * Lets the user pick an image from a gallery or take one with a camera, and delivers it as a
 * Bitmap through an Observable. request opens a chooser with request code 4 and keeps the
 * subscriber. onActivityResult stores the result. onActivityResultResumed delivers it only when an
 * activity is attached, a subscriber is waiting and a result is stored, so a result that arrives
 * while paused is held until resume. The image is decoded inside RxUtils.background and rotated
 * according to its EXIF orientation.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Pair;

import com.obrera.library.R;
import com.obrera.library.services.Image;
import com.obrera.library.services.utility.RxUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;

@Singleton
public class HelperImageChooser {

	/**
	 * Only one pending subscriber is kept; a second request made before a result arrives replaces
	 * it.
	 */
	private Subscriber<? super Bitmap> subscriberActive;
	private Activity activity = null;
	private Uri outputFileUri = null;
	private Pair<Integer, Intent> resultOnResume = null;

	@Inject
	public HelperImageChooser() {

	}

	public void resume(final Activity activity) {
		this.activity = activity;

		// Delivers any result that arrived while no activity was attached.
		onActivityResultResumed();
	}

	public void pause() {
		this.activity = null;
	}

	private File getFileTemp(final Activity activity) {
		if (activity != null) {
			final File directory = new File(activity.getExternalCacheDir(), "image_chooser");
			// Returns null when there is no activity or the cache directory cannot be created, and
			// request reports that case as an IOException.
			if (directory.exists() || directory.mkdirs()) {
				return new File(directory, "temp");
			}
		}
		return null;
	}

	public Observable<Bitmap> request() {
		return Observable.create(subscriber -> {

			// The activity is read when the Observable is subscribed, not when request is called.
			final Activity activity = HelperImageChooser.this.activity;
			final File file = getFileTemp(activity);

			// A leftover temp file must be deletable; otherwise the request fails with an
			// IOException.
			if (file == null || file.exists() && !file.delete()) {
				subscriber.onError(new IOException("Cannot choose image"));
				return;
			}

			final List<Intent> intentList = new ArrayList<>();

			final Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(intentCamera, 0);

			// One explicit camera intent is built per matching camera app, each with the temp file
			// as its output; outputFileUri is kept for the camera case in onActivityResultResumed.
			for (ResolveInfo resolveInfo : resolveInfoList) {
				final Intent intent = new Intent(intentCamera);
				intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				intent.setPackage(resolveInfo.activityInfo.packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri = Uri.fromFile(file));
				intentList.add(intent);
			}

			final Intent intentGallery = new Intent();
			intentGallery.setType("image/*");
			intentGallery.setAction(Intent.ACTION_GET_CONTENT);

			Intent intentChooser = Intent.createChooser(intentGallery, activity.getString(R.string.select_image_source));
			// The camera intents appear next to the gallery picker in the same chooser.
			intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

			subscriberActive = subscriber;
			activity.startActivityForResult(intentChooser, 4);
		});
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 4:
				// The result is stored first so it survives when no activity is attached yet;
				// other request codes are ignored.
				resultOnResume = new Pair<>(resultCode, data);

				onActivityResultResumed();
				break;
		}
	}

	private void onActivityResultResumed() {
		if (activity == null || subscriberActive == null || resultOnResume == null) {
			return;
		}

		final Subscriber<? super Bitmap> subscriber = subscriberActive;
		// Cleared before delivery so the same subscriber is not served twice.
		subscriberActive = null;

		if (resultOnResume.first == Activity.RESULT_OK) {

			// Without returned data the picture was taken by the camera into outputFileUri
			boolean isCamera = true;
			// Example: a gallery pick returns data with a content uri and no capture action, so
			// isCamera becomes false and that uri is used; a null intent keeps isCamera true and
			// outputFileUri is read.
			if (resultOnResume.second != null && resultOnResume.second.getData() != null) {
				final String action = resultOnResume.second.getAction();
				isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
			}

			final Uri imageUri = isCamera ? outputFileUri : resultOnResume.second.getData();

			// Only a FileNotFoundException reaches the subscriber as an error.
			RxUtils.background(subscriberLocal -> {
				try {
					final InputStream inputStream = activity.getContentResolver().openInputStream(imageUri);
					final Bitmap selectedImageBitmap = BitmapFactory.decodeStream(inputStream);
					subscriber.onNext(fixImageRotation(imageUri, selectedImageBitmap));
					subscriber.onCompleted();
					subscriberLocal.onCompleted();
				} catch (FileNotFoundException e) {
					subscriber.onError(e);
				}
			}).subscribe();

		} else {
			// A cancelled or failed chooser completes the Observable without emitting a bitmap.
			subscriber.onCompleted();
		}
		// Cleared in both branches, so each stored result is delivered once.
		resultOnResume = null;
	}

	private Bitmap fixImageRotation(final Uri imageUri, final Bitmap bitmap) {
		final int rotate = getImageOrientation(imageUri);

		Bitmap result = bitmap;

		// Example: EXIF ROTATE_90 yields 90, and the bitmap is redrawn rotated 90 degrees; a value
		// of 0 returns the decoded bitmap unchanged.
		if (rotate != 0) {
			final Matrix matrix = new Matrix();
			matrix.setRotate(rotate);
			result = Image.createBitmap(result, 0, 0,
					result.getWidth(), result.getHeight(), matrix);
		}
		return result;
	}

	private int getImageOrientation(final Uri imageUri) {

		int orientation = 0;

		InputStream inputStream = null;
		try {
			// EXIF is read from a stream for content uris, and from the uri path otherwise. An
			// IOException leaves the orientation at 0, so no rotation is applied.
			final Activity activity = this.activity;
			final ExifInterface exif;
			// The InputStream constructor of ExifInterface exists only from API 24 (N), so older
			// devices fall back to the uri path.
			if (activity != null && ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				inputStream = activity.getContentResolver().openInputStream(imageUri);
				exif = new ExifInterface(inputStream);
			} else {
				exif = new ExifInterface(imageUri.getPath());
			}
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_NORMAL:
					// Do nothing. The original image is fine.
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				// Flipped or transposed orientations land here and get no rotation.
				default:
					break;
			}
		} catch (IOException e) {

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return orientation;
	}

}
