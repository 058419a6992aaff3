/*
 * Sends a Bluetooth lock command, built from a booking, connection settings and a set of actions,
 * to the call interface. Each BleLockActionResult the interface reports is sent to the JavaScript
 * callback. The nested classes only carry data. BleLockBooking, BleLockSettings and BleLockActions
 * are inputs that expose getters only. BleLockActionResult carries progress, lock states and an
 * optional error back out. BleLockInfos, RfidCardInfo and UnlockHistoryEntry describe one lock,
 * one card and one log entry. BleLockActionCallV2 reuses BleLockActionResult.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;
import java.util.List;

public class BleLockActionCall extends BaseChaynsCall {
	@JSONRequired private BleLockBooking booking;
	@JSONRequired private BleLockSettings settings;
	@JSONRequired private BleLockActions actions;
	@JSONRequired private String callback;

	@Override public void call(final BaseCallsInterface requestHandler) {
		All callInterface = requestHandler.getCallInterface();
		Callback<BleLockActionResult> _callbackObject = new Callback<BleLockActionResult>() {
			@Override public void callback(BleLockActionResult actionResult) {
				injectJavascript(requestHandler, callback, actionResult);
			}
		};
		// The interface takes settings before booking, which is not the order the fields are
		// declared in; keep this order when changing the signature.
		callInterface.sendBleLockAction(settings, booking, actions, _callbackObject);
	}

	/**
	 * Mutable holder for the state of one lock, filled through its setters. Every field is a
	 * wrapper type, so an unset value stays null and can be told apart from false or zero.
	 */
	public static class BleLockInfos {
		private String lockName;
		private String lockId;
		private Boolean authOk;
		private Boolean unlocked;
		/**
		 * Byte is signed, so a battery value read from raw data above 127 appears here as a
		 * negative number.
		 */
		private Byte batVal;
		private Integer batVoltage;
		private Boolean thingLocked;
		private Byte vendorLockType;
		private Integer errorCode;
		private Boolean autoUnlockOnLowBattery;
		private String firmwareVersion;
		private Byte revision;
		private Boolean unlockModeBleOnly;
		private Boolean antiTheftModeAuto;
		private Integer unlockDuration;
		private Boolean pairingMode;
		/**
		 * Both lists are kept by reference; the setters and getters pass the same list object in
		 * and out.
		 */
		private List<RfidCardInfo> cardList;
		private List<UnlockHistoryEntry> openedLockLog;

		public Boolean getAuthOk() {
			return authOk;
		}

		public Boolean getUnlocked() {
			return unlocked;
		}

		public Byte getBatVal() {
			return batVal;
		}

		public Integer getBatVoltage() {
			return batVoltage;
		}

		public Byte getVendorLockType() {
			return vendorLockType;
		}

		public Integer getErrorCode() {
			return errorCode;
		}

		public Boolean getAutoUnlockOnLowBattery() {
			return autoUnlockOnLowBattery;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		public Byte getRevision() {
			return revision;
		}

		public Boolean getUnlockModeBleOnly() {
			return unlockModeBleOnly;
		}

		public Boolean getAntiTheftModeAuto() {
			return antiTheftModeAuto;
		}

		public String getLockName() {
			return lockName;
		}

		public String getLockId() {
			return lockId;
		}

		public Boolean getThingLocked() {
			return thingLocked;
		}

		public void setLockName(String lockName) {
			this.lockName = lockName;
		}

		public void setLockId(String lockId) {
			this.lockId = lockId;
		}

		public void setAuthOk(Boolean authOk) {
			this.authOk = authOk;
		}

		public void setUnlocked(Boolean unlocked) {
			this.unlocked = unlocked;
		}

		public void setBatVal(Byte batVal) {
			this.batVal = batVal;
		}

		public void setBatVoltage(Integer batVoltage) {
			this.batVoltage = batVoltage;
		}

		public void setThingLocked(Boolean thingLocked) {
			this.thingLocked = thingLocked;
		}

		public void setVendorLockType(Byte vendorLockType) {
			this.vendorLockType = vendorLockType;
		}

		public void setErrorCode(Integer errorCode) {
			this.errorCode = errorCode;
		}

		public void setAutoUnlockOnLowBattery(Boolean autoUnlockOnLowBattery) {
			this.autoUnlockOnLowBattery = autoUnlockOnLowBattery;
		}

		public void setRevision(Byte revision) {
			this.revision = revision;
		}

		public void setUnlockModeBleOnly(Boolean unlockModeBleOnly) {
			this.unlockModeBleOnly = unlockModeBleOnly;
		}

		public void setAntiTheftModeAuto(Boolean antiTheftModeAuto) {
			this.antiTheftModeAuto = antiTheftModeAuto;
		}

		public void setFirmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
		}

		public Integer getUnlockDuration() {
			return unlockDuration;
		}

		public void setUnlockDuration(Integer unlockDuration) {
			this.unlockDuration = unlockDuration;
		}

		public Boolean getPairingMode() {
			return pairingMode;
		}

		public void setPairingMode(Boolean pairingMode) {
			this.pairingMode = pairingMode;
		}

		public List<RfidCardInfo> getCardList() {
			return cardList;
		}

		public void setCardList(List<RfidCardInfo> cardList) {
			this.cardList = cardList;
		}

		public List<UnlockHistoryEntry> getOpenedLockLog() {
			return openedLockLog;
		}

		public void setOpenedLockLog(List<UnlockHistoryEntry> openedLockLog) {
			this.openedLockLog = openedLockLog;
		}
	}

	/**
	 * Fixed once built. The date is kept as a String exactly as given, with no parsing.
	 */
	public static class UnlockHistoryEntry {

		private String date;
		private String name;

		public UnlockHistoryEntry(String date, String name) {
			this.date = date;
			this.name = name;
		}

		public String getDate() {
			return date;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Fixed once built. index is a plain int, while cardNo and state are free strings with no
	 * checks.
	 */
	public static class RfidCardInfo {
		private int index;
		private String cardNo;
		private String name;
		private String state;

		public RfidCardInfo(int index, String cardNo, String name, String state) {
			this.index = index;
			this.cardNo = cardNo;
			this.name = name;
			this.state = state;
		}

		public int getIndex() {
			return index;
		}

		public String getCardNo() {
			return cardNo;
		}

		public String getName() {
			return name;
		}

		public String getState() {
			return state;
		}
	}

	/**
	 * Progress and outcome of a lock command. The same type is returned for intermediate steps and
	 * for the final result, told apart by progressType.
	 */
	public static class BleLockActionResult {

		/**
		 * Final, so the list reference is set once in the constructor; the list itself can still
		 * be changed by anyone holding it.
		 */
		private final ArrayList<BleLockInfos> lockInfos;
		private Boolean bleConnected;
		private Integer progressType;
		private BleLockException lockException;

		/**
		 * Each constant has an explicit value, so the numbers sent out do not depend on
		 * declaration order.
		 */
		public enum ProgressType {
			ERROR(0),
			SEARCHING(1),
			FOUND(2),
			CONNECTING(3),
			CONNECTED(4),
			COMMAND_EXECUTED(5);
			private int value;

			ProgressType(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}

		public BleLockActionResult(ArrayList<BleLockInfos> lockInfos,
								   Boolean bleConnected,
								   BleLockActionResult.ProgressType progressType,
								   BleLockException lockException) {
			this.lockInfos = lockInfos;
			this.bleConnected = bleConnected;
			// Only the number is stored, so CONNECTED becomes 4 in the output. A null progressType
			// throws NullPointerException here.
			this.progressType = progressType.getValue();
			this.lockException = lockException;
		}

		public ArrayList<BleLockInfos> getLockInfos() {
			return lockInfos;
		}

		public Boolean getBleConnected() {
			return bleConnected;
		}

		public Integer getProgressType() {
			return progressType;
		}

		public BleLockException getLockException() {
			return lockException;
		}

		/**
		 * Plain data, not a Throwable: it is sent to the page, never thrown. exceptionType is a
		 * numeric code passed through unchanged.
		 */
		public static class BleLockException {
			private Integer exceptionType;
			private String message;

			public BleLockException(Integer exceptionType, String message) {
				this.exceptionType = exceptionType;
				this.message = message;
			}

			public Integer getExceptionType() {
				return exceptionType;
			}

			public String getMessage() {
				return message;
			}
		}
	}

	/**
	 * Only bleAuthPassword is marked required. Every other action is a wrapper or String that
	 * stays null when the request leaves it out.
	 */
	public static class BleLockActions {
		@JSONRequired private String bleAuthPassword;
		private Boolean unlock;
		private Boolean disconnect;
		private String newBleAuthPassword;
		private String bleAdminKey;
		private String newBleAdminKey;
		private Integer newUnlockTime;
		private String newBleName;
		private Boolean setHardwareButtonActive;
		private Boolean setAutoUnlockOnLowBattery;
		private Boolean requestStatus;

		public String getBleAuthPassword() {
			return bleAuthPassword;
		}

		public Boolean getUnlock() {
			return unlock;
		}

		public Boolean getDisconnect() {
			return disconnect;
		}

		public String getNewBleAuthPassword() {
			return newBleAuthPassword;
		}

		public String getBleAdminKey() {
			return bleAdminKey;
		}

		public String getNewBleAdminKey() {
			return newBleAdminKey;
		}

		public Integer getNewUnlockTime() {
			return newUnlockTime;
		}

		public String getNewBleName() {
			return newBleName;
		}

		public Boolean getSetHardwareButtonActive() {
			return setHardwareButtonActive;
		}

		public Boolean getSetAutoUnlockOnLowBattery() {
			return setAutoUnlockOnLowBattery;
		}

		public Boolean getRequestStatus() {
			return requestStatus;
		}
	}

	/**
	 * The two timestamps are primitive longs, so if the request leaves them out they read as 0
	 * rather than null.
	 */
	public static class BleLockBooking {
		private String id;
		private Integer lockType;
		private String lockId;
		private String lockName;
		private long beginTimestampMs;
		private long endTimestampMs;

		public String getId() {
			return id;
		}

		public Integer getLockType() {
			return lockType;
		}

		public String getLockId() {
			return lockId;
		}

		public String getLockName() {
			return lockName;
		}

		public long getBeginTimestampMs() {
			return beginTimestampMs;
		}

		public long getEndTimestampMs() {
			return endTimestampMs;
		}
	}

	/**
	 * Every setting is a wrapper or String, so null means "not given" and the interface chooses
	 * what to do in that case.
	 */
	public static class BleLockSettings {
		private Boolean forceAuthRequest;
		private Integer onlineAuthTimeoutMs;
		private Integer matchMode;
		private Integer scanMode;
		private Integer scanTimeoutMs;
		private Integer connectTimeoutMs;
		private Integer actionTimeoutMs;
		private Integer actionPauseMs;
		private Integer maxCommandQueueSize;
		private String validateBookingUrl;


		public Boolean getForceAuthRequest() {
			return forceAuthRequest;
		}

		public Integer getOnlineAuthTimeoutMs() {
			return onlineAuthTimeoutMs;
		}

		public Integer getMatchMode() {
			return matchMode;
		}

		public Integer getScanMode() {
			return scanMode;
		}

		public Integer getScanTimeoutMs() {
			return scanTimeoutMs;
		}

		public Integer getConnectTimeoutMs() {
			return connectTimeoutMs;
		}

		public Integer getActionTimeoutMs() {
			return actionTimeoutMs;
		}

		public Integer getActionPauseMs() {
			return actionPauseMs;
		}

		public Integer getMaxCommandQueueSize() {
			return maxCommandQueueSize;
		}

		public String getValidateBookingUrl() {
			return validateBookingUrl;
		}
	}
}
