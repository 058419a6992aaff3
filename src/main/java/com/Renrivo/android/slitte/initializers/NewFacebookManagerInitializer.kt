/*
 * App Startup initializer that runs after LoginManagerInitializer. It loads the Facebook access
 * token through LoginManager, conditionally sets up the Facebook SDK and Stetho, and returns the
 * NewFacebookManager singleton.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import android.text.TextUtils
import androidx.startup.Initializer
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.FacebookSDKManager
import com.Renrivo.android.slitte.manager.LoginManager

class NewFacebookManagerInitializer : Initializer<NewFacebookManager> {
    override fun create(context: Context): NewFacebookManager {
        // Uses the no-argument getInstance, because the declared dependency makes App Startup run
        // LoginManagerInitializer, which calls getInstance(context), first.
        LoginManager.getInstance().initFBAccessToken()
        // init facebookManager instance
        val applicationId = context.resources.getString(R.string.facebook_app_id)
        // An empty facebook_app_id skips SDK setup; Stetho setup is independent and depends only
        // on the debug flag.
        if (!TextUtils.isEmpty(applicationId)) {
            FacebookSDKManager.get(context).sdkInitialize()
        }

        if (SlitteApp.isDebug) {
            FacebookSDKManager.get(context).stethoInitializeWithDefaults()
        }

        return NewFacebookManager.getINSTANCE()

    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(LoginManagerInitializer::class.java);
    }
}
