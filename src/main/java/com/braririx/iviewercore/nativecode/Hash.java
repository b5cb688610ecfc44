/*
 * Provides checksum and digest helpers over strings: crc computes a resumable CRC-32, digest
 * hashes a string through MessageDigest by a short algorithm name, and digestHex renders that
 * digest as hexadecimal text.
 */
package com.braririx.iviewercore.nativecode;

import com.braririx.iviewercore.util.NumberParser;

import java.security.MessageDigest;

public final class Hash {
    /** CRC-32 (the zlib one) of the UTF-8 bytes of data, continuing from seed (0 to start) */
    public static int crc(int seed, String data) {
        // Inverting on entry and exit lets a returned value be passed back as seed, so crc(crc(0,
        // a), b) equals crc(0, a + b).
        int c = ~seed;
        for (byte b : data.getBytes(NumberParser.CHARSET)) {
            c ^= b & 0xFF;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
        }
        return ~c;
    }


    public static byte[] digest(String algorithm, String s) {
        byte[] bytes;
        int cp, i, length = s.length();
        bytes = new byte[length];
        boolean utf8 = false;
        // Characters up to 255 are copied as single bytes. The first larger character abandons
        // this array and re-encodes the whole string with NumberParser.CHARSET, so a string with
        // only such low characters is hashed one byte per char.
        for (i = 0; i < length; ++i) {
            cp = s.charAt(i);
            if (cp > 255) {
                utf8 = true;
                break;
            }
            bytes[i] = (byte) cp;
        }
        if (utf8)
            bytes = s.getBytes(NumberParser.CHARSET);
        try {
            MessageDigest md;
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
                // Names other than MD5, SHA1, SHA256, SHA384 and SHA512 yield null, as does any
                // exception raised while hashing.
                return null;
            }
            return md.digest(bytes);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String digestHex(String algorithm, String s) {
        byte[] bytes = digest(algorithm, s);
        if (bytes == null)
            return null;
        int b, length = bytes.length;
        StringBuilder res = new StringBuilder(length);
        char[] hexDigits = NumberParser.HEX_DIGITS;
        for (byte aByte : bytes) {
            b = aByte;
            // Masking after the shift drops sign extension: byte -1 gives index 15 for both
            // digits.
            res.append(hexDigits[(b >> 4) & 0xF]);
            res.append(hexDigits[b & 0xF]);
        }
        return res.toString();
    }
}
