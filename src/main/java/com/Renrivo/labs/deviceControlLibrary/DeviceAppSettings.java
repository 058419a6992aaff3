/*
 * Holds app-level settings: a fallback command execution timeout in milliseconds and a URL string.
 * The setter enforces a 15000 ms minimum, and the two-argument constructor routes through it, so a
 * too-small value leaves the 35000 ms default in place. Only @Expose fields reach JSON, through a
 * shared Gson instance that the nested serializer delegates to.
 */
package com.renrivo.labs.deviceControlLibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

import java.lang.reflect.Type;

public class DeviceAppSettings {
    private static final String TAG = BaseUtil.createTag(DeviceAppSettings.class);
    private static Gson gson = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();

    private final int minCommandExecutionTimeout = 15000;

    @Expose
    private int fallbackCommandExecutionTimeout = 35000;

    @Expose
    private String validateBookingUrl;

    public DeviceAppSettings(int fallbackCommandExecutionTimeout, String validateBookingUrl) {
        // For example, new DeviceAppSettings(10000, url) keeps 35000 and logs a warning.
        this.setFallbackCommandExecutionTimeout(fallbackCommandExecutionTimeout);
        this.validateBookingUrl = validateBookingUrl;
    }

    public DeviceAppSettings() {
    }

    /**
     * Fallback command execution timeout.
     * @return timeout in ms
     */
    public int getFallbackCommandExecutionTimeout() {
        return fallbackCommandExecutionTimeout;
    }

    public boolean setFallbackCommandExecutionTimeout(int timeoutMs) {
        // The bound is inclusive: 15000 is accepted, 14999 is rejected and the method returns
        // false with the old value kept.
        if (timeoutMs >= minCommandExecutionTimeout ) {
            this.fallbackCommandExecutionTimeout = timeoutMs;
            LogUtil.d(TAG, "setFallbackCommandExecutionTimeout: "+timeoutMs);
            return true;
        } else {
            LogUtil.w(TAG, "setFallbackCommandExecutionTimeout - invalid timeout value", LogUtil.createLogData("timeoutMs:"+timeoutMs));
            return false;
        }
    }

    public String getValidateBookingUrl() {
        return validateBookingUrl;
    }

    public void setValidateBookingUrl(String validateBookingUrl) {
        this.validateBookingUrl = validateBookingUrl;
        // A null or empty URL is stored as given and logged at info level; any other value is
        // logged with its content.
        if (validateBookingUrl == null || validateBookingUrl.length() <= 0) {
            LogUtil.i(TAG, "setValidateBookingUrl(), url is empty");
        } else {
            LogUtil.d(TAG, "setValidateBookingUrl", LogUtil.createLogData("validateBookingUrl: "+validateBookingUrl));
        }
    }

    public LogData getLogData() {
        LogData logData = new LogData();
        // Puts the JSON produced by BaseUtil.toPrettyJson under the key "app_settings".
        logData.add("app_settings", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public static class DeviceAppSettingsSerializer implements JsonSerializer<DeviceAppSettings> {
        @Override
        public JsonElement serialize(DeviceAppSettings src, Type typeOfSrc, JsonSerializationContext context) {
            // This delegates to the static Gson, which has no serializer registered for this type,
            // so the serializer does not call itself.
            return gson.toJsonTree(src, DeviceAppSettings.class);
        }
    }
}
