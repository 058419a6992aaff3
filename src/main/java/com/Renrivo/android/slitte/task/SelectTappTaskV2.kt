/*
 * Resolves the tapp that an OnSelectTapEvent points to on a worker thread, then hands it to the
 * activity on the main thread. doInBackground times select(), which looks up a Tab through
 * getResultFromType and, unless the event forbids it, falls back to the first tapp of the general
 * group. select then stores the event's URL params, records the current tapp id and selection time
 * in TabManager, and handles login, exclusive and SubTapp targets itself. onPostExecute gets only
 * plain tabs: it checks the URL for a QR-scan action, defers the event while the activity is
 * paused, and otherwise selects the tab through the navigation manager and TabManager.
 */
package com.Renrivo.android.slitte.task

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.lang.ref.WeakReference

/**
 * get the tapp by event and send the event with the tapp to SlitteActivity
 * when the tapp have a tappAction parameter then perform it.
 *
 *
 * @param context
 * SlitteActivity
 * @param event
 * OnSelectTapEvent
 */
class SelectTappTaskV2(context: SlitteActivity, event: OnSelectTapEvent) :
    AsyncTask<Void?, Void?, Tab?>() {
    private val TAG =
        SelectTappTaskV2::class.java.simpleName

    /**
     * Held weakly so the task does not keep the activity alive; get() can return null once the
     * activity is gone.
     */
    private var activityReference: WeakReference<SlitteActivity?>? = null
    protected var mEvent: OnSelectTapEvent? = null

    init {
        activityReference = WeakReference(context)
        mEvent = event
    }

    /**
     * The finally block logs the duration even when select throws.
     */
    override fun doInBackground(vararg params: Void?): Tab? {
        val started = System.currentTimeMillis()
        return try {
            select(started)
        } finally {
            logFinished(started)
        }
    }

    private fun logFinished(started: Long) {
        Log.v(
            TAG, "SelectTapp finished", LogData()
                .add("duration", System.currentTimeMillis() - started)
        )
    }

    /**
     * time is the start time taken in doInBackground. The result goes to onPostExecute; null means
     * nothing was found or the target was handled here.
     */
    private fun select(time: Long): Tab? {
        val activity = activityReference!!.get()
        val tabManager = TabManager.getINSTANCE()

        // Returns before checkSubTapps, so an event without a type changes no state.
        if (mEvent == null) return null

        if (mEvent!!.type == null) return null

        tabManager.checkSubTapps()
        var nextTapp: Tab? = getResultFromType(activity)

        if (nextTapp == null) {
            // The default fallback runs only when the event allows it and the activity still
            // exists; it marks the subTapp selected right away.
            if (!mEvent!!.isNoDefaultSelect && activity != null) {
                //get first tapp of general letgroup
                nextTapp = tabManager.findFirstTappInGroup(
                    activity.resources.getInteger(R.integer.general_group_tappid)
                )
                if (nextTapp != null) {
                    if (nextTapp.subTapp != null) {
                        tabManager.currentTappSelected = System.currentTimeMillis()
                        tabManager.currentTappId = nextTapp.subTapp!!.tappID
                        nextTapp.subTapp!!.isSelected = true
                    }
                }
            }
        }

        if (nextTapp == null) return null

        // Params are kept per tapp id, and the old entry is removed first so the new params
        // replace it.
        if (!TextUtils.isEmpty(mEvent!!.params)) {
            SlitteApp.removeTappURLParam(nextTapp.tappID)
            SlitteApp.addTappURLParam(nextTapp.tappID, mEvent!!.params)
        }

        // An id of 0 means no tapp has been selected yet, so the change log is skipped.
        val currentTappID: Int = TabManager.getINSTANCE().currentTappId

        if (currentTappID != 0) {
            // For example, with a start time of 10000 and a previous selection at 4000, passedTime
            // is 6000 ms.
            val lastChanged: Long = (time - TabManager.getINSTANCE().currentTappSelected)
            Log.v(
                TAG, "Tapp changed", LogData()
                    .add("passedTime", lastChanged)
                    .add("currentTappId", currentTappID)
                    .add("nextTappID", nextTapp.tappID)
            )
        }

        activity!!.addToHistory(mEvent!!)
        // Overwrites the time and id set by the fallback; a subTapp's own id takes priority over
        // the tab's id.
        tabManager.currentTappSelected = System.currentTimeMillis()

        if (nextTapp.subTapp != null) {
            tabManager.currentTappId = nextTapp.subTapp!!.tappID
            nextTapp.subTapp!!.isSelected = true
        } else {
            tabManager.currentTappId = nextTapp.tappID
        }

        // A tab with id -500 and text starts login. It is returned, but onPostExecute ignores id
        // -500, so no further selection follows.
        if (nextTapp.text != null && nextTapp.tappID == -500) {
            //action login handling
            LoginManager.getInstance().login(activity, false)
            return nextTapp
        } else if (nextTapp.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
            //exclusive handling
            if (activity.navigationManager != null)
                // Exclusive tabs are shown here, and select returns null, so onPostExecute does
                // nothing for them.
                activity.navigationManager!!.startExclusiveView(activity, nextTapp)
        } else if (nextTapp is SubTapp) {
            //subtapp
            val subTapp: SubTapp = nextTapp
            // Posts a TAPPID event for the first id in the subTapp's parent list, with the last
            // flag set to false.
            EventBus.getInstance()
                .post(
                    OnSelectTapEvent(
                        subTapp.getParentTappID().get(0), null,
                        OnSelectTapEvent.TapEventType.TAPPID, false
                    )
                )

            // The subTapp goes to WebActivity as a Parcelable extra.
            val intent = Intent(SlitteApp.getAppContext(), WebActivity::class.java).apply {
                putExtra("INTENT_EXTRA_TAPP", subTapp as Parcelable)
            }
            // startActivity runs on the UI thread because select runs on a worker. The selection
            // time and id are recorded again after the start.
            activity.runOnUiThread {
                activity.startActivity(intent)
                tabManager.currentTappSelected = System.currentTimeMillis()
                tabManager.currentTappId = subTapp.tappID
            }
        } else {
            // Only tabs that are not login, exclusive or SubTapp targets reach onPostExecute.
            return nextTapp
        }
        return null
    }

    /**
     * Maps the event type to a lookup. It returns null when the activity is gone or the type has
     * no branch.
     */
    private fun getResultFromType(slitteActivity: SlitteActivity?): Tab? {
        var newTapp: Tab? = null

        if (slitteActivity != null) {
            when (mEvent!!.type) {
                OnSelectTapEvent.TapEventType.NAME -> {
                    if (TabManager.getINSTANCE() == null) return null

                    newTapp = TabManager.getINSTANCE().getTapp(mEvent!!.name)
                }
                OnSelectTapEvent.TapEventType.TEXT -> {
                    if (TabManager.getINSTANCE() == null) return null

                    newTapp = TabManager.getINSTANCE().getTappByShowName(mEvent!!.text)
                }
                // Outside the chayns app, it takes the bottom tab with that id or else the
                // TabManager tapp, wraps it in a new Tab, and replaces its URL with a script. For
                // id 42 and params "a=1" the script is
                // javascript:window.chayns.selectTapp({"id":42}, '?a=1'). With null params, the
                // let yields null and the string ends in "null)".
                OnSelectTapEvent.TapEventType.TAPPID -> if (!SlitteApp.isChaynsApp) {
                    val tab = (slitteActivity.getBottomTabById(mEvent!!.tappID) ?: TabManager.getINSTANCE().getTapp(mEvent!!.tappID))?.let { Tab(it) }
                    val script = "javascript:window.chayns.selectTapp({\"id\":" + mEvent!!.tappID + "}, " + mEvent!!.params?.let { "'?$it'" } + ")"
                    tab?.url = script
                    return tab
                } else {
                    if (TabManager.getINSTANCE() == null) return null

                    newTapp = TabManager.getINSTANCE().getTapp(mEvent!!.tappID)
                }
                OnSelectTapEvent.TapEventType.FIRSTTAPP -> {
                    if (TabManager.getINSTANCE() == null) return null

                    newTapp = TabManager.getINSTANCE().findFirstTappInGroup(
                        slitteActivity.resources.getInteger(R.integer.general_group_tappid)
                    )

                    // Outside the chayns app, a pending pushUrl is used once and then cleared.
                    // Without one, the URL is built from the two site id resources joined by a
                    // hyphen.
                    if (!SlitteApp.isChaynsApp && newTapp != null) {
                        if (slitteActivity.pushUrl == null) {
                            val siteId: String = slitteActivity.resources.getString(R.string.site_id1) + "-" +
                                    SlitteApp.getAppContext()!!.resources.getString(R.string.site_id2)
                            newTapp!!.url = "https://chayns.net/$siteId"
                        } else {
                            newTapp!!.url = slitteActivity.pushUrl
                            slitteActivity.pushUrl = null
                        }
                    }
                }
                // Looks up a bottom tab by the event's position, with no TabManager null check.
                OnSelectTapEvent.TapEventType.POSITION -> newTapp =
                    slitteActivity.getBottomTabByPosition(mEvent!!.position)
                // Tries the id, then the name, then the display text, then the position; the first
                // non-null result wins.
                OnSelectTapEvent.TapEventType.UNKNOWN -> {
                    if (TabManager.getINSTANCE() == null) return null

                    newTapp = TabManager.getINSTANCE().getTapp(mEvent!!.tappID)

                    if (newTapp == null) {
                        newTapp = TabManager.getINSTANCE().getTapp(mEvent!!.name)
                    }

                    if (newTapp == null) {
                        newTapp = TabManager.getINSTANCE().getTappByShowName(mEvent!!.text)
                    }

                    if (newTapp == null) {
                        newTapp = slitteActivity.getBottomTabByPosition(mEvent!!.position)
                    }
                }
                else -> {
                }
            }
        }

        return newTapp
    }

    /**
     * Runs on the main thread after doInBackground.
     */
    override fun onPostExecute(result: Tab?) {
        val activity = activityReference!!.get()

        // nothing to select when no tapp was found or it was already handled in the background
        if (result == null || result.tappID == -500) return

        if (activity == null) return

        activity.runOnUiThread(Runnable {

            // After 250 ms, it parses the tab URL and opens the sliding QR scanner when tappAction
            // equals scan_qr, ignoring case. Parse errors are caught and printed.
            Handler().postDelayed(Runnable {
                try {
                    val uri =
                        Uri.parse(result.url)
                    val action =
                        uri.getQueryParameter("tappAction")
                    if (action != null && action.equals(
                            "scan_qr",
                            ignoreCase = true
                        )
                    ) {
                        activity.showSlidingQRScanner()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 250)

            // This check runs after the delayed QR check is already scheduled. A paused activity
            // stores the event to handle later and skips selection.
            if (activity.activityPaused) {
                activity.setOutStandingTappSelectEvent(mEvent)
                return@Runnable
            }

            if (activity.navigationManager != null) {
                activity.navigationManager!!.selectTapp(
                    result,
                    mEvent!!.params,
                    mEvent!!.isUiChoosen
                )
            }

            // TabManager is told about the selection whether or not a navigation manager exists.
            TabManager.getINSTANCE().selectTapp(result)

            // A second, case-sensitive check on the event's own params opens the scanner after
            // 1000 ms, with openScannerWithShortcut set first.
            if (mEvent!!.params != null && mEvent!!.params!!
                    .contains("tappAction=scan_qr")
            ) {
                Handler().postDelayed(
                    {
                        activity.openScannerWithShortcut = true
                        activity.openSlidingQRScanner()
                    }, 1000
                )
            }
        })
    }
}
