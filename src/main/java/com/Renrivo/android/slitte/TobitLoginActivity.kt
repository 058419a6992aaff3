/*
 * Shows a web-based login dialog on a transparent screen and passes the results of native sign-in
 * flows to LoginManager. onCreate refuses a second concurrent instance through
 * LoginManager.loginActivityStarted, builds the dialog URL from settings and blocks touches. When
 * the web view reports that it has loaded, showLoginActivity makes the dialog visible through
 * JavaScript. Google and Twitter results arrive through onActivityResult, while Instagram, PayPal
 * and Apple results arrive as EventBus events. onDestroy clears the shared flag and the static
 * instance, except after a duplicate start, which never set them.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.widget.RelativeLayout
import android.widget.Toast

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData
import com.twitter.sdk.android.core.identity.TwitterAuthClient

class TobitLoginActivity : BaseFragmentWebActivity() {

    /**
     * Set by the first back press when no StartLoginActivity exists and cleared again after 1000
     * ms, so only a second press inside that window sends the task to the background.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * Kept so onResume can apply the permissions again if setFBPermissions ran before the
     * fragment's web view existed.
     */
    private var m_Permissions: ArrayList<String>? = null

    /**
     * Either of these two flags enables onBackPressedCall: loginDialogShown is set by a successful
     * showLoginActivity, and resetDialogShown when the URL carried a reset-password parameter.
     */
    private var loginDialogShown = false
    private var resetDialogShown = false

    /**
     * Null when lastView's params are not RelativeLayout params, and the height assignment then
     * does nothing.
     */
    private var lastViewLayoutParams: RelativeLayout.LayoutParams? = null

    private var logstashData: LogstashData? = null

    /**
     * Marks an instance that finished at once because another one was running, so onDestroy leaves
     * that instance's shared state alone.
     */
    private var isDuplicateStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check runs before the flag is set, so only the first instance owns
        // loginActivityStarted.
        if (LoginManager.getInstance()!!.loginActivityStarted) {
            isDuplicateStart = true
            finish()
            return
        }
        instance = this

        // On every version except Android O the orientation is requested twice, and the second
        // assignment replaces the first.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        // The flag is set before the null-URL exit below, so a finish there still counts as a
        // normal start and onDestroy resets the flag.
        LoginManager.getInstance()!!.loginActivityStarted = true
        if (SettingsManager.getINSTANCE(this).isForceLogin) {
            supportActionBar?.hide()
        }

        if (SettingsManager.getINSTANCE(this).loginDialogUrl == null) {
            finish()
            return
        }

        setContentView(R.layout.base_activity)
        SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)

        var url = SettingsManager.getINSTANCE(this).loginDialogUrl
        // A stored reset-password parameter is appended once and then cleared, so the next start
        // gets "&initialHidden" instead. For example, a settings URL "X?a=1" with no reset
        // parameter becomes "X?a=1&initialHidden".
        if (Preferences.getPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", null) != null) {
            url += Preferences.getPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", null)
            Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", null)

            resetDialogShown = true

        } else {
            url += "&initialHidden"
        }

        val tab = Tab()
        tab.url = url
        tab.setLoadOnFirstShow(true)
        tab.isHideBackgroundIcon = true

        // These boolean keys turn off the fragment's progress bar, background icon, error page,
        // long-load timeout and codes API for this dialog.
        val arguments = Bundle()
        arguments.putParcelable("TAB_ARGS_PARCEL", tab)
        arguments.putBoolean("TAB_WITOUT_PROGRESS_BAR", true)
        arguments.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true)
        arguments.putBoolean("TAB_WITHOUT_ERROR_PAGE", true)
        arguments.putBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", true)
        arguments.putBoolean("TAB_WITHOUT_CODES_API", true)

        val fm = supportFragmentManager
        // commit() only schedules the add, so the fragment's web view is not available yet in
        // onCreate, and the later setup happens in onResume.
        m_urlFragment = fm.fragmentFactory.instantiate(
            classLoader,
            NewURLFragment::class.java.name
        ) as NewURLFragment
        m_urlFragment!!.arguments = arguments
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, m_urlFragment!!).commit()

        val lastView = findViewById<View>(R.id.lastView)
        lastViewLayoutParams = lastView.layoutParams as? RelativeLayout.LayoutParams


        // Collapses lastView to zero height.
        lastViewLayoutParams?.height = 0

        EventBus.getInstance().register(this)

        // ignore touches until the login dialog has been shown
        if (!resetDialogShown) {
            // showLoginActivity clears this flag. A reset dialog skips the block and can be
            // touched at once.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        val sManufacturer = android.os.Build.MANUFACTURER
        // Every Log call in this class attaches this data, tagged with "LOGIN_DIALOG" and the
        // device manufacturer.
        logstashData = LogstashData()
        logstashData?.setCustomText("LOGIN_DIALOG")
        logstashData?.add("Manufacturer", sManufacturer)
    }



    override fun onResume() {
        super.onResume()

        // This runs on every resume. It re-applies permissions, transparency and no-cache mode,
        // and registers a load callback that shows the dialog only when it reports true.
        m_urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)

        m_urlFragment?.view?.setBackgroundColor(Color.TRANSPARENT)
        m_urlFragment?.webView?.setBackgroundColor(Color.TRANSPARENT)
        m_urlFragment?.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        m_urlFragment?.webView?.setWebviewLoadedCallback(object : Callback<Boolean> {
            override fun callback(_isLoaded: Boolean) {
                if (_isLoaded) {
                    showLoginActivity()
                }
            }
        })

        // Lets the Amazon request context and StartLoginActivity react once this activity is in
        // the foreground.
        LoginManager.getInstance()!!.amazonRequestContext?.onResume()
        StartLoginActivity.getInstance()?.onTobitLoginActivityCreated()

        Log.i(TAG, "onResume TobitLoginActivity", logstashData)
    }

    /**
     * Stores the permissions for later resumes and applies them now if the web view already
     * exists.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        m_Permissions = permissions
        m_urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)
    }

    /**
     * There are three cases. An open WebDialog gets the back press as an event; otherwise
     * StartLoginActivity resets the login if it exists; failing both, the double-press exit
     * applies.
     */
    override fun onBackPressed() {
        val webDialog = WebDialog.getInstance()
        if (webDialog != null && webDialog.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            val activity = StartLoginActivity.getInstance()

            if (activity != null) {
                activity.resetLogin()
            } else {
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true)
                    return
                }

                doubleBackToExitPressedOnce = true
                Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()

                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
            }
        }
    }

    /**
     * Does nothing until a login or reset dialog has been shown; after that it handles back and
     * starts the start screen's button animation.
     */
    fun onBackPressedCall() {
        if (loginDialogShown || resetDialogShown) {
            onBackPressed()

            StartLoginActivity.getInstance()?.startButtonsAnimation()
        }
    }

    /**
     * Called from the web-view-loaded callback. It makes the fragment visible, enables touches and
     * runs a script that waits for chayns.ready before calling setLoginVisible(true). Any
     * exception is printed and swallowed, so loginDialogShown stays false.
     */
    fun showLoginActivity() {
        try {
            Log.i(TAG, "showLoginActivity, evaluateJavascript", logstashData)

            m_urlFragment.view?.visibility = View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            m_urlFragment.webView.evaluateJavascript("(async () => {await chayns.ready; window.setLoginVisible(true);})()", null)

            SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)
            m_urlFragment.view?.setBackgroundColor(Color.TRANSPARENT)
            m_urlFragment.webView.setBackgroundColor(Color.TRANSPARENT)

            loginDialogShown = true

            StartLoginActivity.getInstance()?.hideSmallWaitCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the web view to check whether it needs a reload; failures are printed and swallowed.
     */
    fun reloadWebview() {
        try {
            m_urlFragment?.webView?.checkReload()
            Log.i(TAG, "reloadWebview", logstashData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy TobitLoginActivity", logstashData)
        // A duplicate start, or an exit caused by a null URL, never registered with the bus, so
        // this call sits in a try block.
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (isDuplicateStart) {
            super.onDestroy()
            return
        }

        instance = null

        m_urlFragment?.webView?.destroy()

        // Clearing the flag lets the next login activity start normally; the Amazon context is
        // dropped together with it.
        LoginManager.getInstance()!!.loginActivityStarted = false
        LoginManager.getInstance()!!.amazonRequestContext = null

        super.onDestroy()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The two checks are independent. A Google result is converted into a sign-in task, and a
        // Twitter result goes to LoginManager's Twitter client.
        if (requestCode == GOOGLE_RESULTCODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }

        // A new TwitterAuthClient is built here only to read its request code.
        if (TwitterAuthClient().requestCode == requestCode) {
            LoginManager.getInstance()?.twitterAuthClient?.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * If the account has an ID token, it is sent as a Successful Google response; a null account
     * or token sends nothing. On an ApiException, status 12501 maps to Canceled and any other
     * status to Error, carrying the exception message.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                account.idToken?.let {
                    val authLoginResponse = AuthLoginResponse(AuthProvider.Google, it)
                    authLoginResponse.loginState = LoginStates.Successful.value

                    LoginManager.getInstance().login(authLoginResponse)
                }
            }
        } catch (e: ApiException) {
            val authLoginResponse = AuthLoginResponse(AuthProvider.Google, null)
            authLoginResponse.error = e.message


            if (e.statusCode == 12501) {
                authLoginResponse.loginState = LoginStates.Canceled.value
            } else {
                authLoginResponse.loginState = LoginStates.Error.value
            }

            // The failure response is sent first, and then logout(false, ...) runs and the wait
            // cursor is hidden.
            LoginManager.getInstance().login(authLoginResponse)
            LoginManager.getInstance().logout(false, "API Exception for Google SignIn")

            StartLoginActivity.getInstance()?.hideSmallWaitCursor()
            Log.v(TAG, "handleSignInResult:check Google Client ID", LogData().add("ex", e))
        }
    }

    /**
     * Instagram, PayPal and Apple share one pattern: the event's access code becomes the
     * authorization code, and its canceled flag chooses Canceled or Successful. Instagram and
     * PayPal use the same redirect URI, while Apple uses its own.
     */
    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.Instagram, null)
        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.chayns.net/redirect/v3/index.html"
        authLoginResponse.loginState = (if (_event.canceled) LoginStates.Canceled else LoginStates.Successful).value

        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.PayPal, null)
        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.chayns.net/redirect/v3/index.html"
        authLoginResponse.loginState = (if (_event.canceled) LoginStates.Canceled else LoginStates.Successful).value

        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.Apple, null)
        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://auth.renrivo.com/v2/redirect/apple"
        authLoginResponse.loginState = (if (_event.canceled) LoginStates.Canceled else LoginStates.Successful).value

        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    /**
     * Replaces the load callback that onResume registered, so a caller can take over from
     * showLoginActivity.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) {
        m_urlFragment.webView.setWebviewLoadedCallback(callback)
    }

    fun isWebviewLoading() : Boolean {
        // Returns false when the fragment or its web view is missing.
        return m_urlFragment?.webView?.isWebViewLoading ?:false
    }

    fun isWebviewUnableToLoad() : Boolean {
        // True only while the web view is not loading and it either recorded a load error or is
        // showing "about:blank".
        return  !isWebviewLoading() && (m_urlFragment?.webView?.didWebViewLoadErrorOccur() == true || m_urlFragment?.webView?.url == "about:blank")
    }


    companion object {
        val TAG: String = TobitLoginActivity::class.java.name

        /**
         * Set only by a non-duplicate onCreate and cleared in that instance's onDestroy; only this
         * class can write it.
         */
        var instance: TobitLoginActivity? = null
            private set

        const val INTENT_EXTRA_SHOW_DIALOG = "INTENT_EXTRA_SHOW_DIALOG"
        const val INTENT_EXTRA_PERMISSIONS = "INTENT_EXTRA_PERMISSIONS"
        const val INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK"
        const val INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT"

        /**
         * onActivityResult compares this value as the Google sign-in request code; it is mutable
         * and exposed as a plain static field.
         */
        @JvmField
        var GOOGLE_RESULTCODE = 9002
    }
}
