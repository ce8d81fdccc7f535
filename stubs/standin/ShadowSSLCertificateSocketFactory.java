// Stand-in for a piece of the host, Android's TLS, which Robolectric lacks; not the app's code.
// A Robolectric shadow of SSLCertificateSocketFactory, registered in robolectric.properties: under
// Robolectric there is no "AndroidOpenSSL" provider, so getInsecure's sockets fail. Its sockets here are
// the JDK's TLS sockets and trust every certificate, as getInsecure means.
package standin;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SSLSocketFactory getInsecure(int handshakeTimeoutMillis, SSLSessionCache cache) {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{ trustAll }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
