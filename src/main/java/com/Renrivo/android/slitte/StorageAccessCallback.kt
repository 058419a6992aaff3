/*
 * Continues a web file-chooser request after a permission prompt: when the result is true, storage
 * permission is checked, and only once it is granted does the activity start content selection
 * with the stored file-path callback and chooser params.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

internal class StorageAccessCallback(private val slitteActivity: SlitteActivity, private val finalActivity: Activity, private val filePathCallback: ValueCallback<*>?, private val fileChooserParams: WebChromeClient.FileChooserParams) : IValueCallback<Boolean> {

    override fun callback(isAgain: Boolean?) {
        // A null or false result ends the flow here without calling filePathCallback.
        if (isAgain != null && isAgain) {
            PermissionManager.checkPermission(finalActivity, PermissionManager.PERMISSIONS.STORAGE, object : IValueCallback<Boolean> {
                override fun callback(isAllowed: Boolean?) {
                    if (isAllowed != null && isAllowed) {
                        slitteActivity.startSelectContentActivity(filePathCallback, fileChooserParams)
                    }
                }

            })
        }
    }
}
