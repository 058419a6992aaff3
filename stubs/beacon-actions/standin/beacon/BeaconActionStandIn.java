// Stand-in for the vendor's beacon action server (https://webapi.vendor.example: the app posts the beacons it detected
// to /BeaconAdministration/v1/beaconaction in BeaconLocationRequestHandler/BeaconRequestThread, and a "request URL"
// beacon action (data.model.BeaconAction.RequestUrl) posts to the URL the server gave, here below /hook/): a loopback
// HTTPS server with its own certificate (stubs/beacon-actions/webapi.vendor.example.p12), reached through the JVM's
// jdk.net.hosts.file and a trust store holding that certificate. It answers the actions of its data file
// (stubs/beacon-actions/actions.json, by beacon id) for the beacons it is sent, and keeps every request.
package standin.beacon;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpsServer;

public class BeaconActionStandIn {

    public static final String DIR = System.getProperty("beaconactions.dir", "stubs/beacon-actions");
    /** the certificate's key store, also the client's trust store */
    public static final String KEY_STORE = DIR + "/webapi.vendor.example.p12";
    public static final String PASSWORD = LoopbackHttpsServer.PASSWORD;

    private final List<String> m_requests = new CopyOnWriteArrayList<>();
    private JsonObject m_actions;
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public synchronized BeaconActionStandIn start(int port) throws Exception {
        m_actions = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "actions.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        m_https.start(port, "/BeaconAdministration/v1/beaconaction", this::handleBeacons).createContext("/hook/", this::handleHook);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the requests, in order: "path body" */
    public List<String> getRequests() {
        return m_requests;
    }

    private String keep(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        m_requests.add(exchange.getRequestURI().getPath() + " " + body);
        return body;
    }

    private void handleBeacons(HttpExchange exchange) throws IOException {
        JsonArray answer = new JsonArray();
        JsonElement request = JsonParser.parseString(keep(exchange));
        for (JsonElement beacon : request.getAsJsonObject().getAsJsonArray("beacons")) {
            String id = beacon.getAsJsonObject().get("beaconId").getAsString();
            if (m_actions.has(id)) answer.addAll(m_actions.getAsJsonArray(id));
        }
        send(exchange, 200, answer.toString());
    }

    private void handleHook(HttpExchange exchange) throws IOException {
        keep(exchange);
        send(exchange, 200, "{}");
    }

    private void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
