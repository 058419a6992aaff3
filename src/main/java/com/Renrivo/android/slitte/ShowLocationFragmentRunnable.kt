/*
 * Marks the given fragment as shown. The cast throws unless the fragment is a non-null
 * ChaynsLocationFragment.
 */
package com.Renrivo.android.slitte

import androidx.fragment.app.Fragment

import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment

internal class ShowLocationFragmentRunnable(private val fragment: Fragment?) : Runnable {
    override fun run() {
        (fragment as ChaynsLocationFragment).isShown = true
    }
}
