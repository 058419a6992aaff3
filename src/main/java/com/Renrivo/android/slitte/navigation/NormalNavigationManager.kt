/*
 * Keeps one fragment per tapp id in a single container of the host activity and switches which one
 * is visible through FragmentManager transactions. fragmentsList maps tapp ids to fragments and
 * serves every lookup, while tappIds records the ids set up by setFragmentNew or
 * closeChaynsLocationFragment so that update can later drop fragments whose tab is gone or has
 * changed. A ChaynsLocationFragment is laid over the pages, either under key -200 or, when sticky,
 * under its own tapp id, and the isShowLocation and isChaynsLocationFragmentCreated flags track
 * that overlay. init must run before anything else because activity and fragmentManager are
 * lateinit. Most commits run only when the host activity is at least RESUMED, so in other states
 * many transactions are built but not committed.
 */
package com.Renrivo.android.slitte.navigation

import android.os.Bundle
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.ArrayList

import kotlin.jvm.JvmStatic

/**
 * Singleton with a private constructor; callers get the shared object through INSTANCE.
 */
class NormalNavigationManager private constructor() : BaseNavigationManager() {
    /**
     * Only the keys matter: values are always 0, entries are added when a tapp page is set up, and
     * removeFragment(Int) deletes them; update walks these keys.
     */
    private val tappIds = SparseIntArray()
    private lateinit var activity: AppCompatActivity
    private lateinit var fragmentManager: FragmentManager
    /**
     * Container view id from init; every add in this class targets it.
     */
    private var fragmentContainerID = 0
    /**
     * Set true once the non-sticky location path of setChaynsLocationFragment has run and reset by
     * closeChaynsLocationFragment; openChaynsLocationFragment looks up -200 only while it is true.
     */
    override var isChaynsLocationFragmentCreated = false
        private set
    /**
     * While true, showFragment hides the location overlay after switching pages.
     */
    override var isShowLocation = false
        private set

    override fun setShowLocation(show: Boolean) {
        isShowLocation = show
    }
    /**
     * Null whenever there is no SlitteActivity instance.
     */
    override val chaynsCodesWebView: ChaynsCodesWebView?
        get() = SlitteActivity.instance?.chaynsCodesWebView

    override val allFragments: List<Fragment>
        get() = fragmentManager.fragments
    override val infoCenterTappId: Int
        get() = SlitteActivity.firstTappId

    /**
     * The safe cast yields null instead of throwing when the current fragment is some other type.
     */
    override val chaynsLocationFragment: ChaynsLocationFragment?
        get() = currentFragment as? ChaynsLocationFragment

    override val rootView: View get() = activity.findViewById<View>(android.R.id.content).rootView

    /**
     * Must be called before any other method, since the lateinit fields are read without checks.
     */
    override fun init(_activity: AppCompatActivity, _container: Int, _onPageChangeListener: OnPageChanged?) {
        this.activity = _activity
        fragmentContainerID = _container
        onPageChanged = _onPageChangeListener
        fragmentManager = activity.supportFragmentManager
    }

    /**
     * Outside the chayns app every request is redirected to firstTappId, so only that one page is
     * ever set. The stored fragment is reused, otherwise TabManager creates one; null is returned
     * when the tapp is unknown or no fragment could be made.
     */
    override fun setFragmentNew(tappId: Int, show: Boolean): Fragment? {
        var tappId = tappId
        if (!SlitteApp.isChaynsApp) {
            tappId = SlitteActivity.firstTappId
        }
        var fragment = getFragmentNew(tappId)
        val t = TabManager.getINSTANCE().getTapp(tappId)
        if (t != null) {
            t.isInjectHeader = true
            // Registers the id so update will keep or drop this fragment later.
            tappIds.put(t.tappID, 0)
            t.setLoadOnFirstShow(show)
            if (fragment == null) fragment = TabManager.createViewFragment(fragmentManager, t, show)
        }
        val ft = fragmentManager.beginTransaction()
        // The fade animation applies only outside the chayns app.
        if (!SlitteApp.isChaynsApp) ft.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
        // The transaction begun above is left uncommitted in this case.
        if (fragment == null || t == null) return null
        try {
            // A fragment already held by the manager skips straight to showing.
            if (!fragmentManager.fragments.contains(fragment)) {
                // A stored fragment missing from the manager is attached again rather than added
                // twice; a new one is added with its tapp id as tag, e.g. tapp 123 gets tag "123".
                val temp = fragmentsList[t.tappID]
                if (temp != null) {
                    ft.attach(temp)
                } else {
                    ft.add(fragmentContainerID, fragment, "" + t.tappID)
                    fragmentsList.append(t.tappID, fragment)
                }
                // commitNow makes the fragment present before showFragment below walks
                // fragmentManager.fragments; the state-loss variant avoids an exception once the
                // state has been saved.
                if (isActivityAtLeastResumed()) {
                    ft.commitNow()
                } else {
                    ft.commitNowAllowingStateLoss()
                }
            }
            if (show) {
                showFragment(fragment)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setFragmentNew exception", LogData().add("tappId", tappId))
        }
        return fragment
    }

    override val openChaynsLocationFragment: ChaynsLocationFragment?
        get() {
            // Sticky location fragments live under their own tapp id, so this getter only ever
            // finds the non-sticky one.
            val fragment: Fragment? = if (isChaynsLocationFragmentCreated) {
                getFragmentById(-200)
            } else {
                null
            }
            return if (fragment is ChaynsLocationFragment) fragment else null
        }

    /**
     * Removes the -200 overlay and brings back the page of tappID, creating it if needed, then
     * resets both location flags and shows the first tapp's page.
     */
    override fun closeChaynsLocationFragment(tappID: Int): Fragment? {
        var fragment = getFragmentNew(tappID)
        val mFragment = getFragmentNew(-200)
        val t = TabManager.getINSTANCE().getTapp(tappID)
        if (t != null) {
            t.isInjectHeader = true
            tappIds.put(t.tappID, 0)
            t.setLoadOnFirstShow(true)
            if (fragment == null) {
                fragment = TabManager.createViewFragment(fragmentManager, t, true)
            }
        }
        val transaction = fragmentManager.beginTransaction()
        if (SlitteActivity.instance != null) {
            // With the scale-down exit animation the activity is notified later; without it the
            // out-animation end is reported at once.
            if (SlitteActivity.instance!!.showLocationOutAnimation) {
                transaction.setCustomAnimations(R.anim.no_anim, R.anim.chaynssite_scale_down)
            } else {
                SlitteActivity.instance!!.onLocationAnimationOutEnd()
            }
            if (SlitteActivity.instance != null) {
                // Refreshes the error header against the current network state while the overlay
                // closes.
                SlitteActivity.instance!!.showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), SlitteActivity.instance!!.preventShowError, false)
            }
        }
        // With no overlay stored, only the flags below are reset and the first page is shown.
        if (mFragment != null) {
            try {
                transaction.remove(mFragment)
                if (fragment!!.isDetached) {
                    transaction.attach(fragment)
                }
                // The removal is committed only when resumed.
                if (isActivityAtLeastResumed()) {
                    transaction.commitNow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "closeChaynsLocationFragment exception", LogData().add("tappId", tappID))
            }
            // Dropping the key makes getFragmentById(-200) return null from here on.
            fragmentsList.delete(-200)
        }
        isShowLocation = false
        isChaynsLocationFragmentCreated = false
        // isShowLocation is already false here, so showFragment will not call back into
        // showHideChaynsLocationFragment.
        if (getFragmentById(SlitteActivity.firstTappId) != null) showFragment(getFragmentById(SlitteActivity.firstTappId))
        TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(false)
        return fragment
    }

    /**
     * Picks a target: if the fragment stored under tappId is a sticky ChaynsLocationFragment, that
     * one, with the -200 overlay as the outgoing fragment when it is visible and currentFragment
     * otherwise; else the -200 overlay, falling back to currentFragment. Nothing is shown or
     * hidden unless the target is a ChaynsLocationFragment.
     */
    override fun showHideChaynsLocationFragment(tappId: Int, show: Boolean) {
        isShowLocation = show
        val mFragment: Fragment?
        var mCurrentFragment: Fragment?
        val stickyLocation = getFragmentById(tappId) as? ChaynsLocationFragment
        val hasStickyLocation = stickyLocation != null && stickyLocation.isStickyLocation
        if (hasStickyLocation) {
            mFragment = getFragmentById(tappId)
            mCurrentFragment = getFragmentNew(-200)
            if (mCurrentFragment == null || !mCurrentFragment.isVisible) {
                mCurrentFragment = currentFragment
            }
        } else {
            mFragment = getFragmentNew(-200)
            mCurrentFragment = currentFragment
        }
        var fragment: Fragment? = mFragment
        if (fragment == null) fragment = mCurrentFragment
        try {
            if (fragment is ChaynsLocationFragment) {
                val transaction = fragmentManager.beginTransaction()
                if (show) {
                    // Tells the outgoing web page it is being left before the overlay covers it.
                    if (mCurrentFragment is NewURLFragment) {
                        mCurrentFragment.webView?.chaynsWebView?.tappVisibilityChanged("onLeave")
                    }
                    transaction.show(fragment)
                    // Hiding all others in the same transaction leaves the overlay as the only
                    // visible fragment.
                    hideAllFragmentsExcept(transaction, fragment)
                    if (isActivityAtLeastResumed()) {
                        transaction.commitNow()
                    }
                    // Brings the main screen back if the intercom thread screen is on top.
                    if (SlitteApp.isChaynsApp && IntercomThreadActivity.instance != null && IntercomThreadActivity.instance!!.isShown) {
                        IntercomThreadActivity.instance?.resumeToMain()
                    }
                    // Resumes a web view that was paused while hidden.
                    if ((fragment as ChaynsLocationFragment).isWebviewPaused) fragment.onResume()
                    // Records the sticky tapp id, or -200 for the plain overlay, as the last
                    // selected tapp.
                    lastSelectedTappId = if ((fragment as ChaynsLocationFragment).isStickyLocation) tappId else -200
                    if (SlitteActivity.instance != null) SlitteActivity.instance!!.onLocationAnimationInEnd()
                } else {
                    // The out-animation end is reported only if the overlay was actually visible.
                    if (fragment.isVisible && SlitteActivity.instance != null) SlitteActivity.instance!!.onLocationAnimationOutEnd()
                    // When hiding on the first tapp, whose page is a NewURLFragment, and the last
                    // selected tapp equals the david3_tappid resource, that page is attached and
                    // every other fragment hidden; in all other cases only the overlay is hidden.
                    if (tappId == SlitteActivity.firstTappId && getFragmentById(SlitteActivity.firstTappId) is NewURLFragment && lastSelectedTappId == activity.resources.getInteger(R.integer.david3_tappid)) {
                        val newURLFragment = getFragmentById(SlitteActivity.firstTappId)!!
                        transaction.attach(newURLFragment)
                        hideAllFragmentsExcept(transaction, newURLFragment)
                        if (isActivityAtLeastResumed()) {
                            transaction.commitNow()
                        }
                    } else {
                        if (isActivityAtLeastResumed()) {
                            transaction.hide(fragment).commitNow()
                        }
                    }
                }
            }
            // In the chayns app, showing on the first tapp restarts the stashed scanner preview.
            if (SlitteApp.isChaynsApp && TabManager.getINSTANCE().currentTappId == SlitteActivity.firstTappId && show) {
                TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                TAG, e, "showHideChaynsLocationFragment exception",
                LogData()
                    .add("tappId", tappId)
                    .add("show", show)
            )
        }
    }

    /**
     * Compares by identity and skips fragments that are already hidden, so only visible ones get a
     * hide operation.
     */
    private fun hideAllFragmentsExcept(transaction: FragmentTransaction, keptVisible: Fragment?) {
        for (fragment in fragmentManager.fragments) {
            if (fragment !== keptVisible && !fragment!!.isHidden) {
                transaction.hide(fragment)
            }
        }
    }

    /**
     * BUNDLE_STICKY_LOCATION selects the sticky path. Otherwise the first tapp's page is
     * reattached and shown underneath, and a fresh location fragment is added over it under key
     * -200.
     */
    override fun setChaynsLocationFragment(locationBundle: Bundle, show: Boolean): Fragment? {
        var fragment: Fragment?
        if (locationBundle.getBoolean("BUNDLE_STICKY_LOCATION", false)) {
            fragment = setChaynsStickyLocationFragment(locationBundle, show)
        } else {
            reattachFragment(getFragmentById(SlitteActivity.firstTappId))
            showFragment(getFragmentById(SlitteActivity.firstTappId))
            fragment = createChaynsLocation(locationBundle)
            try {
                val transaction = fragmentManager.beginTransaction()
                // BUNDLE_STICKY_LOCATION defaults to false and BUNDLE_SHOW_ANIMATION_IN to true;
                // without the animation, the info-center page is detached instead.
                if (locationBundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)) {
                    transaction.setCustomAnimations(R.anim.chaynssite_scale_up, R.anim.chaynssite_scale_down)
                } else {
                    hideInfoCenterFragment()
                }
                if (!fragment.isAdded) {
                    transaction.add(fragmentContainerID, fragment)
                } else {
                    transaction.attach(fragment)
                }
                // commit() is queued rather than run at once, and unlike most commits here it is
                // not gated on the resumed state.
                transaction.commit()
                fragmentsList.append(-200, fragment)
                lastSelectedTappId = -200
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setChaynsLocationFragment exception")
            }
            isChaynsLocationFragmentCreated = true
        }
        return fragment
    }

    /**
     * Acts only when the first tapp's page is a NewURLFragment; the detach is committed only when
     * resumed.
     */
    override fun hideInfoCenterFragment() {
        val transaction = fragmentManager.beginTransaction()
        if (getFragmentById(SlitteActivity.firstTappId) is NewURLFragment) {
            val mInfoCenterFragment = getFragmentById(SlitteActivity.firstTappId)
            if (mInfoCenterFragment != null) {
                try {
                    transaction.detach(mInfoCenterFragment)
                } catch (e: Exception) {
                    Log.w(TAG, "hideInfoCenterFragment: $e")
                }
            }
            if (isActivityAtLeastResumed()) {
                transaction.commit()
            }
        }
    }

    /**
     * Reads the tapp id from INTENT_FRAGMENT_TAPPID (default -1), shows the fragment stored under
     * it or creates, adds and stores one. Example: id 55 with nothing stored creates a fragment,
     * sets fragmentsList[55] and lastSelectedTappId 55, then commits.
     */
    override fun setChaynsStickyLocationFragment(locationBundle: Bundle, show: Boolean): Fragment? {
        val tappId = locationBundle.getInt("INTENT_FRAGMENT_TAPPID", -1)
        var fragment: Fragment? = null
        try {
            val transaction = fragmentManager.beginTransaction()
            // The visible web page is hidden first, so only the location fragment remains on
            // screen after the commit.
            if (currentFragment is NewURLFragment && show) {
                transaction.hide(currentFragment as NewURLFragment)
            }
            fragment = getFragmentById(tappId)
            if (fragment == null) {
                fragment = createChaynsLocation(locationBundle)
                if (!fragment!!.isAdded) {
                    transaction.add(fragmentContainerID, fragment)
                    fragmentsList.append(tappId, fragment)
                } else {
                    transaction.show(fragment)
                    if (SlitteActivity.instance != null) {
                        // Start and end are reported back to back because showing an existing
                        // fragment runs no animation.
                        SlitteActivity.instance!!.onLocationAnimationInStart()
                        SlitteActivity.instance!!.onLocationAnimationInEnd()
                    }
                }
                lastSelectedTappId = tappId
            } else {
                transaction.show(fragment)
                lastSelectedTappId = tappId
                if (SlitteActivity.instance != null) {
                    SlitteActivity.instance!!.onLocationAnimationInStart()
                    SlitteActivity.instance!!.onLocationAnimationInEnd()
                }
            }
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setChaynsStickyLocationFragment exception")
        }
        return fragment
    }

    /**
     * Source for getFragmentById; clearAllFragments replaces it with a new empty map.
     */
    override var fragmentsList: SparseArray<Fragment> = SparseArray()
        private set

    /**
     * Checks the lifecycle of SlitteActivity.instance rather than the activity passed to init, and
     * returns false when there is no instance.
     */
    private fun isActivityAtLeastResumed(): Boolean {
        if (SlitteActivity.instance == null) return false
        val currentState: Lifecycle.State = SlitteActivity.instance!!.lifecycle.currentState
        val targetState: Lifecycle.State = SlitteActivity.instance!!.lifecycle.currentState
        return targetState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Posted to the UI thread; attaches the fragment if it is detached, shows it and hides any
     * ChaynsLocationFragment stored under -700, committing only when resumed.
     */
    override fun reattachFragment(mFragment: Fragment?) {
        if (mFragment == null) return
        try {
            activity.runOnUiThread {
                val transaction = fragmentManager.beginTransaction()
                val mLocation = getFragmentById(-700)
                if (mFragment.isDetached) transaction.attach(mFragment)
                transaction.show(mFragment)
                if (mLocation is ChaynsLocationFragment) transaction.hide(mLocation)
                if (isActivityAtLeastResumed()) {
                    transaction.commitNow()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "reattachFragment exception")
        }
    }

    /**
     * Returns at once unless the current fragment is a ChaynsLocationFragment; otherwise detaches
     * the given fragment and shows the ChaynsLocationFragment stored under -700.
     */
    override fun detachFragment(fragment: Fragment?) {
        if (chaynsLocationFragment == null) return
        try {
            activity.runOnUiThread {
                val transaction = fragmentManager.beginTransaction()
                val mFragment = getFragmentById(-700)
                if (fragment != null && !fragment.isDetached) transaction.detach(fragment)
                if (mFragment is ChaynsLocationFragment) transaction.show(mFragment)
                if (isActivityAtLeastResumed()) {
                    transaction.commitNow()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "detachFragment exception")
        }
    }

    /**
     * Each stored fragment of the three web-backed types reloads its color mode; other types are
     * skipped.
     */
    override fun setFragmentsColorMode() {
        try {
            for (i in 0 until fragmentsList.size()) {
                val fragment = fragmentsList.valueAt(i)
                if (fragment is NewURLFragment) {
                    fragment.reloadColormode()
                } else if (fragment is IntercomThreadFragment) {
                    fragment.reloadColorMode()
                } else if (fragment is ChaynsLocationFragment) {
                    fragment.reloadColormode()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setFragmentsColorMode exception")
        }
    }

    /**
     * Only NewURLFragment and ChaynsLocationFragment entries are touched, each in its own
     * transaction: the requested one is shown and the rest hidden, with hidden web pages paused.
     */
    override fun showFragment(mFragment: Fragment?) {
        try {
            for (fragment in fragmentManager.fragments) {
                if (fragment is NewURLFragment || fragment is ChaynsLocationFragment) {
                    if (fragment === mFragment) {
                        if (isActivityAtLeastResumed()) {
                            fragmentManager.beginTransaction().show(fragment).commit()
                        }
                        continue
                    }
                    if (fragment is NewURLFragment) {
                        // Pausing happens whatever the lifecycle state, even when the hide itself
                        // is not committed.
                        fragment.webView!!.onPause()
                    }
                    if (isActivityAtLeastResumed()) {
                        fragmentManager.beginTransaction().hide(fragment).commit()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "showFragment exception")
        }
        // Afterwards any visible location overlay is hidden so the chosen page is not covered.
        if (isShowLocation && mFragment != null) {
            showHideChaynsLocationFragment(mFragment.id, false)
        }
    }

    /**
     * Always builds a new instance with the bundle as its arguments; requires SlitteApp.appContext
     * to be set.
     */
    override fun createChaynsLocation(locationBundle: Bundle): Fragment {
        return Fragment.instantiate(
            SlitteApp.appContext!!,
            ChaynsLocationFragment::class.java.name,
            locationBundle
        )
    }

    override fun getFragmentNew(tappID: Int): Fragment? {
        return getFragmentById(tappID)
    }

    /**
     * Returns null for ids that have no stored fragment.
     */
    override fun getFragmentById(tappID: Int): Fragment? {
        return fragmentsList[tappID]
    }

    /**
     * Flattens the groups into tabs, skipping null entries, EXCLUSIVE view modes and SubTapp
     * entries, each group tapp followed by its childs. A tracked id is kept if a tab with that id
     * exists and either no fragment is stored or hasChanged returns false for its TAB_ARGS_PARCEL
     * argument; all others are removed. Example: tracked ids {10, 20}, tabs holding an unchanged
     * 10 only, so 20 is removed. A null or empty list removes nothing.
     */
    override fun update(_tabs: ArrayList<TabGroup>?) {
        var tabs: ArrayList<Tab>? = null
        if (_tabs != null && _tabs.size > 0) {
            tabs = ArrayList()
            for (i in _tabs.indices) {
                if (_tabs[i].children != null) {
                    for (i1 in _tabs[i].children!!.indices) {
                        if (_tabs[i].children!![i1] != null && _tabs[i].children!![i1].getLayoutOptions().viewMode != LayoutOptions.ViewModes.EXCLUSIVE) {
                            if (_tabs[i].children!![i1] !is SubTapp) {
                                tabs.add(_tabs[i].children!![i1])
                                _tabs[i].children!![i1].childs?.let { tabs.addAll(it) } // a group tapp's tapps (the white-label app's page is the general group's first)
                            }
                        }
                    }
                }
            }
        }
        if (tabs != null) {
            // Ids are collected first because removeFragment deletes from tappIds, which the loop
            // walks by index.
            val toRemove = ArrayList<Int>()
            for (i in 0 until tappIds.size()) {
                var add = false
                val key = tappIds.keyAt(i)
                for (tab in tabs) {
                    if (tab.tappID == key) {
                        val currentFragment = getFragmentNew(tab.tappID)
                        if (currentFragment == null) {
                            add = true
                            break
                        }
                        val tabParcel = currentFragment.arguments
                        if (!tab.hasChanged(tabParcel?.getParcelable("TAB_ARGS_PARCEL"))) {
                            add = true
                            break
                        }
                    }
                }
                if (!add) toRemove.add(key)
            }
            for (integer in toRemove) {
                removeFragment(integer)
            }
        }
    }

    /**
     * Removes every fragment held by the manager, then replaces fragmentsList with an empty map.
     */
    override fun clearAllFragments() {
        val fragments = fragmentManager.fragments
        for (fragment in fragmentManager.fragments) {
            if (fragment != null) removeFragment(fragment)
        }
        fragmentManager.fragments
        fragmentsList = SparseArray()
    }

    /**
     * Both maps lose the id even if no fragment was stored under it.
     */
    override fun removeFragment(tappID: Int) {
        val f = fragmentsList[tappID]
        if (f != null) {
            removeFragment(f)
        }
        fragmentsList.remove(tappID)
        tappIds.delete(tappID)
    }

    /**
     * The removal runs only if the manager is not destroyed and is committed only when resumed;
     * clearing web view callbacks happens in every case.
     */
    private fun removeFragment(f: Fragment) {
        if (!fragmentManager.isDestroyed) {
            try {
                val transaction = fragmentManager.beginTransaction()
                if (isActivityAtLeastResumed()) {
                    transaction.remove(f).commitNow()
                }
                fragmentManager.fragments.remove(f)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "removeFragment exception")
            }
        }
        // Clears pending callbacks on the web view of either web-backed type so they no longer run
        // for a removed fragment.
        if (f is NewURLFragment) {
            f.webView?.chaynsWebView?.removeCallbacks()
        } else if (f is ChaynsLocationFragment) {
            f.webView?.chaynsWebView?.removeCallbacks()
        }
    }

    /**
     * INSTANCE creates the manager on its first read; the private setter leaves that getter as the
     * only place it is assigned.
     */
    companion object {
        @JvmStatic
        var INSTANCE: NormalNavigationManager? = null
            get() {
                if (field == null) field = NormalNavigationManager()
                return field
            }
            private set
        private val TAG = NormalNavigationManager::class.java.name
    }
}
