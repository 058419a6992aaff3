/*
 * Parses a bike lock status frame into flags and values. The received bytes are copied unchanged
 * as the decrypted data and read at fixed offsets. After a two-byte prefix check, byte 2 gives the
 * length, bits of bytes 4 and 5 give the flags, bytes 9 and 10 give the battery voltage, and byte
 * 11 gives a random number.
 */
package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class BikeLockReadCommand extends OmniBleReadCommand {
	private int batVoltage;

	private boolean unlocked;
	private boolean keyVerify;
	private boolean isKeyVerifyPassed;
	private boolean unlockModeBleOnly;
	private boolean antiTheftModeAuto;
	private boolean localKeyExists;
	private boolean instructionResultOk;
	private boolean newCommand;
	private boolean sumVerificationOk;

	private boolean keepKey;

	private int dataLength;
	private byte randomNumber;

	public BikeLockReadCommand(byte lockType, ParcelUuid uuidReadBle, byte[] encryptedData) throws DeviceException {
		super(lockType,uuidReadBle,encryptedData);
		// No decoding takes place here, and the frame must hold at least 12 bytes because byte 11
		// is read.
		this.decryptedData = new byte[encryptedData.length];

		System.arraycopy(encryptedData, 0,  this.decryptedData, 0, encryptedData.length);

		if (this.decryptedData[0] != (byte) 0xAB || this.decryptedData[1] != (byte) 0xDE) {
			throw new DeviceException(
					ProgressErrorType.INVALID_DATA_RECEIVED,
					"invalid prefix bytes received"
			);
		}

		// This is read as a signed byte, so values above 127 become negative.
		dataLength = this.decryptedData[2];

		isKeyVerifyPassed = BaseUtil.bitSet(this.decryptedData[4],0);
		keyVerify = BaseUtil.bitSet(this.decryptedData[4],1);
		keepKey = BaseUtil.bitSet(this.decryptedData[4],2);
		localKeyExists = BaseUtil.bitSet(this.decryptedData[4],3);
		// bit 4 is not evaluated
		instructionResultOk = BaseUtil.bitSet(this.decryptedData[4],5);
		newCommand = BaseUtil.bitSet(this.decryptedData[4],6);
		// The flag is inverted: a cleared bit 7 means the sum check passed.
		sumVerificationOk = !BaseUtil.bitSet(this.decryptedData[4],7);

		// In the byte 5 flags, a cleared bit 0 means unlocked, a cleared bit 2 means BLE-only
		// unlocking, and a set bit 1 means automatic anti-theft mode.
		unlocked = !BaseUtil.bitSet(this.decryptedData[5],0);
		antiTheftModeAuto = BaseUtil.bitSet(this.decryptedData[5],1);
		unlockModeBleOnly = !BaseUtil.bitSet(this.decryptedData[5],2);
		batVoltage = BaseUtil.getUInt(this.decryptedData[10],this.decryptedData[9]);

		randomNumber = this.decryptedData[11];

	}

	public int getBatVoltage() {
		return batVoltage;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public boolean isKeyVerify() {
		return keyVerify;
	}

	public int getDataLength() {
		return dataLength;
	}

	public byte getRandomNumber() {
		return randomNumber;
	}

	public boolean isKeyVerifyPassedOk() {
		return isKeyVerifyPassed;
	}

	public boolean isUnlockModeBleOnly() {
		return unlockModeBleOnly;
	}

	public boolean isAntiTheftModeAuto() {
		return antiTheftModeAuto;
	}

	public boolean isLocalKeyExists() {
		return localKeyExists;
	}

	public boolean isInstructionResultOk() {
		return instructionResultOk;
	}

	public boolean isNewCommand() {
		return newCommand;
	}

	public boolean isSumVerificationOk() {
		return sumVerificationOk;
	}

	public boolean isKeepKey() {
		return keepKey;
	}
}
