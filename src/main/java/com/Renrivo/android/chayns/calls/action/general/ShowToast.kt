/*
 * Collects toast settings in public fields and forwards them all to callInterface.showToast.
 * Before that, the 1-based type is mapped to a ToastTypes member. The callback names are passed on
 * as strings rather than being injected here.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowToast : BaseChaynsCall() {

    var title: String? = null
    var description: String? = null
    var icon: String? = null
    var linkText: String? = null
    var type = ToastTypes.NEUTRAL.value
    var showDurationBar = false
    var showCloseIcon = false
    var permanent = false
    var show = true
    var duration: Long = 5000

    var callback: String? = null
    var onCloseCallback: String? = null

    override fun call(requestHandler: BaseCallsInterface) {
        // Shifts the 1-based type to a 0-based ordinal. For example, type 3 gives 2, which selects
        // WARNING. Type 0 or 5 falls outside the range, so NEUTRAL is used.
        val jsType = type - 1
        val typeIndex = if (jsType < 0 || jsType >= ToastTypes.values().size) ToastTypes.NEUTRAL.ordinal else jsType
        requestHandler.callInterface.showToast(
            title,
            description,
            linkText,
            icon,
            ToastTypes.values()[typeIndex],
            showDurationBar,
            showCloseIcon,
            permanent,
            show,
            duration,
            callback,
            onCloseCallback
        )
    }

    /**
     * Each value equals ordinal plus one, and the index mapping in call depends on this.
     * Reordering the members, or inserting one, would change which toast type a given number
     * selects.
     */
    enum class ToastTypes(val value: Int) {
        NEUTRAL(1),
        SUCCESS(2),
        WARNING(3),
        ERROR(4),
    }
}
