// The HTTPS side that the loopback stand-ins of outside servers share (stubs/kontakt-cloud, login-server, log-server,
// chayns-codes, updates-server, dialog-server, sharing-backend, beacon-actions, device-backend, upload-server): an
// HttpsServer on a loopback port with the certificate of the stand-in's own key store (PKCS12, password "standin"),
// and the trust store holding that certificate for the app's side (trustingSslContext).
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoopbackHttpsServer {

    public static final String PASSWORD = "standin";

    private final String m_keyStore;
    private HttpsServer m_server;

    public LoopbackHttpsServer(String keyStore) {
        m_keyStore = keyStore;
    }

    /** serves the path with the handler on the loopback port; further paths go to the server it returns */
    public synchronized HttpsServer start(int port, String path, HttpHandler handler) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(m_keyStore), PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        m_server.createContext(path, handler);
        m_server.start();
        return m_server;
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    /** the client side: trusts the certificate of this key store */
    public static SSLContext trustingSslContext(String keyStore) throws Exception {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore(keyStore));
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers.getTrustManagers(), null);
        return sslContext;
    }

    private static KeyStore keyStore(String path) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }
}
