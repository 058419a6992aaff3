/*
 * Holds one paired RFID card, copied from the vendor card model with its index converted from
 * hexadecimal text to an int.
 */
package com.renrivo.labs.vianslock.ViansLockState;

import com.renrivo.labs.vianslock.VendorProtocol.Models.ViansRfidCard;

public class RfidCard {


    private int index;
    private String cardNo;
    private String name;
    private String state;

    public RfidCard(ViansRfidCard viansRfidCard) {
        // The vendor index is hex text, so "0A" becomes 10. A null or non-hex index throws
        // NumberFormatException.
        this.index = Integer.parseInt(viansRfidCard.getIndex(), 16);
        this.cardNo = viansRfidCard.getCardNo();
        this.name = viansRfidCard.getName();
        this.state = viansRfidCard.getState();
    }

    public int getIndex() {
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
