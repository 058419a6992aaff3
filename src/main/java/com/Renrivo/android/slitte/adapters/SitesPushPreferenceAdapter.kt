/*
 * Shows one RecyclerView row per site push entry, each with a site icon, a title and a checkbox
 * for whether push is enabled. Binding loads the icon through Glide, sizes and styles the
 * checkbox, and installs a row click listener that flips the entry's enabled flag in place in
 * pushData. Toggles and removals are reported to the single PushChanges callback set by
 * registerForPushChanges; before that call they only change the local data. The title color and
 * the checked state are set together through setCheckBoxAndTitleState.
 */
package com.Renrivo.android.slitte.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * pushData is held by reference, so toggles and removals here change the caller's object.
 */
class SitesPushPreferenceAdapter(
    val pushData: MyChaynsPushDatas
) : RecyclerView.Adapter<SitesPushPreferenceAdapter.ViewHolder>() {

    /**
     * Holds at most one listener; registering again replaces the previous one.
     */
    private var pushChangesCallback: PushChanges? = null

    /**
     * The inflated root must be a LinearLayout that contains site_icon, tvtitle and
     * checkbox_checked, or the casts throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater =
            LayoutInflater.from(parent.context).inflate(R.layout.item_checkboxpreference_sitessetting, parent, false)
        val linearLayout = inflater as LinearLayout
        val ivSiteIcon = linearLayout.findViewById<View>(R.id.site_icon) as ImageView
        val tvTitle = linearLayout.findViewById<View>(R.id.tvtitle) as TextView
        val cbCheckBox = linearLayout.findViewById<View>(R.id.checkbox_checked) as CheckBox
        return ViewHolder(
            linearLayout,
            ivSiteIcon,
            tvTitle,
            cbCheckBox
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry returns early and leaves a recycled row showing whatever it was last bound
        // to.
        val elementPushData: MyChaynsPushData = pushData.datas[position] ?: return
        // Disk and memory caching are both turned off, so each bind fetches the icon from iconUrl
        // again.
        Glide.with(SlitteApp.appContext!!)
            .load(elementPushData.iconUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(holder.ivSiteIcon)
        holder.tvTitle.text = elementPushData.name
        // The checkbox is forced into a square of the preference_checkbox_size dimension,
        // truncated to whole pixels.
        val iconeSize = SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size)
            .toInt()
        holder.cbCheckBox.layoutParams.height = iconeSize
        holder.cbCheckBox.layoutParams.width = iconeSize
        val drawable = ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox)
        // From API 23 the custom_checkbox drawable goes to the foreground, leaving the background
        // free for the layer below. On older versions it becomes the background itself.
        if (drawable != null) if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) holder.cbCheckBox.foreground =
            drawable else holder.cbCheckBox.background = drawable
        val checkboxBackgroundDrawable =
            ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox_background)
        if (checkboxBackgroundDrawable != null) {
            // The background layer is applied only from API 23. Outside the Chayns app it is also
            // skipped in dark mode.
            if (SlitteApp.isChaynsApp()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    holder.cbCheckBox.background = checkboxBackgroundDrawable
                }
            } else {
                // no checkbox background in dark mode
                val currentColorMode = ColorManager.getINSTANCE().mode
                if (currentColorMode != ColorManager.MODE.DARK && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    holder.cbCheckBox.background = checkboxBackgroundDrawable
                }
            }
        }

        // Removing the default button leaves only the custom drawables to show the checked state,
        // and requestLayout applies the new size.
        holder.cbCheckBox.buttonDrawable = null
        holder.cbCheckBox.requestLayout()
        setCheckBoxAndTitleState(elementPushData.enabled, holder.tvTitle, holder.cbCheckBox)
        // The listener captures this bind's entry and is replaced each time the row is bound to a
        // non-null entry.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Example: clicking an enabled entry sets it to false, turns its title grey, and
                // passes its locationId with false to the callback.
                val state = !elementPushData.enabled
                elementPushData.enabled = state
                setCheckBoxAndTitleState(state, holder.tvTitle, holder.cbCheckBox)
                if (pushChangesCallback != null) pushChangesCallback!!.onUpdateSitePushSettings(elementPushData.locationId, state)
            }
        })
    }

    /**
     * Set the title color and the checkbox state for the given enabled state.
     */
    fun setCheckBoxAndTitleState(
        enabled: Boolean,
        title: TextView,
        checkbox: CheckBox
    ) {
        // Disabled rows are grey in any theme. Enabled rows use white only in the Chayns app in
        // dark mode, otherwise text_color_dark.
        if (!enabled) {
            title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.text_color_grey))
            checkbox.isChecked = false
        } else {
            if (SlitteApp.isChaynsApp() && isDarkModeOn()) {
                title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.white))
                checkbox.isChecked = true
            } else {
                title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.text_color_dark))
                checkbox.isChecked = true
            }
        }
    }

    override fun getItemCount(): Int {
        return pushData.datas.size
    }

    class ViewHolder(
        itemView: LinearLayout,
        val ivSiteIcon: ImageView,
        val tvTitle: TextView,
        var cbCheckBox: CheckBox
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * The activity's location color mode is checked first. If it is not DARK, or there is no
     * activity instance, the app-wide dark mode setting decides.
     */
    fun isDarkModeOn(): Boolean {
        val currentColorMode = SlitteActivity.instance?.locationColorMode
        if (currentColorMode == ColorManager.MODE.DARK) return true
        return SlitteApp.isDarkModeOn(SlitteApp.appContext)
    }

    /**
     * The list and the RecyclerView are updated before the callback gets the removed entry's
     * locationId. A position outside the list throws at the lookup.
     */
    fun remove(position: Int) {
        val itemToRemove = pushData.datas[position]
        if (pushData.datas.contains(itemToRemove)) {
            pushData.datas.removeAt(position)
            notifyItemRemoved(position)
            if (pushChangesCallback != null) pushChangesCallback!!.onRemoveSitePushSettings(itemToRemove.locationId)
        }
    }

    /**
     * Receives per-site changes keyed by locationId: either the new enabled state after a click,
     * or a removal.
     */
    interface PushChanges {
        fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean)
        fun onRemoveSitePushSettings(locationId: Int)
    }

    fun registerForPushChanges(pushChangesCallback: PushChanges) {
        this.pushChangesCallback = pushChangesCallback
    }
}
