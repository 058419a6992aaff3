/*
 * App Startup initializer that initializes SlitteDataService with the context and then returns the
 * LoginManager instance; it depends on ColorManagerInitializer, which runs after
 * SettingsManagerInitializer.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.SlitteDataService

class LoginManagerInitializer : Initializer<LoginManager> {

    override fun create(context: Context): LoginManager {
        SlitteDataService.initialize(context)
        return LoginManager.getInstance(context)

    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(ColorManagerInitializer::class.java);
    }
}
