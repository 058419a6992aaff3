package com.Renrivo.android.helpers

import android.app.Activity
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.util.Base64
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy

/** A page's createShortcut call pins a home screen shortcut that opens its tapp through the splash screen. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutBuilderTest {

    @Test
    fun aPagesShortcutOpensItsTapp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IChaynsWebView::class.java)) { _, method, _ ->
            if (method.name == "getActivity") activity else null
        } as IChaynsWebView
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        ChaynsUIActionFactory(webView).createShortcut(null, 7, null, "Menu", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))

        val shortcut = AppHost.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Menu", shortcut.shortLabel)
        val siteId = SlitteApp.getSiteID()
        assertEquals("chayns-$siteId://selectTapp?siteId=$siteId&tappId=7", shortcut.intent!!.dataString)
        assertEquals("com.Renrivo.android.slitte.SlitteSplashScreenActivity", shortcut.intent!!.component!!.className)
    }
}
