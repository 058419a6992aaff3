/*
 * Wraps the activity's rlWaitCursor as a bound, read-only property reference whose get() reads the
 * layout from the activity on every call.
 */
package com.Renrivo.android.slitte

import kotlin.jvm.internal.PropertyReference0Impl

internal class BaseFragmentActivityHideWaitCursorClosure(activity: BaseFragmentActivity) : PropertyReference0Impl(activity, BaseFragmentActivity::class.java, "rlWaitCursor", "getRlWaitCursor()Landroid/widget/RelativeLayout;", 0) {
    override fun get(): Any {
        return (receiver as BaseFragmentActivity).rlWaitCursor
    }
}
