// Stand-in for the log server of the logging sdk (com.Renrivo.android.log.sdk.LoggingService posts to
// https://logs.example/v2.1/Log/ and .../Stats/): a loopback HTTPS server with its own certificate for logs.example
// (stubs/log-server/logs.example.p12). The app reaches it through the JVM's jdk.net.hosts.file (logs.example ->
// 127.0.0.1) and a trust store holding that certificate (trustingSslContext()). It keeps every entry it is sent.
package standin.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LogServerStandIn {

    private static final String KEYSTORE = System.getProperty("logserver.keystore", "stubs/log-server/logs.example.p12");
    private static final char[] PASSWORD = "standin".toCharArray();

    private final List<JsonElement> m_logs = new ArrayList<>();
    private final List<JsonElement> m_stats = new ArrayList<>();
    private final List<String> m_apiKeys = new ArrayList<>();
    private HttpsServer m_server;

    public synchronized LogServerStandIn start(int port) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), PASSWORD);
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        m_server.createContext("/", this::handle);
        m_server.start();
        return this;
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers.getTrustManagers(), null);
        return sslContext;
    }

    public synchronized List<JsonElement> getLogs() {
        return new ArrayList<>(m_logs);
    }

    public synchronized List<JsonElement> getStats() {
        return new ArrayList<>(m_stats);
    }

    public synchronized List<String> getApiKeys() {
        return new ArrayList<>(m_apiKeys);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            }
            String path = exchange.getRequestURI().getPath();
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                m_apiKeys.add(exchange.getRequestHeaders().getFirst("X-Api-Key"));
                if (path.endsWith("/Log/") && json.isJsonArray()) {
                    for (JsonElement entry : (JsonArray) json) {
                        m_logs.add(entry);
                    }
                    status = 201;
                } else if (path.endsWith("/Stats/") && json.isJsonObject()) {
                    m_stats.add(json);
                    status = 201;
                } else {
                    status = 404;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
