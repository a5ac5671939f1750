/*
 * Metric unit that shows values unchanged, labelled with the title's first part for lengths and
 * its second part for areas.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

public class MetricUnitMeter extends MetricUnit{
    public MetricUnitMeter(final Context context, final Formatter formatter) {
        super(context, formatter, R.string.metric_unit_meter);
    }

    @Override
    public String format(final float number) {
        return format(number, getPrefix(0));
    }

    @Override
    public String formatSquared(final float number) {
        return format(number, getPrefix(1));
    }

    @Override
    public String formatWithSmall(final float number){
        // Meters show no smaller sub-unit, so the compact form is just the plain format.
        return format(number);
    }
}
