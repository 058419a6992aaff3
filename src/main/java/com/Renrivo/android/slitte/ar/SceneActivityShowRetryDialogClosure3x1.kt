/*
 * Runnable wrapper that shows a prebuilt alert dialog when run.
 */
package com.Renrivo.android.slitte.ar

import android.app.AlertDialog

internal class SceneActivityShowRetryDialogClosure3x1(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() { builder.show() }
}
