/*
 * Array helpers; equals compares nested float arrays by content through Arrays.deepEquals.
 */
package com.obrera.library.services.utility;

import java.util.Arrays;

public class ArraysUtils {

    /**
     * Element-wise equality of two float[][], null-safe at both levels.
     */
    public static boolean equals(float[][] a, float[][] b) {
        return Arrays.deepEquals(a, b);
    }
}
