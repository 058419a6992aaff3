/*
 * Declares an empty public class with no fields or methods.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

public class BleReadCommand {
}
