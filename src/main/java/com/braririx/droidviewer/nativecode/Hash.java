package com.braririx.droidviewer.nativecode;

import com.braririx.droidviewer.util.Encodings;

import java.security.MessageDigest;

public final class Hash {

    /**
     * Returns a hex representation of the digest of the data 
     * using the given algorithm.
     * 
     * @param algorithm the name of the algorithm, one of "MD5", "SHA1", "SHA256", "SHA384", or "SHA512".
     * @param s string to be digested, taken as single-byte characters unless it holds characters above 255
     * @return the digest, or null if the algorithm is not supported
     */
	public static String hexDigest(String algorithm, String s) {
        // Null means the algorithm name is not one of the five accepted ones, or the digest could
        // not be created.
        byte[] digest = digest(algorithm, s);
        if (digest == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(digest.length);
        char[] hexDigits = Encodings.HEX_DIGITS;
        for (byte b : digest) {
            // Masking after the shift cancels the sign extension of the byte. For example, 0xA5 is
            // -91, -91 >> 4 is -6, and -6 & 0xf is 0xA.
            builder.append(hexDigits[b >> 4 & 0xf]);
            builder.append(hexDigits[b & 0xf]);
        }
        return builder.toString();
    }

    /**
     * Returns the raw digest bytes, or null for an unsupported name or a failed lookup. A null
     * string throws at length(), and an empty string digests zero bytes.
     */
    public static byte[] digest(String algorithm, String s) {
        int count = s.length();
        byte[] data = null;
        boolean usesUTF8 = false;
        byte bs[] = new byte[count];
        // If every char is 255 or below, each char becomes one byte. So "é" (0xE9) hashes as the
        // single byte 0xE9, not as its two UTF-8 bytes.
        for (int i = 0; i < count; ++i) {
            char c = s.charAt(i);
            if (c > 255) {
                usesUTF8 = true;
                break;
            }
            bs[i] = (byte)c;
        }
        // A single char above 255 switches the whole string to UTF-8, discarding the partly filled
        // single-byte array.
        if (usesUTF8) {
            data = s.getBytes(Encodings.UTF_8);
        } else {
            data = bs;
        }
        try {
            MessageDigest md;
            // Only these exact spellings are accepted. Each is mapped to its Java security
            // provider name, such as "SHA1" to "SHA-1".
            if (algorithm.equals("MD5")) {
                md = MessageDigest.getInstance("MD5");
            } else if (algorithm.equals("SHA1")) {
                md = MessageDigest.getInstance("SHA-1");
            } else if (algorithm.equals("SHA256")) {
                md = MessageDigest.getInstance("SHA-256");
            } else if (algorithm.equals("SHA384")) {
                md = MessageDigest.getInstance("SHA-384");
            } else if (algorithm.equals("SHA512")) {
                md = MessageDigest.getInstance("SHA-512");
            } else {
                return null;
            }
            return md.digest(data);
        } catch (Exception e) { }
        return null;
    }

    /**
     * Returns the crc of a string, computed natively.
     * 
     * @param initial crc
     * @param s string to be checked
     * @return a crc
     */
    public static native int crc(int initial, String s);
    
    static {
        System.loadLibrary("cfnative");
    }
}
