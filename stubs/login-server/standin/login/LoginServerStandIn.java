// Stand-in for the chayns login server (https://auth.app.example/v2/: the token requests of
// com.Renrivo.android.sdk.login.tobit.network.TobitLoginNetV2 and LoginManager's token validation; and
// https://auth.chayns.net/v2/invalidtoken of InvalidateChaynsTokenTask at logout): a loopback HTTPS
// server with its own certificate for both names (stubs/login-server/auth.app.example.p12), reached through the
// JVM's jdk.net.hosts.file (both names -> 127.0.0.1) and a trust store holding that certificate
// (trustingSslContext()). It issues JWTs (signed with its own key) for the accounts of its data file (stubs/login-server/accounts.json),
// refuses other credentials and revoked tokens with 401, and keeps every request it is sent.
package standin.login;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import standin.LoopbackHttpsServer;

public class LoginServerStandIn {

    private static final String DIR = System.getProperty("loginserver.dir", "stubs/login-server");
    private static final String KEY_STORE = DIR + "/auth.app.example.p12";
    private static final byte[] SECRET = "login-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final int USER_TOKEN = 1;
    private static final int LONG_TOKEN = 2;
    private static final int DEVICE_TOKEN = 3;

    private final JsonArray m_accounts;
    private final Set<String> m_revokedPersons = new HashSet<>();
    private final List<JsonObject> m_requests = new ArrayList<>();
    private final List<String> m_invalidTokens = new ArrayList<>();
    private long m_shortTokenSeconds = 3600;
    private int m_tooManyRequestsSeconds;
    private final LoopbackHttpsServer m_https = new LoopbackHttpsServer(KEY_STORE);

    public LoginServerStandIn() throws IOException {
        m_accounts = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR, "accounts.json")), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    public synchronized LoginServerStandIn start(int port) throws Exception {
        m_https.start(port, "/v2/", this::handle);
        return this;
    }

    public void stop() {
        m_https.stop();
    }

    /** the client side: trusts the stand-in's certificate */
    public static SSLContext trustingSslContext() throws Exception {
        return LoopbackHttpsServer.trustingSslContext(KEY_STORE);
    }

    /** from now on every token of this person is refused (401) */
    public synchronized void revoke(String personId) {
        m_revokedPersons.add(personId);
    }

    /** lifetime of the short tokens issued from now on */
    public synchronized void setShortTokenSeconds(long seconds) {
        m_shortTokenSeconds = seconds;
    }

    /** the next token request is answered 429 with this Retry-After */
    public synchronized void tooManyRequests(int retryAfterSeconds) {
        m_tooManyRequestsSeconds = retryAfterSeconds;
    }

    /** every request: path, authorization and body */
    public synchronized List<JsonObject> getRequests() {
        return new ArrayList<>(m_requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        JsonObject request = new JsonObject();
        request.addProperty("method", exchange.getRequestMethod());
        request.addProperty("path", path);
        request.addProperty("bearer", bearer);
        request.addProperty("body", bodyText);
        m_requests.add(request);

        exchange.getResponseHeaders().add("Date", httpDate(new Date()));
        if (path.equals("/v2/token/validate")) {
            exchange.sendResponseHeaders(account(bearer) != null ? 200 : 401, -1);
            exchange.close();
            return;
        }
        if (path.equals("/v2/invalidtoken")) {
            // logout: the tokens sent are no longer valid
            m_invalidTokens.add(bodyText);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        if (m_tooManyRequestsSeconds > 0) {
            exchange.getResponseHeaders().add("Retry-After", String.valueOf(m_tooManyRequestsSeconds));
            m_tooManyRequestsSeconds = 0;
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
            return;
        }

        JsonObject body = bodyText.isEmpty() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
        int tokenType = body.has("tokenType") ? body.get("tokenType").getAsInt() : USER_TOKEN;
        JsonObject account;
        long seconds;
        if (path.equals("/v2/token") && tokenType == LONG_TOKEN && body.has("alias")) {
            account = accountByPassword(string(body, "alias"), string(body, "password"));
            seconds = 30L * 24 * 3600;
        } else if (path.equals("/v2/token") && tokenType == DEVICE_TOKEN) {
            account = string(body, "deviceToken") == null ? null : new JsonObject();
            seconds = 24 * 3600;
        } else if (path.equals("/v2/token") || path.equals("/v2/token/renew")) {
            account = account(bearer);
            seconds = tokenType == USER_TOKEN ? m_shortTokenSeconds : 30L * 24 * 3600;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (account == null) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("token", jwt(account, tokenType, seconds));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Cache-Control", "max-age=" + seconds);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject accountByPassword(String alias, String password) {
        for (JsonElement element : m_accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("alias").getAsString().equalsIgnoreCase(alias) && account.get("password").getAsString().equals(password)
                    && !m_revokedPersons.contains(account.get("personId").getAsString())) {
                return account;
            }
        }
        return null;
    }

    /** the account a token of this server was issued for, null for foreign, expired or revoked tokens */
    private JsonObject account(String token) {
        if (token == null || token.split("\\.").length != 3) return null;
        String[] parts = token.split("\\.");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII)));
            if (!signature.equals(parts[2])) return null;
        } catch (Exception e) {
            return null;
        }
        JsonObject payload;
        try {
            payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        if (!"auth.app.example".equals(string(payload, "iss")) || parseIso(string(payload, "exp")) < System.currentTimeMillis()) return null;
        for (JsonElement element : m_accounts) {
            JsonObject account = element.getAsJsonObject();
            String personId = account.get("personId").getAsString();
            if (personId.equals(string(payload, "personID")) && !m_revokedPersons.contains(personId)) return account;
        }
        return null;
    }

    private static String jwt(JsonObject account, int type, long seconds) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", "auth.app.example");
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.addProperty("type", type);
        payload.addProperty("exp", iso(new Date(System.currentTimeMillis() + seconds * 1000)));
        payload.addProperty("isUpperCase", false);
        if (account.has("personId")) {
            payload.addProperty("personID", account.get("personId").getAsString());
            payload.addProperty("firstName", account.get("firstName").getAsString());
            payload.addProperty("lastName", account.get("lastName").getAsString());
            payload.addProperty("tobitUserID", account.get("tobitUserId").getAsInt());
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long parseIso(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
