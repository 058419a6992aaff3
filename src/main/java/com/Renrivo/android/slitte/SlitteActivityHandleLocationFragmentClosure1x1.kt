/*
 * Has the location fragment load the activity's external URL, or an empty string if it is null,
 * together with the extra parameter and the loader's bundle.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityHandleLocationFragmentClosure1x1(loader: LocationFragmentRunnable) : Runnable {
    private val loader: LocationFragmentRunnable

    init {
        this.loader = loader
    }

    override fun run() {
        loader.activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(
                loader.activity.externalUrl ?: "",
                loader.activity.additionParam,
                loader.bundle)
    }
}
