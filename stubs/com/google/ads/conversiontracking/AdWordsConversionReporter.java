// Stands in for Google's AdWords conversion tracking (com.google.ads.conversiontracking), which no registry serves; an
// ad service is not rebuilt: a reported conversion is accepted and nothing is sent.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, String currencyCode, boolean isRepeatable) {
    }
}
