package com.Renrivo.android.sdk.login.tobit.network;

import android.text.TextUtils;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.utils.Parser;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous requests to the chayns login server (call them off the main thread). A result of null means the
 * server could not be reached or answered something else than success, 401 or 429.
 */
public class TobitLoginNetV2 {
    private static final String LOGIN_SERVER = "https://auth.app.example/v2/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public enum TokenTypes {
        USER_TOKEN(1),
        LONG_TOKEN(2),
        DEVICE_TOKEN(3);

        private final int value;

        TokenTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * execute blocks the calling thread for up to these timeouts.
     */
    private final OkHttpClient m_client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public TobitLoginResponseV2 getShortToken(SessionV2 session) {
        // The long token is preferred as bearer; the short token is used only when there is no
        // long token.
        String token = session.getLongToken() != null ? session.getLongToken() : session.getShortToken();
        return post("token", token, body(session).add("tokenType", TokenTypes.USER_TOKEN.getValue()));
    }

    public TobitLoginResponseV2 getLongToken(SessionV2 session, LoginTypes loginType) {
        Body body = body(session).add("tokenType", TokenTypes.LONG_TOKEN.getValue());
        // Order matters: alias and password win over an access token, and a short-token bearer is
        // the last resort.
        if (loginType == LoginTypes.Tobit && !TextUtils.isEmpty(session.getAlias())) {
            body.add("alias", session.getAlias())
                    .add("password", session.getPassword())
                    .add("passwordNotHashed", session.isPasswordNotHashed());
            return post("token", null, body);
        }
        if (session.getAccessToken() != null) {
            // A null loginType is sent as JSON null.
            body.add("loginType", loginType == null ? null : loginType.name())
                    .add("accessToken", session.getAccessToken());
            return post("token", null, body);
        }
        return post("token", session.getShortToken(), body);
    }

    public TobitLoginResponseV2 renewLongToken(SessionV2 session) {
        return post("token/renew", session.getLongToken(), body(session).add("tokenType", TokenTypes.LONG_TOKEN.getValue()));
    }

    public TobitLoginResponseV2 getDeviceAccessToken(SessionV2 session) {
        return post("token", null, body(session)
                .add("tokenType", TokenTypes.DEVICE_TOKEN.getValue())
                .add("deviceToken", session.getDeviceToken()));
    }

    private Body body(SessionV2 session) {
        // Fields every request carries; null values still appear as JSON null.
        return new Body()
                .add("locationId", session.getLocationID())
                .add("siteId", session.getSiteID())
                .add("appVersion", session.getAppVersion())
                .add("deviceId", session.getDeviceIdentifier());
    }

    private TobitLoginResponseV2 post(String path, String bearer, Body body) {
        Request.Builder request = new Request.Builder()
                .url(LOGIN_SERVER + path)
                .post(RequestBody.create(body.toString(), JSON));
        // Requests without a token send no Authorization header.
        if (bearer != null)
            request.header("Authorization", "Bearer " + bearer);

        // try-with-resources closes the response and frees its connection on every path.
        try (Response response = m_client.newCall(request.build()).execute()) {
            // Taken after the answer arrives, so expiry times count from receipt.
            long now = System.currentTimeMillis();
            long serverDate = Parser.parseHeaderTime(response.header("Date"));
            switch (response.code()) {
                case 200:
                    // A missing "token" throws, and the catch turns that into null.
                    JSONObject json = new JSONObject(response.body().string());
                    return new TobitLoginResponseV2(ResponseStatusCode.SUCCESS, json.getString("token"), now + maxAge(response.header("Cache-Control")), 0, serverDate);
                case 401:
                    return new TobitLoginResponseV2(ResponseStatusCode.ERROR_UNAUTHORIZED, null, 0, 0, serverDate);
                case 429:
                    String retryAfter = response.header("Retry-After");
                    // No Retry-After means 60 seconds; "120" gives now + 120000 ms. A value that
                    // isn't whole seconds throws, which yields null.
                    long wait = TextUtils.isEmpty(retryAfter) ? 60 : Long.parseLong(retryAfter.trim());
                    return new TobitLoginResponseV2(ResponseStatusCode.TOO_MANY_REQUESTS, null, 0, now + wait * 1000, serverDate);
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns milliseconds: "no-cache, max-age=600" gives 600000. Without max-age it returns 0, so
     * the token counts as expired at receipt.
     */
    private static long maxAge(String cacheControl) {
        if (cacheControl != null) {
            for (String part : cacheControl.split(",")) {
                part = part.trim();
                if (part.startsWith("max-age="))
                    return Long.parseLong(part.substring(8)) * 1000;
            }
        }
        return 0;
    }

    /** JSONObject whose put does not throw, to build the request bodies in one expression. */
    private static class Body extends JSONObject {
        Body add(String name, Object value) {
            try {
                // put with null would drop the key, so JSONObject.NULL is used to keep it in the
                // body.
                put(name, value == null ? NULL : value);
            } catch (Exception ignored) {
            }
            return this;
        }
    }
}
