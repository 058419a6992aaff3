/*
 * Holds the integer action type shared by beacon actions and reads it from raw Gson JSON.
 * getActionType parses the element into the base class through parseAction and returns its type.
 * If the element is null, JSON null, or parsing throws, it returns the NO_ACTION value instead.
 * parseAction takes the target class, so a subclass can be read from the same element.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import kotlin.jvm.JvmStatic

open class BeaconAction {

    /**
     * These codes are compared with the integer type field; NO_ACTION's 0 is also the fallback for
     * any failure.
     */
    enum class Type(var value: Int) {
        NO_ACTION(0),
        OPEN_CHAYNS_LOCATION(1),
        REQUEST_URL(2),
        LOCAL_PUSH(3),
        CC_ACTION(4)
    }

    /**
     * Stays 0, the NO_ACTION code, when the JSON has no type key.
     */
    @SerializedName("type")
    val type: Int = 0

    companion object {

        private val TAG = BeaconAction::class.java.simpleName

        @JvmStatic
        fun getActionType(action: JsonElement?): Int {
            try {
                if(action != null && !action.isJsonNull) {
                    parseAction(action, BeaconAction::class.java)?.let {
                        return it.type
                    }
                }

            } catch (e:Exception) {
                Log.w(TAG, e, "getActionType failed")
            }
            return Type.NO_ACTION.value
        }

        @JvmStatic
        fun <T : BeaconAction?> parseAction(action: JsonElement?, type: Class<T>): T? {
            // The element is round-tripped to a JsonElement and then bound to the requested class;
            // Gson exceptions propagate here and are only caught in getActionType.
            if(action != null && !action.isJsonNull) {
                val jsonObject = BaseUtil.gson.fromJson(
                    action,
                    JsonElement::class.java
                )
                return BaseUtil.gson.fromJson(jsonObject, type)
            }
            return null
        }
    }
}
