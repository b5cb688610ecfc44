package com.braririx.iviewercore.util;

import java.util.regex.Pattern;

/**
 * Conversions of loosely typed values (strings from the GUI file, numbers and booleans from scripts).
 */
public final class Strings {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private Strings() {
    }

    /** A number's int value, else the leading integer of the value's text (0 for null) */
    public static int toInt(Object o) {
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        return NumberParser.parseInt(o.toString());
    }

    /** A number's float value, else the leading number of the value's text (0 for null) */
    public static float toFloat(Object o) {
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).floatValue();
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        return (float) NumberParser.parseDouble(o.toString());
    }

    /** Whether the value is null or its text is empty or whitespace */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    /**
     * A list item index given by a script: a number or the text of an integer. -1 stands for the last item,
     * -2 for all items.
     *
     * @throws NumberFormatException when the value is not an integer
     */
    public static int parseIndex(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        return Integer.parseInt(o.toString().trim());
    }

    /** The value as it should appear in JSON: a number when the text is a decimal number, else the text */
    public static Object jsonValue(String s) {
        if (s == null || !NUMBER.matcher(s).matches())
            return s;
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return Double.valueOf(s);
        }
    }

    /** Whether a join value means "on": true, a non-zero number, "true" or a non-zero integer text */
    public static boolean isTrue(Object o) {
        if (o == null)
            return false;
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        return NumberParser.parseFlag(o.toString()) != 0;
    }

    /** The value's text as a canonical (interned) string, "" for null, so equal values are the same object */
    public static String normalize(Object o) {
        return o == null ? "" : o.toString().intern();
    }
}
