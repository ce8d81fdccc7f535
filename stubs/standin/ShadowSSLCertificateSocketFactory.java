// Stand-in for a piece of the host, Android's TLS, which Robolectric lacks; not the app's code.
// A Robolectric shadow of SSLCertificateSocketFactory, registered in robolectric.properties: under
// Robolectric there is no "AndroidOpenSSL" provider, so getDefault's sockets fail. Its sockets here are
// the JDK's default TLS sockets, which check the certificate against the trust store, as getDefault does.
package standin;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}
