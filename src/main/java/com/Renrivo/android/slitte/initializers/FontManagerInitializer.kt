/*
 * App Startup initializer that calls FontManager.initialize with the context, then returns its
 * singleton in that order; it runs after SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.FontManager

class FontManagerInitializer : Initializer<FontManager> {
    override fun create(context: Context): FontManager {
        FontManager.initialize(context)
        return FontManager.getINSTANCE();
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SettingsManagerInitializer::class.java)
    }

}
