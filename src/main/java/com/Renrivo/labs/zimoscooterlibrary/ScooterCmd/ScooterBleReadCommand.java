package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

public class ScooterBleReadCommand extends ScooterBleCommand {

    /**
     * Create command from encrypted data
     */
    public ScooterBleReadCommand(byte[] encryptedData) throws DeviceException {
        super(encryptedData);
    }

    /**
     * checks if this command is a token command.
     * In this case the first 4 bytes are a token received from the device.
     */
    public boolean isAquireToken()
    {
        ScooterBleWriteCommand command = ScooterBleWriteCommand.getAquireTokenCommand();
        // Matches the header and cmd of the token-acquire write command. It also requires at least
        // tokenLength (4) data bytes, so the token can be read from data[0] to data[3].
        return this.h1 == command.h1 && this.h2 == command.h2 && this.cmd == command.cmd && this.len >= tokenLength;
    }
}
