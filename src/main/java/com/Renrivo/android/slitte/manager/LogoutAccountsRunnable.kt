/*
 * Removes the accounts of the manager's Azure client one by one. Any exception, including one from
 * a null client, ends the loop and is logged.
 */
package com.Renrivo.android.slitte.manager

import com.renrivo.utilities.logger.Log

class LogoutAccountsRunnable(
    private val runnable: LogoutRunnable
) : Runnable {
    override fun run() {
        try {
            val accounts = runnable.manager.azureClientApp!!.accounts
            val size = accounts.size
            for (i in 0 until size) {
                runnable.manager.azureClientApp!!.removeAccount(accounts[i])
            }
        } catch (e: IndexOutOfBoundsException) {
            Log.e(LoginManager.TAG, e, "User at this position does not exist")
        } catch (e: Exception) {
            Log.e(LoginManager.TAG, e, "microsoft_logout failed")
        }
    }
}
