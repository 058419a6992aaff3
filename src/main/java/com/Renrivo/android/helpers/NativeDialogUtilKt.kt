/*
 * Holds the mutable sizes, paddings, theme flag and single dialog reference that NativeDialogUtil
 * reads; values without a unit note are used as raw pixels.
 */
package com.Renrivo.android.helpers

import android.content.Context

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.google.android.material.bottomsheet.BottomSheetDialog

//VAR
internal var SHADOW: Float = 10F // in pixel
internal var MARGIN_BUTTONS: Int = 8
internal var PADDING_BUTTONS_RIGHT_LEFT: Int = 20
internal var PADDING_BUTTONS_TOP_BELOW: Int = 12
internal var DUMMY_PADDING: Int = 1

internal var TITEL_TEXT_SIZE: Float = 14F // in SP
internal var MESSAGE_TEXT_SIZE: Float = 14F // in SP
internal var BUTTON_TEXT_SIZE: Float = 14F // in SP
internal var MIN_LENGTH: Int = 180
/**
 * Initialised from SlitteActivity's current instance on first access; each dialog method
 * recomputes it.
 */
internal var DARK_MODE: Boolean = SlitteApp.isDarkModeOn(SlitteActivity.getInstance() as Context)

//COMPANION
internal var bottomSheetDialog: BottomSheetDialog? = null
