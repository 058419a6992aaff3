/*
 * Gathers twenty-seven interfaces into one type, so that one object can be passed wherever any of
 * them is expected. Most of them are call-factory types; one is a nested interface of a payment
 * call class. It declares no members of its own, so everything an implementer must provide comes
 * from the parents. Adding or removing a parent here changes what every implementing class has to
 * supply.
 */
package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.payment.PaylevenPaymentCall;
import com.Renrivo.android.chayns.calls.factories.ARFactory;
import com.Renrivo.android.chayns.calls.factories.AudioFactory;
import com.Renrivo.android.chayns.calls.factories.BarforceFactory;
import com.Renrivo.android.chayns.calls.factories.BatteryFactory;
import com.Renrivo.android.chayns.calls.factories.BeaconFactory;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.CameraRecorderFactory;
import com.Renrivo.android.chayns.calls.factories.CompassFactory;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.chayns.calls.factories.DeviceFactory;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.chayns.calls.factories.FTLFactory;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.chayns.calls.factories.OtaFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.chayns.calls.factories.SpotifyFactory;
import com.Renrivo.android.chayns.calls.factories.SumupPaymentFactory;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;

/**
 * An implementing class must supply every abstract method from all parents. A method with the same
 * signature in two parents merges into one. The same signature with clashing return types, or two
 * conflicting default methods, stops compilation until resolved.
 */
public interface All extends BluetoothFactory, BeaconFactory, UIFactory, DialogFactory, UiActionFactory,
        AudioFactory, DataFactory, LoginFactory, NFCFactory, TappFactory, QRCodeFactory,
        OtaFactory, FlicFactory, CameraRecorderFactory, NetworkFactory,
        GeoLocationFactory, FTLFactory, PaylevenPaymentCall.IPayleven, BatteryFactory,
        DeviceFactory, SumupPaymentFactory, BarforceFactory, PaymentFactory, SpotifyFactory, BleDevicesFactory, ARFactory, CompassFactory {
}
