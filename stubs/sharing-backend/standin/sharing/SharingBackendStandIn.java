// Stand-in for the sharing backend that validates a booking before the app drives a device (bike/BikeOnlineAuthFactory
// and heater/ChaynsHeaterOnlineAuthFactory post to https://api.sharing.example/eSharingBackend/v2.0/booking/validate/id/<id>
// and https://qa.sharing.example/eSharingBackend/v1.0/...; helpers/IWeechRequestHelper opens the bike garage door with a post
// to https://esharing.example/eSharingBackend/v2.0/<site>/vehicleAction/<id>/door): a loopback HTTPS server with its own certificate for these names
// (stubs/sharing-backend/api.sharing.example.p12), reached through the JVM's jdk.net.hosts.file and a trust store holding
// that certificate (trustingSslContext()). It answers a signed-in user's request with the booking of the device id from
// stubs/sharing-backend/bookings.json (401 without a token, 404 for an unknown device) and keeps every request.
package standin.sharing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class SharingBackendStandIn {

    private static final String DIR = System.getProperty("sharingbackend.dir", "stubs/sharing-backend");
    private static final String VALIDATE_PATH = "/booking/validate/id/";
    private static final String KEY_STORE = DIR + "/api.sharing.example.p12";

    private final JsonObject m_bookings;
    private final List<String> m_requests = new ArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public SharingBackendStandIn() throws IOException {
        m_bookings = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "bookings.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public synchronized SharingBackendStandIn start(int port) throws Exception {
        m_https.start(port, "/eSharingBackend/", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEY_STORE);
    }

    /** every request: "METHOD path?query Authorization-header" */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(m_requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            m_requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + auth);
        }
        int index = path.indexOf(VALIDATE_PATH);
        String id = index < 0 ? null : path.substring(index + VALIDATE_PATH.length());
        byte[] body = new byte[0];
        int status;
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
            status = 401;
        } else if (path.endsWith("/door") && path.contains("/vehicleAction/") && "POST".equals(exchange.getRequestMethod())) {
            status = 200;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (id == null || !"POST".equals(exchange.getRequestMethod()) || !m_bookings.has(id)) {
            status = 404;
        } else {
            status = 200;
            body = m_bookings.get(id).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
