package com.braririx.iviewercore.util;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.nativecode.MathEvaluationException;
import com.braririx.iviewercore.nativecode.MathParser;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Text helpers shared by the viewer: lenient number parsing, token substitution, expression evaluation,
 * escape processing, text encoding and JSON output.
 */
public final class NumberParser {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final Charset ASCII = Charset.forName("US-ASCII");
    /** The charset used for debugger traffic, hashing and HTTP commands */
    public static final Charset CHARSET = UTF8;
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private NumberParser() {
    }

    /** Whether s starts with prefix, ignoring case; false when s is null */
    public static boolean startsWith(String s, String prefix) {
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Parse the leading integer of a string the way C's atoi does: leading whitespace is skipped, an optional
     * sign and the digits that follow are read, anything after them ("px", a fraction) is ignored.
     *
     * @return the value, or 0 when the string does not start with a number
     */
    public static int parseInt(String s) {
        if (s == null)
            return 0;
        int i = 0, len = s.length();
        while (i < len && Character.isWhitespace(s.charAt(i)))
            i++;
        boolean negative = false;
        if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
            negative = s.charAt(i++) == '-';
        long value = 0;
        while (i < len) {
            char c = s.charAt(i++);
            if (c < '0' || c > '9')
                break;
            value = value * 10 + (c - '0');
            if (value > 0x80000000L) {
                value = 0x80000000L;
                break;
            }
        }
        if (negative)
            value = -value;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Parse the leading decimal number of a string the way C's strtod does ("18px" gives 18, "0.5;" gives 0.5).
     *
     * @return the value, or 0 when the string does not start with a number
     */
    public static double parseDouble(String s) {
        if (s == null)
            return 0;
        int i = 0, len = s.length();
        while (i < len && Character.isWhitespace(s.charAt(i)))
            i++;
        int start = i;
        if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
            i++;
        int digits = 0;
        while (i < len && Character.isDigit(s.charAt(i))) {
            i++;
            digits++;
        }
        if (i < len && s.charAt(i) == '.') {
            i++;
            while (i < len && Character.isDigit(s.charAt(i))) {
                i++;
                digits++;
            }
        }
        if (digits == 0)
            return 0;
        int end = i;
        if (i < len && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            i++;
            if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
                i++;
            if (i < len && Character.isDigit(s.charAt(i))) {
                while (i < len && Character.isDigit(s.charAt(i)))
                    i++;
                end = i;
            }
        }
        try {
            return Double.parseDouble(s.substring(start, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Element body text as the element keeps it: without surrounding whitespace, never null */
    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /** A join flag: 1 for "true" (any case), else the leading integer of the value */
    public static int parseFlag(String s) {
        if (s == null)
            return 0;
        if (s.trim().equalsIgnoreCase("true"))
            return 1;
        return parseInt(s);
    }

    /** The value of a hexadecimal digit, or -1 when c is not one */
    public static int hexDigit(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        return -1;
    }

    /** Letters, digits and underscore */
    public static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    public static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }

    /** The string as a URL, or null when it is not one */
    public static URL parseUrl(String s) {
        if (s == null || s.isEmpty())
            return null;
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Replace the tokens in text. A token is written "[name]" and its key, brackets included, is looked up in
     * tokens and then in the global tokens of the GUI (its system device). "[@name]" is the form used inside a
     * regular expression, where brackets make a character class; it stands for the token "[name]".
     * Unknown tokens are left as they are.
     */
    public static String substitute(String text, Map<String, ?> tokens, GuiViewer gui) {
        if (text == null)
            return null;
        int open = text.indexOf('[');
        if (open == -1)
            return text;

        Map<String, String> globals = null;
        boolean globalsRead = false;
        StringBuilder sb = null;
        int copied = 0;
        while (open != -1) {
            int close = text.indexOf(']', open + 1);
            if (close == -1)
                break;
            int next = text.indexOf('[', open + 1);
            if (next != -1 && next < close) {
                // "[" inside: the token can only start at the inner bracket
                open = next;
                continue;
            }
            String key = text.substring(open, close + 1);
            if (key.startsWith("[@"))
                key = "[" + key.substring(2);

            Object value = tokens != null ? tokens.get(key) : null;
            if (value == null && gui != null) {
                if (!globalsRead) {
                    globals = gui.getSystemDevice() != null ? gui.getSystemDevice().getProperties() : null;
                    globalsRead = true;
                }
                if (globals != null)
                    value = globals.get(key);
            }

            if (value != null) {
                if (sb == null)
                    sb = new StringBuilder(text.length() + 16);
                sb.append(text, copied, open).append(value);
                copied = close + 1;
            }
            open = text.indexOf('[', close + 1);
        }
        if (sb == null)
            return text;
        sb.append(text, copied, text.length());
        return sb.toString();
    }

    /**
     * Evaluate the expressions in text. Each "{{expression}}" is replaced by its value, computed with the given
     * variables (may be null); an integral value is written without a fraction. An expression that cannot be
     * evaluated is left as it is and reported to the debugger log of the GUI.
     */
    public static String evaluate(String text, Map<String, Double> variables, GuiViewer gui) {
        if (text == null)
            return null;
        int open = text.indexOf("{{");
        if (open == -1)
            return text;

        MathParser parser = new MathParser();
        parser.setConstants(variables);
        StringBuilder sb = new StringBuilder(text.length());
        int copied = 0;
        while (open != -1) {
            int close = text.indexOf("}}", open + 2);
            if (close == -1)
                break;
            String expression = text.substring(open + 2, close);
            sb.append(text, copied, open);
            try {
                sb.append(formatNumber(parser.evaluate(expression)));
            } catch (MathEvaluationException e) {
                sb.append(text, open, close + 2);
                StatusSocketHandler log = gui != null ? gui.getStatusSocketHandler() : null;
                if (log != null)
                    log.sendMessage("log", String.format((java.util.Locale) null,
                            "Warning: cannot evaluate expression '%s': %s", expression, e.getMessage()));
            }
            copied = close + 2;
            open = text.indexOf("{{", copied);
        }
        parser.tearDown();
        sb.append(text, copied, text.length());
        return sb.toString();
    }

    private static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        if (value == 0)
            return "0";
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Resolve the escapes of a string written in a GUI file: \\, \r, \n, \t and \xHH (two hexadecimal digits,
     * giving the character of that code). Any other backslash is kept as it is.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('\\') == -1)
            return s;
        int len = s.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= len) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(i + 1);
            switch (e) {
                case '\\':
                    sb.append('\\');
                    i++;
                    break;
                case 'r':
                    sb.append('\r');
                    i++;
                    break;
                case 'n':
                    sb.append('\n');
                    i++;
                    break;
                case 't':
                    sb.append('\t');
                    i++;
                    break;
                case 'x':
                case 'X':
                    if (i + 3 < len && hexDigit(s.charAt(i + 2)) != -1 && hexDigit(s.charAt(i + 3)) != -1) {
                        sb.append((char) (hexDigit(s.charAt(i + 2)) << 4 | hexDigit(s.charAt(i + 3))));
                        i += 3;
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * The bytes of a command whose escapes are resolved: one byte per character when every character is below
     * 256 (so "\xFF" sends the byte 0xFF), else the UTF-8 encoding of the whole command.
     */
    public static byte[] encodeCommand(String command) {
        int len = command.length();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            char c = command.charAt(i);
            if (c > 255)
                return command.getBytes(UTF8);
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    /** The bytes of s in the named encoding; one byte per character when the encoding is not supported */
    public static byte[] encode(String s, String encoding) {
        try {
            return s.getBytes(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            return encodeCommand(s);
        }
    }

    /** The text of the bytes in the named encoding, or null when the encoding is not supported */
    public static String decode(byte[] data, int offset, int length, String encoding) {
        try {
            return new String(data, offset, length, Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The JSON text of a value (a string gives a quoted JSON string), or null when it cannot be written */
    public static String toJson(Object value, ObjectMapper mapper) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value's text as a double-quoted string with quotes, backslashes and control characters escaped */
    public static String quote(Object value) {
        if (value == null)
            return "null";
        String s = value.toString();
        int len = s.length();
        StringBuilder sb = new StringBuilder(len + 2);
        sb.append('"');
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        sb.append("\\u00").append(HEX_DIGITS[c >> 4]).append(HEX_DIGITS[c & 0xF]);
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /** The value's text, "null" for null */
    public static String toDisplayString(Object value) {
        return String.valueOf(value);
    }

    /** Join two path parts with a single '/' between them */
    public static String joinPath(String first, String second) {
        if (first == null || first.isEmpty())
            return second;
        if (second == null || second.isEmpty())
            return first;
        int end = first.length();
        while (end > 0 && first.charAt(end - 1) == '/')
            end--;
        int start = 0;
        while (start < second.length() && second.charAt(start) == '/')
            start++;
        return first.substring(0, end) + '/' + second.substring(start);
    }

    /**
     * The file extension of a path or URL, for naming a local file: the query and fragment are dropped, only
     * letters and digits of the extension are kept.
     *
     * @return the extension without the dot, or null when the last path segment has none
     */
    public static String sanitizeExtension(String path) {
        if (path == null)
            return null;
        int end = path.length();
        int cut = path.indexOf('?');
        if (cut != -1)
            end = cut;
        cut = path.indexOf('#');
        if (cut != -1 && cut < end)
            end = cut;
        int slash = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1));
        int dot = path.lastIndexOf('.', end - 1);
        if (dot == -1 || dot < slash)
            return null;
        StringBuilder sb = new StringBuilder(end - dot);
        for (int i = dot + 1; i < end; i++) {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
