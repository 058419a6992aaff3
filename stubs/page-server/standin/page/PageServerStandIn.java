// Stand-in for the servers whose URL comes with a push (its action buttons, tp1.a[].u) or a page's call (location
// tracking's post URL): a loopback HTTP server that keeps every body posted to it and answers 200.
package standin.page;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PageServerStandIn {

    private final List<String> m_posts = new ArrayList<>();
    private HttpServer m_server;

    public synchronized PageServerStandIn start() throws IOException {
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

    /** a URL on this server, as a push or a page names it */
    public String url(String path) {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    public synchronized List<String> getPosts() {
        return new ArrayList<>(m_posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        synchronized (this) {
            m_posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString(StandardCharsets.UTF_8.name()));
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
