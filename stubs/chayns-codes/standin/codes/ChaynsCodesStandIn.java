// Stand-in for the chayns code server that the sliding QR scanner (QRScannerSlidingDialog.checkCode) asks about a
// scanned code on https://codes.example/code/<code> (string chayns_codes_url_release): a loopback HTTPS server with its
// own certificate (stubs/chayns-codes/codes.example.p12), reached through the JVM's jdk.net.hosts.file and a trust store
// holding that certificate. It answers the codes of its data file (stubs/chayns-codes/codes.json), 404 for others, and
// keeps the codes it is asked about.
package standin.codes;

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

public class ChaynsCodesStandIn {

    public static final String DIR = System.getProperty("chaynscodes.dir", "stubs/chayns-codes");
    /** the certificate's key store, also the client's trust store */
    public static final String KEY_STORE = DIR + "/codes.example.p12";
    public static final String PASSWORD = LoopbackHttpsServer.PASSWORD;

    private final List<String> m_asked = new CopyOnWriteArrayList<>();
    private JsonObject m_codes;
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public synchronized ChaynsCodesStandIn start(int port) throws Exception {
        m_codes = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "codes.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        m_https.start(port, "/code/", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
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
