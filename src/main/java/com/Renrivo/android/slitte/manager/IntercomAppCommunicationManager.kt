/*
 * Extension functions on Activity that decide whether to hand off to the Intercom app and then
 * launch it. startIntercomApp launches only when the package is installed and the person ID read
 * from that app's content provider equals LoginManager's personID. It returns true only when an
 * activity was actually started. The provider read yields null on a query failure or an empty
 * cursor, which makes the identity check fail.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri

import com.renrivo.utilities.logger.Log

/**
 * Helpers for communicating with the Intercom app.
 */

private const val authority = "com.android.tobit.intercom.provider"
private const val contentUrlPersonId = "personid"

private const val INTERCOM_PACKAGE_NAME = "com.renrivo.android.intercom"

private const val TAG = "IntercomAppCommunicationManager"

fun Activity.startIntercomApp(param: String? = null): Boolean {

    if (isIntercomAppInstalled() && isSamePerson()) {
        // No launch intent for the package means nothing is started and false is returned.
        getIntercomLaunchIntent(param)?.let {
            startActivity(it)
            return true
        }
    }
    return false
}

fun Activity.isIntercomAppInstalled(): Boolean {
    return try {
        packageManager.getPackageInfo(INTERCOM_PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

private fun Activity.getIntercomLaunchIntent(param: String? = null): Intent? {
    // The launch intent's action is replaced with ACTION_VIEW. A non-null param, for example a URI
    // string, becomes the intent's data.
    return packageManager.getLaunchIntentForPackage(INTERCOM_PACKAGE_NAME)?.apply {
        action = Intent.ACTION_VIEW

        param?.let {
            data = Uri.parse(it)
        }
    }
}

fun Activity.isSamePerson(): Boolean {
    if (!isIntercomAppInstalled()) {
        return false
    }

    val intercomAppCacheIntercomPersonID = getIntercomPersonIdByProvider()
    val slittePersonId = LoginManager.getInstance()?.personID
    // Both IDs must be non-null and equal; a null personID from LoginManager gives false.
    return slittePersonId != null && intercomAppCacheIntercomPersonID?.equals(slittePersonId) ?: false
}

private fun Activity.getIntercomPersonIdByProvider() : String? {
    val urlParamList = arrayOf(contentUrlPersonId)
    var cursor: Cursor? = null
    var result: String? = null

    try {
        // The projection is the single personid column. A thrown exception is logged and leaves
        // cursor null, so result stays null.
        contentResolver.query(Uri.parse(Uri.parse("content://$authority/$contentUrlPersonId").toString()), urlParamList, null, null, null).let { c ->
            cursor = c
        }
    }
    catch(e: Exception) {
        e.printStackTrace()
        Log.e(TAG, e, "Provider query exception")
    }

    cursor?.let { c ->
        try {
            if (c.count > 0) {

                c.moveToFirst()
                val cacheColumn = c.getColumnIndex(urlParamList[0])
                // Every row is read, so the value from the last row is returned.
                do {
                    result = c.getString(cacheColumn)
                } while (c.moveToNext())
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "Handle provider cursor error")
        }
        finally {
            // The cursor is closed in finally, even when reading it throws.
            c.close()
        }
    }
    return result
}
