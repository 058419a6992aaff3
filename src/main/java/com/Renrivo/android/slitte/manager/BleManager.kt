/*
 * Binds the activity to BleServerService and forwards BLE server, Wi-Fi scan, Wi-Fi connect and
 * LAN configuration requests to it. bleServer(true) starts the binding. The connection callback
 * then stores the service and initializes it with the callback saved by the latest bleServer call.
 * The other request methods forward only while bleServiceBounded is true; otherwise they do
 * nothing and their callbacks are never invoked. bleServer(false) unbinds and reports a STOPPED
 * status.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.BleCommand
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.Ble.AutostartBleServerService
import com.Renrivo.android.slitte.Ble.BleServerService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.renrivo.utilities.logger.Log

class BleManager(private val activity: Activity) {

    private var mBluetoothLeService: BleServerService? = null
    private var bleServerService: AutostartBleServerService? = null

    private var mBounded: Boolean = false
    private var bleServiceBounded: Boolean = false

    private var bleServerCallback: Callback<Any>? = null
    private var scanBleCallback: Callback<Int>? = null

    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {

        val mIntent = Intent(activity, BleServerService::class.java)
        // Stored before binding so that onServiceConnected can pass it to initialize; each call
        // replaces the previous callback.
        bleServerCallback = callback

        if(enabled) {
            // When the singleton flag is set, the held service is asked for its connected devices
            // instead of binding. The ?. call does nothing if no service reference is held.
            if (SingletonServiceManager.bleServerService) {
                mBluetoothLeService?.sendConnectedDevices(callback)
            } else if(!bleServiceBounded) {
                activity.bindService(mIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE)
            }
        } else {
            // Fields are reset here because unbindService does not trigger onServiceDisconnected,
            // which runs only when a bound service is lost unexpectedly.
            if (bleServiceBounded) {
                mBluetoothLeService = null
                bleServiceBounded = false
                activity.unbindService(mBleServiceConnection)
            }
            // The STOPPED response is sent whether or not a binding existed.
            callback?.let {
                val response = BleServerResponse()
                response.bleStatus = BleServerCall.BleServerStatus.STOPPED.value
                callback.callback(response)
            }
        }
    }

    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        // Without a bound service the request is dropped and the callback is never called.
        if(bleServiceBounded) {
            mBluetoothLeService?.startWifiScan(setupKey, callback)
        }
    }

    fun bleConnectWifi(setupKey: String?, ssid: String?, security: Int, key: String?, username: String?, password: String?, callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?) {

        if(bleServiceBounded) {
            mBluetoothLeService?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
        }
    }

    fun bleSetLanConfig(setupKey: String?, activeDhcp: Boolean, ipAddress: String?, defaultGateway: String?, dnsServer: String?, subnetMask: String?, callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?) {
        if(bleServiceBounded) {

            // Bundles the LAN arguments in the order activeDhcp, ipAddress, defaultGateway,
            // dnsServer, subnetMask.
            val lanConfig = BleCommand.LanConfiguration(activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask)
            mBluetoothLeService?.bleSetLanConfig(setupKey, lanConfig, callback)
        }
    }

    private val mBleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            bleServiceBounded = true
            // The as? cast yields null for any other binder type. In that case the warning below
            // is logged, but bleServiceBounded stays true.
            mBluetoothLeService = (iBinder as? BleServerService.LocalBinder)?.service
            if (mBluetoothLeService == null || !mBluetoothLeService!!.initialize(activity, bleServerCallback)) {
                Log.w("BleScanService", "Unable to initialize Bluetooth")
            }
        }

        // Clearing the flag makes the forwarding methods ignore requests until the service
        // connects again.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
            bleServiceBounded = false
        }
    }
}
