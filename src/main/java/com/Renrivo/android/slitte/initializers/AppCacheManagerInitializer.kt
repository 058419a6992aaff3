/*
 * App Startup initializer that supplies the AppCacheManager singleton for the context and is
 * declared to run after SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.AppCacheManager

class AppCacheManagerInitializer : Initializer<AppCacheManager> {
    override fun create(context: Context): AppCacheManager =
            AppCacheManager.getINSTANCE(context)

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SettingsManagerInitializer::class.java)

    }
}
