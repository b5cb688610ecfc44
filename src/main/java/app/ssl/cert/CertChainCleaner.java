package app.ssl.cert;

import app.ssl.platform.SslPlatform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertChainCleaner {
    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;

    public static CertChainCleaner get(X509TrustManager trustManager) {
        return SslPlatform.get().buildCertChainCleaner(trustManager);
    }
}
