package com.renrivo.labs.vianslock.VendorProtocol.Models;

/**
 * Rfid card as listed by the lock (index in hex).
 */
public class ViansRfidCard {
    /**
     * Kept as the hex text the lock lists; parse it with radix 16 to get the number.
     */
    private final String index;
    private final String cardNo;
    private final String name;
    private final String state;

    public ViansRfidCard(String index, String cardNo, String name, String state) {
        this.index = index;
        this.cardNo = cardNo;
        this.name = name;
        this.state = state;
    }

    public String getIndex() {
        return index;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }
}
