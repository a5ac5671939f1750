/*
 * Base for length units that format metric values for display. Subclasses convert a value and
 * append a unit label taken from the localized title string. That title is split on a separator
 * into parts: index 0 labels plain values, 1 labels squared values and 2 is the size title.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

public abstract class MetricUnit {

    @StringRes
    private final int title;
    private final Context context;
    protected final Formatter formatter;

    protected MetricUnit(final Context context, final Formatter formatter, @StringRes final int title) {
        this.title = title;
        // Holding the application context avoids keeping a passed-in Activity alive.
        this.context = context.getApplicationContext();
        this.formatter = formatter;
    }

    /**
     * By default this reuses format; subclasses with a smaller sub-unit override it.
     */
    public String formatWithSmall(final float number){
        return format(number);
    }

    public abstract String format(final float number);

    public abstract String formatSquared(final float number);

    protected String format(final float number, final String unit) {
        return formatter.number(number) + " " + unit;
    }

    public String getTitle() {
        return context.getString(title);
    }

    public String getTitleForSize() {
        return getPrefix(2);
    }

    protected String getPrefix(final int position) {
        // Spaces are stripped before splitting on the localized separator, so the title needs at
        // least position+1 parts or the array index throws.
        return TextUtils.split(getTitle().replace(" ", ""), context.getString(R.string.metric_unit_separator))[position];
    }
}
