// TLS set-up shared by the server stand-ins, for tests and the start command: the server key of
// stubs/standin-server.p12 and, where a server asks for the client's certificate, the certificates
// of stubs/standin-trust.p12 (both made by stubs/make-keys.sh; paths from the working directory).
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

final class Tls {

    private static final String SERVER_KEY_STORE = "stubs/standin-server.p12";
    private static final String TRUST_STORE = "stubs/standin-trust.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private Tls() {
    }

    static HttpsConfigurator configurator(final boolean needClientAuth) throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(SERVER_KEY_STORE), PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(TRUST_STORE));
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters sslParameters = context.getDefaultSSLParameters();
                    sslParameters.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(sslParameters);
                }
            };
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed: " + e.getMessage(), e);
        }
    }

    private static KeyStore load(String path) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }
}
