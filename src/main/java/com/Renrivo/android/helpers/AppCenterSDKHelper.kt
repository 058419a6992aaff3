/*
 * Exposes a setup hook that takes the application; its body performs no work.
 */
package com.Renrivo.android.helpers

import android.app.Application

@Suppress("unused")
fun setupAppCenterSdk(application: Application) {
}
