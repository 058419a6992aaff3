/*
 * Holds the title, message and buttons of a confirm dialog with callType fixed to AlertConfirm;
 * Result receives the parsed answer.
 */
package com.Renrivo.android.helpers.webdialog.confirm

import com.Renrivo.android.helpers.webdialog.DialogType

internal class ConfirmDialog (val title: String,
                              val message: String, val buttons: Array<ConfirmButton>) {
    val callType = DialogType.AlertConfirm

    class Result {
        var buttonType = -1
    }
}
