package com.braririx.iviewercore.util;

/**
 * Numeric reading of join values.
 */
public final class ValueUtils {
    private ValueUtils() {
    }

    /** The number a join value holds (its leading decimal number), 0 when it holds none */
    public static double toNumber(String value) {
        return NumberParser.parseDouble(value);
    }
}
