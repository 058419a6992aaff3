/*
 * Holds a booking: its id, a time window in milliseconds, the target device by id or name, and an
 * access token. The class's own Gson only handles fields marked @Expose, so toJson and parseString
 * never carry the token or useDeviceNamePrefix. In contrast, getJsonBody writes every value, the
 * token included, and puts empty strings in place of nulls. A booking with no device id and no
 * name is treated as a command for multiple devices. The class also acts as a Gson
 * ExclusionStrategy that drops the token field for any Gson built with it.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

import org.json.JSONObject;

public class DeviceBooking implements ExclusionStrategy {
    private final static String TAG = BaseUtil.createTag(DeviceBooking.class);
    /**
     * Because of excludeFieldsWithoutExposeAnnotation, tobitAccessToken stays null after
     * parseString and is left out of toJson.
     */
    private static final Gson gson =  new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    @SerializedName("id")
    protected String id;

    @Expose
    @SerializedName("beginTimestampMs")
    protected long beginTimestampMs = 0;

    @Expose
    @SerializedName("endTimestampMs")
    protected long endTimestampMs = 0;

    @Expose
    @SerializedName("deviceId")
    protected String deviceId;

    @SerializedName("tobitAccessToken")
    protected String tobitAccessToken;

    @Expose
    @SerializedName("deviceName")
    protected String deviceName;

    /**
     * Transient and not copied by the copy constructor, so a copy always starts with false.
     */
    private transient boolean useDeviceNamePrefix = false;

    public DeviceBooking(){ }

    /**
     * Copies the six data fields. The strings are shared references, which is harmless because
     * Java strings are immutable.
     */
    public DeviceBooking(DeviceBooking deviceBooking){
        this.id = deviceBooking.id;
        this.deviceId = deviceBooking.deviceId;
        this.deviceName = deviceBooking.deviceName;
        this.tobitAccessToken = deviceBooking.tobitAccessToken;
        this.beginTimestampMs = deviceBooking.beginTimestampMs;
        this.endTimestampMs = deviceBooking.endTimestampMs;
    }

    public DeviceBooking(String id, String deviceId, String deviceName, String tobitAccessToken, long beginTimestampMs, long endTimestampMs){
        this.id = id;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.tobitAccessToken = tobitAccessToken;
        this.beginTimestampMs = beginTimestampMs;
        this.endTimestampMs = endTimestampMs;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTobitAccessToken() {
        return tobitAccessToken;
    }

    public void setTobitAccessToken(String tobitAccessToken) {
        this.tobitAccessToken = tobitAccessToken;
    }

    public LogData getLogData(){
        LogData logData = new LogData();
        logData.add("scooter_booking", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public String getLogString(){
        return BaseUtil.toPrettyJson(this);
    }

    /**
     * Null strings become "", so every key is always present. The booking id goes under the key
     * "bookingId" and not "id". If JSONObject.put throws, the error is logged and null is
     * returned.
     */
    public JSONObject getJsonBody() {
        try {
            JSONObject result = new JSONObject();

            result.put("beginTimestampMs", beginTimestampMs);
            result.put("endTimestampMs", endTimestampMs);
            result.put("deviceId", deviceId == null ? "" : deviceId);
            result.put("deviceName", deviceName == null ? "" : deviceName);
            result.put("bookingId", id == null ? "" : id);
            result.put("tobitAccessToken", tobitAccessToken == null ? "" : tobitAccessToken);
            return result;
        } catch (Exception e) {
            LogUtil.e(TAG, e, "getJsonBody error, deviceId = " + deviceId);
            return null;
        }
    }

    public String toJson(){
        return gson.toJson(this);
    }


    /**
     * Parses the text to a tree first and then binds it. Any failure, including malformed JSON, is
     * logged with the input and returns null.
     */
    public static DeviceBooking parseString(String scooterBookingString) {
        try {
            JsonElement scooterBookingJson = gson.fromJson(scooterBookingString, JsonElement.class);
            DeviceBooking scooterBooking = gson.fromJson(scooterBookingJson, DeviceBooking.class);
            return scooterBooking;
        } catch (Exception ex) {
            LogUtil.e(TAG, ex, "parseString error", LogUtil.createLogData("jsonString: " + scooterBookingString));
            return null;
        }
    }

    public String getId() { return this.id; }

    public long getBeginTimestampMs() {
        return beginTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    /**
     * isMultiDeviceCommand is true exactly when both device id and name are missing. Because of
     * that, the bracket always holds and the result equals hasId().
     */
    public boolean isValid(){
        return hasId() && (hasDeviceId() || hasDeviceName() || isMultiDeviceCommand());
    }

    public boolean hasId(){
        return id != null && id.length() > 0;
    }

    public boolean hasDeviceId(){
        return deviceId != null && deviceId.length() > 0;
    }

    public boolean hasDeviceName(){
        return deviceName != null && deviceName.length() > 0;
    }

    /**
     * Compares without regard to case. For example, the name "Lock-AB12" ends with "ab12", so the
     * result is true. A null name on either side returns false.
     */
    public boolean endsWithName(String name){
        if (name == null)
            return false;
        return deviceName != null && deviceName.toUpperCase().endsWith(name.toUpperCase());
    }

    /**
     * A null value and an empty string both count as missing.
     */
    public boolean isMultiDeviceCommand() {
        return !hasDeviceId() && !hasDeviceName();
    }

    /**
     * Skips only the tobitAccessToken field declared in this class. Any exception during the check
     * also skips the field.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        try{
            if(fieldAttributes != null
                    && fieldAttributes.getDeclaringClass() == DeviceBooking.class
                    && fieldAttributes.getName() != null
                    && fieldAttributes.getName().equals("tobitAccessToken")){
                return true;
            }
        }catch (Exception e){
            return true;
        }
        return false;
    }

    /**
     * No class as a whole is excluded.
     */
    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }

    public boolean isUseDeviceNamePrefix() {
        return useDeviceNamePrefix;
    }

    public void setUseDeviceNamePrefix(boolean useDeviceNamePrefix) {
        this.useDeviceNamePrefix = useDeviceNamePrefix;
    }

}
