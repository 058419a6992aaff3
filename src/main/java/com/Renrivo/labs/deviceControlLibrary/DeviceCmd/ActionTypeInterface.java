/*
 * Declares an empty interface with no methods.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

public interface ActionTypeInterface {
}
