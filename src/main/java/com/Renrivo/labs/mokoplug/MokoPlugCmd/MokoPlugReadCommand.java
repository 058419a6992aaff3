package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import java.util.Arrays;

public class MokoPlugReadCommand extends MokoplugBleCommand {

    public MokoPlugReadCommand(ParcelUuid characteristicUuid, byte[] data) {
        super(characteristicUuid, data);
    }

    /**
     * @return the payload of the frame
     */
    public byte[] getByteData() {
        // A frame without both the CMD and LEN bytes yields an empty payload.
        if (data.length < 2) {
            return new byte[0];
        }
        // LEN is read unsigned, and a frame shorter than LEN claims is cut at its end: {0x06, 4,
        // a, b} gives {a, b}.
        return Arrays.copyOfRange(data, 2, Math.min(data.length, 2 + (data[1] & 0xFF)));
    }

    /**
     * @return null if received is no answer to the written command, else whether the plug answered ok
     * (the answer to a read carries the value, the answer to a write the status byte 0x01)
     */
    public static Boolean okResponseReceived(byte[] rawBleCommand, byte[] received) {
        // null when there is nothing to compare or when the answer's command byte differs from the
        // one written.
        if (rawBleCommand == null || rawBleCommand.length < 2 || received == null || received.length < 2 || received[0] != rawBleCommand[0]) {
            return null;
        }
        if (!MokoPlugCmdDefinition.isWriteCmd(rawBleCommand[0])) {
            return true;
        }
        // A write's answer must carry the status byte after CMD and LEN: {0x83, 0x01, 0x01} is ok.
        return received.length > 2 && received[2] == MokoPlugCmdDefinition.STATUS_OK;
    }
}
