/*
 * Opens web pages for setting up a new device or a beacon, but only after the user grants
 * Bluetooth and location permission. Each public entry point reads a permission hint text from the
 * app resources and asks the permission manager for access. Only in the granted callback does it
 * look up a fixed tapp by id. When the app is the chayns app and the Bluetooth preference is on
 * (it defaults to true), BLE scanning is stopped before the page opens. Both paths end in the
 * shared private method, which launches the web activity with a slide transition.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Intent
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

class DeviceSetupUtil {
    companion object {
        private val TAG = DeviceSetupUtil::class.java.simpleName
        /**
         * Passed to the permission check in both entry points; what it changes is decided inside
         * the permission manager.
         */
        private val useWebDialog = true

        /**
         * Does nothing if no app context is available or the tapp with this id is not found.
         */
        fun executeSwitchToSetupNewDevicePage(activity: Activity, urlParams: String? = null) {
            SlitteApp.getAppContext()?.let { context ->
                val permissionHintText = context.getString(R.string.STR_BLE_PERMISSION_DIALOG_NEW_DEVICE)
                PermissionManager.checkBluetoothAndLocationPermissionExtended(activity, permissionHintText, useWebDialog, object : IValueCallback<Boolean> {
                    override fun callback(value: Boolean) {
                        // A false value ends here, so without permission neither the scan stop nor
                        // the page launch happens.
                        if (!value) {
                            return
                        }

                        // open new device setup page
                        TabManager.getINSTANCE().getTapp(412464)?.let { tapp ->
                            if (SlitteApp.isChaynsApp() && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)) {
                                // stop scanning
                                val blePersonFinderManager: BlePersonFinderManager = BlePersonFinderManager.get(activity)
                                blePersonFinderManager.stopBle()
                            }
                            // With urlParams such as "a=1" the result is the replaced URL +
                            // "&a=1"; without them the raw tapp URL is used and no replacement
                            // runs.
                            val url: String = if (urlParams != null) SlitteURLHelper.replaceURLParams(tapp.getUrl()) + "&" + urlParams else tapp.getUrl()
                            switchToSetupPage(activity, url)
                        }
                    }
                })
            }
        }

        /**
         * Same flow as the new device path but with a different tapp and no extra parameters, so
         * the raw tapp URL is used.
         */
        fun executeSwitchToBeaconSetup(activity: Activity) {
            SlitteApp.getAppContext()?.let { context ->
                val permissionHintText = context.getString(R.string.STR_BLE_PERMISSION_DIALOG_ADD_BEACON)
                PermissionManager.checkBluetoothAndLocationPermissionExtended(activity, permissionHintText, useWebDialog, object : IValueCallback<Boolean> {
                    override fun callback(value: Boolean) {
                        if (!value) {
                            return
                        }

                        // create beacon setup page
                        TabManager.getINSTANCE().getTapp(434595)?.let { tapp ->
                            if (SlitteApp.isChaynsApp() && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)) {
                                // stop scanning
                                val blePersonFinderManager: BlePersonFinderManager = BlePersonFinderManager.get(activity)
                                blePersonFinderManager.stopBle()
                            }
                            val url: String = tapp.getUrl()
                            switchToSetupPage(activity, url)
                        }
                    }
                })
            }
        }

        /**
         * Passes the URL to the web activity in intent extras with an empty title; the transition
         * override follows startActivity so that it applies to this launch.
         */
        private fun switchToSetupPage(activity: Activity, url: String) {
            // open webpage with url
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url)
            intent.putExtra("INTENT_EXTRA_TITLE", "")
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        }
    }
}
