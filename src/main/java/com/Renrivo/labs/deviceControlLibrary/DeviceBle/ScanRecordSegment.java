package com.renrivo.labs.deviceControlLibrary.DeviceBle;

/**
 * One length-prefixed segment (length, type, payload) of a BLE advertisement.
 */
public class ScanRecordSegment {
    private final int length;
    private final byte type;
    private final byte[] value;

    /**
     * The array is kept as passed, so the caller's later changes show through getValue().
     */
    public ScanRecordSegment(int length, byte type, byte[] value) {
        this.length = length;
        this.type = type;
        this.value = value;
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
