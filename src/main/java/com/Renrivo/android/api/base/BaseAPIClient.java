package com.Renrivo.android.api.base;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Base of the clients of the app's backends (Retrofit 1): builds the service for the server URL of the
 * subclass and sends the access token, the language and the user agent with every request
 */
public abstract class BaseAPIClient<S> {

    private final Context m_context;
    private final boolean m_debug;
    private final boolean m_debugging;
    private String m_accessToken;
    private final String m_language;
    private final String m_installerSource;
    private final int m_appVersion;

    private S m_service;

    /**
     * appVersion is 0 here; it goes into the user agent and the server URL.
     */
    public BaseAPIClient(Context context, boolean debug, boolean debugging, String accessToken, String language, String installerSource) {
        this(context, debug, debugging, accessToken, language, installerSource, 0);
    }

    public BaseAPIClient(Context context, boolean debug, boolean debugging, String accessToken, String language, String installerSource, int appVersion) {
        m_context = context;
        m_debug = debug;
        m_debugging = debugging;
        m_accessToken = accessToken;
        m_language = language;
        m_installerSource = installerSource;
        m_appVersion = appVersion;
    }

    protected abstract Class<S> getServiceClass();

    protected abstract String getAppName();

    protected abstract String getServerURL(Context context, String appName, int version, boolean debug);

    /**
     * Built once and cached, so the endpoint, user agent and language stay as they were on the
     * first call. The token is read at each request, so updateAccessToken takes effect without a
     * rebuild.
     */
    protected synchronized S getService() {
        if (m_service == null) {
            // E.g. "MyApp/12 (Android 13) store". Without an installer source there is no trailing
            // part.
            final String userAgent = getAppName() + "/" + m_appVersion + " (Android " + Build.VERSION.RELEASE + ")" + (m_installerSource != null ? " " + m_installerSource : "");
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getServerURL(m_context, getAppName(), m_appVersion, m_debug))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("User-Agent", userAgent);
                            if (m_language != null) {
                                request.addHeader("Accept-Language", m_language);
                            }
                            // A null or empty token sends no Authorization header.
                            if (hasToken()) {
                                request.addHeader("Authorization", "Bearer " + m_accessToken);
                            }
                        }
                    })
                    .setLogLevel(m_debugging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                    .build();
            m_service = restAdapter.create(getServiceClass());
        }
        return m_service;
    }

    /**
     * The answer for a failed request: the error body the backend sent in the envelope, or an empty unsuccessful answer
     */
    protected <T> T checkError(Class<T> responseClass, Exception e) {
        // Only errors with an HTTP response carry a body. Network failures go straight to the
        // fallback.
        if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null) {
            try {
                Object body = ((RetrofitError) e).getBodyAs(responseClass);
                // isInstance also rejects a null body.
                if (responseClass.isInstance(body)) {
                    return responseClass.cast(body);
                }
            } catch (RuntimeException ignored) {
                // no envelope in the body
            }
        }
        // Fallback instance from the no-argument constructor, so a BaseResponse reads isSuccess()
        // false. Null if that constructor is missing or inaccessible.
        try {
            return responseClass.newInstance();
        } catch (Exception ex) {
            return null;
        }
    }

    protected boolean hasToken() {
        return !TextUtils.isEmpty(m_accessToken);
    }

    public void updateAccessToken(String accessToken) {
        m_accessToken = accessToken;
    }
}
