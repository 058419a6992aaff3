/*
 * Models a Wi-Fi network with its SSID, signal level, connection flag and an int security code.
 * The string constructor derives that code by case-insensitive substring matching against a
 * capabilities text. The result is one of the securityProtocol values 0 to 4.
 */
package com.Renrivo.android.chayns.calls.data;

public class BleAccessPoint {

    private static final String WPA2EAP = "WPA2-EAP";

    private static final String WPA2 = "WPA2";
    private boolean connected;
    private static final String WEP = "WEP";

    private static final String WPA = "WPA";
    private String SSID;

    private int level;
    private int security;

    public enum securityProtocol{
        FREE(0x0000),
        WPA(0x0001),
        WPA2(0x0002),
        WEP(0x0003),
        WPA2EAP(0x0004);

        private int value;

        securityProtocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public BleAccessPoint(String SSID, int security, int level, boolean connected) {
        this.SSID = SSID;
        this.level = level;
        this.security = security;
        this.connected = connected;
    }

    /**
     * A null security string skips detection, which leaves security at the int default 0, the same
     * value as securityProtocol.FREE.
     */
    public BleAccessPoint(String SSID, String security, int level, boolean connected) {
        this.SSID = SSID;
        this.level = level;
        this.connected = connected;

        if(security != null) {
            this.security = getSecurity(security);
        }
    }

    public String getSSID() {
        return SSID;
    }

    /**
     * True only when none of wep, wpa or wpa2 appears. A WPA2-EAP entry is therefore not free,
     * because its text also contains wpa.
     */
    public boolean isFree(String capabilities){
        return !isWEP(capabilities) && !isWPA(capabilities) && !isWPA2(capabilities);
    }

    public int getLevel() {
        return level;
    }

    private boolean isWPA(String capabilities){
        if(capabilities.toLowerCase().contains(WPA.toLowerCase()))
            return true;
        else
            return false;
    }

    private boolean isWPA2(String capabilities){
        return capabilities != null && capabilities.toLowerCase().contains(WPA2.toLowerCase());
    }

    private boolean isWEP(String capabilities){
        return capabilities != null && capabilities.toLowerCase().contains(WEP.toLowerCase());
    }

    private boolean isWPA2EAP(String capabilities){
        return capabilities != null && capabilities.toLowerCase().contains(WPA2EAP.toLowerCase());
    }

    /**
     * Returns the stored int code, not a securityProtocol constant, so compare it with the enum's
     * getValue().
     */
    public int getRawSecurityValue() {
        return security;
    }

    /**
     * Later checks overwrite earlier ones, so the most specific match wins. For "[WPA2-EAP-CCMP]"
     * the wpa test gives 1, wpa2 then gives 2, and wpa2-eap finally gives 4. With no match the
     * result stays 0. Reordering these checks would change the outcome for such strings.
     */
    public int getSecurity(String capabilities) {
        int result = securityProtocol.FREE.getValue();

        if(isWEP(capabilities))
            result = securityProtocol.WEP.getValue();

        if(isWPA(capabilities))
            result = securityProtocol.WPA.getValue();

        if(isWPA2(capabilities))
            result = securityProtocol.WPA2.getValue();

        if(isWPA2EAP(capabilities))
            result = securityProtocol.WPA2EAP.getValue();

        return result;
    }

    public void setConnected(boolean connected){
        this.connected = connected;
    }

    public boolean isConnected(){
        return this.connected;
    }
}
