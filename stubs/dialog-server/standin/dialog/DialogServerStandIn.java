// Stand-in for the chayns dialog server that the app's WebDialog uses (string webdialog_url_live,
// https://static-res.example/API/v3.1/dialog/: the dialog page, and js/dialog.js whose ETag the app asks for with HEAD
// before it sets the dialog's web view up): a loopback HTTPS server with its own certificate for static-res.example
// (stubs/dialog-server/static-res.example.p12), reached through the JVM's jdk.net.hosts.file and a trust store holding
// that certificate. It serves stubs/dialog-server/files with an ETag of their content and keeps the requests it gets.
package standin.dialog;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpsServer;

public class DialogServerStandIn {

    public static final String DIR = System.getProperty("dialogserver.dir", "stubs/dialog-server");
    /** the certificate's key store, also the client's trust store */
    public static final String KEY_STORE = DIR + "/static-res.example.p12";
    public static final String PASSWORD = LoopbackHttpsServer.PASSWORD;
    private static final String PATH = "/API/v3.1/dialog";

    private final List<String> m_requests = new CopyOnWriteArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public synchronized DialogServerStandIn start(int port) throws Exception {
        m_https.start(port, PATH, this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** "METHOD path" of each request, in order */
    public List<String> getRequests() {
        return m_requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/", "");
        m_requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        Path file = Paths.get(DIR, "files", path.isEmpty() ? "index.html" : path).normalize();
        if (!file.startsWith(Paths.get(DIR, "files")) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".js") ? "application/javascript" : "text/html");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
