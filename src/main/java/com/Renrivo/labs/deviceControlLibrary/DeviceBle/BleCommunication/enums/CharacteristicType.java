/*
 * Five int constants numbered 0 to 4 under short names, kept as static finals so they can be
 * stored and compared as plain ints.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

public class CharacteristicType {
    public static final int R = 0;
    public static final int RW = 1;
    public static final int W = 2;
    public static final int N = 3;
    public static final int RN = 4;
}
