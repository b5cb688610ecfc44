package com.braririx.iviewercore.tcp;

import c.G;
import c.K;
import c.N;
import c.f;
import c.g;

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
    private final Set<f> pendingCalls = new HashSet<f>();
    private final HttpCallback callback = new HttpCallback();
    private final G client;

    public HttpTransport(NetRemoteSystem system, ParamMap params) {
        super(system, params);
        client = system.getApp().httpClient;
    }

    @Override
    public void send(byte[] data) {
        NetRemoteSystem system = this.system;
        if (system == null)
            return;

        try {
            int port = system.getEndpoint().getTimeout();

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
            int schemeLength = startsWithHttps ? 5 : startsWithHttp ? 6 : 0;

            if (ssl != startsWithHttp || ssl == startsWithHttps) {
                if (url.length() == schemeLength)
                    return;
                url = url.substring(schemeLength);
            }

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
                    int fsi = url.indexOf('/', schemeLength);
                    int csi = url.indexOf(':', schemeLength);

                    // The port is only inserted when the first slash appears before the first colon. A colon
                    // before the slash may already be a port number or part of user info.
                    if (fsi != -1 && (csi == -1 || csi > fsi))
                        url = String.format(Locale.US, "%s:%d%s", url.substring(0, fsi), port, url.substring(fsi));
                }
            }

            if (!url.isEmpty()) {
                K.a_2 builder = new K.a_2();
                builder.a("User-Agent", UserAgentInfo.getAppId());
                builder.b(url);
                builder.b();
                K request = builder.a();

                f call = client.a(request);

                synchronized (pendingCalls) {
                    pendingCalls.add(call);
                }

                call.a(callback);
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
        synchronized (pendingCalls) {
            for (f call : pendingCalls)
                call.cancel();
            pendingCalls.clear();
        }
    }

    @Override
    public String getProtocol() {
        return "http";
    }

    private class HttpCallback implements g {

        @Override
        public void a(f call, IOException e) {
            // Failures are ignored
        }

        @Override
        public void a(f call, N response) throws IOException {
            if (!response.p())
                return;

            NetRemoteSystem system = HttpTransport.this.system;
            if (system == null)
                return;
            
            ProtocolBase protocol = system.getFeedbackHandler();
            if (protocol == null)
                return;
      
            String body = response.j().m();
            if (body == null)
              body = "";
            protocol.processText(body);
        }
    }
}
