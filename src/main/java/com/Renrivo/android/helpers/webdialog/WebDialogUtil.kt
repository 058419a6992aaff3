/*
 * Opens web dialogs through the WebDialog singleton and turns the JSON they report back into a
 * button type for an OnConfirmDialogResultCallback. createConfirmWebDialog builds a ConfirmDialog
 * from plain strings, and createWebDialogJson fills defaults into a caller-supplied JSONObject.
 * Both methods pass qrCode through and share the same result handling: they ignore null results,
 * read ConfirmDialog.Result with the shared Gson, and log parse failures instead of calling back.
 */
package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import android.text.TextUtils
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmButton
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmDialog
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrivo.utilities.logger.Log
import org.json.JSONObject

class WebDialogUtil {
    companion object {
        internal val TAG = WebDialogUtil::class.java.simpleName
        internal val gson = Gson()

        /**
         * Create a confirm WebDialog.
         *
         * @param activity
         * @param title
         * @param message
         * @param btnOkText
         * @param btnCancelText Can be null for only one button.
         * @param callback      OnConfirmDialogResultCallback.
         * @param qrCode        QR code passed to the WebDialog. Can be null.
         */
        fun createConfirmWebDialog(activity: Activity, title: String, message: String,
                                   btnOkText: String, btnCancelText: String?,
                                   callback: OnConfirmDialogResultCallback, qrCode: String?) {
            var buttons = arrayOf(ConfirmButton(btnOkText, ConfirmButton.ButtonType.positive))
            // isEmpty is true for both null and "", so either one gives a single positive button;
            // otherwise the array becomes [positive, negative].
            if (!TextUtils.isEmpty(btnCancelText)) {
                // Kotlin arrays are fixed-size, so += builds a new two-element array, which is why
                // buttons is a var.
                buttons += ConfirmButton(btnCancelText!!, ConfirmButton.ButtonType.negative)
            }

            val dialog = ConfirmDialog(title, message, buttons)

            // If getInstance() returns null, no dialog is created and the callback never fires;
            // the ConfirmDialog goes in the same argument slot where createWebDialogJson passes
            // its JSONObject.
            WebDialog.getInstance()?.createWebDialog(activity, object : Callback<JsonObject> {
                override fun callback(jsonObject: JsonObject?) {
                    if (jsonObject == null) {
                        return
                    }

                    try {
                        // Serialising to text and parsing again maps the JsonObject onto Result;
                        // if buttonType is absent, the field keeps its default -1, which equals
                        // ConfirmButton.cancel.
                        val result = gson.fromJson(gson.toJson(jsonObject),
                                ConfirmDialog.Result::class.java)
                        callback.onResult(result.buttonType)
                    } catch (e: Exception) {
                        Log.w(TAG, e, "web dialog confirm result execption")
                    }
                }
            }, false, false, false, null, dialog, null, qrCode)
        }

        /**
         * Create a WebDialog with JSON data.
         *
         * @param activity      Activity.
         * @param jsonObject    JSONObject with the data of the WebDialog.
         * @param callback      OnConfirmDialogResultCallback (Optional).
         * @param qrCode        QR code passed to the WebDialog. Can be null.
         */
        fun createWebDialogJson(activity: Activity, jsonObject: JSONObject,
                                callback: OnConfirmDialogResultCallback?, qrCode: String?) {
            // The caller's JSONObject is changed in place, and only missing keys are filled, so a
            // supplied tappIframeName or callType is kept.
            if (!jsonObject.has("tappIframeName")) {
                jsonObject.put("tappIframeName", "")
            }
            if (!jsonObject.has("callType")) {
                jsonObject.put("callType", DialogType.IFrame)
            }

            WebDialog.getInstance()?.createWebDialog(activity, object : Callback<JsonObject> {
                override fun callback(jsonObject: JsonObject?) {
                    if (jsonObject == null) {
                        return
                    }

                    try {
                        val result = gson.fromJson(gson.toJson(jsonObject),
                                ConfirmDialog.Result::class.java)
                        // Without a callback the result is still parsed, then dropped.
                        callback?.onResult(result.buttonType)
                    } catch (e: Exception) {
                        Log.w(TAG, e,"web dialog confirm result execption")
                    }
                }
            }, false, false, false, null, jsonObject, null, qrCode)
        }
    }
}
