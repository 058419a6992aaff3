package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * An activity that shows one page (NewURLFragment) in a web view.
 */
open class BaseFragmentWebActivity : BaseFragmentActivity() {
    protected lateinit var m_urlFragment: NewURLFragment
    private var ptrEnabled = false

    /** the page's pull to refresh (JS enablePTR) */
    fun pulltoRefresh(enable: Boolean) {
        // Stored first, so isPTREnabled answers even before the fragment exists.
        ptrEnabled = enable
        if (!this::m_urlFragment.isInitialized) return
        val refreshView = m_urlFragment.refreshableView ?: return
        // Applied on the main thread, because callers may be on another one.
        runOnUiThread { refreshView.isEnabled = enable }
    }

    fun isPTREnabled(): Boolean = ptrEnabled

    fun forceRerenderWebview() {
        // Does nothing before the fragment or its web view exists.
        if (this::m_urlFragment.isInitialized) m_urlFragment.webView?.let { webView -> runOnUiThread { webView.invalidate() } }
    }
}
