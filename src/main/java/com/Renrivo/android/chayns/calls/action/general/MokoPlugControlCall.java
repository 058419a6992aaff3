/*
 * Forwards a Moko plug control request from the web page to the host's call interface and reports
 * each result back through a named JavaScript callback. The call method hands the booking, the
 * validation URL, the switch settings, the countdown time and the power-consumption and disconnect
 * flags to mokoPlugControl, together with a Callback. Each MokoPlugControlResult the host delivers
 * is passed to injectJavascript under the callback name. MokoPlugControlResult collects
 * MokoPlugInfo entries for each plug, a numeric progress stage and an optional MokoPlugException.
 * MokoPlugBooking carries the booking data that the host reads.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class MokoPlugControlCall extends BaseChaynsCall {

	@JSONRequired
	private String             callback;
	private MokoPlugBooking    booking;
	private String             validateBookingUrl;
	private Boolean            setSwitchState;
	private Integer            setSwitchStateAfterBoot;
	private Integer            countdownTime;
	private boolean            getPowerConsumption;
	private boolean            disconnect;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// The arguments must follow mokoPlugControl's parameter order. getPowerConsumption and
		// disconnect are primitives, so they are false when not set, while the boxed values can be
		// null.
		_requestHandler.getCallInterface().mokoPlugControl(new Callback<MokoPlugControlResult>() {
			@Override
			public void callback(final MokoPlugControlResult result) {
				// Runs for every result the host delivers and injects it unchanged under the
				// callback name; nothing here filters by progress type.
				injectJavascript(_requestHandler, callback, result);
			}
		}, booking, validateBookingUrl, setSwitchState, setSwitchStateAfterBoot, countdownTime, getPowerConsumption, disconnect);
	}

	public static class MokoPlugControlResult {
		/**
		 * The list starts empty rather than null, so addMokoPlugInfo can append without a check.
		 * setMokoPlugInfos can replace it with any list, including null.
		 */
		private ArrayList<MokoPlugInfo>     mokoPlugInfos = new ArrayList<>();
		/**
		 * Stores the int value of a ProgressType rather than the enum, so CONNECTED is held as 4
		 * and COMMAND_FINISHED as 100. It stays null until a stage is set.
		 */
		private Integer                     progressType;
		private MokoPlugException exception;

		public void addMokoPlugInfo(final MokoPlugInfo info) {
			this.mokoPlugInfos.add(info);
		}

		/**
		 * Empties only the current list; progressType and exception keep their values. If
		 * setMokoPlugInfos installed an outside list, that same list is cleared.
		 */
		public void reset() {
			this.mokoPlugInfos.clear();
		}

		public ArrayList<MokoPlugInfo> getMokoPlugInfos() {
			return this.mokoPlugInfos;
		}

		public void setMokoPlugInfos(final ArrayList<MokoPlugInfo> mokoPlugInfos) {
			this.mokoPlugInfos = mokoPlugInfos;
		}

		public Integer getProgressType() {
			return this.progressType;
		}

		/**
		 * The argument must be non-null, because getValue is called on it.
		 */
		public void setProgressType(final ProgressType type) {
			this.progressType = type.getValue();
		}

		public MokoPlugException getException() {
			return this.exception;
		}

		/**
		 * A non-null exception also sets progressType to ERROR (0). Passing null clears the
		 * exception but leaves the previous stage in place.
		 */
		public void setException(final MokoPlugException exception) {
			this.exception = exception;
			if(exception != null) {
				setProgressType(ProgressType.ERROR);
			}
		}

		/**
		 * Stage codes are explicit values, not ordinals: 0 to 4 for the steps in order, then 100
		 * for COMMAND_FINISHED.
		 */
		public enum ProgressType {
			ERROR(0),
			SEARCHING(1),
			FOUND(2),
			CONNECTING(3),
			CONNECTED(4),
			COMMAND_FINISHED(100);

			private int value;

			ProgressType(final int value) {
				this.value = value;
			}

			public int getValue() {
				return this.value;
			}
		}

		/**
		 * Type and message are stored exactly as passed; neither is checked.
		 */
		public static class MokoPlugException {
			private Integer type;
			private String  message;

			public MokoPlugException(final Integer type, final String message) {
				this.type = type;
				this.message = message;
			}

			public Integer getType() {
				return this.type;
			}

			public String getMessage() {
				return this.message;
			}
		}

		/**
		 * Holds a snapshot of one plug. Every field is boxed, so any reading the host did not
		 * supply stays null.
		 */
		public static class MokoPlugInfo {
			private String  mac;
			private String  name;
			private Boolean bleConnected;
			private Boolean switchState;
			private Integer switchStateAfterBoot;
			private Double  current;
			private Double  voltage;
			private Double  consumption;
			private Boolean overloadState;
			private CountdownInformation countdown;

			public String getMac() {
				return this.mac;
			}

			public void setMac(final String mac) {
				this.mac = mac;
			}

			public String getName() {
				return this.name;
			}

			public void setName(final String name) {
				this.name = name;
			}

			public Boolean getBleConnected() {
				return this.bleConnected;
			}

			public void setBleConnected(final Boolean bleConnected) {
				this.bleConnected = bleConnected;
			}

			public Boolean getSwitchState() {
				return this.switchState;
			}

			public void setSwitchState(final Boolean switchState) {
				this.switchState = switchState;
			}

			public Integer getSwitchStateAfterBoot() {
				return this.switchStateAfterBoot;
			}

			public void setSwitchStateAfterBoot(final Integer switchStateAfterBoot) {
				this.switchStateAfterBoot = switchStateAfterBoot;
			}

			public Double getCurrent() {
				return this.current;
			}

			public void setCurrent(final Double current) {
				this.current = current;
			}

			public Double getVoltage() {
				return this.voltage;
			}

			public void setVoltage(final Double voltage) {
				this.voltage = voltage;
			}

			public Double getConsumption() {
				return this.consumption;
			}

			public void setConsumption(final Double consumption) {
				this.consumption = consumption;
			}

			public Boolean getOverloadState() {
				return this.overloadState;
			}

			public void setOverloadState(final Boolean overloadState) {
				this.overloadState = overloadState;
			}

			public CountdownInformation getCountdown() {
				return this.countdown;
			}

			public void setCountdown(final CountdownInformation countdown) {
				this.countdown = countdown;
			}
		}

		/**
		 * Enabled, value and remaining are boxed and stay null unless they are set.
		 */
		public static class CountdownInformation {
			private Boolean enabled;
			private Integer value;
			private Integer remaining;

			public Boolean getEnabled() {
				return this.enabled;
			}

			public void setEnabled(final Boolean enabled) {
				this.enabled = enabled;
			}

			public Integer getValue() {
				return this.value;
			}

			public void setValue(final Integer value) {
				this.value = value;
			}

			public Integer getRemaining() {
				return this.remaining;
			}

			public void setRemaining(final Integer remaining) {
				this.remaining = remaining;
			}
		}
	}

	/**
	 * Read-only booking data passed to mokoPlugControl; the class has no setters and no
	 * constructor of its own.
	 */
	public static class MokoPlugBooking {

		private String id;

		/**
		 * The timestamps are primitive longs, so they read 0 when no value was assigned.
		 */
		private long   beginTimestampMs;
		private long   endTimestampMs;
		private String deviceMac;
		private String deviceName;

		public String getId() {
			return this.id;
		}

		public long getBeginTimestampMs() {
			return this.beginTimestampMs;
		}

		public long getEndTimestampMs() {
			return this.endTimestampMs;
		}

		public String getDeviceMac() {
			return this.deviceMac;
		}

		public String getDeviceName() {
			return this.deviceName;
		}
	}

}
