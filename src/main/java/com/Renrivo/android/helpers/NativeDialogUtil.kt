/*
 * Builds a bottom sheet dialog from the native_dialog layout with an optional title, message and
 * icon, coloured for light or dark mode, and lets callers append buttons and dismiss it. All three
 * public methods act on the single file-level bottomSheetDialog, so the order is createAlertDialog
 * first, then any number of setButton calls, then closeDialog. A new createAlertDialog replaces
 * that reference without dismissing the earlier dialog. Dark mode is read from the current
 * SlitteActivity instance, not from the passed context, and stored in the shared DARK_MODE flag
 * before any colour is chosen.
 */
package com.Renrivo.android.helpers

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.google.android.material.bottomsheet.BottomSheetDialog

class NativeDialogUtil {

    companion object {
        /** createAlertDialog
        Method parameters
         * @param context // current activity
         * @param icon // resource id of the icon
         * @param title
         * @param message
         * @param cancelable // is closable by touching outside - true/false
         *
         * returns: true/false (dialog is showing / not showing)
         */
        fun createAlertDialog(context: Context,
                              icon: Int? = null,
                              title: String? = null,
                              message: String? = null,
                              cancelable: Boolean): Boolean {
            // Overwrites the shared reference, so later setButton and closeDialog calls reach only
            // this dialog.
            bottomSheetDialog = BottomSheetDialog(context)

            bottomSheetDialog?.setContentView(R.layout.native_dialog)

            DARK_MODE = SlitteApp.isDarkModeOn(SlitteActivity.getInstance() as Context)
            // UI - elements
            val ll_backview = bottomSheetDialog?.findViewById<LinearLayout>(R.id.ll_native_dialog)
            val iv = bottomSheetDialog?.findViewById<ImageView>(R.id.iv_native_dialog_icon)
            val rl_title = bottomSheetDialog?.findViewById<RelativeLayout>(R.id.rl_title)
            val tv_dialog_title = bottomSheetDialog?.findViewById<TextView>(R.id.tv_native_dialog_title)
            val tv_message = bottomSheetDialog?.findViewById<TextView>(R.id.tv_native_dialog_text)
            val font = Typeface.SANS_SERIF

            bottomSheetDialog?.setCanceledOnTouchOutside(cancelable)

            //Set the colour for the navigation bar
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                setNavigationBarColor(bottomSheetDialog)
            }

            // colours for dark / light mode
            if (DARK_MODE) {
                tv_dialog_title?.setTextColor(Color.WHITE)
                tv_message?.setTextColor(Color.WHITE)
                ll_backview?.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                tv_dialog_title?.setTextColor(Color.BLACK)
                tv_message?.setTextColor(Color.BLACK)
                ll_backview?.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
            // A null title hides only the title text; the rl_title row itself is hidden at the
            // end, and only if the icon is also null.
            if (title == null) {
                tv_dialog_title?.visibility = View.GONE
            } else {
                rl_title?.visibility = View.VISIBLE
                tv_dialog_title?.text = title
                tv_dialog_title?.setTypeface(font)
                tv_dialog_title?.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITEL_TEXT_SIZE)
                tv_dialog_title?.visibility = View.VISIBLE
            }
            if (message == null) {
                tv_message?.visibility = View.GONE
            } else {
                // Makes the title row visible whenever a message is given, but the check after the
                // icon branch can hide it again.
                rl_title?.visibility = View.VISIBLE
                tv_message?.text = message
                tv_message?.setTypeface(font)
                tv_message?.setTextSize(TypedValue.COMPLEX_UNIT_SP, MESSAGE_TEXT_SIZE)
                tv_message?.visibility = View.VISIBLE
            }
            if (icon == null) {
                iv?.visibility = View.GONE
            } else {
                // Icon.createWithResource and setImageIcon need API 23, so older devices set the
                // resource id directly.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    iv?.setImageIcon(Icon.createWithResource(context, icon))
                } else {
                    iv?.setImageResource(icon)
                }
                iv?.visibility = View.VISIBLE
            }
            // Runs after the message branch, so with a message but no title and no icon the row
            // still ends up hidden.
            if (title == null && icon == null) {
                rl_title?.visibility = View.GONE
            }
            // show the dialog
            bottomSheetDialog?.show()
            // A null dialog maps to false; buttons can still be added after the dialog is showing.
            return bottomSheetDialog?.isShowing == true
        }

        /** setButton
         * add a button to the dialog
         * @param context: Context // context for the button
         * @param textButton: String // button text // default null
         *
         * Returns Button // the created button
         */
        fun setButton(context: Context, textButton: String? = null): Button {
            // Requires createAlertDialog to have run, because with no dialog the cast on the next
            // line fails on null and throws. Each call appends one more button in call order and
            // returns it, so the caller sets any click handling on it.
            DARK_MODE = SlitteApp.isDarkModeOn(SlitteActivity.getInstance() as Context)
            val rl_centeredButtons = bottomSheetDialog?.findViewById<LinearLayout>(R.id.rl_centered_buttons) as LinearLayout

            // create a button
            val button = Button(context)

            // set layout parameters:
            // width/height // margins
            // width height
            val lp = LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, // width
                    LayoutParams.WRAP_CONTENT  // height
            )

            // minimum length of Button
            if (lp.width < MIN_LENGTH) {
                lp.width = MIN_LENGTH
            }

            // set margin to the layout
            lp.setMargins(MARGIN_BUTTONS, 0, MARGIN_BUTTONS, 0)
            button.setPadding(DUMMY_PADDING, DUMMY_PADDING, DUMMY_PADDING, DUMMY_PADDING)
            button.layoutParams = lp

            // set button padding
            button.setPadding(
                    PADDING_BUTTONS_RIGHT_LEFT,
                    PADDING_BUTTONS_TOP_BELOW,
                    PADDING_BUTTONS_RIGHT_LEFT,
                    PADDING_BUTTONS_TOP_BELOW
            )

            // set the background of the button
            if (DARK_MODE)
                // The drawable follows the DARK_MODE value refreshed above, while the text stays
                // white in both modes.
                button.background = ContextCompat.getDrawable(context, R.drawable.native_dialog_button_bg_dark_mode)
            else
                button.background = ContextCompat.getDrawable(context, R.drawable.native_dialog_button_bg)
            button.setTextColor(Color.WHITE)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SIZE)
            button.text = textButton
            button.isAllCaps = false
            button.background
            button.elevation = SHADOW

            // add the button to the dialog
            rl_centeredButtons.addView(button)

            return button
        }

        /** closeDialog
         * method: closeDialog
         * close the dialog
         */
        fun closeDialog() {
            // Does nothing if no dialog was created; the reference is kept, so a later setButton
            // still finds the dismissed dialog's layout.
            bottomSheetDialog?.dismiss()
        }

        /**
         * Colours the area behind the navigation bar by giving the dialog window a two-layer
         * background.
         */
        private fun setNavigationBarColor(dialog: Dialog?) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // DARK_MODE for nav bar
                DARK_MODE = SlitteApp.isDarkModeOn(SlitteActivity.getInstance() as Context)
                val window = dialog?.getWindow()
                val metrics = DisplayMetrics()

                val display = window?.windowManager?.defaultDisplay
                display?.getMetrics(metrics)

                // Layer 0 is an empty GradientDrawable with no colour, so only layer 1 paints, in
                // the same colours createAlertDialog gives the dialog body.
                val ld = LayerDrawable(arrayOf<Drawable>(GradientDrawable(), GradientDrawable().apply {
                    setShape(GradientDrawable.RECTANGLE)
                    setColor(Color.parseColor("#F9F9F9"))
                    // dark background in dark mode
                    if (DARK_MODE) {
                        setColor(Color.parseColor("#1E1E1E"))
                    }
                }))

                // move the coloured layer down by the screen height
                ld.setLayerInsetTop(1, metrics.heightPixels)
                // With a height of 2000 pixels, layer 1 is pushed down by 2000 pixels, so only the
                // part of the window below that height shows the colour.
                window?.setBackgroundDrawable(ld)

                // LAYOUT_HIDE_NAVIGATION lays out the window as if the navigation bar were hidden,
                // so the background reaches under the bar; the flag is deprecated on newer APIs.
                @Suppress("DEPRECATION")
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }
    }
}
