/*
 * Plain holder for twelve nullable configuration values, eight of them strings and four integers,
 * with one getter and one setter each. Every field starts as null, so a null from a getter means
 * no value has been stored yet. Setters store whatever they receive without any check, and passing
 * null clears a value again. No field depends on another, so the setters can be called in any
 * order.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState;

public class ServerSettings {
    private String mqttName = null;
    private String mqttPassword = null;
    private String serverIp = null;
    /**
     * Kept as Integer rather than int so that an unknown port stays null instead of reading as 0.
     */
    private Integer serverPort = null;
    private String apnName = null;
    /**
     * The three interval fields are also boxed, so an interval that was never set (null) stays
     * distinct from a stored zero.
     */
    private Integer pingInterval = null;
    private Integer iotIntervalWhileUnlocked = null;
    private Integer iotIntervalWhileLocked = null;
    private String gprsUser = null;
    private String gprsPassword = null;
    private String mqttId = null;
    private String iotTopicCustumerName = null;

    public String getMqttName() {
        return mqttName;
    }

    public void setMqttName(String mqttName) {
        this.mqttName = mqttName;
    }

    public String getMqttPassword() {
        return mqttPassword;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public Integer getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(Integer pingInterval) {
        this.pingInterval = pingInterval;
    }

    public String getGprsUser() {
        return gprsUser;
    }

    public void setGprsUser(String gprsUser) {
        this.gprsUser = gprsUser;
    }

    public String getGprsPassword() {
        return gprsPassword;
    }

    public void setGprsPassword(String gprsPassword) {
        this.gprsPassword = gprsPassword;
    }

    public String getMqttId() {
        return mqttId;
    }

    public void setMqttId(String mqttId) {
        this.mqttId = mqttId;
    }

    public String getIotTopicCustumerName() {
        return iotTopicCustumerName;
    }

    public void setIotTopicCustumerName(String iotTopicCustumerName) {
        this.iotTopicCustumerName = iotTopicCustumerName;
    }

    public String getApnName() {
        return apnName;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public Integer getIotIntervalWhileUnlocked() {
        return iotIntervalWhileUnlocked;
    }

    public void setIotIntervalWhileUnlocked(Integer iotIntervalWhileUnlocked) {
        this.iotIntervalWhileUnlocked = iotIntervalWhileUnlocked;
    }

    public Integer getIotIntervalWhileLocked() {
        return iotIntervalWhileLocked;
    }

    public void setIotIntervalWhileLocked(Integer iotIntervalWhileLocked) {
        this.iotIntervalWhileLocked = iotIntervalWhileLocked;
    }
}
