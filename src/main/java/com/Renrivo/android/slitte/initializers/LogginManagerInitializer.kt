/*
 * App Startup initializer returning the LoggingManager singleton for the context, declared to run
 * after SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.LoggingManager

class LogginManagerInitializer : Initializer<LoggingManager> {
    override fun create(context: Context): LoggingManager =
            LoggingManager.getINSTANCE(context)

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SettingsManagerInitializer::class.java)

    }
}
