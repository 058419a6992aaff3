/*
 * Int codes 0, 1 and 2 for read, write and set-notification actions, kept as plain constants.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

public class BleActionType {
    public static final int READ = 0;
    public static final int WRITE = 1;
    public static final int SET_NOTIFICATION = 2;
}
