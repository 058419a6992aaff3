/*
 * Receives the result of creating a multiple-account MSAL client. On success it stores the client
 * on the runnable's LoginManager and reports true, and on failure it logs the exception and
 * reports false.
 */
package com.Renrivo.android.slitte.manager

import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.renrivo.utilities.logger.Log

class AzureClientCreatedListener(
    private val runnable: AzureClientInitRunnable
) : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
    override fun onCreated(application: IMultipleAccountPublicClientApplication) {
        // The client is stored before the callback runs, so a callback already sees it set.
        runnable.manager.azureClientApp = application
        runnable.callback?.callback(true)
    }

    override fun onError(exception: MsalException) {
        Log.e(LoginManager.TAG, exception, "Failed to create Azure SSO client")
        runnable.callback?.callback(false)
    }
}
