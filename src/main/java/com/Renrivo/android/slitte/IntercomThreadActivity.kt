package com.Renrivo.android.slitte

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * Communication views (intercom threads) a page opens over the main screen; they stack, the last one is shown.
 */
class IntercomThreadActivity : BaseFragmentActivity() {
    private val views = ArrayList<IntercomThreadFragment>()
    private var shown = false

    /**
     * The property getter gets another JVM name, because isShown() below has the same signature.
     */
    @get:JvmName("isShownValue")
    val isShown: Boolean
        get() = shown

    fun isShown(): Boolean = shown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared in onDestroy only while it still points here, because a newer instance can be
        // created before the older one is destroyed.
        instance = this
        setContentView(R.layout.base_activity)
        rlWaitCursor = findViewById<RelativeLayout>(R.id.rlWaitCursor)
        pbSlitteActivity = findViewById<ProgressBar>(R.id.pbSlitteActivity)
        // After recreation the FragmentManager has already restored the fragments, so only the
        // list is rebuilt.
        if (savedInstanceState == null) setBundle(intent.extras, false)
        else views.addAll(supportFragmentManager.fragments.filterIsInstance<IntercomThreadFragment>())
    }

    override fun onResume() {
        super.onResume()
        shown = true
    }

    override fun onPause() {
        shown = false
        super.onPause()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Shows the view of the bundle (VIEW_URL, VIEW_ID); REPLACE_STACK drops the views shown before.
     */
    fun setBundle(bundle: Bundle?, popBackstack: Boolean) {
        if (bundle == null) return
        if (bundle.getBoolean("REPLACE_STACK", false)) {
            val transaction = supportFragmentManager.beginTransaction()
            views.forEach { transaction.remove(it) }
            // commitNow removes the old views before the list is cleared and the new view is
            // added.
            transaction.commitNow()
            views.clear()
        }
        val fragment = IntercomThreadFragment.newInstance(bundle.getString("VIEW_URL"), bundle.getString(VIEW_ID))
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        // The previous top view is hidden, so only the newest one is visible.
        views.lastOrNull()?.let { transaction.hide(it) }
        transaction.add(R.id.llFragmentContainer, fragment).commitNow()
        views.add(fragment)
    }

    fun removeLastView(result: CloseInternalURLCall.CloseInternalURLCallData?) {
        setChaynsCallResultData(result)
        // Closing the last view closes the screen; the result is set first in both cases.
        if (views.size <= 1) {
            finish()
            return
        }
        val last = views.removeAt(views.size - 1)
        // Removes the top view and shows the one below it.
        supportFragmentManager.beginTransaction().remove(last).show(views.last()).commitNow()
    }

    fun resumeToMain() {
        finish()
    }

    fun pullToRefresh(enable: Boolean) {
        // Only the top view takes the setting; without any view nothing happens.
        val refreshView = (views.lastOrNull()?.newUrlFragment as? NewURLFragment)?.refreshableView ?: return
        runOnUiThread(IntercomThreadActivityPullToRefreshClosure(refreshView, enable))
    }

    companion object {
        const val VIEW_ID = "VIEW_ID"

        /**
         * Renamed getter, so the Java static getInstance() below does not clash with it.
         */
        @get:JvmName("instanceValue")
        var instance: IntercomThreadActivity? = null
            private set

        @JvmStatic
        fun getInstance(): IntercomThreadActivity? = instance
    }
}
