// Stand-in for the app's version server (com.Renrivo.android.helpers.ClientVersionChecker form-posts appname, vintern,
// siteid... to https://updates.example/iphonerep/versioncheck/versioncheck.aspx): a loopback HTTPS server with its own
// certificate for updates.example (stubs/updates-server/updates.example.p12), reached through the JVM's
// jdk.net.hosts.file (updates.example -> 127.0.0.1) and a trust store holding that certificate (trustingSslContext()).
// It answers from its data file (stubs/updates-server/versions.json: per app name the minimum and current version code
// and their texts): RESULT=STOP below the minimum, RESULT=WARNING below the current version, else RESULT=OK; it keeps
// the forms it is sent.
package standin.updates;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class UpdatesStandIn {

    public static final String DIR = System.getProperty("updatesserver.dir", "stubs/updates-server");
    private static final String KEY_STORE = DIR + "/updates.example.p12";

    private final JsonObject m_versions;
    private final List<Map<String, String>> m_forms = new ArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public UpdatesStandIn(Path versions) throws IOException {
        m_versions = JsonParser.parseString(new String(Files.readAllBytes(versions), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static Path defaultVersions() {
        return Paths.get(DIR, "versions.json");
    }

    public synchronized UpdatesStandIn start(int port) throws Exception {
        m_https.start(port, "/iphonerep/versioncheck/versioncheck.aspx", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEY_STORE);
    }

    /** the forms the app sent, in order */
    public synchronized List<Map<String, String>> getForms() {
        return new ArrayList<>(m_forms);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (this) {
            m_forms.add(form);
        }
        String answer = "RESULT=OK";
        JsonObject app = m_versions.has(String.valueOf(form.get("appname"))) ? m_versions.getAsJsonObject(form.get("appname")) : null;
        if (app != null) {
            int version = Integer.parseInt(form.getOrDefault("vintern", "0"));
            if (version < app.get("minimumVersion").getAsInt()) {
                answer = "RESULT=STOP\nTEXT=" + app.get("stopText").getAsString();
            } else if (version < app.get("currentVersion").getAsInt()) {
                answer = "RESULT=WARNING\nTEXT=" + app.get("warningText").getAsString();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
