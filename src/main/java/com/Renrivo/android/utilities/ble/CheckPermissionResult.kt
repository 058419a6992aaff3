package com.renrivo.android.utilities.ble

/**
 * Same contract as CheckPermissionResultListener, except the array parameter is Array<out String>.
 */
interface CheckPermissionResult  {
    /***
     * @param[success] true= allPermissions are granted, else false
     * @param[neededPermissions] if permissions are missing, else neededPermissions = {}
     */
    fun onFinished(success: Boolean, neededPermissions: Array<out String>)
}
