package com.Renrivo.android.helpers.webdialog.confirm

/**
 * Interface definition for a callback to be invoked when a confirm button is clicked.
 */
fun interface OnConfirmDialogResultCallback {

    /**
     * Receives positive (1), negative (0), or -1 when no button type came back.
     */
    fun onResult(confirmButtonType: Int)
}
