/*
 * Builds or refreshes the bottom navigation bar from the activity's bottomTabs. It first compares
 * currentBottomTabs with bottomTabs through checkArrayLists, then stores bottomTabs as
 * currentBottomTabs. When the tabs differ and the menu has room, it adds one menu item per
 * eligible tab, sets its badge and tappID tag, and schedules the icon load. Otherwise it only
 * refreshes the badges and checks the most recently used tapp. Icon loading runs in two helper
 * runnables that receive this instance and reach the activity through the activity property.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView

/**
 * Sets the bottom navigation items
 */
internal class SlitteActivitySetBottomNavigationItemsClosure2
/**
 * @param slitteActivity SlitteActivity
 */
(
    private val slitteActivity: SlitteActivity,
    private val iconStyle: SetBottomTappsCall.IconStyle?
) : Runnable {
    // Gives the icon-loading runnables posted from run access to the activity they update.
    val activity: SlitteActivity get() = slitteActivity

    override fun run() {
        // the same tapps: only their badges and the selection are updated (below)
        val unchanged = slitteActivity.currentBottomTabs != null && slitteActivity.currentBottomTabs!!.size > 0 && slitteActivity.checkArrayLists(
                slitteActivity.currentBottomTabs,
                slitteActivity.bottomTabs
            )

        // When bottomNavigationView is null this is 0, so the "size < setMaxItems" test below
        // fails and no item is added.
        val setMaxItems = slitteActivity.bottomNavigationView?.maxItemCount ?: 0

        //add new menu items
        slitteActivity.currentBottomTabs = slitteActivity.bottomTabs
        // Only the non-chayns app clears the menu; in the chayns app existing items stay, and the
        // findItem check below keeps them from being added twice.
        if (!SlitteApp.isChaynsApp && !unchanged) {
            slitteActivity.bottomNavigationView?.menu?.clear()
        }

        // Building happens only when the tabs changed and the menu still has room; otherwise
        // control falls through to the badge refresh below.
        if (!unchanged && slitteActivity.bottomNavigationView?.menu != null && (slitteActivity.bottomNavigationView?.menu?.size() ?: 0) < setMaxItems) {
            val bottomTabs = slitteActivity.bottomTabs
            if (bottomTabs != null && bottomTabs.size > 0) {
                // i is both the menu order and the child index of the item view, and it grows only
                // when the loop body runs to its end. Example: tabs [A, EXCLUSIVE B, C] give A
                // order 0 and C order 1.
                var i = 0
                for (tab in bottomTabs) {
                    // A non-null tab must have layoutOptions; a null value throws here. EXCLUSIVE
                    // tabs never get a bar item.
                    if (tab == null || tab.layoutOptions!!.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                        continue
                    }

                    // Once the menu reaches maxItemCount, every remaining tab is skipped.
                    if (slitteActivity.bottomNavigationView?.menu == null || (slitteActivity.bottomNavigationView?.menu?.size()
                            ?: 0) >= setMaxItems
                    ) {
                        continue
                    }

                    //when tapp exists do not apply
                    val menuItem = slitteActivity.bottomNavigationView?.menu?.findItem(tab!!.tappID)
                    if (menuItem != null) {
                        continue
                    }

                    //set to default icon
                    var icon = "fa-plus"

                    //when we have icon name set
                    if (tab!!.icon != null) {
                        icon = tab.icon!!
                    }

                    // A null style is passed to iconAsBitmap when no icon style was given.
                    var style: Iconify.FAIconStyle? = null
                    if (iconStyle != null) {
                        style = Iconify.FAIconStyle.fromInt(iconStyle!!.value)
                    }
                    val bitmapIcon = slitteActivity.iconAsBitmap(icon, false, false, style)
                    val iconDrawable = BitmapDrawable(slitteActivity.resources, bitmapIcon)
                    // Group 0 is the group that setGroupCheckable(0, ...) later makes exclusive
                    // when preselecting.
                    val newMenuItem =
                        slitteActivity.bottomNavigationView?.menu?.add(0, tab.tappID, i, tab.text)
                    newMenuItem?.setIcon(iconDrawable)
                        ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    val pos = i

                    val item = slitteActivity.bottomNavigationView?.menu?.findItem(tab.tappID)

                    //chayns app: the fifth position gets no further setup
                    if (SlitteApp.isChaynsApp && pos == 4) {
                        continue
                    }

                    // The bar's first child is the menu view, and its child at pos is this item's
                    // view; the as? casts yield null instead of throwing, which skips the badge
                    // handling.
                    val bottomNavigationMenuView =
                        slitteActivity.bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView
                    val v = bottomNavigationMenuView?.getChildAt(pos)
                    val itemView = v as? BottomNavigationItemView

                    // A badge is shown only for a non-empty suffix text of type 1; any other
                    // suffix removes an existing rlBadge.
                    if (itemView != null && !TextUtils.isEmpty(tab.suffix?.text?.value)) {
                        if (tab.suffix?.type == 1) {
                            var badge: View? = itemView.findViewById(R.id.rlBadge)
                            // The badge layout is reused when present, so repeated runs never
                            // stack badges. It is inflated without attaching and then added by
                            // hand.
                            if (badge == null) {
                                badge = LayoutInflater.from(slitteActivity)
                                    .inflate(R.layout.badge_layout, itemView, false)
                                itemView.addView(badge)
                            }

                            var tvBadge = badge!!.findViewById(R.id.badge) as TextView
                            tvBadge.text = tab.suffix!!.text!!.value
                            tvBadge.visibility = View.VISIBLE
                        } else {
                            itemView.removeView(itemView.findViewById(R.id.rlBadge))
                        }
                    } else {
                        itemView?.removeView(itemView.findViewById(R.id.rlBadge))
                    }

                    // The tappID is kept as text in titleCondensed because the refresh path
                    // matches tabs by reading it back with toIntOrNull. For example, tappID 42 is
                    // stored as "42".
                    item?.titleCondensed = tab.tappID.toString()

                    val iconUrl = tab.iconUrl
                    val iconBase64 = tab.iconBase64

                    // A base64 icon wins over an icon URL. Either one is applied 100 ms later by a
                    // posted runnable that gets the item index i. With neither, the item's icon is
                    // reset.
                    if (StaticMethods.isBase64(iconBase64)) {
                        Handler().postDelayed(SlitteActivitySetBottomNavigationItemsClosure2x1(this, iconBase64, i), 100)
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        Handler().postDelayed(SlitteActivitySetBottomNavigationItemsClosure2x2(this, iconUrl, i), 100)
                    } else {
                        //default case
                        slitteActivity.resetBottomMenuItemIcon(i)
                    }

                    i++
                }
            }
            // Returning here skips the badge refresh and the preselection, which apply only to a
            // bar that is already built.
            return
        }


        //update unread message counters in bottom navigation bar
        val bottomTabs = slitteActivity.bottomTabs
        if (bottomTabs != null && bottomTabs.size > 0 && slitteActivity.bottomNavigationView?.menu != null) {
            for (tab in bottomTabs) {
                // Each tab is checked against every menu item. Unlike the build path, these casts
                // throw if a child is not a BottomNavigationItemView.
                for (z in 0 until slitteActivity.bottomNavigationView?.menu?.size()!!) {
                    val bottomNavigationMenuView =
                        slitteActivity.bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
                    val v = bottomNavigationMenuView.getChildAt(z)


                    val itemView = v as BottomNavigationItemView
                    val menuItem = slitteActivity.bottomNavigationView?.menu?.getItem(z)
                    // Items whose titleCondensed is null or not numeric never match a tab.
                    if (menuItem != null && menuItem.titleCondensed != null && tab.tappID == menuItem.titleCondensed!!.toString()
                            .toIntOrNull()
                    ) {


                        if (tab.suffix != null && !TextUtils.isEmpty(tab.suffix!!.text?.value)) {
                            if (tab.suffix!!.type != null && tab.suffix!!.type == 1) {
                                var badge: View? = itemView!!.findViewById(R.id.rlBadge)
                                if (badge == null) {
                                    badge = LayoutInflater.from(slitteActivity)
                                        .inflate(R.layout.badge_layout, itemView, false)
                                    itemView.addView(badge)
                                }
                                val tvBadge = badge!!.findViewById(R.id.badge) as TextView
                                tvBadge.text = tab.suffix!!.text!!.value
                                tvBadge.visibility = View.VISIBLE
                            } else {
                                itemView!!.removeView(itemView.findViewById(R.id.rlBadge))
                            }
                        } else {
                            itemView!!.removeView(itemView.findViewById(R.id.rlBadge))
                        }
                    }
                }
            }

            //preselect last clicked bottom item
            val lastTapps = slitteActivity.lastTapps
            if (lastTapps != null && lastTapps.size > 0) {
                // The last entry of lastTapps is the one treated as the last selected tapp.
                val lastSelectedTapp = lastTapps!![lastTapps.size - 1]
                if (slitteActivity.bottomNavigationView != null) {
                    for (z in 0 until slitteActivity.bottomNavigationView?.menu?.size()!!) {
                        val menuItem = slitteActivity.bottomNavigationView?.menu?.getItem(z)
                        if (menuItem!!.titleCondensed != null && lastSelectedTapp == menuItem.titleCondensed!!.toString()
                                .toIntOrNull()
                        ) {
                            // Making group 0 checkable and exclusive means that checking this item
                            // unchecks the others. The loop stops at the first match.
                            slitteActivity.bottomNavigationView?.menu!!.setGroupCheckable(
                                0,
                                true,
                                true
                            )
                            menuItem.isChecked = true
                            break
                        }
                    }
                }
            }
        }

    }
}
