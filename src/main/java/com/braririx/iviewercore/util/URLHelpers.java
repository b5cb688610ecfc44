package com.braririx.iviewercore.util;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * URL parsing and HTTP request building for assets and streams.
 */
public final class URLHelpers {

    private static final String HEX = "0123456789ABCDEF";

    private URLHelpers() {
    }

    /**
     * The URL string trimmed, with the characters a URL may not hold (spaces, quotes, braces,
     * non-ASCII...) percent-encoded; existing %XX escapes are kept.
     */
    public static String stringURLByNormalizingString(String url) {
        if (url == null)
            return "";

        String s = url.trim();
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && NumberParser.hexDigit(s.charAt(i + 1)) != -1 && NumberParser.hexDigit(s.charAt(i + 2)) != -1) {
                sb.append(c);
            } else if (c <= ' ' || c >= 0x7f || c == '%' || "\"<>\\^`{|}".indexOf(c) >= 0) {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < s.length())
                    end++;
                for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
                }
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The user and password written in the URL ("http://user:password@host/..."), as
     * auth_username / auth_password, or null if the URL holds none.
     */
    public static Map<String, String> credentialsFor(String url) {
        if (url == null)
            return null;

        int start = url.indexOf("://");
        if (start < 0)
            return null;
        start += 3;

        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
            end++;

        int at = url.lastIndexOf('@', end - 1);
        if (at < start)
            return null;

        String userInfo = url.substring(start, at);
        int colon = userInfo.indexOf(':');
        String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
        String password = colon < 0 ? "" : userInfo.substring(colon + 1);
        if (user.isEmpty())
            return null;

        Map<String, String> credentials = new HashMap<String, String>(2);
        credentials.put("auth_username", percentDecode(user));
        credentials.put("auth_password", percentDecode(password));
        return credentials;
    }

    /**
     * A request builder for the URL, with basic authentication from the credentials given
     * (auth_username / auth_password) or else from the user and password written in the URL;
     * the user information is taken out of the URL itself. Returns the client to run it with.
     */
    public static Pair<OkHttpClient, Request.Builder> createRequest(OkHttpClient client, String url, Map<String, String> credentials) {
        String user = credentials == null ? null : credentials.get("auth_username");
        String password = credentials == null ? null : credentials.get("auth_password");
        if (user == null || user.isEmpty()) {
            Map<String, String> fromUrl = credentialsFor(url);
            if (fromUrl != null) {
                user = fromUrl.get("auth_username");
                password = fromUrl.get("auth_password");
            }
        }

        Request.Builder builder = new Request.Builder();
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            if (!httpUrl.username().isEmpty() || !httpUrl.password().isEmpty())
                httpUrl = httpUrl.newBuilder().username("").password("").build();
            builder.url(httpUrl);
        } else {
            builder.url(url);
        }

        if (user != null && !user.isEmpty())
            builder.header("Authorization", Credentials.basic(user, password == null ? "" : password));

        return new Pair<OkHttpClient, Request.Builder>(client, builder);
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0)
            return s;

        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && NumberParser.hexDigit(s.charAt(i + 1)) != -1 && NumberParser.hexDigit(s.charAt(i + 2)) != -1) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = end - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
