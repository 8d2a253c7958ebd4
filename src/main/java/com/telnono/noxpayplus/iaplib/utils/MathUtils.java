/*
 * Divides two decimal strings with BigDecimal, rounding half-up to a fixed number of decimal
 * places, and falls back to plain double division on any failure.
 */
package com.telnono.noxpayplus.iaplib.utils;

import java.math.BigDecimal;

public class MathUtils {

    /**
     * For example, div("10", "3", 2) gives 3.33. div("1", "0", 2) fails in BigDecimal and falls
     * back to Infinity, and a negative scale returns the unrounded double quotient.
     */
    public static double div(String v1, String v2, int scale) {
        try {
            if (scale < 0) {
                throw new IllegalArgumentException(
                        "The scale must be a positive integer or zero");
            }
            BigDecimal b1 = new BigDecimal(v1);
            BigDecimal b2 = new BigDecimal(v2);
            return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If either string is not a number, this line throws NumberFormatException to the caller.
        return Double.parseDouble(v1) / Double.parseDouble(v2);
    }

}
