/*
 * App Startup initializer that calls TabManager.initialize with the context and then returns its
 * singleton, running after LoginManagerInitializer and therefore after the color and settings
 * initializers.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.TabManager

class TabManagerInitializer : Initializer<TabManager> {

    override fun create(context: Context): TabManager {
        TabManager.initialize(context);

        return TabManager.getINSTANCE()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(LoginManagerInitializer::class.java);

    }
}
