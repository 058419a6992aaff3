package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.mokoplug.MokoplugUtil;

/**
 * Commands of the plug: reads 0x0_, writes 0x8_ (written to the write characteristic, answered on the
 * notify characteristic), notifications 0xC_ (sent by the plug on its own).
 */
public class MokoPlugCmdDefinition {

    /**
     * Status byte in the plug's answer to a write; MokoPlugReadCommand.okResponseReceived() checks
     * it.
     */
    static final byte STATUS_OK = 0x01;
    /**
     * Top two bits 10 mark a write, 00 a read and 11 a notification.
     */
    private static final int WRITE_FLAG = 0x80;

    public static final MokoPlugCmdDefinition getBroadcastName = new MokoPlugCmdDefinition(0x01);
    public static final MokoPlugCmdDefinition getBroadcastInterval = new MokoPlugCmdDefinition(0x02);
    public static final MokoPlugCmdDefinition getState = new MokoPlugCmdDefinition(0x03);
    public static final MokoPlugCmdDefinition getDevicePowerOnStatus = new MokoPlugCmdDefinition(0x04);
    public static final MokoPlugCmdDefinition getLoadStatus = new MokoPlugCmdDefinition(0x05);
    public static final MokoPlugCmdDefinition getCurrentConsumption = new MokoPlugCmdDefinition(0x06);
    public static final MokoPlugCmdDefinition getTotalConsumption = new MokoPlugCmdDefinition(0x07);
    public static final MokoPlugCmdDefinition getCountdownInformation = new MokoPlugCmdDefinition(0x08);
    public static final MokoPlugCmdDefinition getOverloadInformation = new MokoPlugCmdDefinition(0x09);
    public static final MokoPlugCmdDefinition getFirmwareVersion = new MokoPlugCmdDefinition(0x0A);
    public static final MokoPlugCmdDefinition getTotalEnergyConsumptionParameter = new MokoPlugCmdDefinition(0x0B);
    public static final MokoPlugCmdDefinition getElectricConstant = new MokoPlugCmdDefinition(0x0C);

    public static final MokoPlugCmdDefinition setBroadcastName = new MokoPlugCmdDefinition(0x81);
    public static final MokoPlugCmdDefinition setBroadcastInterval = new MokoPlugCmdDefinition(0x82);
    public static final MokoPlugCmdDefinition setState = new MokoPlugCmdDefinition(0x83);
    public static final MokoPlugCmdDefinition setDevicePowerOnStatus = new MokoPlugCmdDefinition(0x84);
    public static final MokoPlugCmdDefinition setTotalEnergyConsumptionParameter = new MokoPlugCmdDefinition(0x85);
    public static final MokoPlugCmdDefinition setOverloadValue = new MokoPlugCmdDefinition(0x86);
    public static final MokoPlugCmdDefinition resetEnergyConsumption = new MokoPlugCmdDefinition(0x87);
    public static final MokoPlugCmdDefinition startCountdown = new MokoPlugCmdDefinition(0x88);
    public static final MokoPlugCmdDefinition factoryReset = new MokoPlugCmdDefinition(0x89);
    public static final MokoPlugCmdDefinition timeSynchronization = new MokoPlugCmdDefinition(0x8A);

    public static final MokoPlugCmdDefinition notifyOnOffStatus = new MokoPlugCmdDefinition(0xC1);
    public static final MokoPlugCmdDefinition notifyLoadDetection = new MokoPlugCmdDefinition(0xC2);
    public static final MokoPlugCmdDefinition notifyOverloadProtection = new MokoPlugCmdDefinition(0xC3);
    public static final MokoPlugCmdDefinition notifyCountdown = new MokoPlugCmdDefinition(0xC4);
    public static final MokoPlugCmdDefinition notifyActiveCurrentAndVoltagePower = new MokoPlugCmdDefinition(0xC5);
    public static final MokoPlugCmdDefinition notifyCurrentEnergyConsumption = new MokoPlugCmdDefinition(0xC6);

    private final byte cmd;

    private MokoPlugCmdDefinition(int cmd) {
        // Narrowed to a signed byte: 0xC1 becomes -63, which still equals a received byte 0xC1.
        this.cmd = (byte) cmd;
    }

    public boolean matches(MokoPlugReadCommand readCommand) {
        // Compares only the first byte (the command code); an empty frame never matches.
        return readCommand != null && readCommand.getData().length > 0 && readCommand.getData()[0] == cmd;
    }

    static boolean isWriteCmd(byte cmd) {
        // Masks the top two bits. 0x83 & 0xC0 = 0x80 is a write; 0xC1 & 0xC0 = 0xC0 and 0x03 &
        // 0xC0 = 0 are not.
        return (cmd & 0xC0) == WRITE_FLAG;
    }

    /**
     * @return the frame |CMD|LEN|DATA| for the write characteristic
     */
    byte[] createFrame(byte[] payload) {
        // payload must not be null.
        byte[] frame = new byte[2 + payload.length];
        frame[0] = cmd;
        // LEN is one byte, so the payload must be at most 255 bytes. setState with {0x01} gives
        // {0x83, 0x01, 0x01}.
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    ParcelUuid getCharacteristicUuid() {
        // Every command, reads included, goes to the same write characteristic.
        return MokoplugUtil.writeCharacteristicDevice;
    }
}
