/*
 * Shows and edits the app's push notification preferences: a list of push types headed by a master
 * entry, plus a list of per-site push entries in the chayns app. initPrefs builds the list from
 * SettingsManager's push types and stored settings. Item clicks either toggle the master entry or
 * open a web dialog, whose callback writes the display, sound and vibration flags back into an
 * entry. onStop saves every non-master entry and sends the settings and the site push data through
 * the two managers. Whenever the list is filled, row 0 is the master entry, and several loops rely
 * on this by starting at index 1.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.chayns.api.models.PushType
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.adapters.PreferenceAdapter
import com.Renrivo.android.slitte.adapters.SitesPushPreferenceAdapter
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson
import com.google.gson.JsonObject

class NewPushPreferenceActivity : BaseActivity(), AdapterView.OnItemClickListener,
    SitesPushPreferenceAdapter.PushChanges {
    /**
     * Holds the push type entries: index 0 is the master entry added by initPrefs, then one entry
     * per stored push type and possibly the e-mail entry.
     */
    private var preferenceAdapter: PreferenceAdapter? = null

    private lateinit var lvPushPreferences: ListView

    /**
     * Set only by setUpSitesRecyclerView, so it stays null outside the chayns app; onStop and the
     * swipe callback read its adapter.
     */
    private var rvSitePush: RecyclerView? = null

    /**
     * These values are sent as the list item values of the web dialog and matched back in its
     * callback to set the display, sound and vibration flags.
     */
    object NotificationModes {
        const val DISPLAY = 0
        const val SOUND = 1
        const val VIBRATION = 2
    }

    // Looks up the action bar container, from the app package on newer devices and from the system otherwise
    private val actionBarView: View?
        get() {
            val decorView = window.decorView
            val resId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                resources.getIdentifier("action_bar_container", "id", packageName)
            else
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android")
            // Yields null when no view carries the looked-up id, and onResume then skips its
            // adjustment.
            return decorView.findViewById(resId)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the enter animation; it is mirrored by the slide-out to the right in onBackPressed.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
        // Published through the companion object so other code can reach the running activity.
        instance = this

        supportActionBar?.setDisplayShowTitleEnabled(false)

        val constraintLayout: ViewGroup = findViewById(android.R.id.content)

        // Outside the chayns app the background follows the ColorManager theme. Inside it, a fixed
        // dark color is used when the open location fragment or the system is in dark mode,
        // otherwise a fixed light one.
        if (!SlitteApp.isChaynsApp()) {
            constraintLayout.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        } else {
            val colorMode = SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode
            if (colorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)) {
                constraintLayout.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                constraintLayout.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
        }

        // The adapter starts empty and is filled by initPrefs below. The ListView must be found
        // before initPrefs runs, because initPrefs resizes it.
        preferenceAdapter = PreferenceAdapter(
            applicationContext, R.id.lvPushPreferences,
            ArrayList()
        )
        lvPushPreferences = findViewById(R.id.lvPushPreferences)
        lvPushPreferences.adapter = preferenceAdapter
        lvPushPreferences.onItemClickListener = this
        initPrefs()
        // Asks SlitteDataService to load the site push data. startService can throw, for example
        // when background starts are refused, and such failures are only printed.
        val intent = Intent(SlitteApp.getAppContext(), SlitteDataService::class.java)
        intent.putExtra("GET_MYCHAYNS_PUSH", 1)

        try { SlitteApp.getAppContext()!!.startService(intent) } catch (e: Exception) {
            e.printStackTrace()
        }

        val sitePushTextView = findViewById<TextView>(R.id.tvSitesTitle)
        val pushTextView = findViewById<TextView>(R.id.tvPushTitle)

        // Uses the same dark rule as the background so the titles match it: white on dark, the
        // default scheme color on light, and the ColorManager active icon color outside the chayns
        // app.
        val colorMode = SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode
        val isDarkmode = colorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)

        val primaryTextColor = if (SlitteApp.isChaynsApp()) {
                if (isDarkmode) Color.WHITE else SlitteApp.getDefaultColorSchemeColor()
            } else ColorManager.getINSTANCE().menuActiveIcon

        val color = ColorDrawable(Color.WHITE)
        lvPushPreferences.divider = color

        sitePushTextView.setTextColor(primaryTextColor)
        pushTextView.setTextColor(primaryTextColor)

        // The site push list is set up only in the chayns app; elsewhere rvSitePush stays null.
        if (SlitteApp.isChaynsApp()) {
            setUpSitesRecyclerView()
        }

        setNavigationBarColor()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister at the end of onStop.
        EventBus.getInstance().register(this)

        // A web dialog left over from earlier is returned to its default values and reset before
        // this screen is used.
        if (WebDialog.getInstance()?.webViewDialog != null) {
            WebDialog.getInstance()?.returnDefaultValue()
            WebDialog.getInstance()?.resetWebDialogs()
        }

        // Posted to the main thread queue so it runs after the current work. If the action bar
        // container has been pushed down, its top and margin are set back to 0.
        Handler().post(object : Runnable {

            override fun run() {

                val actionBarView = actionBarView

                if (actionBarView != null) {

                    val layoutParams =
                        actionBarView.layoutParams as ActionBarOverlayLayout.LayoutParams

                    if (actionBarView.top > 0) {
                        actionBarView.top = 0
                        layoutParams.topMargin = 0
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        if (WebDialog.getInstance()?.webViewDialog != null) {
            WebDialog.getInstance()?.returnDefaultValue()
            WebDialog.getInstance()?.resetWebDialogs()
        }
    }

    override fun onBackPressed() {
        val webDialog = WebDialog.getInstance()
        // While a web dialog is showing, back is posted as an OnBackPressedEvent for EventBus
        // listeners to handle, and the activity stays open.
        if (webDialog != null && webDialog.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            super.onBackPressed()
            // Slides this screen out to the right without animating the screen underneath.
            overridePendingTransition(
                R.anim.no_anim,
                R.anim.slide_out_to_right
            )
        }
    }

    override fun onStop() {
        super.onStop()
        val adapter = preferenceAdapter
        if (adapter != null) {
            // Starts at 1 to skip the master entry, whose PushSetting is built fresh in initPrefs.
            // Each push type entry's settings are handed to SettingsManager before the batch is
            // sent.
            for (i in 1 until adapter.count) {
                SettingsManager.getINSTANCE(this@NewPushPreferenceActivity).savePushSetting(
                    adapter.getItem(i)?.settings
                )
            }
        }
        try {
            // Saves come before sends so each manager sends the latest values. An exception at any
            // step is printed, and the rest of the block, including the EventBus unregister, does
            // not run.
            SettingsManager.getINSTANCE(this).sendPushSettings()

            val sitesAdapter = rvSitePush?.adapter
            if (sitesAdapter != null) {
                // If the adapter is of another type, null is saved as the site push data.
                val myChaynsPushData = sitesAdapter as? SitesPushPreferenceAdapter

                MyChaynsPushManager.getINSTANCE().saveMyChaynsPush(
                    if (myChaynsPushData != null) myChaynsPushData.pushData else null
                )
            }

            MyChaynsPushManager.getINSTANCE().sendMyChaynsPush()

            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button acts like back, and the super result is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches on the clicked entry's key: the e-mail entry, the master entry, or an enabled
     * push type entry. Clicks on disabled push type entries are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val adapter = preferenceAdapter
        if (adapter != null) {
            val threeStateCheckboxItem = adapter.getItem(position)
            if (threeStateCheckboxItem != null) {

                // Key 998 is the e-mail entry, which opens the system notification settings of the app
                if (threeStateCheckboxItem.key == 998) {
                    // The app notification settings screen exists from Android 8.0 on; on older
                    // versions the click does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startActivity(
                            Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    packageName
                                )
                        )
                    }
                } else if (threeStateCheckboxItem.key == 0) {
                    // Key 0 is the master entry that enables or disables all other entries
                    val activePush = !threeStateCheckboxItem.activePush
                    // Flipping activePush on the master entry copies the new state into isEnabled
                    // of every other entry, and each of those is saved. The master's own setting
                    // is not saved here.
                    threeStateCheckboxItem.activePush = activePush
                    val adapter1 = preferenceAdapter
                    if (adapter1 != null) {
                        for (i in 1 until adapter1.count) {
                            val disabledPush = adapter1.getItem(i)
                            if (disabledPush != null) {
                                disabledPush.isEnabled = threeStateCheckboxItem.activePush
                                SettingsManager.getINSTANCE(this).savePushSetting(
                                    disabledPush.settings
                                )
                            }
                        }
                        adapter1.notifyDataSetChanged()
                    }
                } else if (threeStateCheckboxItem.isEnabled) {

                    // Builds the web dialog parameters: a save button with buttonType 1, a cancel
                    // button with buttonType -1, and a multiselect list of the three modes. Each
                    // mode is preselected from the entry's current flags and carries its
                    // NotificationModes value.
                    val jsonString =
                        "{\"buttons\":[{\"text\": \"" + getString(R.string.save) + "\", \"buttonType\": 1},{\"text\": \"" + getString(
                            R.string.cancel
                        ) + "\", \"buttonType\": -1}],\"callType\":174,\"message\":\"\",\"multiselect\":true,\"preventCloseOnClick\":false,\"quickfind\":false,\"list\": [{\"name\":\"" + getString(
                            R.string.title_push_display
                        ) + "\",\"isSelected\": " + threeStateCheckboxItem.activePush + ", \"value\": " + NotificationModes.DISPLAY + "},{\"name\":\"" + getString(
                            R.string.title_push_sound
                        ) + "\",\"isSelected\": " + threeStateCheckboxItem.activeSound + ", \"value\": " + NotificationModes.SOUND + "},{\"name\":\"" + getString(
                            R.string.title_push_vibration
                        ) + "\",\"isSelected\": " + threeStateCheckboxItem.activeVibrate + ", \"value\": " + NotificationModes.VIBRATION + "}]}"

                    val callback: Callback<JsonObject> = object : Callback<JsonObject> {
                        override fun callback(result: JsonObject?) {
                            // A null result is ignored. So is a result whose buttonType is -1 (the
                            // cancel button) or that lacks buttonType or selection.
                            result ?: return

                            if (result.has("buttonType")) {
                                val buttonType = result["buttonType"]
                                if (buttonType.asInt != -1) {
                                    if (result.has("selection")) {
                                        val itemArray = result.getAsJsonArray("selection")

                                        // Flags start false, so each mode missing from the
                                        // selection is turned off. For example, a selection with
                                        // values 0 and 2 gives display on, sound off and vibration
                                        // on.
                                        var pushDisplay = false
                                        var pushSound = false
                                        var pushVibrate = false

                                        for (webDialogListItem in itemArray.withIndex()) {
                                            val webDialogSelectedValue =
                                                webDialogListItem.value

                                            val valueJsonObject =
                                                webDialogSelectedValue.asJsonObject

                                            if (valueJsonObject.has("value")) {
                                                val pushJsonObjectElement =
                                                    valueJsonObject["value"]

                                                // Values other than the three modes are ignored.
                                                when (pushJsonObjectElement.asInt) {
                                                    NotificationModes.DISPLAY -> pushDisplay = true
                                                    NotificationModes.SOUND -> pushSound = true
                                                    NotificationModes.VIBRATION -> pushVibrate = true
                                                }
                                            }
                                        }

                                        threeStateCheckboxItem.activePush = pushDisplay
                                        threeStateCheckboxItem.activeSound = pushSound
                                        threeStateCheckboxItem.activeVibrate = pushVibrate

                                        // Scans all push type entries, including the one just
                                        // changed, for any active flag.
                                        var allFalse = true

                                        for (i in 1 until preferenceAdapter!!.count) {
                                            val itemIterator = preferenceAdapter!!.getItem(i)
                                            if (itemIterator != null && (itemIterator.activePush || itemIterator.activeSound || itemIterator.activeVibrate)) {
                                                allFalse = false
                                                break
                                            }
                                        }

                                        val firstPreferenceItem = preferenceAdapter?.getItem(0)

                                        if (firstPreferenceItem != null) {
                                            // If no push type entry has any flag left, the master
                                            // entry is disabled. Otherwise its activePush is set
                                            // to true, so turning on one mode turns the master
                                            // back on.
                                            if (allFalse) {
                                                firstPreferenceItem.isEnabled = false
                                            } else {
                                                firstPreferenceItem.activePush = true
                                            }
                                            SettingsManager.getINSTANCE(this@NewPushPreferenceActivity)
                                                .savePushSetting(firstPreferenceItem.settings)
                                        }
                                        preferenceAdapter?.notifyDataSetChanged()

                                        SettingsManager.getINSTANCE(this@NewPushPreferenceActivity)
                                            .savePushSetting(
                                                threeStateCheckboxItem.settings
                                            )
                                    }
                                }
                            }
                        }
                    }
                    // Gson parses the JSON text into plain maps and lists, which createWebDialog
                    // receives as its parameter.
                    val parameter = Gson().fromJson(jsonString, Any::class.java)

                    // The dialog's answer arrives later through the callback above.
                    WebDialog.getInstance()?.createWebDialog(this@NewPushPreferenceActivity, callback,
                        false, false, false, null,
                        parameter, null, null)
                }
            }
        }
    }

    /**
     * Rebuilds the push type list from SettingsManager. With no push types it returns early and
     * leaves the adapter as it was.
     */
    private fun initPrefs() {
        val settings: List<PushType>? = SettingsManager.getINSTANCE(this)?.pushTypes
        if(settings.isNullOrEmpty()) return

        val modelList = ArrayList<ThreeStateCheckBoxPreference>()
        // The master entry gets a fresh PushSetting and key 0, which onItemClick relies on.
        val entryNewsAll = PushSetting()
        val notificationAllAvailable = getString(R.string.STR_SETTINGS_notification)
        val notificationAllAvailableSummary = getString(R.string.STR_SETTINGS_notification_summary)
        modelList.add(
            ThreeStateCheckBoxPreference(
                notificationAllAvailable, notificationAllAvailableSummary,
                0, entryNewsAll
            )
        )
        var numberOfOptions = 0
        var numberOfDisabledOptions = 0
        var notificationName: String?
        var notificationSummary: String?
        val count = settings?.size
        if (count != null) {
            for (i in 0 until count) {
                val setting: PushSetting? =
                    SettingsManager.getINSTANCE(this).getPushSetting(settings[i].id)
                // Push types without a stored setting are left out of the list and out of both
                // counters.
                if (setting != null) {
                    if (!setting.isDisplay) {
                        numberOfDisabledOptions++
                    } else {
                        numberOfOptions++
                    }

                    notificationName = settings[i].name
                    notificationSummary = settings[i].summary

                    val id = settings[i].id

                    modelList.add(
                        ThreeStateCheckBoxPreference(
                            notificationName,
                            notificationSummary,
                            id,
                            setting
                        )
                    )
                }
            }
        }

        // Compares against all push types, not only the listed ones. With 3 types whose stored
        // settings all have isDisplay false, 3 equals 3, so the master gets isDisplay false and
        // every other entry is disabled. If one of the 3 has no stored setting, 2 differs from 3
        // and the master is displayed.
        if (numberOfDisabledOptions == settings?.size) {
            entryNewsAll.isDisplay = false

            val count = modelList.size

            for (i in 1 until count) {
                modelList[i].isEnabled = false
            }
        } else {
            // Counting the master entry here makes numberOfOptions nonzero, so the list is sized
            // below.
            numberOfOptions++
            entryNewsAll.isDisplay = true
        }

        // The e-mail entry is added only on Android 8.0 and later, inside the chayns app, when
        // PREF_DAVID3_AVAILABLE is set. Its PushSetting is fresh and marked as displayed.
        if (Build.VERSION.SDK_INT >= 26) {
            val david3available =
                Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_DAVID3_AVAILABLE",
                    false
                )
            if (SlitteApp.isChaynsApp() && david3available) {
                val pushSetting = PushSetting()
                pushSetting.isDisplay = true
                numberOfOptions++

                notificationName = getString(R.string.STR_SETTINGS_notification_email)

                modelList.add(
                    ThreeStateCheckBoxPreference(
                        notificationName,
                        "",
                        998, pushSetting
                    )
                )
            }
        }

        // Size the list to its entries so it does not scroll on its own
        if (numberOfOptions > 0) {
            // Height is 70 dp per entry, converted with the display density; for example, 5
            // entries at density 2.0 give 700 pixels. The divider height times the ListView's
            // current item count minus one is then added.
            val baseSize = 70
            val layoutParams = lvPushPreferences.layoutParams
            layoutParams.height = (baseSize * modelList.size * Resources.getSystem().displayMetrics.density).toInt()
            var totalDividerHeight = lvPushPreferences.dividerHeight * (lvPushPreferences.count - 1)
            layoutParams.height += totalDividerHeight
            lvPushPreferences.layoutParams = layoutParams
        }

        val adapter = preferenceAdapter
        if (adapter != null) {
            // The adapter contents are replaced only after the sizing above.
            adapter.clear()
            adapter.addAll(modelList)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds the site push list only when MyChaynsPushManager already holds data, and only then
     * makes the sites section visible.
     */
    private fun setUpSitesRecyclerView() {
        rvSitePush = findViewById(R.id.lvSitesPreferences)
        val pushData = MyChaynsPushManager.getINSTANCE().myChaynsPushDatas

        if (pushData != null && rvSitePush != null) {
            val adapter = SitesPushPreferenceAdapter(pushData)
            rvSitePush?.layoutManager = LinearLayoutManager(this)
            rvSitePush?.adapter = adapter
            // Nested scrolling is off so the list moves with its parent instead of scrolling on
            // its own.
            rvSitePush?.setHasFixedSize(true)
            rvSitePush?.isNestedScrollingEnabled = false

            findViewById<RelativeLayout>(R.id.rlPushSites)?.visibility = View.VISIBLE
        }
    }

    /**
     * Lets site push rows be swiped left to remove them. While a row moves, a red background with
     * a delete icon is drawn behind it.
     */
    private fun setUpItemTouchHelper() {

        // No drag directions, and left swipes only.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            var xMarkMargin = 0
            var initiated = false

            var background: Drawable? = null
            var xMark: Drawable? = null

            // Built lazily on the first draw. The icon is tinted white so it shows on the red
            // background.
            private fun init() {
                background = ColorDrawable(Color.RED)

                xMark = ContextCompat.getDrawable(
                    this@NewPushPreferenceActivity,
                    R.drawable.chayns_site_push_delete_icon
                )

                xMark?.colorFilter = PorterDuffColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_ATOP
                )

                xMarkMargin = resources.getDimension(
                    R.dimen.chayns_push_swipe_gesture_icon_margin
                ).toInt()

                initiated = true
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {

                // Reordering is not supported.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                // Removes the swiped row from the adapter at its current position.
                val position = viewHolder.adapterPosition
                val adapter = rvSitePush?.adapter as SitesPushPreferenceAdapter?
                adapter?.remove(position)
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                val itemView = viewHolder.itemView

                // Position -1 means the row is no longer bound to the adapter, for example during
                // its removal, so nothing is drawn.
                if (viewHolder.adapterPosition == -1) { return }

                if (!initiated) { init() }

                // dX is negative while swiping left, so the red area runs from the right edge back
                // by the swipe distance. For example, right 1080 and dX -120 give left 960.
                background?.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)

                background?.draw(c)

                xMark?.let {
                    val itemHeight = itemView.bottom - itemView.top
                    val intrinsicWidth = it.intrinsicWidth
                    val intrinsicHeight = it.intrinsicWidth

                    // The icon sits xMarkMargin in from the right edge and is centered vertically
                    // in the row.
                    val xMarkLeft = itemView.right - xMarkMargin - intrinsicWidth
                    val xMarkRight = itemView.right - xMarkMargin

                    val xMarkTop = itemView.top + (itemHeight - intrinsicHeight) / 2

                    val xMarkBottom = xMarkTop + intrinsicHeight

                    it.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)

                    it.draw(c)
                }

                // The super call applies the swipe offset to the row itself.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // Attaches to rvSitePush, which is null outside the chayns app.
        itemTouchHelper.attachToRecyclerView(rvSitePush)
    }

    private fun setUpAnimationDecoratorHelper() {
        // Adds the NewPushPreferenceActivitySetUpAnimationDecoratorHelperClosure decoration; with
        // rvSitePush null, nothing is added.
        rvSitePush?.addItemDecoration(NewPushPreferenceActivitySetUpAnimationDecoratorHelperClosure())
    }

    /**
     * Both PushChanges callbacks pass the site change straight to MyChaynsPushManager, whose data
     * onStop later sends.
     */
    override fun onRemoveSitePushSettings(locationId: Int) {
        MyChaynsPushManager.getINSTANCE().removeMyChaynsPushData(locationId)
    }

    override fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean) {
        MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(locationId, enabled)
    }

    companion object {
        /**
         * Holds the activity last created; the setter is private, so only this class assigns it.
         */
        @JvmStatic
        var instance: NewPushPreferenceActivity? = null
            private set
    }
}
