// Stand-in for the Kontakt.io Android SDK (not served by any registry): client of the Kontakt cloud's configuration calls (JSON over HTTPS).
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudError;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Configs;
import com.kontakt.sdk.android.common.model.Config;
import com.kontakt.sdk.android.common.model.DeviceType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class KontaktCloud {
    /**
     * A fixed host under the reserved .example domain, so requests never reach the Kontakt cloud
     * that the real client calls.
     */
    static final String BASE_URL = "https://api.kontakt.example";

    private final String apiKey;

    KontaktCloud(String apiKey) {
        this.apiKey = apiKey;
    }

    public ConfigsApi configs() {
        return new ConfigsApi();
    }

    public DevicesApi devices() {
        return new DevicesApi();
    }

    public class ConfigsApi {
        /** The configurations waiting to be written to the devices. */
        public Request fetch() {
            return new Request("GET", "/config", null);
        }

        /** The encrypted (secure) form of the waiting configurations. */
        public Request secure() {
            return new Request("GET", "/config/secure", null);
        }
    }

    public class DevicesApi {
        /** Reports the devices' answers to written secure configurations. */
        public Request applySecureConfigs(Config... configs) {
            JSONArray body = new JSONArray();
            try {
                for (Config config : configs) {
                    body.put(new JSONObject()
                            .put("uniqueId", config.getUniqueId())
                            .put("response", config.getSecureResponse())
                            .put("unixTimestamp", config.getSecureResponseTime()));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return new Request("POST", "/device/config/secure", body.toString());
        }
    }

    public class Request {
        private final String method;
        private final String path;
        private final String body;
        private final List<String> ids = new ArrayList<>();
        private DeviceType type;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public Request type(DeviceType type) {
            this.type = type;
            return this;
        }

        public Request withIds(Collection<String> ids) {
            this.ids.addAll(ids);
            return this;
        }

        public Request withIds(String... ids) {
            return withIds(Arrays.asList(ids));
        }

        /** Sends the request on a background thread and answers the callback there. */
        public void execute(final CloudCallback<Configs> callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    send(callback);
                }
            }, "KontaktCloud").start();
        }

        private void send(CloudCallback<Configs> callback) {
            try {
                StringBuilder url = new StringBuilder(BASE_URL).append(path).append("?uniqueId=")
                        .append(URLEncoder.encode(String.join(",", ids), "UTF-8"));
                if (type != null) {
                    url.append("&deviceType=").append(type.name());
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Api-Key", String.valueOf(apiKey));
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status >= 400) {
                    CloudError error = new CloudError(json.optString("message", connection.getResponseMessage()), json.optString("id", null), status);
                    JSONArray details = json.optJSONArray("details");
                    for (int i = 0; details != null && i < details.length(); i++) {
                        JSONObject detail = details.getJSONObject(i);
                        error.getDetails().add(new CloudError.Detail(detail.optString("field"), detail.optString("message"), detail.optString("error")));
                    }
                    callback.onError(error);
                    return;
                }
                List<Config> content = new ArrayList<>();
                JSONArray configs = json.optJSONArray("configs");
                for (int i = 0; configs != null && i < configs.length(); i++) {
                    JSONObject config = configs.getJSONObject(i);
                    content.add(new Config(config.getString("uniqueId"), config.optString("secureRequest", null)));
                }
                callback.onSuccess(new Configs(content), new CloudHeaders(connection.getHeaderFields()));
            } catch (Exception e) {
                callback.onError(new CloudError(String.valueOf(e.getMessage()), null, 0));
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
