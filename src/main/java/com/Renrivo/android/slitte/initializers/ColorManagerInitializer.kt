/*
 * App Startup initializer that builds ColorManager from a main color and a theme mode once
 * SettingsManagerInitializer has run. The color is the saved theme color, or a fixed string chosen
 * by an integer resource when none is saved. Stored test preferences can override the color and
 * force the mode.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import android.graphics.Color
import androidx.startup.Initializer
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences

class ColorManagerInitializer : Initializer<ColorManager> {

    override fun create(context: Context): ColorManager{
        val settings = SettingsManager.getINSTANCE(context)
        var colorMain: String? = settings.themeColor

        if (colorMain == null) {
            // Only resource values 4 to 11 pick a listed string; any other value takes the else
            // default.
            when (context.resources.getInteger(R.integer.colorsheme)) {
                4 -> colorMain ="#0055A4"
                5 -> colorMain ="#37913C"
                6 -> colorMain ="#AC0000"
                7 -> colorMain ="#836849"
                8 -> colorMain ="#ff811a"
                9 -> colorMain ="#5E4883"
                10 -> colorMain ="#707FAF"
                11 -> colorMain ="#009EE0"
                else -> colorMain ="#6E6E6E"
            }
        }
        // PREF_COLOR_TEST replaces the derived color when stored, but parseColor still runs, so
        // colorMain must be a parseable color string.
        val mainColorInt = Preferences.getPreference(context, "PREF_COLOR_TEST",
                Color.parseColor(colorMain))

        var mode = SettingsManager.getINSTANCE(context).themeMode

        // The exists check comes first, so a stored false forces LIGHT rather than reading the
        // same as an absent key.
        if (Preferences.exists(context, "PREF_DARK_MODE_TEST")) {
            mode = if (Preferences.getPreference(context, "PREF_DARK_MODE_TEST",
                            false)) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
        }
        //initilize ColorManager instance
        return ColorManager.initialize(mainColorInt,
                mode)

    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SettingsManagerInitializer::class.java)

    }
}
