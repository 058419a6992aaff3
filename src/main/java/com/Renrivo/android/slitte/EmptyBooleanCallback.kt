/*
 * Boolean value callback whose callback method ignores its argument and does nothing.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

internal object EmptyBooleanCallback : IValueCallback<Boolean> {
    override fun callback(b: Boolean) {
    }
}
