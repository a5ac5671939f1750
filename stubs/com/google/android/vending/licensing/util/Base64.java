// Stands in for the Base64 decoder of Google Play's licensing library (com.google.android.vending.licensing.util),
// which no registry serves: plain Base64 through android.util.Base64. Purchase uses it for keys and signatures.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static byte[] decode(byte[] source) {
        // Bad input throws android.util.Base64's IllegalArgumentException here, while the
        // library's decoder throws its checked Base64DecoderException.
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }

    public static byte[] decode(String source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
