/*
 * Asks the given fragment to recalculate its view when it is a NewURLFragment or a
 * BaseListFragment; any other fragment is left unchanged.
 */
package com.Renrivo.android.slitte

import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.BaseListFragment

internal class SlitteActivityRecalculateViewsClosure(private val fragment: Fragment) : Runnable {
    override fun run() {
        if (fragment is NewURLFragment) {
            fragment.recalculateView()
        } else if (fragment is BaseListFragment) {
            fragment.recalculateView()
        }
    }
}
