// Stand-in for the Kontakt.io cloud that the Kontakt SDK stand-in (stubs/kontakt, KontaktCloud) calls on
// https://api.kontakt.example: a loopback HTTPS server with its own certificate (stubs/kontakt-cloud/api.kontakt.example.p12),
// reached through the JVM's jdk.net.hosts.file and a trust store holding that certificate (trustingSslContext()).
// It answers from its own pending beacon configurations (stubs/kontakt-cloud/configs.json), refuses calls without an
// API key, and keeps the keys and the devices' answers it is sent.
package standin.kontakt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class KontaktCloudStandIn {

    private static final String DIR = System.getProperty("kontaktcloud.dir", "stubs/kontakt-cloud");
    private static final String KEY_STORE = DIR + "/api.kontakt.example.p12";
    private static final String NO_API_KEY = "noApiKey";

    /** uniqueId -> secure request of the configuration waiting for that beacon */
    private final Map<String, String> m_pending = new LinkedHashMap<>();
    private final List<JsonObject> m_applied = new ArrayList<>();
    private final List<String> m_apiKeys = new ArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public synchronized KontaktCloudStandIn start(int port) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "configs.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement config : data.getAsJsonArray("configs")) {
            m_pending.put(config.getAsJsonObject().get("uniqueId").getAsString(), config.getAsJsonObject().get("secureRequest").getAsString());
        }
        m_https.start(port, "/", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEY_STORE);
    }

    public synchronized List<String> getApiKeys() {
        return new ArrayList<>(m_apiKeys);
    }

    /** the devices' answers to written configurations, as reported by the app */
    public synchronized List<JsonObject> getApplied() {
        return new ArrayList<>(m_applied);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            String apiKey = exchange.getRequestHeaders().getFirst("Api-Key");
            String query = exchange.getRequestURI().getQuery();
            List<String> ids = new ArrayList<>();
            if (query != null && query.startsWith("uniqueId=")) {
                ids.addAll(Arrays.asList(query.substring(9).split("&")[0].split(",")));
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                m_apiKeys.add(apiKey);
                JsonArray configs = new JsonArray();
                if (apiKey == null || apiKey.isEmpty() || NO_API_KEY.equals(apiKey)) {
                    status = 401;
                    answer.addProperty("message", "Missing API key");
                } else if ("GET".equals(exchange.getRequestMethod()) && (path.equals("/config") || path.equals("/config/secure"))) {
                    for (String id : ids) {
                        if (m_pending.containsKey(id)) {
                            JsonObject config = new JsonObject();
                            config.addProperty("uniqueId", id);
                            if (path.equals("/config/secure")) {
                                config.addProperty("secureRequest", m_pending.get(id));
                            }
                            configs.add(config);
                        }
                    }
                } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/device/config/secure")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                        JsonObject response = element.getAsJsonObject();
                        if (m_pending.remove(response.get("uniqueId").getAsString()) != null) {
                            m_applied.add(response);
                            configs.add(response);
                        }
                    }
                } else {
                    status = 404;
                    answer.addProperty("message", "Unknown call " + exchange.getRequestMethod() + " " + path);
                }
                answer.add("configs", configs);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("message", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
