// Stand-in for an internet radio's playlist server (the stream URL a page or the settings give AudioStreamService):
// a loopback HTTP server that serves its playlist stubs/radio/live.m3u, whose entries point back at itself, and keeps
// the paths it was asked for.
package standin.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class RadioStandIn {

    private static final String PLAYLIST = System.getProperty("radio.playlist", "stubs/radio/live.m3u");

    private final List<String> m_requests = new ArrayList<>();
    private HttpServer m_server;

    public synchronized RadioStandIn start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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

    public String url(String path) {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<>(m_requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            m_requests.add(path);
        }
        if (path.endsWith(".m3u")) {
            byte[] body = new String(Files.readAllBytes(Paths.get(PLAYLIST)), StandardCharsets.UTF_8)
                    .replace("{base}", url("")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "audio/x-mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
