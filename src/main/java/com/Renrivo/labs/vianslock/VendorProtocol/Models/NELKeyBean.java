package com.renrivo.labs.vianslock.VendorProtocol.Models;

/**
 * Key data the lock reports after opening or pairing.
 */
public class NELKeyBean {
    private String chipId;
    /**
     * The 24 character key from a pairing answer; null for an open answer.
     */
    private String empowerId;
    private String keyBatV;
    private Integer authorizationTimes;

    public NELKeyBean(String chipId, String empowerId, String keyBatV, Integer authorizationTimes) {
        this.chipId = chipId;
        this.empowerId = empowerId;
        this.keyBatV = keyBatV;
        this.authorizationTimes = authorizationTimes;
    }

    public String getChipId() {
        return chipId;
    }

    public String getEmpowerId() {
        return empowerId;
    }

    public String getKeyBatV() {
        return keyBatV;
    }

    public Integer getAuthorizationTimes() {
        return authorizationTimes;
    }

    @Override
    public String toString() {
        // empowerId is left out of this text.
        return "NELKeyBean{chipId='" + chipId + "', keyBatV='" + keyBatV + "', authorizationTimes=" + authorizationTimes + "}";
    }
}
