package com.braririx.iviewercore.util;

/**
 * A run of characters in a string: start index and length.
 */
public final class Range {
    public int start;
    public int length;

    public Range() {
    }

    public Range(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public void set(int start, int length) {
        this.start = start;
        this.length = length;
    }

    /**
     * Find the first c of s inside the range within; on success this range is the one character found.
     *
     * @return whether c was found
     */
    public boolean findChar(String s, char c, Range within) {
        int end = Math.min(within.start + within.length, s.length());
        for (int i = Math.max(within.start, 0); i < end; i++) {
            if (s.charAt(i) == c) {
                set(i, 1);
                return true;
            }
        }
        return false;
    }

    /** Shrink this range of s so that it neither starts nor ends with whitespace */
    public void trim(String s) {
        int end = Math.min(start + length, s.length());
        while (start < end && Character.isWhitespace(s.charAt(start)))
            start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1)))
            end--;
        length = end - start;
    }

    /** Set this range to the first occurrence of text in s; start is -1 and length 0 when there is none */
    public void find(String s, String text) {
        int i = s.indexOf(text);
        if (i == -1)
            set(-1, 0);
        else
            set(i, text.length());
    }
}
