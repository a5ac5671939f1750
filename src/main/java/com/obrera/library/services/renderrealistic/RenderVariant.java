/*
 * Defines a fixed set of five render quality presets, each with an output size, tile size,
 * denoising and server flags, and a drawable. Titles and descriptions are string resources found
 * by a per-variant prefix plus a key, formatted with the output size and converted from HTML.
 * createIntegratorSettings maps the scene's light count to sample and bounce limits, and the
 * preset picks which sample count applies. getById maps stored ids back to presets.
 */
package com.obrera.library.services.renderrealistic;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.Html;

import com.obrera.library.R;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;

public class RenderVariant {
	public final static RenderVariant
			NO_RENDER = new RenderVariant(1, 0, 0, false, "screenshot", null, 0, false),
			DRAFT = new RenderVariant(2, 640, 480, true, "draft", R.drawable.draft, 160, false),
			MEDIUM = new RenderVariant(3, 640, 480, false, "medium", R.drawable.medium, 32, true),
			HD = new RenderVariant(4, 900, 675, true, "hd", R.drawable.hd, 32, true),
			FULL_HD = new RenderVariant(5, 1920, 1080, false, "full_hd", R.drawable.full_hd, HD.tileSize, true);
	private final String resourcePrefix;

	public final boolean renderOnServer;
	public final int tileSize;
	public final int id;
	public final int width;
	public final int height;
	public final boolean denoising;

	@DrawableRes
	private final Integer image;

	private RenderVariant(
			int id,
			int width,
			int height,
			boolean renderOnServer,
			String name,
			@DrawableRes Integer image,
			int tileSize,
			boolean denoising
	) {
		this.id = id;
		this.width = width;
		this.height = height;
		// For example, "hd" gives the prefix "snapshot_type_hd_", so the key "title" resolves to
		// the string resource snapshot_type_hd_title.
		this.resourcePrefix = "snapshot_type_" + name + "_";
		this.image = image;
		this.renderOnServer = renderOnServer;
		this.tileSize = tileSize;
		this.denoising = denoising;
	}

	public RenderIntegratorSettings createIntegratorSettings(int lightsCount) {
		// More lights lower the sample counts and mostly the bounce limits. For example, 7 lights
		// on HD give 104 samples with bounces 6 to 18, and from 250 lights direct light is also
		// switched off.
		return lightsCount < 3 ? createIntegratorSettings(2, 64, 128, 8, 24) :
				lightsCount < 6 ? createIntegratorSettings(3, 56, 116, 6, 18) :
				lightsCount < 8 ? createIntegratorSettings(3, 48, 104, 6, 18) :
				lightsCount < 10 ? createIntegratorSettings(3, 40, 88, 6, 18) :
				lightsCount < 15 ? createIntegratorSettings(4, 36, 76, 4, 16) :
				lightsCount < 20 ? createIntegratorSettings(4, 32, 72, 4, 16) :
				lightsCount < 25 ? createIntegratorSettings(3, 28, 68, 4, 14) :
				lightsCount < 30 ? createIntegratorSettings(2, 24, 64, 4, 14) :
				lightsCount < 50 ? createIntegratorSettings(2, 18, 48, 4, 14) :
				lightsCount < 75 ? createIntegratorSettings(2, 14, 32, 4, 14) :
				lightsCount < 100 ? createIntegratorSettings(2, 12, 24, 4, 14) :
				lightsCount < 150 ? createIntegratorSettings(1, 12, 24, 3, 12) :
				lightsCount < 250 ? createIntegratorSettings(1, 12, 24, 2, 8) :
				createIntegratorSettings(1, 12, 24, 2, 8, false);
	}

	private String getString(Context context, String key, CharSequence... args) {
		int id = AndroidApplication.getResourceId(context, resourcePrefix + key, "string");
		// A missing resource gives null rather than throwing, and the null passes through toHtml
		// unchanged.
		return id <= 0 ? null : context.getString(id, (Object[]) args);
	}

	private CharSequence getStringHtml(Context context, String key, CharSequence... args) {
		return toHtml(getString(context, key, args));
	}

	public CharSequence getTitleLong(Context context, Formatter formatter, int[] screenshotSize) {
		String title = getTitleRaw(context, formatter, screenshotSize);
		// The short title is the format argument of the long one, and without a title_long
		// resource the short title is used as is.
		String titleLong = getString(context, "title_long", title);
		return toHtml(titleLong != null ? titleLong : title);
	}

	private String getSize(Formatter formatter, int[] screenshotSize) {
		// NO_RENDER has no fixed size, so it shows the given screenshot dimensions instead.
		return formatter.number(this == NO_RENDER ? screenshotSize[0] : width) + "x" + formatter.number(this == NO_RENDER ? screenshotSize[1] : height);
	}

	private CharSequence toHtml(String text) {
		return text == null ? null : Html.fromHtml(text);
	}

	public CharSequence getTitle(Context context, Formatter formatter, int[] screenshotSize) {
		return toHtml(getTitleRaw(context, formatter, screenshotSize));
	}

	private String getTitleRaw(Context context, Formatter formatter, int[] screenshotSize) {
		return getString(context, "title", getSize(formatter, screenshotSize));
	}

	public CharSequence getDescription(Context context, Formatter formatters, int[] screenshotSize) {
		return getStringHtml(context, "description", getSize(formatters, screenshotSize));
	}

	public CharSequence getDescriptionViaDevice(Context context) {
		return this == NO_RENDER ? null : getStringHtml(context, "description_device");
	}

	public CharSequence getDescriptionViaServer(Context context) {
		return renderOnServer ? getStringHtml(context, "description_server") : null;
	}

	@DrawableRes
	public int getImage() {
		return this.image;
	}

	private RenderIntegratorSettings createIntegratorSettings(int samplesDraft, int samplesMedium, int samplesOther, int bouncesMin, int bouncesMax) {
		return createIntegratorSettings(samplesDraft, samplesMedium, samplesOther, bouncesMin, bouncesMax, true);
	}

	private RenderIntegratorSettings createIntegratorSettings(int samplesDraft, int samplesMedium, int samplesOther, int bouncesMin, int bouncesMax, boolean useDirectLight) {
		return new RenderIntegratorSettings(
				MEDIUM.equals(this) ? samplesMedium : DRAFT.equals(this) ? samplesDraft : samplesOther,
				DRAFT.equals(this) ? 0 : 1,
				bouncesMin,
				bouncesMax,
				useDirectLight
		);
	}

	public static RenderVariant getById(int id) {
		// Any unknown id falls back to NO_RENDER, and so does its own id 1.
		return id == HD.id ? HD
				: (id == FULL_HD.id ? FULL_HD
				: (id == DRAFT.id ? DRAFT
				: (id == MEDIUM.id ? MEDIUM
				: NO_RENDER)));
	}
}
