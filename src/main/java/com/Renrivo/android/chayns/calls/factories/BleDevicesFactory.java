/*
 * Declares calls that drive Bluetooth LE hardware such as scooters, locks, beacons, bikes, plugs
 * and heaters. Every method returns void, and all but detectBeacons report through a Callback,
 * usually typed with a result class nested in the matching call class. Some methods name their
 * target with a booking object, while the lock, bike and plug calls take long lists of flat
 * parameters. Parameter order is not uniform: some methods put the callback first, others last.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall;
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall;
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoGetDataCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoScooterRequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoSendActionCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ZimoScooterBooking;

/**
 * This interface represents every call that works with ble devices
 */
public interface BleDevicesFactory {

	/**
	 * The only method in this interface without a callback; beacon ids, timeout and cancel flag
	 * are passed together with the notification title and text.
	 */
	void detectBeacons(String[] beaconIds, int timeout, boolean cancel, String notificationTitle, String notificationText);

	/**
	 * Takes a booking, an array of action names and a primitive saveData flag, and answers through
	 * ZimoDataResult.
	 */
	void getZimoData(ZimoScooterBooking booking, String[] actions, boolean saveData, Callback<ZimoGetDataCall.ZimoDataResult> callback);

	/**
	 * Sends exactly one action enum value per call for the given booking.
	 */
	void sendZimoAction(ZimoScooterBooking booking, ZimoSendActionCall.ZimoScooterActions action, Callback<ZimoSendActionCall.ZimoActionResult> callback);

	/**
	 * Takes nothing but the callback, which receives the permission result.
	 */
	void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback);

	/**
	 * Same shape as getZimoData, but with its own booking and result types.
	 */
	void getIWeechData(IWeechDataCall.IWeechBooking booking, String[] actions, boolean saveData, Callback<IWeechDataCall.IWeechDataResult> callback);

	/**
	 * One action enum value per call, as in sendZimoAction.
	 */
	void sendIWeechAction(IWeechSendActionCall.IWeechBooking booking, IWeechSendActionCall.IWeechActions action, Callback<IWeechSendActionCall.IWeechActionResult> callback);

	/**
	 * Callback comes first here, unlike the booking-based calls above.
	 */
	void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String callingCode, String lockId, String lockName);

	/**
	 * Callback first; setMajorMinor and searchBeacon are primitive flags, so they always carry a
	 * value.
	 */
	void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean setMajorMinor, String mac, String serialNumber, boolean searchBeacon, String regionCode);

	/**
	 * Its result type is BleLockActionCall.BleLockActionResult, shared with sendBleLockAction,
	 * while UpdateCard comes from BleLockActionCallV2. The boxed Boolean and Integer parameters
	 * may be null, whereas the primitive flags always hold true or false.
	 */
	void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int deviceType, int multiSearchType, String lockId, String lockName, boolean setUnlockKey, boolean unlock, boolean disconnect, String remoteAuthToken, Boolean autoUnlockOnLowBattery, boolean getStatus, boolean ignoreOfflineActionsEnabled, Boolean getCardList, Boolean startCardPairing, BleLockActionCallV2.UpdateCard updateCard, Integer deleteCardIndex, Boolean deleteAllCards, Boolean getOpenLockHistory);

	/**
	 * Object-based lock call whose result type is the same as sendBleLockActionV2's.
	 */
	void sendBleLockAction(BleLockActionCall.BleLockSettings settings, BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions action, Callback<BleLockActionCall.BleLockActionResult> callback);

	/**
	 * Booking plus a single action enum, answered with PsLockActionResult.
	 */
	void sendPsLockAction(PsLockActionCall.PsLockBooking booking, PsLockActionCall.PsLockActions action, Callback<PsLockActionCall.PsLockActionResult> callback);

	/**
	 * Callback first; the beacon is given by MAC plus major and minor ids, all as primitives.
	 */
	void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String mac, int majorId, int minorId, int scanDuration, int newTxPower);

	/**
	 * Addresses the device by a string address and reports through a plain Integer callback rather
	 * than a nested result class.
	 */
	void sendRideDeviceAction(String address, RideDeviceActionCall.RideDeviceActions action, Callback<Integer> callback);

	/**
	 * Callback first; the boxed setters such as unlock, lightMode and powerMode may be null, while
	 * every get flag, disconnect and qa are primitives. requestBody is an untyped Object.
	 */
	void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int authType, Integer multiSearchBikeType, String bikeId, Boolean unlock, Integer lightMode, Integer powerMode, Boolean alarmEnabled, Boolean setSleepMode, boolean getUnlocked, boolean getLightMode, boolean getPowerMode, boolean getMainBatteryInfo, boolean getSubBatteryInfo, boolean getDistance, boolean getFirmwareInfo, boolean getAlarmInfo, boolean getModuleState, boolean disconnect, boolean qa, Object requestBody);

	/**
	 * setSwitchState, setSwitchStateAfterBoot and countdownTime are boxed and may be null;
	 * getPowerConsumption and disconnect are primitive.
	 */
	void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking booking, String validateBookingUrl, Boolean setSwitchState, Integer setSwitchStateAfterBoot, Integer countdownTime, boolean getPowerConsumption, boolean disconnect);

	/**
	 * Takes the whole HeaterControlCall object instead of separate parameters.
	 */
	void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback);

	/**
	 * Takes an array of bookings alongside a single Settings object.
	 */
	void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] bookings, StoreIWeechBookingCall.Settings settings, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback);
}
