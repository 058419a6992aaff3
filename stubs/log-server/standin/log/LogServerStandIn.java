// Stand-in for the log server of the logging sdk (com.Renrivo.android.log.sdk.LoggingService posts to
// https://logs.example/v2.1/Log/ and .../Stats/): a loopback HTTPS server with its own certificate for logs.example
// (stubs/log-server/logs.example.p12). The app reaches it through the JVM's jdk.net.hosts.file (logs.example ->
// 127.0.0.1) and a trust store holding that certificate (trustingSslContext()). It keeps every entry it is sent.
package standin.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class LogServerStandIn {

    private static final String KEYSTORE = System.getProperty("logserver.keystore", "stubs/log-server/logs.example.p12");

    private final List<JsonElement> m_logs = new ArrayList<>();
    private final List<JsonElement> m_stats = new ArrayList<>();
    private final List<String> m_apiKeys = new ArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEYSTORE);

    public synchronized LogServerStandIn start(int port) throws Exception {
        m_https.start(port, "/", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEYSTORE);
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

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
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
}
