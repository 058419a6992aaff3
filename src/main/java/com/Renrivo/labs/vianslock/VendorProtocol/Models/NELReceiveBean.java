package com.renrivo.labs.vianslock.VendorProtocol.Models;

import java.util.List;

/**
 * Parsed answer of the lock: errorCode 251 = success, else the vendor error code.
 */
public class NELReceiveBean {
    /**
     * 0 until set; an "ERR" answer without digits also sets 0.
     */
    private int errorCode;
    /**
     * Holds the answer from "ERR" on when set by getErrorCodeByResultStr.
     */
    private String errorMessage;
    private NELKeyBean keyBean;
    /**
     * Null until set; toString counts null as 0 cards.
     */
    private List<ViansRfidCard> viansRfidCardList;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public NELKeyBean getKeyBean() {
        return keyBean;
    }

    public void setKeyBean(NELKeyBean keyBean) {
        this.keyBean = keyBean;
    }

    public List<ViansRfidCard> getViansRfidCardList() {
        return viansRfidCardList;
    }

    public void setViansRfidCardList(List<ViansRfidCard> viansRfidCardList) {
        this.viansRfidCardList = viansRfidCardList;
    }

    @Override
    public String toString() {
        return "NELReceiveBean{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "', keyBean=" + keyBean
                + ", cards=" + (viansRfidCardList != null ? viansRfidCardList.size() : 0) + "}";
    }
}
