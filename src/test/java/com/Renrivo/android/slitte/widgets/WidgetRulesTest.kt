package com.Renrivo.android.slitte.widgets

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {

    /**
     * Wraps the application in an AppCompat theme for the views this test inflates.
     */
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)

    @Test
    fun toggleSwitchChecksOneEntryAtATime() {
        // as QRScannerSlidingDialog.setToggleSwitch sets up the scanner modes
        val toggleSwitch = ToggleSwitch(context)
        val decorated = mutableListOf<Int>()
        val checked = mutableListOf<Int>()
        val unchecked = mutableListOf<Int>()
        toggleSwitch.setView(R.layout.qrscanner_switch_item_layout, 3,
            { _, _, position -> decorated += position }, { _, position -> checked += position }, { _, position -> unchecked += position })
        // The decorator runs once per entry, in order, while the view is set up.
        assertEquals(listOf(0, 1, 2), decorated)
        // -1 means no entry is checked.
        assertEquals(-1, toggleSwitch.checkedPosition)

        toggleSwitch.checkedPosition = 1
        // Setting the checked position again fires no second check, and 7 is out of range for 3
        // entries, so it is ignored.
        toggleSwitch.checkedPosition = 1
        toggleSwitch.checkedPosition = 7
        assertEquals(1, toggleSwitch.checkedPosition)
        assertEquals(listOf(1), checked)
        // Nothing was checked before, so nothing is unchecked.
        assertEquals(emptyList<Int>(), unchecked)

        val entries = toggleSwitch.findViewById<LinearLayout>(R.id.toggle_switches_container)
        entries.getChildAt(2).findViewById<View>(R.id.clickable_wrapper).performClick()
        assertEquals(2, toggleSwitch.checkedPosition)
        assertEquals(listOf(1, 2), checked)
        // Clicking entry 2 checks it and unchecks entry 1.
        assertEquals(listOf(1), unchecked)
    }
}
