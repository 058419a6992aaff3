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

	void detectBeacons(String[] uuids, int manufacturer, boolean selectNearest, String major, String minor);

	void getZimoData(ZimoScooterBooking booking, String[] actions, boolean saveData, Callback<ZimoGetDataCall.ZimoDataResult> callback);

	void sendZimoAction(ZimoScooterBooking booking, ZimoSendActionCall.ZimoScooterActions action, Callback<ZimoSendActionCall.ZimoActionResult> callback);

	void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback);

	void getIWeechData(IWeechDataCall.IWeechBooking booking, String[] actions, boolean saveData, Callback<IWeechDataCall.IWeechDataResult> callback);

	void sendIWeechAction(IWeechSendActionCall.IWeechBooking booking, IWeechSendActionCall.IWeechActions action, Callback<IWeechSendActionCall.IWeechActionResult> callback);

	void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String lockCode, String lockText, String lockId);

	void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean addKeyFob, String sn, String mac, boolean enableRelay, String checksum);

	void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int bookingId, int action, String sn, String checksum, boolean filterOurLocks, boolean forceManual, boolean silent, String bleDeviceName, Boolean useTimestamp, boolean doReversion, boolean switchState, Boolean startWorkJob, Boolean ignoreMessages, BleLockActionCallV2.UpdateCard updateCard, Integer batteryLockStatus, Boolean upload, Boolean hasCurrency);

	void sendBleLockAction(BleLockActionCall.BleLockSettings settings, BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions action, Callback<BleLockActionCall.BleLockActionResult> callback);

	void sendPsLockAction(PsLockActionCall.PsLockBooking booking, PsLockActionCall.PsLockActions action, Callback<PsLockActionCall.PsLockActionResult> callback);

	void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String beacons, int defaultPower, int state0, int state1, int state2);

	void sendRideDeviceAction(String serialNumber, RideDeviceActionCall.RideDeviceActions action, Callback<Integer> callback);

	void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int action, Integer returnType, String fce, Boolean red, Integer value0, Integer value1, Boolean flag0, Boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, Object peripheralInfo);

	void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking booking, String action, Boolean red, Integer fce, Integer value1, boolean value2, boolean value3);

	void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback);

	void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] iWeechBookingObj, StoreIWeechBookingCall.Settings iWeechRequestPinSettings, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback);
}
