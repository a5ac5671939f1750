/*
 * Imperial unit that takes values in meters and shows feet, square feet, or a feet-and-inches
 * form. Linear and squared values go through the base format, using the title's first and second
 * parts as the unit label.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MetricUnitFoot extends MetricUnit{

    private static final float METERS_IN_FOOT = 0.3048f;
    /**
     * The square of METERS_IN_FOOT, used to turn square meters into square feet.
     */
    private static final float METERS_IN_FOOT_SQUARE = 0.09290304f;
    private static final long INCH_IN_FOOT = 12;

    private final Context context;

    public MetricUnitFoot(final Context context, final Formatter formatter) {
        super(context, formatter, R.string.metric_unit_foot);
        this.context = context;
    }

    @Override
    public String format(final float meters) {
        return super.format(meters / METERS_IN_FOOT, getPrefix(0));
    }

    @Override
    public String formatSquared(final float meters) {
        return super.format(meters / METERS_IN_FOOT_SQUARE, getPrefix(1));
    }

    @Override
    public String formatWithSmall(final float meters){

        try {
            // Total inches are rounded half-up to a whole number before splitting, e.g. 1.8 m →
            // 5.905 ft → 70.87 in → 71, shown as 5'11". A BigDecimal built from NaN or infinity
            // throws NumberFormatException.
            long inches = new BigDecimal((meters / METERS_IN_FOOT) * INCH_IN_FOOT).setScale(0, RoundingMode.HALF_UP).longValue();
            // Integer division gives the feet, and abs keeps the inch part positive, so -71 inches
            // shows as -5'11". The quote order flips when the layout is right-to-left.
            return String.format(
                    com.obrera.library.services.utility.System.isRTL(context) ? "\"%s'%s" : "%s'%s\"",
                    formatter.number(inches / INCH_IN_FOOT),
                    formatter.number(Math.abs(inches % INCH_IN_FOOT))
            );
        }catch (NumberFormatException e){
            // Rethrown with the input value so the failing number appears in the message.
            throw new NumberFormatException("Invalid number for format: " + meters);
        }
    }
}
