// Stand-in for the app's backend (the chayns API the app reaches through ChaynsAPIClient and the string
// chayns_api_URL): a loopback HTTP server that answers from the site data file it ships and keeps what the app sends.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendStandIn {

    /** the port the string chayns_api_URL names */
    public static final int PORT = 18580;
    /** the path the string chayns_api_URL names, for every appVersion */
    public static final String API_PATH = "/api/";

    private final JsonObject m_site;
    private final Path m_filesDir;
    private final Map<String, JsonArray> m_userPushSettings = new HashMap<>();
    private final List<JsonObject> m_deviceTokens = new ArrayList<>();
    private final List<String> m_requests = new ArrayList<>();
    private JsonArray m_devicePushSettings;
    private HttpServer m_server;

    /**
     * @param siteData the site data file: its JSON object holds the data every endpoint answers from; the files
     *                 its resources name lie in the folder "files" next to it
     */
    public BackendStandIn(Path siteData) throws IOException {
        m_site = JsonParser.parseString(new String(Files.readAllBytes(siteData), StandardCharsets.UTF_8)).getAsJsonObject();
        m_filesDir = siteData.toAbsolutePath().getParent().resolve("files");
    }

    public static Path defaultSiteData() {
        return Paths.get(System.getProperty("backend.siteData", "stubs/backend/site-data.json"));
    }

    public synchronized BackendStandIn start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext(API_PATH, this::handleApi);
        m_server.createContext("/files/", this::handleFile);
        m_server.start();
        return this;
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    public synchronized JsonArray getDevicePushSettings() {
        return m_devicePushSettings;
    }

    /** every API request it was sent: method, path below the version and query */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(m_requests);
    }

    public synchronized List<JsonObject> getDeviceTokens() {
        return new ArrayList<>(m_deviceTokens);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            // strip "/api/v<appVersion>"
            String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
            path = path.substring(path.indexOf('/') + 1);
            if (!path.endsWith("/")) {
                path += "/";
            }
            int timestamp = queryInt(exchange, "timestamp");
            String token = token(exchange);
            boolean post = "POST".equals(exchange.getRequestMethod());

            synchronized (this) {
                m_requests.add(exchange.getRequestMethod() + " " + path + (exchange.getRequestURI().getQuery() != null ? "?" + exchange.getRequestURI().getQuery() : ""));
                if (post) {
                    handlePost(exchange, path, token);
                } else {
                    handleGet(exchange, path, timestamp, token);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, envelope(false, 0, null));
        }
    }

    private void handleGet(HttpExchange exchange, String path, int timestamp, String token) throws IOException {
        String[] parts = path.split("/");
        switch (parts[0]) {
            case "DeviceSettings":
                send(exchange, 200, envelope(true, 0, m_site.get("deviceSettings")));
                return;
            case "LocationSettings":
                send(exchange, 200, envelope(true, 0, m_site.get("locationSettings")));
                return;
            case "Tapp":
                answerList(exchange, "tapps", parts, timestamp, "id");
                return;
            case "TappSuffix":
                answerList(exchange, "suffixes", parts, timestamp, "tappId");
                return;
            case "Beacon":
                answerList(exchange, "beacons", parts, timestamp, "id");
                return;
            case "Resource":
                // always the whole list: the app takes an empty list as "delete every cached resource"
                JsonObject data = m_site.getAsJsonObject("resources").deepCopy();
                data.remove("timestamp");
                send(exchange, 200, envelope(true, m_site.getAsJsonObject("resources").get("timestamp").getAsInt(), data));
                return;
            case "mychayns":
                send(exchange, 200, envelope(true, m_site.get("myChaynsPushTimestamp").getAsInt(), m_site.get("myChaynsPush")));
                return;
            case "User":
                JsonObject user = user(token);
                if (user == null) {
                    send(exchange, 401, envelope(false, 0, null));
                } else if (parts.length > 1 && "PushSettings".equals(parts[1])) {
                    send(exchange, 200, envelope(true, 0, user.get("pushSettings")));
                } else {
                    send(exchange, 200, envelope(true, 0, user));
                }
                return;
            default:
                send(exchange, 404, envelope(false, 0, null));
        }
    }

    private void handlePost(HttpExchange exchange, String path, String token) throws IOException {
        JsonElement body = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        switch (path) {
            case "DeviceSettings/PushSettings/":
                m_devicePushSettings = body.getAsJsonArray();
                send(exchange, 201, null);
                return;
            case "DeviceSettings/":
                m_deviceTokens.add(body.getAsJsonObject());
                send(exchange, 201, null);
                return;
            case "User/PushSettings/":
                if (user(token) == null) {
                    send(exchange, 401, null);
                    return;
                }
                m_userPushSettings.put(personId(token), body.getAsJsonArray());
                send(exchange, 201, null);
                return;
            case "mychayns/push/":
                m_site.add("myChaynsPush", body.getAsJsonArray());
                m_site.addProperty("myChaynsPushTimestamp", m_site.get("myChaynsPushTimestamp").getAsInt() + 1);
                send(exchange, 201, null);
                return;
            default:
                send(exchange, 404, null);
        }
    }

    /** the whole list when the caller's timestamp is older than the list's, else an empty one; or the entries of one id */
    private void answerList(HttpExchange exchange, String key, String[] parts, int timestamp, String idKey) throws IOException {
        JsonObject list = m_site.getAsJsonObject(key);
        int listTimestamp = list.get("timestamp").getAsInt();
        JsonArray entries = list.getAsJsonArray("data");
        JsonArray answer = new JsonArray();
        if (parts.length > 1) {
            int id = Integer.parseInt(parts[1]);
            for (JsonElement entry : entries) {
                if (entry.getAsJsonObject().get(idKey).getAsInt() == id) {
                    answer.add(entry);
                }
            }
            if (answer.size() == 0) {
                send(exchange, 404, envelope(false, listTimestamp, null));
                return;
            }
        } else if (timestamp < listTimestamp) {
            answer = entries;
        }
        send(exchange, 200, envelope(true, listTimestamp, answer));
    }

    /** the user of the person a token of the sign-in server names (its payload's personID) */
    private JsonObject user(String token) {
        String personId = personId(token);
        if (personId == null || !m_site.getAsJsonObject("users").has(personId)) {
            return null;
        }
        JsonObject user = m_site.getAsJsonObject("users").getAsJsonObject(personId).deepCopy();
        if (m_userPushSettings.containsKey(personId)) {
            user.add("pushSettings", m_userPushSettings.get(personId));
        }
        return user;
    }

    private static String personId(String token) {
        String[] parts = token != null ? token.split("\\.") : new String[0];
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.has("personID") ? payload.get("personID").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Path file = m_filesDir.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(m_filesDir) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream");
        // the modification time (seconds) the resource list names for this file, so that the app finds the file it was promised
        long lastModified = Files.getLastModifiedTime(file).toMillis();
        for (JsonElement resource : m_site.getAsJsonObject("resources").getAsJsonArray("resources")) {
            if (resource.getAsJsonObject().get("downloadUrl").getAsString().endsWith("/files/" + name)) {
                lastModified = resource.getAsJsonObject().get("timestamp").getAsLong() * 1000;
            }
        }
        exchange.getResponseHeaders().add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochMilli(lastModified).atZone(java.time.ZoneOffset.UTC)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // the app checks type, size and date with a HEAD request before it downloads
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static JsonObject envelope(boolean success, int timestamp, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", success);
        envelope.addProperty("timestamp", timestamp);
        if (data != null) {
            envelope.add("data", data);
        }
        return envelope;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body != null ? new Gson().toJson(body).getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static int queryInt(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return Integer.parseInt(pair.substring(name.length() + 1));
                }
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void main(String[] args) throws IOException {
        new BackendStandIn(args.length > 0 ? Paths.get(args[0]) : defaultSiteData()).start(PORT);
        System.out.println("backend stand-in on http://localhost:" + PORT + API_PATH);
    }
}
