/*
 * Maps broadcast intent actions to event kinds. Each constant builds its action name from a fixed
 * package prefix plus its own name, and parse turns a received Intent back into the matching
 * constant.
 */
package com.Renrivo.labs.blescanner.enums;

import android.content.Intent;

public enum BleIntentType {
    SCAN_STARTED(0),
    SCAN_PERIOD(1),
    SCAN_STOPPED(2),
    DEVICE_FOUND(3),
    BLUETOOTH_TURNED_ON(4),
    BLUETOOTH_TURNED_OFF(5),
    SCAN_ERROR(6),
    NOT_DEFINED(7),

    SERVICE_BOUNDED(8),
    SERVICE_CREATED(9),
    SERVICE_ALREADY_BOUNDED(10),
    SERVICE_BOUNDED_ERROR(11),

    SERVICE_STARTED(12),
    SERVICE_ALREADY_STARTED(13),
    SERVICE_STARTED_FAILED(14),

    SERVICE_STOPPED(15),
    SERVICE_STOPPED_FAILED(16),

    REGISTER_RECEIVER_ERROR(17),
    UNREGISTER_RECEIVER_ERROR(18);

    private int numVal;
    private String intentName;

    BleIntentType(int numVal) {
        this.numVal = numVal;
        // Built from the constant's name, so SCAN_STARTED gives
        // "com.renrivo.labs.blescanner.SCAN_STARTED"; renaming a constant changes its action
        // string.
        this.intentName = "com.renrivo.labs.blescanner." + name();
    }

    public int getNumVal() {
        return numVal;
    }

    public String getIntentName() {
        return intentName;
    }

    /**
     * Returns null when the intent or its action is null, and NOT_DEFINED when the action matches
     * no constant; otherwise it compares the action against each constant's name in turn.
     */
    public static BleIntentType parse(Intent intent){
        if (intent == null) {
            return null;
        }
        String intentAction = intent.getAction();

        if (intentAction == null) {
            return null;
        }

        BleIntentType[] intentTypes = values();

        for (BleIntentType intentType : intentTypes) {
            if (intentType.getIntentName() != null
                    && intentType.getIntentName().equals(intentAction)) {
                return intentType;
            }
        }
        return BleIntentType.NOT_DEFINED;
    }
}
