package com.Renrivo.android.colors

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorManagerTest {

    private val main = Color.rgb(0, 85, 164)

    @Test
    fun schemeColorsMixTheMainColorWithTheModesBackground() {
        val light = ColorManager.initialize(main, ColorManager.MODE.LIGHT)
        assertEquals(main, light.getColor(1f))
        // A 20 % blend of (0,85,164) on white: 0.8·255 + 0.2·main gives (204, 221, 237), with
        // 236.8 rounded up.
        assertEquals(Color.rgb(204, 221, 237), light.getColor(.2f)) // C20: 20 % main on white
        assertEquals(light.calculateColor(.07f, main, Color.WHITE), light.tappBackground)

        val dark = ColorManager(main, ColorManager.MODE.DARK)
        assertEquals(Color.rgb(21, 38, 54), dark.getColor(.2f)) // 20 % main on the dark background
        assertEquals(Color.WHITE, dark.title)
        // In PURE mode the tapp background is plain white.
        assertEquals(Color.WHITE, ColorManager(main, ColorManager.MODE.PURE).tappBackground)
    }

    @Test
    fun dialogsGetACopyAndAClearedInstanceIsRebuiltFromTheLastColor() {
        val scheme = ColorManager.initialize(main, ColorManager.MODE.LIGHT)
        val copy = scheme.clone() as ColorManager
        // Changing the copy leaves the shared instance in LIGHT mode.
        copy.mode = ColorManager.MODE.DARK
        assertEquals(ColorManager.MODE.LIGHT, ColorManager.getINSTANCE().mode)

        ColorManager.clearInstance()
        // After clearInstance a new instance is built from the last main color, so the toolbar
        // keeps that color.
        val rebuilt = ColorManager.getINSTANCE()
        assertNotSame(scheme, rebuilt)
        assertEquals(main, rebuilt.toolbar)
    }
}
