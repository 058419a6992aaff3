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
        assertEquals(listOf(0, 1, 2), decorated)
        assertEquals(-1, toggleSwitch.checkedPosition)

        toggleSwitch.checkedPosition = 1
        toggleSwitch.checkedPosition = 1
        toggleSwitch.checkedPosition = 7
        assertEquals(1, toggleSwitch.checkedPosition)
        assertEquals(listOf(1), checked)
        assertEquals(emptyList<Int>(), unchecked)

        val entries = toggleSwitch.findViewById<LinearLayout>(R.id.toggle_switches_container)
        entries.getChildAt(2).findViewById<View>(R.id.clickable_wrapper).performClick()
        assertEquals(2, toggleSwitch.checkedPosition)
        assertEquals(listOf(1, 2), checked)
        assertEquals(listOf(1), unchecked)
    }

    @Test
    fun slidingPanelMovesBetweenItsStates() {
        val panelLayout = SlidingUpPanelLayout(context)
        val panel = FrameLayout(context)
        val handle = View(context)
        panel.addView(handle, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        panelLayout.addView(View(context))
        panelLayout.addView(panel)
        panelLayout.setDragView(handle)

        assertEquals(PanelState.COLLAPSED, panelLayout.panelState)
        assertEquals(1900, panelTopAfterSettling(panelLayout, panel))

        panelLayout.panelState = PanelState.EXPANDED
        assertEquals(PanelState.EXPANDED, panelLayout.panelState)
        assertEquals(0, panelTopAfterSettling(panelLayout, panel))

        panelLayout.panelState = PanelState.NONINFOCENTER
        assertEquals(2000, panelTopAfterSettling(panelLayout, panel))

        panelLayout.panelState = PanelState.COLLAPSED
        assertEquals(1900, panelTopAfterSettling(panelLayout, panel))
    }

    private fun panelTopAfterSettling(panelLayout: SlidingUpPanelLayout, panel: View): Int {
        panelLayout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        panelLayout.layout(0, 0, 1000, 2000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        panelLayout.layout(0, 0, 1000, 2000)
        return panel.top
    }
}
