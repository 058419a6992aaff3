/*
 * Integer call-type codes; ConfirmDialog uses AlertConfirm and WebDialogUtil uses IFrame as
 * callType values.
 */
package com.Renrivo.android.helpers.webdialog

object DialogType {
    const val Input = 173
    const val Select = 174
    const val Date = 175
    const val AdvancedDate = 176
    const val DropUpAlert = 177
    const val AlertConfirm = 178
    const val MediaSelect = 179
    const val FileSelect = 180
    const val IFrame = 191
}
