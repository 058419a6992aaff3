// Stand-in for the app's image upload server (com.Renrivo.android.slitte.network.SlitteDataConnector.sendTakenPicture and
// ar/MediaUploadHelper post a multipart form with the image as "file" and the site's "locationid" to
// https://upload.example/webshadow/Misc/uploadimage): a loopback HTTPS server with its own certificate for upload.example
// (stubs/upload-server/upload.example.p12), reached through the JVM's jdk.net.hosts.file and a trust store holding that
// certificate (trustingSslContext()). It keeps every upload and answers with the uploaded file's URL as plain text (the
// body that SlitteDataConnector hands the page), under which it serves the file.
package standin.upload;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class UploadServerStandIn {

    public static final String DIR = System.getProperty("uploadserver.dir", "stubs/upload-server");
    private static final String KEY_STORE = DIR + "/upload.example.p12";
    private static final String FILES = "/files/";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final List<Upload> m_uploads = new CopyOnWriteArrayList<>();
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public UploadServerStandIn start(int port) throws Exception {
        m_https.start(port, "/webshadow/Misc/uploadimage", this::handleUpload).createContext(FILES, this::handleFile);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEY_STORE);
    }

    /** the uploads, in order */
    public List<Upload> getUploads() {
        return m_uploads;
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + "boundary=".length())))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, head);
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (headers.contains("name=\"file\"") && fileName.find()) {
                upload.fileName = fileName.group(1);
                upload.content = content;
            } else if (headers.contains("name=\"locationid\"")) {
                upload.locationId = new String(content, StandardCharsets.UTF_8);
            }
        }
        if (upload.content != null) {
            upload.url = "https://upload.example" + FILES + m_uploads.size() + "/" + upload.fileName;
            m_uploads.add(upload);
        }
        send(exchange, upload.url == null ? 400 : 200, upload.url == null ? new byte[0] : upload.url.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        for (Upload upload : m_uploads) {
            if (upload.url.endsWith(exchange.getRequestURI().getPath())) {
                send(exchange, 200, upload.content);
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** an upload as the stand-in kept it */
    public static class Upload {
        public String fileName;
        public String locationId;
        public byte[] content;
        /** the URL the stand-in answered */
        public String url;
    }
}
