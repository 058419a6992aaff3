/*
 * Root App Startup initializer with no dependencies; every other initializer here depends on it
 * directly or through others. It stores the app context, initializes SlitteDataService, records
 * foreground state, requests a settings refresh when in the foreground, and returns the
 * SettingsManager singleton.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask

class SettingsManagerInitializer: Initializer<SettingsManager> {

    override fun create(context: Context): SettingsManager {
        SlitteApp.setAppContext(context)

        SlitteDataService.initialize(context)

        // get blocks the calling thread until the ForegroundCheckTask result is available.
        SlitteApp.setAppForeground(ForegroundCheckTask().execute(context).get())
        if (SlitteApp.isAppForeground) {
            context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
        }

        return SettingsManager.getINSTANCE(context)

    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()

    }
}
