package com.braririx.iviewercore.util;

import org.xml.sax.Attributes;

import java.util.Locale;

/**
 * Readers for the attributes of GUI file elements. A missing attribute gives the default passed;
 * so does an empty one, except for the raw readers, which keep an empty value as it is.
 */
public final class XmlAttributes {

    private XmlAttributes() {
    }

    private static String value(Attributes attrs, String name) {
        if (attrs == null || name == null)
            return null;

        String v = attrs.getValue(name);
        if (v == null)
            v = attrs.getValue("", name);
        return v;
    }

    /**
     * The attribute as written, or def when it is missing.
     */
    public static String getRawString(Attributes attrs, String name, String def) {
        String v = value(attrs, name);
        return v == null ? def : v;
    }

    /**
     * The attribute, or def when it is missing or empty.
     */
    public static String getString(Attributes attrs, String name, String def) {
        String v = value(attrs, name);
        return (v == null || v.isEmpty()) ? def : v;
    }

    public static int getInt(Attributes attrs, String name, int def) {
        String v = getString(attrs, name, null);
        if (v == null)
            return def;

        v = v.trim();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static long getLong(Attributes attrs, String name, long def) {
        String v = getString(attrs, name, null);
        if (v == null)
            return def;

        v = v.trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static float getFloat(Attributes attrs, String name, float def) {
        return (float) getDoubleOrDefault(attrs, name, def);
    }

    public static double getDoubleOrDefault(Attributes attrs, String name, double def) {
        String v = getString(attrs, name, null);
        if (v == null)
            return def;

        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * "1", "true", "True", "yes" (or any non-zero number) are true; other values are false.
     */
    public static boolean getBoolean(Attributes attrs, String name, boolean def) {
        String v = getString(attrs, name, null);
        if (v == null)
            return def;

        v = v.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"))
            return true;

        try {
            return Double.parseDouble(v) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * All attributes, keyed by their names as written.
     */
    public static ParamMap parseAttributes(Attributes attrs) {
        return toMap(attrs, false);
    }

    /**
     * All attributes, keyed by their names in upper case (NAME, IP, PORT...); values as written.
     */
    public static ParamMap parseRawAttributes(Attributes attrs) {
        return toMap(attrs, true);
    }

    private static ParamMap toMap(Attributes attrs, boolean upperCaseKeys) {
        ParamMap map = new ParamMap();
        if (attrs == null)
            return map;

        for (int i = 0; i < attrs.getLength(); i++) {
            String key = attrs.getLocalName(i);
            if (key == null || key.isEmpty())
                key = attrs.getQName(i);
            if (upperCaseKeys)
                key = key.toUpperCase(Locale.US);
            map.put(key, attrs.getValue(i));
        }
        return map;
    }
}
