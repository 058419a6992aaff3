/*
 * Removes every WebView cookie on its own thread with a message loop, reporting false to the
 * callback when removal throws.
 */
package com.Renrivo.android.slitte.thread

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback

import com.renrivo.utilities.logger.Log

class RemoveCookiesThread(private var mCallback: ValueCallback<Boolean>?) : Thread() {
    override fun run() {
        try {
            Looper.prepare()
            CookieManager.getInstance().removeAllCookies(mCallback)
            // Blocks this thread running its message queue until the looper is quit.
            Looper.loop()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(RemoveCookiesThread::class.java.name, e, "delete_cookies failed");
            mCallback?.onReceiveValue(false)
        }
    }
}
