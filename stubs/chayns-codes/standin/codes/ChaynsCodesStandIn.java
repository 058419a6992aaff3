// Stand-in for the chayns code server that the sliding QR scanner (QRScannerSlidingDialog.checkCode) asks about a
// scanned code on https://codes.example/code/<code> (string chayns_codes_url_release): a loopback HTTPS server with its
// own certificate (stubs/chayns-codes/codes.example.p12), reached through the JVM's jdk.net.hosts.file and a trust store
// holding that certificate. It answers the codes of its data file (stubs/chayns-codes/codes.json), 404 for others, and
// keeps the codes it is asked about.
package standin.codes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChaynsCodesStandIn {

    public static final String DIR = System.getProperty("chaynscodes.dir", "stubs/chayns-codes");
    /** the certificate's key store, also the client's trust store */
    public static final String KEY_STORE = DIR + "/codes.example.p12";
    public static final String PASSWORD = "standin";

    private final List<String> m_asked = new CopyOnWriteArrayList<>();
    private JsonObject m_codes;
    private HttpsServer m_server;

    public synchronized ChaynsCodesStandIn start(int port) throws Exception {
        m_codes = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "codes.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        m_server.createContext("/code/", this::handle);
        m_server.start();
        return this;
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    /** the codes the app asked about, in order */
    public List<String> getAsked() {
        return m_asked;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/code/".length());
        m_asked.add(code);
        byte[] body = m_codes.has(code) ? m_codes.get(code).toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
