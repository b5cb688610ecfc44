/*
 * Sends each command as an HTTP GET through the viewer's OkHttp client and passes each successful
 * response body to the system's feedback handler as text. send builds the URL from the endpoint
 * host, the command bytes, the SSL flag and the remote port, then enqueues the call so it runs
 * asynchronously. The inner callback removes finished calls from pendingCalls and delivers the
 * body. stop cancels whatever is still pending. The set is guarded by its own monitor because
 * callbacks run on the client's threads.
 */
package com.braririx.iviewercore.tcp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.braririx.iviewercore.UserAgentInfo;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class HttpTransport extends Transport {
    /**
     * Holds calls that are enqueued but not finished. It is touched only while synchronized on the
     * set, because send, stop and the callbacks can run on different threads.
     */
    private final Set<Call> pendingCalls = new HashSet<Call>();
    private final HttpCallback callback = new HttpCallback();
    private final OkHttpClient client;

    public HttpTransport(NetRemoteSystem system, ParamMap params) {
        super(system, params);
        // Reuses the viewer's client instead of building one for each transport.
        client = system.getViewer().httpClient;
    }

    @Override
    public void send(byte[] data) {
        NetRemoteSystem system = this.system;
        if (system == null)
            return;

        try {
            int port = system.getEndpoint().getRemotePort();

            String url = system.getEndpoint().getHost();
            if (url == null)
                url = "";

            String rawCommand = new String(data, NumberParser.CHARSET);
            if (!url.endsWith("/") && !rawCommand.startsWith("/"))
                url += '/' + rawCommand;
            else
                url += rawCommand;

            boolean startsWithHttp = NumberParser.startsWith(url, "http:");
            boolean startsWithHttps = NumberParser.startsWith(url, "https:");
            boolean gotScheme = startsWithHttps || startsWithHttp;
            // Length of the scheme prefix that was found, counting the colon but not the slashes.
            int schemeLength = startsWithHttps ? 6 : startsWithHttp ? 5 : 0;

            // Worked cases: with ssl false, "http:" is stripped and added back below, while
            // "https:" is kept as given. With ssl true, "https:" is stripped and added back, while
            // "http:" is kept. With no scheme, schemeLength is 0 and nothing is removed. A URL
            // that is only a scheme sends nothing.
            if (ssl != startsWithHttp || ssl == startsWithHttps) {
                if (url.length() == schemeLength)
                    return;
                url = url.substring(schemeLength);
                gotScheme = false;
            }

            // The prefix depends on the slashes already present: "//host" gets only the scheme,
            // "/host" gets one more slash, and a bare host gets "//". schemeLength then points
            // just past "scheme:" plus two slashes.
            if (!gotScheme) {
                String scheme = ssl ? "https:" : "http:";
                if (url.startsWith("//"))
                    url = scheme + url;
                else if (url.indexOf('/') == 0)
                    url = scheme + '/' + url;
                else
                    url = scheme + "//" + url;
                schemeLength = 2 + scheme.length();
            }

            if ((port != 0) && (port != 80)) {
                int len = url.length();
                // Skip the slashes that follow the scheme
                while (schemeLength < len && url.charAt(schemeLength) == '/')
                    schemeLength++;

                if (schemeLength < len) {
                    // A URL with no slash after the host gets no port inserted.
                    int fsi = url.indexOf('/', schemeLength);
                    int csi = url.indexOf(':', schemeLength);

                    // The port is only inserted when the first slash appears before the first colon. A colon
                    // before the slash may already be a port number or part of user info.
                    if (fsi != -1 && (csi == -1 || csi > fsi))
                        url = String.format(Locale.US, "%s:%d%s", url.substring(0, fsi), port, url.substring(fsi));
                }
            }

            if (!url.isEmpty()) {
                Request.Builder builder = new Request.Builder();
                builder.header("User-Agent", UserAgentInfo.getAppId());
                builder.url(url);
                builder.get();
                Request request = builder.build();

                Call call = client.newCall(request);

                // The call is registered before enqueue. A callback that completes at once
                // therefore still finds it to remove, and stop can cancel it meanwhile.
                synchronized (pendingCalls) {
                    pendingCalls.add(call);
                }

                call.enqueue(callback);
            }
        } catch (Exception e) {
            // Commands that cannot be turned into a request are dropped
        }
    }

    @Override
    public void start() {
        // Nothing to do
    }

    @Override
    public void stop() {
        // Cancelled calls report through onFailure on the client's threads. Those callbacks wait
        // for this lock, so their removals come after the clear.
        synchronized (pendingCalls) {
            for (Call call : pendingCalls)
                call.cancel();
            pendingCalls.clear();
        }
    }

    @Override
    public String getProtocol() {
        return "http";
    }

    private class HttpCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            // Failures are ignored
            synchronized (pendingCalls) {
                pendingCalls.remove(call);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Removed first, so the call stops counting as pending whatever the outcome.
            synchronized (pendingCalls) {
                pendingCalls.remove(call);
            }
            // Responses that are unsuccessful, or that have no system or feedback handler to
            // receive them, are closed without being read so their resources are released.
            if (!response.isSuccessful()) {
                response.close();
                return;
            }

            NetRemoteSystem system = HttpTransport.this.system;
            if (system == null) {
                response.close();
                return;
            }
            
            ProtocolBase protocol = system.getFeedbackHandler();
            if (protocol == null) {
                response.close();
                return;
            }
      
            // ResponseBody.string() reads the whole body and closes it, so this path needs no
            // explicit close.
            String body = response.body().string();
            if (body == null)
              body = "";
            protocol.processText(body);
        }
    }
}
