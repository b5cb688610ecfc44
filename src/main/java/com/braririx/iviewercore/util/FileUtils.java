package com.braririx.iviewercore.util;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * File, key and address helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Read an RSA public key, X.509 encoded, either as DER bytes or as PEM text ("-----BEGIN PUBLIC KEY-----").
     * The stream is closed.
     */
    public static PublicKey readPublicKey(InputStream input) throws IOException, GeneralSecurityException {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
            data = out.toByteArray();
        } finally {
            input.close();
        }

        String text = new String(data, NumberParser.ASCII);
        int begin = text.indexOf("-----BEGIN");
        if (begin != -1) {
            int bodyStart = text.indexOf('\n', begin);
            int bodyEnd = text.indexOf("-----END", bodyStart == -1 ? begin : bodyStart);
            if (bodyStart == -1 || bodyEnd == -1)
                throw new GeneralSecurityException("incomplete PEM key");
            data = Base64.decode(text.substring(bodyStart + 1, bodyEnd), Base64.DEFAULT);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
    }

    /** Whether s is a dotted-quad IPv4 address (four decimal numbers 0 to 255) */
    public static boolean isIPv4Address(String s) {
        if (s == null)
            return false;
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            int len = part.length();
            if (len == 0 || len > 3)
                return false;
            for (int i = 0; i < len; i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9')
                    return false;
            }
            if (Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /**
     * Whether s is an IPv6 address in text form: up to eight groups of 1 to 4 hexadecimal digits, "::" once
     * for a run of zero groups, an IPv4 address as the last two groups. Enclosing brackets (as URL hosts have
     * them) and a zone ("%wlan0") are allowed.
     */
    public static boolean isIPv6Address(String s) {
        if (s == null || s.isEmpty())
            return false;
        if (s.charAt(0) == '[') {
            if (s.length() < 2 || s.charAt(s.length() - 1) != ']')
                return false;
            s = s.substring(1, s.length() - 1);
        }
        int zone = s.indexOf('%');
        if (zone != -1) {
            if (zone == s.length() - 1)
                return false;
            s = s.substring(0, zone);
        }
        int gap = s.indexOf("::");
        if (gap != -1 && s.indexOf("::", gap + 1) != -1)
            return false;

        int groups = 0;
        String[] parts;
        if (gap == -1) {
            parts = s.split(":", -1);
        } else {
            String head = s.substring(0, gap), tail = s.substring(gap + 2);
            String joined = head.isEmpty() ? tail : tail.isEmpty() ? head : head + ":" + tail;
            if (joined.isEmpty())
                return true;
            parts = joined.split(":", -1);
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i == parts.length - 1 && part.indexOf('.') != -1) {
                if (!isIPv4Address(part) || !s.endsWith(part))
                    return false;
                groups += 2;
                continue;
            }
            int len = part.length();
            if (len == 0 || len > 4)
                return false;
            for (int k = 0; k < len; k++) {
                if (NumberParser.hexDigit(part.charAt(k)) == -1)
                    return false;
            }
            groups++;
        }
        return gap == -1 ? groups == 8 : groups < 8;
    }

    /**
     * Delete a file, or a folder with everything in it.
     *
     * @return whether the file is gone
     */
    public static boolean deleteRecursively(File file) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    /**
     * Whether the network state has to come from NetworkInfo alone: before Android 2.3 NetworkInterface
     * cannot tell whether an interface is up, loopback or point-to-point, nor list its addresses.
     */
    public static boolean useNetworkInfoOnly() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }
}
