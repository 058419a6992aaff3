package com.Renrivo.android.slitte

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Shows one tapp (INTENT_EXTRA_TAPP) or page (INTENT_EXTRA_URL_EXTERN) alone, without the main screen around it.
 */
open class ExclusiveActivity : BaseFragmentWebActivity() {
    var tab: Tab? = null
        private set

    /** receives the notification bus while this screen is shown */
    protected val m_busEventListener = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        // Looked up after setContentView, because these views come from that layout.
        rlWaitCursor = findViewById<RelativeLayout>(R.id.rlWaitCursor)
        pbSlitteActivity = findViewById<ProgressBar>(R.id.pbSlitteActivity)

        @Suppress("DEPRECATION")
        tab = intent.getParcelableExtra(WebActivity.INTENT_EXTRA_TAPP) as? Tab
        // tab stays null for an external page; the tab shown is then built from the URL and title
        // extras.
        val selectedTab = tab ?: Tab().also {
            it.url = intent.getStringExtra(INTENT_EXTRA_URL_EXTERN)
            it.text = intent.getStringExtra(INTENT_EXTRA_TITLE)
        }
        // The page loads as soon as the fragment is first shown.
        selectedTab.setLoadOnFirstShow(true)
        val bundle = Bundle()
        // The fragment receives the tab under "TAB_ARGS_PARCEL".
        bundle.putParcelable("TAB_ARGS_PARCEL", selectedTab)
        m_urlFragment = Fragment.instantiate(this, NewURLFragment::class.java.name, bundle) as NewURLFragment
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commit()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop.
        EventBus.getNotificationInstance().register(m_busEventListener)
    }

    override fun onStop() {
        try {
            EventBus.getNotificationInstance().unregister(m_busEventListener)
        } catch (e: Exception) {
            // already unregistered (KioskTappActivity unregisters while shown)
        }
        super.onStop()
    }
}
