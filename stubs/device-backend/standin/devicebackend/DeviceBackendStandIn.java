// Stand-in for the device backends that the app's BLE device factories call: the remote lock backend
// (https://api.backend.example/RemoteLockBackend/v1.0/lock/... of ChaynsBleLockAuthHandler, the same backend as
// https://api.lockbackend.example/RemoteLockBackend/v1.0/lock/... of ChaynsViansLockAssembleFactory) and the beacon
// administration (https://api.beacon-admin.example/BeaconAdministration/v1/Beacon/new of ChaynsRedBearBeaconFactory).
// A loopback HTTPS server with its own certificate for these names (stubs/device-backend/device-backend.p12), reached
// through the JVM's jdk.net.hosts.file and a trust store holding that certificate (trustingSslContext()). It answers
// from its data file (stubs/device-backend/devices.json): the locks with their keys, the major id of each calling code.
// It refuses requests without a bearer token (401), keeps the locks it creates, the beacons it registers and every
// request it is sent.
package standin.devicebackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class DeviceBackendStandIn {

    public static final String DIR = System.getProperty("devicebackend.dir", "stubs/device-backend");
    private static final String KEY_STORE = DIR + "/device-backend.p12";
    private static final String LOCKS = "/RemoteLockBackend/v1.0/lock";
    private static final String BEACONS = "/BeaconAdministration/";

    private final List<JsonObject> m_requests = new CopyOnWriteArrayList<>();
    private final SecureRandom m_random = new SecureRandom();
    private JsonArray m_locks;
    private JsonObject m_majorIds;
    private final JsonObject m_beacons = new JsonObject();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public synchronized DeviceBackendStandIn start(int port) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "devices.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        m_locks = data.getAsJsonArray("locks");
        m_majorIds = data.getAsJsonObject("beaconMajorIds");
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

    /** every request: method, path (with query), authorization and body */
    public List<JsonObject> getRequests() {
        return m_requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bodyText = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject request = new JsonObject();
        request.addProperty("method", method);
        request.addProperty("path", query != null ? path + "?" + query : path);
        request.addProperty("authorization", authorization);
        request.addProperty("body", bodyText);
        m_requests.add(request);

        int status;
        JsonObject answer = null;
        synchronized (this) {
            JsonObject body = bodyText.isEmpty() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                status = 401;
            } else if (path.startsWith(LOCKS + "/") && method.equals("POST") && path.endsWith("/open")) {
                // .../lock/id/<lockId>/open or .../lock/name/<lockName>/open
                String[] parts = path.substring(LOCKS.length() + 1).split("/");
                JsonObject lock = parts.length == 3 ? findLock(parts[0].equals("id") ? "lockId" : "lockName", parts[1]) : null;
                if (lock == null) {
                    status = 404;
                } else {
                    answer = new JsonObject();
                    answer.add("deviceType", lock.get("deviceType"));
                    answer.add("unlockKey", lock.get("unlockKey"));
                    answer.add("authKey", lock.get("authKey"));
                    if (query != null && query.contains("setUnlockKey=true")) {
                        String newKey = digits(lock.get("unlockKey").getAsString().length());
                        answer.addProperty("newUnlockKey", newKey);
                        lock.addProperty("unlockKey", newKey);
                    }
                    status = 200;
                }
            } else if (path.startsWith(LOCKS + "/id/") && method.equals("GET")) {
                answer = findLock("lockId", path.substring((LOCKS + "/id/").length()));
                status = answer != null ? 200 : 404;
            } else if (path.equals(LOCKS + "/create") && method.equals("POST")) {
                String lockId = body.has("LockId") ? body.get("LockId").getAsString() : null;
                if (lockId == null || findLock("lockId", lockId) != null) {
                    status = lockId == null ? 400 : 409;
                } else {
                    answer = new JsonObject();
                    answer.addProperty("lockId", lockId);
                    answer.add("lockName", body.get("LockName"));
                    answer.add("deviceType", body.get("DeviceType"));
                    answer.addProperty("unlockKey", digits(6));
                    answer.addProperty("authKey", hex(24));
                    answer.addProperty("type", 1);
                    answer.addProperty("creationTime", java.time.Instant.now().toString());
                    m_locks.add(answer);
                    status = 200;
                }
            } else if (path.startsWith(BEACONS) && path.endsWith("/Beacon/new") && method.equals("POST")) {
                String mac = body.has("macAddress") ? body.get("macAddress").getAsString() : null;
                String code = body.has("code") ? body.get("code").getAsString() : null;
                if (mac == null || code == null || !m_majorIds.has(code)) {
                    status = 400;
                } else {
                    if (!m_beacons.has(mac)) {
                        int major = m_majorIds.get(code).getAsInt();
                        int minor = 1;
                        for (String known : m_beacons.keySet()) {
                            if (m_beacons.getAsJsonObject(known).get("majorId").getAsInt() == major) minor++;
                        }
                        JsonObject beacon = new JsonObject();
                        beacon.addProperty("majorId", major);
                        beacon.addProperty("minorId", minor);
                        beacon.add("trackingId", body.get("trackingId"));
                        m_beacons.add(mac, beacon);
                    }
                    answer = m_beacons.getAsJsonObject(mac);
                    status = 200;
                }
            } else {
                status = 404;
            }
        }
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("status", status);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject findLock(String field, String value) {
        for (JsonElement element : m_locks) {
            JsonObject lock = element.getAsJsonObject();
            if (lock.has(field) && !lock.get(field).isJsonNull() && lock.get(field).getAsString().equalsIgnoreCase(value)) return lock;
        }
        return null;
    }

    private String digits(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(m_random.nextInt(10));
        return text.toString();
    }

    private String hex(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(Integer.toHexString(m_random.nextInt(16)).toUpperCase());
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
