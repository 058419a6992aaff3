/*
 * Sends an OTA command, a vehicle booking and optional settings to the host, and injects every
 * OtaCommandResult the host reports under the callback name. OtaSettings, OtaConfig and
 * OtaVehicleBooking only expose getters, so their values are filled from outside this class and
 * read by the host. CallbackReturnTypes lists the stage codes 0 to 22.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class OtaSendCommandCall extends BaseChaynsCall {

	@JSONRequired
	Integer          command;
	@JSONRequired
	OtaVehicleBooking vehicleBooking;
	@JSONOptionalRequired
	OtaSettings       settings;
	@JSONRequired
	private String   callback;

	/**
	 * The values are explicit and match declaration order, from SdkServiceInitialized at 0 to
	 * ResetSDK at 22, so any new entry needs its own number.
	 */
	public enum CallbackReturnTypes {
		SdkServiceInitialized(0), SdkAuthenticated(1),
		KeyCreated(2), KeyEnabled(3),
		ScanStarted(4), VehicleFound(5),
		Connecting(6), Connected(7),
		CommandSent(8), CommandExecuted(9),
		CommandPerformed(10), VehicleDataUpdated(11),
		VehicleDataSync(12), ScanStopped(13),
		Disconnecting(14), Disconnected(15),
		KeyEnded(16), HttpError(17),
		BleError(18), ChaynsUserAuthenticated(19),
		ExecutionFinished(20), GetCurrentVehicle(21),
		ResetSDK(22);

		private int value;

		CallbackReturnTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// A null command skips the host call entirely; vehicleBooking and settings are passed on
		// even when they are null.
		if(command != null) {
			_requestHandler.getCallInterface().executeOtaCommand(command, vehicleBooking, settings, new Callback<OtaCommandResult>() {
				@Override
				public void callback(final OtaCommandResult result) {
					injectJavascript(_requestHandler, callback, result);
				}
			});
		}
	}

	/**
	 * This is a non-static inner class, so each instance belongs to an OtaSendCommandCall
	 * instance. The boxed timeouts read null when unset, and the two booleans read false.
	 */
	public class OtaSettings {

		private Long      scanTimeoutMs;
		private Long      connectTimeoutMs;
		private boolean   showNotificationIconOnConnected;
		private boolean   requestVehicleData;
		private OtaConfig sdkConfig;

		public Long getScanTimeoutMs() {
			return this.scanTimeoutMs;
		}

		public Long getConnectTimeoutMs() {
			return this.connectTimeoutMs;
		}

		public boolean isShowNotificationIconOnConnected() {
			return this.showNotificationIconOnConnected;
		}

		public boolean isRequestVehicleData() {
			return this.requestVehicleData;
		}

		public OtaConfig getSdkConfig() {
			return this.sdkConfig;
		}
	}

	/**
	 * Every field is boxed, so each getter can return null when no value was set.
	 */
	public class OtaConfig {

		private Boolean productionEnvironment;
		private String  authenticateSdkUrl;
		private String  validateBookingUrl;
		private Integer connectTimeoutSec;
		private Integer readTimeoutSec;
		private Integer maxSizeCommandQueue;

		public Boolean getProductionEnvironment() {
			return this.productionEnvironment;
		}

		public String getAuthenticateSdkUrl() {
			return this.authenticateSdkUrl;
		}

		public String getValidateBookingUrl() {
			return this.validateBookingUrl;
		}

		public Integer getConnectTimeoutSec() {
			return this.connectTimeoutSec;
		}

		public Integer getReadTimeoutSec() {
			return this.readTimeoutSec;
		}

		public Integer getMaxSizeCommandQueue() {
			return this.maxSizeCommandQueue;
		}

	}

	/**
	 * The timestamps here are boxed Long values, unlike the primitive long in MokoPlugBooking, so
	 * a missing begin or end reads null rather than 0.
	 */
	public class OtaVehicleBooking {

		private Long vehicleId;
		private Long beginTimestampMs;
		private Long endTimestampMs;
		private String  id;

		public Long getVehicleId() {
			return this.vehicleId;
		}

		public Long getBeginTimestampMs() {
			return this.beginTimestampMs;
		}

		public Long getEndTimestampMs() {
			return this.endTimestampMs;
		}

		public String getId() {
			return this.id;
		}
	}

	/**
	 * Stores the command, the returned data and the callback type exactly as passed; none of them
	 * is checked.
	 */
	public static class OtaCommandResult {
		private Object returnedData;
		private Integer command;
		private Integer callbackType;

		public OtaCommandResult(final Integer command, final Object returnedData, final Integer callbackType) {
			this.returnedData = returnedData;
			this.command = command;
			this.callbackType = callbackType;
		}
	}
}
