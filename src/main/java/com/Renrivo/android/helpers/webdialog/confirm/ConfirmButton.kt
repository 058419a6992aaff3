/*
 * Pairs a button label with a type code: positive 1, negative 0, cancel -1.
 */
package com.Renrivo.android.helpers.webdialog.confirm

internal class ConfirmButton(val text: String, val buttonType: Int) {
    companion object ButtonType {
        const val positive = 1
        const val cancel = -1
        const val negative = 0
    }
}
