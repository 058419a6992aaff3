/*
 * Keeps one process-wide login manager that owns the user's session, starts sign-in with several
 * external identity providers, and keeps the short web token fresh. Provider flows build an
 * AuthLoginResponse from a token or code and pass it through login() to the waiting
 * authLoginCallback. The session reports status changes back through onLogin and onServerDate. A
 * renew loop on a background HandlerThread starts only after checkTokenRenew and onServerDate have
 * checked the device clock against server time, and it reposts renewTokenRunnable until the web
 * token changes. SmartClient checks fetch a server list, probe one endpoint and register a push
 * topic, sharing serversResponse, serverIndex and the static serversMap. The companion's context
 * must be set through getInstance(Context) before the first instance is built, because init,
 * tobitSession and every preference read use it.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.URLUtil

import com.Renrivo.android.chayns.api.models.User
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.sdk.login.utils.Parser
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.ForceLoginActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnAccountDataLoaded
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.qrgenerator.QRGeneratorHelper
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask
import com.Renrivo.android.slitte.thread.RemoveCookiesThread
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ProfileScope
import com.amazon.identity.auth.device.api.authorization.Scope
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.json.JSONArray

/**
 * Implements LoginInterface, so the session it opens reports back through onLogin, onServerDate
 * and onDeviceTokenLogin. The private constructor leaves creation to the companion accessors,
 * which keep a single shared INSTANCE.
 */
class LoginManager private constructor() : LoginInterface {

  /**
   * Provider of the login now in progress. Each provider flow copies it into its
   * AuthLoginResponse, and handelAuthProviderToken drops any redirect whose provider differs from
   * it.
   */
  var provider: AuthProvider? = null

  /**
   * NOT_SET is the only state in which an unforced checkSmartClientStatus sends a request.
   * REQUESTED marks a status or endpoint request in flight, and NO_SERVER marks an empty, failed
   * or exhausted server list. Logout and a forced check both reset it to NOT_SET.
   */
  enum class SmartClientStatus {
    NOT_SET, ACTIVE, INACTIVE, REQUESTED, NO_SERVER, SERVER_NOT_REACHABLE
  }

  /**
   * When true, the full login overload still builds the intent but does not start the login
   * activity.
   */
  var loginActivityStarted = false

  private var mGoogleSignInClient: GoogleSignInClient? = null
  var badgesText: String? = null
  var serversResponse: JSONArray? = null
  var logData: LogstashData? = null
  /**
   * True while renewTokenRunnable is in its retry phase. Unforced renewWebToken calls return early
   * while it is set, and a restart through startRenewLoop is refused.
   */
  var isRenewLoopStarted = false
  /**
   * Set by each retry of the loop and cleared by onLogin when the session answers.
   * startRenewLoopOnConnection waits while it is set, so a reconnect does not add a second request
   * on top of a pending one.
   */
  var isRenewTokenRequested = false
  /**
   * getStartLoopTime schedules the first renewal this far before the token's exp. A token expiring
   * at 15:00 is renewed from 14:00 on.
   */
  private val timeBeforeExpire = 3600000 // one hour in milliseconds
  /**
   * Spacing between renew requests once the runnable finds the token unchanged and starts
   * retrying.
   */
  private var renewLoopInterval: Long = 20000 // 20 seconds
  var serverId: String? = null
  /**
   * Index into serversResponse of the SmartClient endpoint being probed. It is reset to 0 before
   * each probe cycle and on logout, and checkSmartClientServer gives up once it reaches the list
   * length.
   */
  var serverIndex = 0
  /**
   * Web token recorded when the loop was scheduled. The runnable treats a different current token
   * as proof that a renewal succeeded.
   */
  var oldRenewLoopToken: String? = null
  /**
   * Set when a normal or offset loop has been scheduled. It stops startRenewLoop from scheduling
   * again, and stopRenewLoop(true) clears it.
   */
  var isRenewLoopInitialized = false
  /**
   * Person whose mail push topic is subscribed. It is set when a subscribe succeeds, and cleared
   * on unsubscribe and on any failed push-server call. registerDevicePushToken uses it to skip
   * repeated registrations.
   */
  var smartClientTopicUser: String? = null
  var isSmartClientActive = SmartClientStatus.NOT_SET
  var oAuth2Code: String? = null
  /**
   * Becomes true once checkTokenRenew has finished a validation attempt, or has found no logged-in
   * user. startRenewLoop does nothing until then.
   */
  var checkedToken = false
  /**
   * True while the loop is timed from the server's Date header instead of the device clock. After
   * one successful renewal the runnable stops instead of rescheduling, and onServerDate stops it
   * once the clocks agree.
   */
  var isOffsetLoop = false
  /**
   * Last known connectivity. Only a change from false to true triggers startRenewLoopOnConnection.
   */
  var isNetworkConnected = true
  /**
   * After one startRenewLoop(restart = true), further startRenewLoop calls are refused until
   * stopRenewLoop clears this flag.
   */
  var isRenewLoopRestarted = false
  var lastRequestFailed = false
  /**
   * Set from the session's message in handleOnLoginMsg. While it is true, onLogin returns before
   * any other handling.
   */
  var isTooManyRequest = false
  var twitterAuthClient: TwitterAuthClient? = null
  private var twitterSession: TwitterSession? = null
  var amazonRequestContext: RequestContext? = null
  private var azureAuthResult: IAuthenticationResult? = null
  var azureClientApp: IMultipleAccountPublicClientApplication? = null
  /**
   * Activity that the provider flows launch from and that receives their results. Several flows
   * dereference it with !!, so it must be set before they run. finishTobitLoginActivity closes it.
   */
  var wrappActivity: Activity? = null
  private var fbPermissions: ArrayList<String>? = null
  /**
   * Background thread named RenewLoop and its handler. Every run and delayed repost of
   * renewTokenRunnable happens here, off the main thread.
   */
  var renewTokenHandlerThread: HandlerThread? = null
  var renewTokenHandler: Handler? = null
  /**
   * Kept in a field so serverStatusInterceptor can send the same request a second time after a
   * successful first answer.
   */
  private var serverStatusRequest: Request? = null
  private var statusOkClient: OkHttpClient? = null
  private var badgesRequest: Request? = null
  /**
   * Only when this is true in a debug build does init ask the session for a shortTokenExpire of 2
   * instead of -1.
   */
  private var useExpireShortToken = false
  /**
   * Passed to openSession together with credentials. A true result closes the wrapping activity
   * and drops the Amazon request context.
   */
  private val loginCallback: LoginCallback<Boolean>
  /**
   * Built once in init with location, app version, site and token options. It is passed to
   * SessionV2.getActiveSession on every tobitSession read.
   */
  private val dataBundle: Bundle
  private val serverStatusInterceptor: Interceptor
  private val mRegisterPushTokenRequestCallback: okhttp3.Callback
  /**
   * Each run checks whether the web token has changed since scheduling (oldRenewLoopToken). If it
   * has, the renewal worked: the new token is recorded and the next run is scheduled an hour
   * before its expiry, except in an offset loop, which ends there. If it has not, the error header
   * is shown, the loop is marked as retrying, a forced renewal is sent and the check repeats after
   * renewLoopInterval. Both branches run on the RenewLoop handler thread.
   */
  private val renewTokenRunnable: Runnable = object : Runnable {
    override fun run() {
      try {
        // On a validated clock, a changed token alone counts as success. On an unvalidated clock
        // the token must also not be expired, which isWebTokenExpired reports as false anyway when
        // the clock is not validated.
        if (webToken != null && oldRenewLoopToken != webToken
                && (Preferences.getPreference(context, isSystemTimeValidatedPreference, false) || !isWebTokenExpired)) {
          isRenewLoopStarted = false
          // Removing any queued copy of itself before rescheduling keeps a single pending run on
          // the handler.
          renewTokenHandler?.removeCallbacks(this)
          isRenewLoopStarted = false
          oldRenewLoopToken = webToken
          val startLoopTime = getStartLoopTime()
          Log.i(TAG, "RenewToken loop successful",
                  LogstashData().setPersonId(tobitSession?.shortTokenData?.personID ?: "null")
                          .add("restartTime", startLoopTime)
                          .add("exp", tobitSession?.shortTokenData?.exp)
                          .add("isOffsetLoop", isOffsetLoop)
          )
          // An offset loop was timed from server time. It ends after one successful renewal and is
          // not rescheduled from the device clock.
          if (isOffsetLoop) return

          val handler = renewTokenHandler
          if (handler != null) {
            // The next run is scheduled an hour before the new token's exp, or at once if that
            // moment has already passed.
            startDelayedRenewToken(handler, this, null)
          } else {
            Log.e(TAG, "RenewToken loop missing renewToken restart")
          }
        } else {
          // The flag stays set across retries, so the start of a retry phase is logged only once.
          if (!isRenewLoopStarted) {
            Log.w(TAG, "RenewToken loop started", LogstashData()
                    .setPersonId(tobitSession?.shortTokenData?.personID ?: "null")
                    .add("exp", tobitSession?.shortTokenData?.exp)
                    .add("interval in ms", renewLoopInterval)
                    .add("isOffsetLoop", isOffsetLoop))
          }
          val slitteActivity = SlitteActivity.getInstance()
          if (slitteActivity != null) {
            slitteActivity.showHideErrorHeader(true, false, SlitteActivity.getInstance()?.isSmartClientVisible != true)
          }
          isRenewLoopStarted = true
          isRenewTokenRequested = true

          Log.v(TAG, "RenewToken send request in loop")
          // Forcing bypasses the cache-control and loop-started checks in renewWebToken. The next
          // check is queued after 20 seconds whether or not the session has answered by then.
          renewWebToken(true)
          renewTokenHandler?.postDelayed(this, renewLoopInterval)
        }
      } catch (e: Exception) {
        // The runnable is not reposted after an exception. Clearing the flag lets a later
        // startRenewLoop(restart = true) pass its retry check.
        e.printStackTrace()
        isRenewLoopStarted = false
        Log.e(TAG, e, "RenewToken loop runnable exception")
      }
    }
  }

  /**
   * Runs AzureClientInitRunnable on a new plain thread. authAzureLogin reads the callback's
   * boolean as whether azureClientApp can be used, so nothing may touch the client before the
   * callback fires.
   */
  private fun initializeAzureClient(callback: Callback<Boolean>) {
    Thread(AzureClientInitRunnable(this, callback)).start()
  }

  /**
   * Rebuilt by both checkSmartClientServer and updateSmartClientBadges on each call, so it always
   * holds the most recently built client.
   */
  var mOkHttpClient: OkHttpClient? = null
  private var clientServerRequest: Request? = null

  /**
   * Returns without a context. authGoogleLogin and logout create the client lazily, and init
   * creates it when the saved login type is Google.
   */
  private fun initializeGoogleClient() {
    val current = context ?: return
    val googleWebClientId = current.resources.getString(R.string.client_id_google_web)

    // Configure sign-in to request the user's ID, email address, and basic profile. ID and
    // basic profile are included in DEFAULT_SIGN_IN.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(googleWebClientId)
            .requestEmail()
            .build()
    mGoogleSignInClient = GoogleSignIn.getClient(current, gso)
  }

  @Suppress("unused")
  fun initFBAccessToken() {
    if (context == null) {
      return
    }
    // The tracker callback renews the token without forcing, so the cache-control and loop-started
    // checks in renewWebToken still apply.
    if (FacebookSDKManager.get(context).isInitialized) {
      NewFacebookManager.getINSTANCE().initAccessToken(context, R.string.facebook_app_id)
    }
  }

  fun registerTracker() {
    if (context == null) {
      return
    }
    if (FacebookSDKManager.get(context).isInitialized) {
      NewFacebookManager.getINSTANCE().startTracking(object : ICallback {
        override fun callback() {
          renewWebToken()
        }
      })
    }
  }

  fun stopTracking() {
    NewFacebookManager.getINSTANCE().stopTracking()
  }

  /**
   * Not cached: every read asks SessionV2.getActiveSession, passing this manager as listener and
   * dataBundle. It is null only while no context is set, yet many members dereference it with !!.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  val tobitSession: SessionV2?
    get() =
      if (context == null)
        null
      else
        SessionV2.getActiveSession(context, this, this.dataBundle)


  @Suppress("unused")
  fun openTobitSession(alias: String, password: String) {
    val currentSession = this.tobitSession
    currentSession?.openSession(null, alias, password, context!!.resources.getInteger(R.integer.locationid), null)
  }

  /**
   * A null activity keeps the previous wrappActivity, which must then already be set.
   * loginCallback closes that activity after a successful open.
   */
  fun openTobitSession(activity: Activity?, _webToken: String?, _userName: String?, _password: String?) {
    if (activity != null) {
      wrappActivity = activity
    }
    this.tobitSession!!.openSession(_webToken, _userName, _password, wrappActivity!!.resources.getInteger(R.integer.locationid), this.loginCallback)
  }

  /**
   * Same as the LoginTypes overload with the type fixed to Tobit. Location, site and version are
   * copied onto the session before opening, and the call returns silently without a context.
   */
  fun openTobitSession(_webToken: String?) {
    if (context == null) {
      return
    }
    this.tobitSession!!.locationID = context!!.resources.getInteger(R.integer.locationid)
    this.tobitSession!!.siteID = SlitteApp.getSiteID()
    this.tobitSession!!.appVersion = "" + StaticMethods.getVersionCode(context)
    this.tobitSession!!.openSession(LoginTypes.Tobit, _webToken)
  }

  /**
   * Opens the session for the given login type with a long token, after copying location, site id
   * and version code onto it.
   */
  fun openTobitSession(type: LoginTypes?, _longToken: String?) {
    if (context == null) {
      return
    }
    this.tobitSession!!.locationID = context!!.resources.getInteger(R.integer.locationid)
    this.tobitSession!!.siteID = SlitteApp.getSiteID()
    this.tobitSession!!.appVersion = "" + StaticMethods.getVersionCode(context)
    this.tobitSession!!.openSession(type, _longToken)
  }

  /**
   * Unforced calls are skipped while the stored cache-control time is still ahead on a validated
   * clock, or while the loop is retrying. Kotlin groups the && terms before ||. For example, with
   * cache-control at 10:05 and a validated clock reading 10:00 nothing happens, while at 10:06 the
   * session renews. A cache-control of 0, as set on logout, never blocks.
   */
  @JvmOverloads
  fun renewWebToken(force: Boolean = false) {
    if (!force) {
      val cacheControl = Preferences.getPreference(context, cacheControlPreference, 0L)
      if (System.currentTimeMillis() <=
              cacheControl &&
              cacheControl > 0 &&
              Preferences.getPreference(context, isSystemTimeValidatedPreference, false) ||
              this.isRenewLoopStarted) {
        return
      }
    }
    try {
      val logData = LogstashData().add("force", force)
      if (this.personID != null) logData.setPersonId(this.personID!!) else logData.add("PersonId", null)
      Log.i(TAG, "renewWebToken", logData)

    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, ex, "renewWebToken Login Log exception")
    }

    // Outside a retry phase, any scheduled but not yet retrying loop is cancelled and
    // uninitialized. This lets startRenewLoop in onLogin schedule a fresh one from the new token.
    if (!this.isRenewLoopStarted) {
      this.resetDelayedLoop()
    }
    this.tobitSession!!.forceRenewToken()
  }

  /**
   * Wraps a bare access token in a Successful response for the current provider and hands it to
   * authLoginCallback. The wait cursor is shown even when no callback is waiting. Unlike the
   * response overload, this one leaves the callback in place.
   */
  fun login(accessToken: String?) {
    Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", accessToken)
    showWaitCursor()
    if (LoginManager.authLoginCallback == null) {
      return
    }

    val res = AuthLoginResponse(provider, accessToken)
    res.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.value)
    LoginManager.authLoginCallback!!.callback(res)
  }

  /**
   * Delivers the response and then clears authLoginCallback, so a second result for the same
   * request finds no receiver and only shows the wait cursor.
   */
  fun login(authLoginResponse: AuthLoginResponse) {
    Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", authLoginResponse.token)
    showWaitCursor()
    if (LoginManager.authLoginCallback == null) {
      return
    }

    LoginManager.authLoginCallback!!.callback(authLoginResponse)
    LoginManager.authLoginCallback = null
  }

  @Suppress("unused")
  fun login(_activity: Activity, _forceFacebook: Boolean, _loginType: LoginTypes, _permissions: ArrayList<String>? = null) {
    if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
      return
    }

    if (!SlitteApp.isChaynsApp) {
      val url = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE(wrappActivity).getLoginDialogUrl())
      SlitteApp.openCustomTabIntent(_activity, false, url)
      return
    }

    val intent = Intent(_activity, TobitLoginActivity::class.java)
    if (_loginType == LoginTypes.Tobit) {
      intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "Tobit")
    } else if (_loginType == LoginTypes.Facebook || _forceFacebook) {
      intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook")
      if (_permissions != null) intent.putExtra("INTENT_EXTRA_PERMISSIONS", _permissions as Serializable)
    }
    if (!loginActivityStarted) {
      _activity.startActivity(intent)
    }
  }

  @Suppress("unused")
  fun login(_activity: Activity, _forceFacebook: Boolean) {
    if (isLoggedIn) return

    login(_activity, _forceFacebook, LoginTypes.None, null)
  }

  /**
   * A null or empty permission list becomes ["email"]. Duplicates are then removed through a
   * HashSet, which does not keep the order, so ["email","email","public_profile"] becomes two
   * entries in set order. The same list object is passed to the wrapping activity when it is one
   * of the three handled activity types. The provider is set to Facebook even when login is
   * deactivated.
   */
  fun silentFacebookConnect(_activity: Activity?, _callbackManager: CallbackManager?, _permissions: ArrayList<String>?, callback: Callback<Any>?) {
    wrappActivity = _activity
    LoginManager.authLoginCallback = callback
    fbPermissions = _permissions

    if (fbPermissions == null || fbPermissions!!.size < 1) {
      fbPermissions = ArrayList()
      fbPermissions!!.add("email")
    }

    val listWithoutDuplicates = HashSet<String>(fbPermissions!!)
    fbPermissions!!.clear()
    fbPermissions!!.addAll(listWithoutDuplicates)

    if (wrappActivity is TobitLoginActivity) {
      (wrappActivity as TobitLoginActivity).setFBPermissions(fbPermissions)
    } else if (wrappActivity is SlitteActivity) {
      (wrappActivity as SlitteActivity).setFBPermissions(fbPermissions)
    } else if (wrappActivity is WebActivity) {
      (wrappActivity as WebActivity).setFBPermissions(fbPermissions)
    }

    provider = AuthProvider.Facebook

    if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
      return
    }

    this.requestPermissions(_activity, _callbackManager, fbPermissions)
  }

  /**
   * Stores the activity, callback and provider so the asynchronous result can find them. When the
   * web flow is forced, or SlitteApp.isChaynsApp is false, the web login opens in a custom tab
   * with its ##placeholders## filled by replaceURLParams. Otherwise the provider's native flow
   * starts. A provider value of 2 is sent as Microsoft, and any other provider uses its enum name.
   */
  fun authProviderLogin(activity: Activity?, forceWeb: Boolean, provider: AuthProvider, callback: Callback<Any>?) {
    wrappActivity = activity
    LoginManager.authLoginCallback = callback
    this.provider = provider

    if (forceWeb || !SlitteApp.isChaynsApp) {
      val providerType = if (provider.value == 2) "Microsoft" else provider.toString()
      val url = SlitteURLHelper.replaceURLParams("""
                      https://login.app.example/runtime/v2/index.html?tappid=439482&color=##color##&colormode=##colormode##
                      &font=##fontid##&inAppLogin=1&SiteID=##siteid##&locationId=##locationid##&desktop&resetCache
                      &enforceLogin=$providerType
                      """.trimIndent())

      SlitteApp.openCustomTabIntent(wrappActivity, false, url)
      return
    }

    // Providers without a branch here, such as Facebook, get no native flow from this method.
    when (provider) {
      AuthProvider.Azure -> this.authAzureLogin()
      AuthProvider.Amazon -> this.authAmazonLogin()
      AuthProvider.Google -> this.authGoogleLogin()
      AuthProvider.PayPal -> this.authPaypalLogin()
      AuthProvider.Twitter -> this.authTwitterLogin()
      AuthProvider.Instagram -> this.authInstagramLogin()
      AuthProvider.Apple -> this.authAppleLogin()
      else -> {
      }
    }
  }

  /**
   * Microsoft maps back to Azure. Any other name must match an AuthProvider constant exactly;
   * otherwise the exception is logged and the provider stays null. For example, provider=Google
   * during a pending Google login yields a response carrying accessToken, code and redirect. A
   * null provider gets through only when no provider is pending either.
   */
  fun handelAuthProviderToken(data: Uri) {
    val accessToken = data.getQueryParameter("accessToken")
    val providerString = data.getQueryParameter("provider")
    val redirect = data.getQueryParameter("redirect")
    val authorizationCode = data.getQueryParameter("code")

    var provider: AuthProvider? = null
    try {
      if (!TextUtils.isEmpty(providerString)) {
        if (providerString == "Microsoft") {
          provider = AuthProvider.Azure
        } else {
          provider = AuthProvider.valueOf(providerString!!)
        }
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, ex, "handelAuthProviderToken exception", LogData().add("providerString", providerString))
    }

    // Identity comparison works here because enum constants are singletons.
    if (provider !== this.provider) {
      return
    }

    val res = AuthLoginResponse(provider, accessToken)
    res.setAuthorizationCode(authorizationCode)
    res.setRedirectURI(redirect)

    this.login(res)
  }

  /**
   * An existing Twitter session is reused without a new authorization. The token secret travels in
   * the authorization-code field, with a fixed redirect URI. On failure, cancel is told apart from
   * error by the text of the exception message.
   */
  private fun authTwitterLogin() {
    val twitterCore = TwitterCore.getInstance()
    val session = twitterCore.sessionManager.activeSession

    if (session != null) {
      val authToken = session.authToken
      val accessToken = authToken.token
      val secret = authToken.secret
      val res = AuthLoginResponse(provider, accessToken)
      res.setAuthorizationCode(secret)
      res.setRedirectURI("https://login.app.example/login/redirect/v1.0/")
      res.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.value)
      this.login(res)
      return
    }

    twitterAuthClient = TwitterAuthClient()
    twitterAuthClient!!.authorize(wrappActivity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
      override fun success(result: Result<TwitterSession>) {
        Log.v(TAG, "twitter_login succeed", LogData().add("session_data", result.data))
        twitterSession = result.data
        val accessToken = result.data.authToken.token
        val secret = result.data.authToken.secret
        val res = AuthLoginResponse(provider, accessToken)
        res.setAuthorizationCode(secret)
        res.setRedirectURI("https://login.app.example/login/redirect/v1.0/")
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.value)
        this@LoginManager.login(res)
      }

      override fun failure(exception: TwitterException) {
        Log.w(TAG, exception, "twitter_login failed")
        val res = AuthLoginResponse(provider, null)

        if (exception.message!!.contains("Authorization failed, request was canceled.")) {
          res.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.value)
        } else {
          res.setLoginState(AuthProvidersLoginCall.LoginStates.Error.value)
        }
        res.setError(exception.message)
        this@LoginManager.login(res)
      }
    })
  }

  /**
   * Signing out first keeps the sign-in intent from reusing the last chosen account. The result
   * returns to wrappActivity with GOOGLE_RESULTCODE. Without Play services, GoogleAuthRunnable
   * runs on the activity's UI thread instead.
   */
  private fun authGoogleLogin() {
    if (SlitteApp.isGooglePlayServicesAvailable) {
      if (mGoogleSignInClient == null) {
        initializeGoogleClient()
      }
      mGoogleSignInClient!!.signOut()
      val signInIntent = mGoogleSignInClient!!.signInIntent
      wrappActivity!!.startActivityForResult(signInIntent, TobitLoginActivity.GOOGLE_RESULTCODE)
    } else {
      wrappActivity!!.runOnUiThread(GoogleAuthRunnable(this))
    }
  }

  /**
   * Opens the provider's authorize page in InstaActivity. The code comes back through the redirect
   * URI, which is outside this method.
   */
  private fun authInstagramLogin() {
    if (wrappActivity == null) {
      return
    }

    val intent = Intent(wrappActivity, InstaActivity::class.java)
    intent.putExtra("INSTA_URL_EXTERN", "https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://login.app.example/redirect/v3/index.html&response_type=code")
    wrappActivity!!.startActivity(intent)
  }

  /**
   * Opens the PayPal connect page in PaypalActivity, asking for openid, profile, email, address
   * and the attributes scope. The code comes back through the redirect URI.
   */
  private fun authPaypalLogin() {
    if (wrappActivity == null) {
      return
    }

    val intent = Intent(wrappActivity, PaypalActivity::class.java)
    intent.putExtra("PAYPAL_URL_EXTERN", "https://www.paypal.com/connect?scope=openId%20profile%20email%20address%20https://uri.paypal.com/services/paypalattributes&flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&redirect_uri=https://login.app.example/redirect/v3/index.html&response_type=code")
    wrappActivity!!.startActivity(intent)
  }

  private fun authAppleLogin() {
    if (wrappActivity == null) {
      return
    }

    // The state carries the final redirect URL. It is percent-encoded so its braces and quotes
    // stay one query value.
    val state = android.net.Uri.encode("{r:\"https://login.app.example/redirect/v3/index.html\"}")

    // response_type asks for both a code and an id token. With response_mode=form_post, Apple
    // posts the result to redirect_uri instead of appending it to the URL.
    val url = (
            "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_CLIENT_ID" +
                    "&redirect_uri=https://auth.app.example/v2/redirect/apple&response_type=code%20id_token" +
                    "&scope=email%20name" +
                    "&state=" +
                    state +
                    "&response_mode=form_post")

    val intent = Intent(wrappActivity, AppleActivity::class.java)
    intent.putExtra("APPLE_URL_EXTERN", url)
    wrappActivity!!.startActivity(intent)
  }

  /**
   * Registers the listener for the interactive flow first, then asks getToken for a cached
   * authorization with the profile and postalCode scopes. A cached access token finishes at once.
   * A null token falls back to AuthorizationManager.authorize with only the profile scope, and its
   * outcome reaches the registered listener. Errors and cancels also hide the wait cursor.
   */
  private fun authAmazonLogin() {
    amazonRequestContext = RequestContext.create(wrappActivity)
    amazonRequestContext!!.registerListener(object : AuthorizeListener() {
      override fun onSuccess(result: AuthorizeResult) {
        Log.v(TAG, "amazon_login succeed")

        val res = AuthLoginResponse(provider, result.accessToken)
        res.setAuthorizationCode(result.authorizationCode)
        res.setRedirectURI(result.redirectURI)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.value)
        this@LoginManager.login(res)
      }

      override fun onError(ae: AuthError) {
        Log.w(TAG, "amazon_login failed")
        val res = AuthLoginResponse(provider, null)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Error.value)
        res.setError(ae.message)
        this@LoginManager.login(res)

        this@LoginManager.hideWaitCursor()
      }

      override fun onCancel(cancellation: AuthCancellation) {
        Log.v(TAG, "amazon_login canceled")
        val res = AuthLoginResponse(provider, null)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.value)
        this@LoginManager.login(res)

        this@LoginManager.hideWaitCursor()
      }
    })

    val scopes = arrayOf<Scope>(ProfileScope.profile(), ProfileScope.postalCode())

    // Without a context the listener stays registered but no token request is sent.
    if (context == null) return

    AuthorizationManager.getToken(context!!, scopes, object : Listener<AuthorizeResult, AuthError> {
      override fun onSuccess(authorizationResult: AuthorizeResult) {

        Log.v(TAG, "amazon_login succeed")

        if (authorizationResult.accessToken != null) {
          val res = AuthLoginResponse(provider, authorizationResult.accessToken)
          res.setAuthorizationCode(authorizationResult.authorizationCode)
          res.setRedirectURI(authorizationResult.redirectURI)
          res.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.value)
          this@LoginManager.login(res)
        } else {
          AuthorizationManager.authorize(AuthorizeRequest.Builder(this@LoginManager.amazonRequestContext)
                  .addScope(ProfileScope.profile())
                  .build())
        }
      }

      override fun onError(ae: AuthError) {
        Log.w(TAG, ae, "amazon_login failed")
        val res = AuthLoginResponse(provider, null)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Error.value)
        res.setError(ae.message)
        this@LoginManager.login(res)

        this@LoginManager.hideWaitCursor()
      }
    })
  }

  /**
   * Requests the Graph User.Read scope interactively, but only when client initialization reports
   * success. A failed initialization sends no response through login.
   */
  private fun authAzureLogin() {
    val SCOPES = arrayOf("https://graph.microsoft.com/User.Read")

    this.initializeAzureClient { isInit ->
      if (isInit) {
        this@LoginManager.azureClientApp!!.acquireToken(this@LoginManager.wrappActivity!!, SCOPES, this@LoginManager.authInteractiveCallback)
      }
    }
  }

  /**
   * A new callback object is built on each read. Success passes only the access token through
   * login(String), which keeps authLoginCallback. Error and cancel report through the singleton
   * instance and hide the wait cursor.
   */
  private val authInteractiveCallback: AuthenticationCallback
    get() = object : AuthenticationCallback {
      override fun onSuccess(authenticationResult: IAuthenticationResult) {
        Log.v(TAG, "microsoft_login succeed", LogData().add("id_token", authenticationResult.getTenantId()))

        azureAuthResult = authenticationResult
        this@LoginManager.login(azureAuthResult!!.getAccessToken())
      }

      override fun onError(exception: MsalException) {
        if (exception is MsalServiceException) {
          Log.w(TAG, exception, "microsoft_login failed possible config error")
        } else {
          Log.w(TAG, exception, "microsoft_login failed")
        }

        val res = AuthLoginResponse(AuthProvider.Azure, null)
        res.setError(exception.message)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Error.value)
        instance.login(res)
        this@LoginManager.hideWaitCursor()
      }

      override fun onCancel() {
        Log.v(TAG, "microsoft_login canceled")
        val res = AuthLoginResponse(AuthProvider.Azure, null)
        res.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.value)
        instance.login(res)
        this@LoginManager.hideWaitCursor()
      }
    }

  /**
   * Called through loginCallback after a successful open. It closes the wrapping activity and
   * drops the Amazon context so the next Amazon login builds a fresh one.
   */
  private fun finishTobitLoginActivity() {
    if (wrappActivity != null) {
      wrappActivity!!.finish()
    }

    this.amazonRequestContext = null
  }

  @Suppress("MemberVisibilityCanBePrivate")
  fun showWaitCursor() {
    val startLoginActivity = StartLoginActivity.getInstance()
    startLoginActivity?.runOnUiThread(ShowWaitCursorRunnable(startLoginActivity))
  }

  private fun hideWaitCursor() {
    val startLoginActivity = StartLoginActivity.getInstance()
    startLoginActivity?.runOnUiThread(HideWaitCursorRunnable(startLoginActivity))
  }

  fun clearTobitSession() {
    this.tobitSession!!.clearSession()
  }

  /**
   * Both tokens are read before the session logs out, so token invalidation can still use them at
   * the end. Cache-control is cleared first, and the push topic is unregistered while the session
   * still yields personID. After the session logout come provider sign-outs, then removal of the
   * local image, BLE, cookies and tokens. In force-login apps the login screen follows. Each step
   * sits in its own try so one failure does not skip the rest.
   */
  fun logout(_onlyFB: Boolean, cause: String = "default") {
    Log.v(TAG, "logout", LogData().add("onlyFB", _onlyFB))

    val shortToken = this.tobitSession!!.shortToken
    val longToken = this.tobitSession!!.longToken

    try {
      val logData = LogstashData()
              .add("short_data", StaticMethods.CutTokenSignature(shortToken))
              .add("long_data", StaticMethods.CutTokenSignature(longToken))
              .add("cause", cause)
              .add("provider", provider)
      if (personID != null) logData.setPersonId(this.personID!!) else logData.add("PersonId", null)
      Log.i(TAG, "perform logout", logData)
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, "logout Log exception")
    }

    Preferences.setPreference(context, cacheControlPreference, 0L)
    this.registerDevicePushToken(false, this.personID)
    if (this.tobitSession != null) {
      this.tobitSession!!.logout()
    }

    try {
      // With logout deactivated, the push token, the Facebook session and the push data are kept,
      // while the remaining steps still run.
      if (!SlitteApp.getAppModeSettings().isDeactivateLogout) {
        // Device push tokens are deleted only on a full logout in force-login apps. Firebase is
        // used when Play services exist, and Huawei otherwise when its services are present in the
        // main app.
        if (!_onlyFB) {
          try {
            if (SettingsManager.getINSTANCE(context).isForceLogin) {
              if (SlitteApp.isGooglePlayServicesAvailable) {
                ChaynsFirebaseMessagingService.deleteToken()
              } else if (HuaweiMessageService.isHuaweiServicesAvailable() && SlitteApp.isChaynsApp) {
                HuaweiMessageService.deleteHuaweiToken()
              }
            }
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
        if (context != null && FacebookSDKManager.get(context).isInitialized) {
          NewFacebookManager.getINSTANCE().logout()
        }
        EventBus.getInstance().post(OnLogoutDoneEvent())
        MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
      }
    } catch (ex: Exception) {
      Log.e(TAG, ex, "facebook_logout failed")
    }

    // State kept only by the main app: SmartClient availability and server index, the badge
    // socket, tabs, scan mode and the Google, Azure, Amazon and Twitter sign-ins.
    if (SlitteApp.isChaynsApp) {
      Preferences.setPreference(context, "PREF_DAVID3_AVAILABLE", false)
      isSmartClientActive = SmartClientStatus.NOT_SET
      serverIndex = 0

      SlitteActivity.getInstance()?.closeBadgesSocket()

      SlitteApp.setChaynsBottomTabs(null)
      SlitteApp.setExtraTabsList(null)
      Preferences.setPreference(context, QRScannerSlidingDialog.SCAN_MODE, null)

      if (SlitteApp.isGooglePlayServicesAvailable) {
        try {
          if (mGoogleSignInClient == null) {
            initializeGoogleClient()
          }
          mGoogleSignInClient!!.signOut()
          mGoogleSignInClient = null
        } catch (ex: Exception) {
          Log.e(TAG, ex, "google_logout failed")
        }
      }

      // LogoutRunnable is handed in as the callback that runs when the Azure client initialization
      // ends.
      this.initializeAzureClient(LogoutRunnable(this))

      try {
        if (wrappActivity != null) {
          AuthorizationManager.signOut(wrappActivity, LogoutAmazonListener())
        }
      } catch (ex: Exception) {
        Log.e(TAG, ex, "amazon_logout failed")
      }

      try {
        val twitterCore = TwitterCore.getInstance()
        twitterCore.sessionManager.clearActiveSession()
      } catch (ex: Exception) {
        Log.e(TAG, ex, "Twitter logout failed")
      }
    }

    // Delete image from app data
    try {
      val deleted = FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))

      if (!deleted) Log.e(TAG, "delete_user_image failed")
    } catch (ex: Exception) {
      Log.e(TAG, ex, "delete_user_image failed")
    }

    try {
      val bluetoothEnabled = Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true)
      if (SlitteApp.isChaynsApp && bluetoothEnabled) {
        BlePersonFinderManager.get(wrappActivity).stopBle()
      }
    } catch (ex: Exception) {
      Log.e(TAG, ex, "stop_ble_personfinder failed")
    }

    try {
      // Cookie removal runs on its own thread, so logout does not wait for it.
      RemoveCookiesThread(LogoutThreadCallback).start()
    } catch (ex: Exception) {
      Log.e(TAG, ex, "delete_cookies failed")
    }

    try {
      // Uses the long and short tokens captured before the session logged out.
      InvalidateChaynsTokenTask(context, _onlyFB).execute(longToken, shortToken)
    } catch (ex: Exception) {
      Log.e(TAG, ex, "invalidate_chayns_token failed")
    }

    // Only force-login apps leave the current screen after logout.
    if (!SettingsManager.getINSTANCE(context).isForceLogin) {
      return
    }

    val activity = SlitteActivity.getInstance()
    if (activity != null) {
      // When SlitteApp.isChaynsApp is false, ForceLoginActivity opens over the current activity.
      // The main app starts StartLoginActivity and finishes the current activity, but only when no
      // StartLoginActivity exists yet.
      if (!SlitteApp.isChaynsApp) {
        activity.startActivity(Intent(activity, ForceLoginActivity::class.java))
      } else if (StartLoginActivity.getInstance() == null) {
        val startLoginActivity = Intent(activity, StartLoginActivity::class.java)
        startLoginActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(startLoginActivity)
        activity.finish()
      }
    }
  }

  /**
   * Logs out of Facebook first, so every request starts from a logged-out Facebook state. The
   * result goes to RequestPermissionsCallback with the same activity and callback manager.
   */
  fun requestPermissions(_activity: Activity?, _callbackManager: CallbackManager?, _permissions: ArrayList<String>?) {
    if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
      return
    }

    NewFacebookManager.getINSTANCE().logout()
    NewFacebookManager.getINSTANCE().requestPermissions(_activity, _callbackManager, _permissions, RequestPermissionsCallback(this, _activity, _callbackManager))
  }

  @Suppress("unused")
  fun checkIn(_activity: Activity?, _callbackManager: CallbackManager?) {
    if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
      return
    }

    // The check-in uses the Facebook id from the settings and reports to CheckInCallback.
    NewFacebookManager.getINSTANCE().checkIn(_activity, _callbackManager, SettingsManager.getINSTANCE(wrappActivity).facebookID, CheckInCallback)
  }

  @Suppress("unused")
  fun loadFBFriends(_activity: Activity?, _callbackManager: CallbackManager?, _callback: IValueCallback<JSONArray>?, _withMe: Boolean) {
    if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
      return
    }

    // Passes the caller's callback straight through; _withMe decides whether the user appears in
    // the friend list.
    NewFacebookManager.getINSTANCE().requestFriends(_activity, _callbackManager, _withMe, _callback)
  }

  /**
   * The JvmName keeps this property's getter from clashing on the JVM with the explicit
   * getFirstName() function. The same applies to the next three properties.
   */
  @get:JvmName("firstNameValue")
  val firstName: String?
    get() = getFirstName()

  @get:JvmName("lastNameValue")
  val lastName: String?
    get() = getLastName()

  @get:JvmName("nameValue")
  val name: String?
    get() = getName()

  @get:JvmName("fbIdValue")
  val FBID: String?
    get() = getFBID()

  /**
   * A null loginType means there is no session. The name comes from the short token's decoded
   * data.
   */
  fun getFirstName(): String? {
    if (this.tobitSession!!.loginType == null) return null
    return this.tobitSession?.shortTokenData?.firstName
  }

  /**
   * Only a Facebook login has a profile picture URL. Any other login type returns null.
   */
  fun getFacebookProfilePicture(): String? {
    if (this.tobitSession!!.loginType == null) return null

    var url: String? = null
    if (this.tobitSession!!.loginType === LoginTypes.Facebook) {
      url = NewFacebookManager.getINSTANCE().profilePicture
    }
    return url
  }

  fun getLastName(): String? {
    if (this.tobitSession!!.loginType == null) return null

    return this.tobitSession?.shortTokenData?.lastName
  }

  /**
   * Unlike the other name getters, this one checks isLoggedIn instead of loginType, so a session
   * with a type but a different status returns null.
   */
  fun getName(): String? {
    if (!isLoggedIn) return null
    return this.tobitSession!!.shortTokenData?.name
  }

  /**
   * The short token, available only while the session has a login type. The renew loop and every
   * authorized request in this class read it here, so they always send the current token.
   */
  val webToken: String?
    get() = if (this.tobitSession!!.loginType == null) null else this.tobitSession!!.shortToken

  fun getFBAccessToken(): String? {
    return if (this.tobitSession!!.loginType != LoginTypes.Facebook)
      null
    else
      NewFacebookManager.getINSTANCE().accessToken
  }

  val fbid: String?
    get() = getFBID()

  /**
   * Prefers the live id from the Facebook SDK and falls back to the id stored in the short token.
   */
  fun getFBID(): String? {
    if (this.tobitSession!!.loginType != LoginTypes.Facebook) return null

    val fbID = NewFacebookManager.getINSTANCE().id
    if (fbID != null) return fbID

    return this.tobitSession!!.shortTokenData?.facebookUserID
  }

  /**
   * Returns 0 both without a login type and without token data.
   */
  val tobitUserID: Int
    get() {
      if (this.tobitSession!!.loginType == null) return 0

      return this.tobitSession!!.shortTokenData?.tobitUserID ?: 0
    }

  val personID: String?
    get() {
      // Uses safe calls, so it returns null even when no context is set, unlike the getters above.
      if (this.tobitSession?.loginType == null) return null

      return this.tobitSession?.shortTokenData?.personID
    }

  val isLoggedIn: Boolean
    get() {
      // Uses a safe call, so a missing context reads as not logged in.
      return this.tobitSession?.sessionStatus === SessionStatus.LOGGED_IN
    }

  val isFBLoggedIn: Boolean
    get() {
      return (this.tobitSession?.loginType === LoginTypes.Facebook)
    }

  /**
   * Called by the session on every status report, including renewals in which old and new status
   * are equal. For LOGGED_IN it stores cache-control, validates the token on a same-status report
   * and starts the loop on a validated clock. It also checks SmartClient, and while in the
   * foreground it starts push, user, QR and data loads. A real status change ends with
   * OnLoggedInEvent SUCCESS.
   */
  override fun onLogin(newStatus: SessionStatus, oldStatus: SessionStatus, msg: String) {
    // Read once at entry, so every service start in this call agrees on whether the app is in the
    // foreground.
    val isAppForeground = SlitteApp.isAppForeground
    this.handleOnLoginMsg(msg)

    // The session has answered, so a reconnect may trigger a new request again.
    this.isRenewTokenRequested = false

    // A rate-limited answer changes nothing, not even the status-driven events below.
    if (this.isTooManyRequest) {
      Log.w(TAG, "RenewToken. Prevent onLogin TooManyRequests")
      return
    }

    if (newStatus === SessionStatus.FORCE_LOGOUT) {
      this.logout(false, "Session status FORCE_LOGOUT")
      return
    }

    if (newStatus === SessionStatus.LOGGED_IN) {
      // A non-positive cache-control leaves the stored time untouched.
      if (this.tobitSession!!.cacheConrol > 0) {
        Preferences.setPreference(context, cacheControlPreference, this.tobitSession!!.cacheConrol)
      }

      // checkTokenRenew returns at once after its first completed check, so in practice only the
      // first same-status report validates.
      if (oldStatus === newStatus) {
        this.checkTokenRenew()
      }

      val isSystemTimeValidated = Preferences.getPreference(context, isSystemTimeValidatedPreference, false)
      // Checking that the preference exists before reading its value makes a missing value count
      // as not validated.
      if (Preferences.exists(context, isSystemTimeValidatedPreference) && isSystemTimeValidated) {
        startRenewLoop()
      }

      try {
        if (SlitteApp.isChaynsApp) {
          this.checkSmartClientStatus(false)
        }
        if (isAppForeground) {
          context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration))
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
      }

      if (SlitteApp.isChaynsApp) {
        NotificationChannelManager.getInstance().checkAndUpdateNotificationChannels()
      }
      if (isAppForeground) {
        try {
          context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User))
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
      Preferences.setPreference(context, "PREF_SAVED_USER_NAME", getName())
      Preferences.setPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", personID)
      EventBus.getInstance().post(OnStartSlitteActivityEvent())

      val qrCodeUpdateIntent = Intent(context, QRCodeUpdateService::class.java)
      if (isAppForeground) {
        try {
          context?.startService(qrCodeUpdateIntent)
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }

      if (newStatus !== oldStatus) {
        try {
          val logData = LogstashData()
                  .add("msg", msg)
                  .add("provider", provider)
          if (this.personID != null) logData.setPersonId(this.personID!!) else logData.add("PersonId", null)
          Log.v(TAG, "onLogin", logData)
        } catch (ex: Exception) {
          ex.printStackTrace()
          Log.e(TAG, ex, "onLogin Log exception")
        }

        if (SlitteApp.isChaynsApp && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true)) {
          try {
            BlePersonFinderManager.get(wrappActivity).startBle()
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
      } else {
        // For an unchanged login, a fresh token and a successful last request post
        // ALREADY_LOGGED_IN. An expired token after a failed request shows the error header. Mixed
        // cases do neither.
        if (!this.isWebTokenExpired && !this.lastRequestFailed) {
          EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.ALREADY_LOGGED_IN))
        } else if (this.isWebTokenExpired && this.lastRequestFailed) {
          val slitteActivity = SlitteActivity.getInstance()
          if (slitteActivity != null) {
            slitteActivity
                    .showHideErrorHeader(true, false, SlitteActivity.getInstance()?.isSmartClientVisible != true)
          }
        }
      }
    } else if (newStatus === SessionStatus.NOT_LOGGED_IN) {
      // A cache-control of 0 never blocks, so the next unforced renewWebToken goes through.
      Preferences.setPreference(context, cacheControlPreference, 0L)
    }
    // Any status change refreshes tabs and suffixes, except FORCE_LOGOUT to NOT_LOGGED_IN. For
    // example, LOGGED_IN to NOT_LOGGED_IN refreshes tabs, while FORCE_LOGOUT to NOT_LOGGED_IN and
    // LOGGED_IN to LOGGED_IN reload settings and tabs.
    if (newStatus !== oldStatus && (newStatus !== SessionStatus.NOT_LOGGED_IN || oldStatus !== SessionStatus.FORCE_LOGOUT)) {
      EventBus.getInstance().post(OnTabsChangedEvent(false, false))
      if (isAppForeground) {
        try {
          context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0))
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    } else {
      if (isAppForeground) {
        try {
          context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
          context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    }
    SlitteApp.setIsSplashscreenGetSlitteData(true)
    if (isAppForeground) {
      try {
        context?.startService(Intent(context, SlitteDataService::class.java))
        context?.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
      } catch (ex: Exception) {
        ex.printStackTrace()
      }
    }
    // A repeated status stops here, so SUCCESS is posted only for a real change.
    if (newStatus === oldStatus) {
      return
    }
    EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.SUCCESS))
  }

  private fun handleOnLoginMsg(msg: String) {
    this.lastRequestFailed = TextUtils.isEmpty(msg)
    // Matches the status name or the code 429 anywhere in the message text.
    this.isTooManyRequest = msg.contains("TOO_MANY_REQUESTS") || msg.contains("429")
  }

  /**
   * Runs only for a logged-in user whose saved User asks for web access, and only from NOT_SET, to
   * which force resets the status. An expired token reschedules the check in 5 seconds. Otherwise
   * the server list is fetched and serversMap is filled by site id. Availability is stored, the
   * push topic registered, tabs rebuilt when needed, and the first server probed. An unsuccessful,
   * empty or unparsable answer disables SmartClient, and a network failure retries in 5 seconds.
   */
  fun checkSmartClientStatus(force: Boolean) {
    if (!this.isLoggedIn) {
      return
    }

    var user: User? = null
    // An empty saved user skips parsing, which leaves user null and makes the whole check a no-op.
    val userStr = Preferences.getPreference(context, "PREF_SAVED_USER", "")
    if (userStr.isNotEmpty()) {
      user = Gson().fromJson(userStr, User::class.java)
    }

    if (force) {
      isSmartClientActive = SmartClientStatus.NOT_SET
    }

    if (isSmartClientActive == SmartClientStatus.NOT_SET &&
            user != null && user.isRequestDavidWebAccess) {
      if (this.isWebTokenExpired) {
        Log.v(TAG, "Token expired. checkSmartClientStatus handler started")
        startCheckSmartClientStatusLooper()
        return
      }

      val token = this.webToken

      this.serverStatusRequest = Request.Builder()
              .url("https://webapi.app.example/Administration/WebAccess/all")
              .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
              .header("Authorization", "Bearer $token")
              .header("Accept", "application/json")
              .header("Content-Type", "application/json")
              .header("Connection", "Keep-Alive")
              .header("Keep-Alive", "timeout=10")
              .build()

      // One-second timeouts. serverStatusInterceptor sends the request a second time after a
      // successful first answer and turns a failure into a synthetic 503.
      this.statusOkClient = OkHttpClient.Builder()
              .connectTimeout(1, TimeUnit.SECONDS)
              .readTimeout(1, TimeUnit.SECONDS)
              .addInterceptor(this.serverStatusInterceptor)
              .build()

      // Set before the request is queued, so unforced checks stop until a later step changes the
      // status.
      isSmartClientActive = SmartClientStatus.REQUESTED

      statusOkClient!!.newCall(serverStatusRequest!!).enqueue(object : okhttp3.Callback {
        override fun onFailure(call: Call, e: IOException) {
          startCheckSmartClientStatusLooper()
        }

        override fun onResponse(call: Call, response: Response) {
          try {
            if (response.isSuccessful) {
              if (response.body == null) {
                this@LoginManager.disableSmartClient()
              } else {
                val bodyString = response.body!!.string()
                serversResponse = JSONArray(bodyString)

                if (serversResponse!!.length() > 0) {
                  // Cleared only for a non-empty list, so an empty answer keeps the previous map.
                  serversMap.clear()
                  for (i in 0 until serversResponse!!.length()) {
                    val jsonObject = serversResponse!!.getJSONObject(i)
                    val key = jsonObject.getString("davidSiteId")
                    val value = jsonObject.getString("endpoint")
                    serversMap[key] = value
                  }
                  SlitteApp.setDavidServers(serversMap)

                  val oldUseSmartClient = Preferences.getPreference(context, "PREF_DAVID3_AVAILABLE", false)

                  Preferences.setPreference(context, "PREF_DAVID3_AVAILABLE", true)
                  this@LoginManager.registerDevicePushToken(true, personID)

                  val siteIds = SlitteActivity.getInstance()?.isSmartClientInBottomTab
                  // Tabs are rebuilt when SmartClient has just become available or is not in the
                  // bottom tabs. A missing activity gives null, which counts as neither.
                  if (!oldUseSmartClient || siteIds == false) {
                    SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
                    SlitteActivity.getInstance()?.createMoreTabsView()
                  }

                  serverIndex = 0
                  checkSmartClientServer()
                  // This return skips the NO_SERVER warning below, which is logged on every path
                  // that does not start a probe.
                  return
                } else {
                  disableSmartClient()
                }
              }
            } else {
              disableSmartClient()
            }
          } catch (ex: Exception) {
            disableSmartClient()
            Log.e("checkSmartClientStatus", ex, "SmartClientStatus request NO_SERVER", logData)
          }

          Log.w("checkSmartClientStatus", "SmartClientStatus request NO_SERVER", logData)
        }
      })
    }
  }

  /**
   * Uses a main-looper handler. Clearing earlier messages first keeps a single pending retry,
   * which forces a fresh check after 5 seconds.
   */
  private fun startCheckSmartClientStatusLooper() {
    if (checkSmartClientStatusHandler == null) {
      checkSmartClientStatusHandler = Handler(Looper.getMainLooper())
    }
    checkSmartClientStatusHandler?.removeCallbacksAndMessages(null)
    checkSmartClientStatusHandler?.postDelayed(object : Runnable {
      override fun run() {
        checkSmartClientStatus(true)
      }
    }, 5000)
  }

  /**
   * NO_SERVER also stops unforced rechecks. When the SmartClient tapp is the active tab, its
   * fragment is removed and the first tapp is selected, so the user is not left on a dead tab.
   */
  private fun disableSmartClient() {
    isSmartClientActive = SmartClientStatus.NO_SERVER
    Preferences.setPreference(context, "PREF_DAVID3_AVAILABLE", false)

    if (SlitteActivity.getInstance() != null) {
      SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
      SlitteActivity.getInstance()?.createMoreTabsView()

      val activeTabId = TabManager.getINSTANCE().currentTappId
      val currentTappId: Int? = context?.resources?.getInteger(R.integer.david3_tappid)

      if (activeTabId == currentTappId) {
        SlitteActivity.getInstance()?.removeSmartClientFragment()
        SlitteActivity.getInstance()?.selectFirstTapp()
      }
    }
  }

  /**
   * Probes serversResponse[serverIndex], unless the configured default server is in serversMap, in
   * which case the default wins. The path is appended directly, so an endpoint E/ becomes
   * E/v1.0/me. SmartClientServerCallback handles the result, and every call builds a new client
   * that routes responses through onOnIntercept.
   */
  fun checkSmartClientServer() {
    // An index at or past the list length means no server is left to try.
    if (serversResponse == null || serversResponse!!.length() <= 0 || serverIndex >= serversResponse!!.length()) {
      isSmartClientActive = SmartClientStatus.NO_SERVER
      Log.e("checkSmartClientServer", "No server found", logData)
      return
    }
    var endpoint = ""

    mOkHttpClient = OkHttpClient.Builder()
            .connectTimeout(500, TimeUnit.MILLISECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
              override fun intercept(chain: Interceptor.Chain): Response {
                return onOnIntercept(chain)
              }
            })
            .build()

    try {
      val endpointObject = serversResponse?.getJSONObject(this.serverIndex)
      serverId = serversResponse?.getJSONObject(serverIndex)?.getString("davidSiteId")
      if (endpointObject?.getString("endpoint") != null) {
        endpoint = endpointObject.getString("endpoint")
      }

      val defaultServer = SlitteApp.getDefaultServer()
      if (!TextUtils.isEmpty(defaultServer) && serversMap[defaultServer] != null) {
        endpoint = serversMap[defaultServer].toString()
        serverId = defaultServer
      }
      endpoint += "v1.0/me"
    } catch (ex: Exception) {
      ex.printStackTrace()
    }

    // Without an endpoint no request is sent and the status keeps its previous value.
    if (TextUtils.isEmpty(endpoint)) {
      return
    }

    val token = this.webToken

    clientServerRequest = Request.Builder()
            .url(endpoint)
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "close")
            .header("Keep-Alive", "timeout=10")
            .build()

    isSmartClientActive = SmartClientStatus.REQUESTED

    mOkHttpClient!!.newCall(clientServerRequest!!).enqueue(SmartClientServerCallback(this))
  }

  // Retries the request against the current server when the first response is unsuccessful.
  private fun onOnIntercept(chain: Interceptor.Chain): Response {
    var response = chain.proceed(chain.request())
    // A successful first answer is closed, and the stored clientServerRequest is sent again; that
    // second response is what the callback sees.
    if (response.isSuccessful) {
      response.close()
      return chain.proceed(clientServerRequest!!)
    }

    // On an unsuccessful answer the request is rebuilt from serverIndex, or from the default
    // server when one is set, and stored for later calls.
    var endpoint = ""
    try {
      val endpointObject = serversResponse?.getJSONObject(serverIndex)
      serverId = serversResponse?.getJSONObject(serverIndex)?.getString("davidSiteId")
      endpoint = endpointObject?.getString("endpoint").toString()

      val defaultServer = SlitteApp.getDefaultServer()
      if (!TextUtils.isEmpty(defaultServer)) {
        endpoint = serversMap[defaultServer].toString()
        serverId = defaultServer
      }
      endpoint += "v1.0/me"
    } catch (ex: Exception) {
      ex.printStackTrace()
    }

    val token = this.webToken

    val request = Request.Builder()
            .url(endpoint)
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "close")
            .header("Keep-Alive", "timeout=10")
            .build()
    clientServerRequest = request

    // If the rebuilt request throws, the first, unsuccessful response is returned instead.
    try {
      response = chain.proceed(request)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
    return response
  }

  /**
   * Needs SmartClient available and a stored endpoint for the default server. Without an endpoint
   * it calls itself every 5 seconds on the main looper until one appears or availability turns
   * off. The request asks the inbox folder for unreadItemCount, and
   * UpdateSmartClientBadgesCallback handles the answer.
   */
  fun updateSmartClientBadges() {
    if (!Preferences.getPreference(context, "PREF_DAVID3_AVAILABLE", false)) {
      return
    }

    var endpoint =
            if (SlitteApp.getDavidServersPref()?.get(SlitteApp.getDefaultServer()) != null)
              SlitteApp.getDavidServersPref()?.get(SlitteApp.getDefaultServer()).toString()
            else ""

    if (!TextUtils.isEmpty(endpoint)) {
      endpoint += "v1.0/me/Folders/inbox?Select=unreadItemCount"
    } else {
      // Retry after 5 seconds.
      Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
        override fun run() {
          updateSmartClientBadges()
        }
      }, 5000)
    }

    if (TextUtils.isEmpty(endpoint) || !URLUtil.isValidUrl(endpoint)) {
      return
    }
    mOkHttpClient = OkHttpClient.Builder()
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
            .build()

    val token = this.webToken

    badgesRequest = Request.Builder()
            .url(endpoint)
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "close")
            .header("Keep-Alive", "timeout=10")
            .build()

    mOkHttpClient!!.newCall(badgesRequest!!).enqueue(UpdateSmartClientBadgesCallback(this))
  }

  /**
   * Skips when the loop is already initialized and this is not a restart. It also skips a restart
   * while the loop is retrying, any call after a previous restart until stopRenewLoop, an
   * unvalidated clock, and a token check that is not yet finished. Past these checks it creates
   * the RenewLoop thread and handler if needed, drops any queued run and records the current
   * token. It then schedules the runnable an hour before the token expires.
   */
  fun startRenewLoop(restart: Boolean = false) {
    if (this.isRenewLoopInitialized && !restart) {
      return
    }

    if (restart && this.isRenewLoopStarted) {
      return
    }

    if (isRenewLoopRestarted) {
      return
    }
    if (!Preferences.exists(context, isSystemTimeValidatedPreference)) {
      return
    }
    val validated = Preferences.getPreference(context, isSystemTimeValidatedPreference, false)
    if (!validated) {
      return
    }
    if (!checkedToken) {
      return
    }

    if (restart) {
      isRenewLoopRestarted = true
    }

    isRenewLoopInitialized = true

    if (renewTokenHandlerThread == null) {
      renewTokenHandlerThread = HandlerThread("RenewLoop")
      renewTokenHandlerThread!!.start()
    }

    // createRenewTokenThread only creates the thread when it is missing, so this check fails only
    // when the thread field stays null.
    if (!this.createRenewTokenThread()) {
      Log.e(TAG, NullPointerException("Handler not initialized"), "RenewToken loop missing renewTokenThread")
      this.isRenewLoopStarted = false
      return
    }
    if (renewTokenHandlerThread != null) {
      if (renewTokenHandler == null) {
        renewTokenHandler = Handler(renewTokenHandlerThread!!.looper)
      }
      if (restart || this.isRenewLoopStarted) {
        renewTokenHandler?.removeCallbacks(renewTokenRunnable)
      }

      if (renewTokenHandler != null) {
        // The runnable compares against this token to detect that a renewal took place.
        oldRenewLoopToken = this.webToken
        startDelayedRenewToken(renewTokenHandler!!, renewTokenRunnable, null)
      } else {
        Log.e(TAG, "RenewToken loop missing renewTokenHandler first start")
      }
    }
  }

  private fun createRenewTokenThread(): Boolean {
    if (renewTokenHandlerThread == null) {
      renewTokenHandlerThread = HandlerThread("RenewLoop")
      renewTokenHandlerThread!!.start()
    }

    return renewTokenHandlerThread != null
  }

  /**
   * On reconnect, a retrying loop with an expired token runs again at once instead of waiting out
   * its 20-second interval, as long as no request is pending. getStartLoopTime clamps the delay
   * for an expired token to 0.
   */
  private fun startRenewLoopOnConnection() {
    if (!this.isRenewLoopInitialized || !this.isRenewLoopStarted ||
            !isWebTokenExpired || !NetworkUtils.isNetworkAvailable()) {
      return
    }

    if (renewTokenHandler == null || renewTokenHandlerThread == null) {
      Log.e(TAG, NullPointerException("Handler not initialized"), "RenewToken onConnection missing renewTokenThread")
      return
    }

    if (this.isRenewTokenRequested) {
      return
    }

    renewTokenHandler!!.removeCallbacks(renewTokenRunnable)

    Log.w(TAG, "RenewToken onConnection started",
            LogstashData().setPersonId(this.tobitSession?.shortTokenData?.personID ?: "null")
                    .add("exp", this.tobitSession?.shortTokenData?.exp))

    if (renewTokenHandler != null) {
      startDelayedRenewToken(renewTokenHandler!!, renewTokenRunnable, null)
    } else {
      Log.e(TAG, "RenewToken loop missing renewTokenHandler onConnection start")
    }
  }

  /**
   * Only a loop that is scheduled but not yet retrying is cancelled and uninitialized. A retrying
   * loop keeps running.
   */
  private fun resetDelayedLoop() {
    if (this.isRenewLoopInitialized && !this.isRenewLoopStarted) {
      stopRenewLoop(true)
    }
  }

  /**
   * Without remove, an uninitialized loop is left alone. remove also clears isRenewLoopInitialized
   * so startRenewLoop can begin again. The restart and offset flags are cleared on every stop.
   */
  fun stopRenewLoop(remove: Boolean = false) {
    if (!this.isRenewLoopInitialized && !remove) {
      return
    }

    Log.d(TAG, "stopRenewLoop")

    this.isRenewLoopRestarted = false

    this.isOffsetLoop = false

    if (remove) {
      this.isRenewLoopInitialized = false
    }

    try {
      renewTokenHandler?.removeCallbacks(renewTokenRunnable)
      this.isRenewLoopStarted = false
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, "RenewToken loop stop exception")
    }
  }

  private fun startDelayedRenewToken(handler: Handler, runnable: Runnable, serverTime: Long? = null) {
    // The delay is computed now but counted by the handler's own clock. With server time, only the
    // remaining distance to expiry matters, not the device clock's absolute value.
    val delay = this.getStartLoopTime(serverTime)
    Log.d(TAG, "startDelayedRenewToken", LogData().add("delay", delay).add("serverTime", serverTime))
    handler.postDelayed(runnable, delay)
  }

  /**
   * delay = exp − 1 hour − now, clamped to 0. With exp at 15:00, 13:30 gives 30 minutes and 14:30
   * gives 0, so the runnable runs at once. A given serverTime replaces now, which is how the
   * offset loop works. A missing or empty exp gives 0, and a parse failure makes tokenExp -1,
   * which also clamps to 0.
   */
  private fun getStartLoopTime(serverTime: Long? = null): Long {
    if (this.tobitSession == null || this.tobitSession!!.shortTokenData == null ||
            this.tobitSession!!.shortTokenData!!.exp == null) {
      return 0
    }

    val exp = this.tobitSession!!.shortTokenData!!.exp

    if (TextUtils.isEmpty(exp)) {
      return 0
    }

    val tokenExp = parseISO8601(exp)
    val currentTime = serverTime ?: System.currentTimeMillis()

    Log.d(TAG, "getStartLoopTime", LogData().add("currentTime", currentTime).add("serverTime", serverTime).add("tokenExp", tokenExp))

    var delay = tokenExp - this.timeBeforeExpire - currentTime

    if (delay <= 0) {
      delay = 0
    }
    return delay
  }

  /**
   * Reads false when no user is logged in or the clock is not validated, so an unreliable device
   * clock never reports expiry. A missing or empty exp counts as expired. A parse failure gives
   * -1, which makes any current time count as expired.
   */
  val isWebTokenExpired: Boolean
    get() {
      if (!this.isLoggedIn) {

        return false
      }

      val isSystemTimeValidated = Preferences.getPreference(context, isSystemTimeValidatedPreference, false)
      if (!isSystemTimeValidated) {

        return false
      }

      var result: Boolean
      val exp = this.tobitSession?.shortTokenData?.exp
      result = if (exp == null || TextUtils.isEmpty(exp)) {
        true
      } else {
        val now = System.currentTimeMillis()
        val tokenExp = parseISO8601(exp)

        now >= tokenExp
      }

      // Show the error header while the token is expired.
      if (result) {
        val slitteActivity = SlitteActivity.getInstance()
        if (slitteActivity != null) {
          slitteActivity
                  .showHideErrorHeader(true, false, SlitteActivity.getInstance()?.isSmartClientVisible != true)
        }
      }

      return result
    }

  /**
   * Accepts only the pattern with a literal Z and no fractional seconds. Anything else throws and
   * yields -1. The string is read in the default zone, and that zone's offset is added back. In a
   * UTC+2 zone, 12:00Z is first read as 10:00 UTC and the two-hour offset restores 12:00 UTC.
   */
  private fun parseISO8601(dateString: String): Long {
    try {
      val calendar = Calendar.getInstance(TimeZone.getDefault())
      val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
      simpleDateFormat.setCalendar(calendar)
      calendar.time = simpleDateFormat.parse(dateString)

      return (calendar.timeInMillis + TimeZone.getDefault().getOffset(calendar.timeInMillis))
    } catch (ex: Exception) {
      ex.printStackTrace()
      return -1
    }
  }

  /**
   * Subscribes or unsubscribes the person's mail topic: person id AB-1 uses topic AB-1_mail. The
   * push server is then told about the device token. It does nothing outside the main app, without
   * a context or person, when registering while SmartClient is unavailable or already registered
   * for this person, or when unregistering with nothing registered. The isSmartClientTopicRunning
   * guard is released on every exit.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun registerDevicePushToken(register: Boolean, personId: String?) {
    if (isSmartClientTopicRunning) {
      return
    }

    this.isSmartClientTopicRunning = true

    if (!SlitteApp.isChaynsApp) {
      this.isSmartClientTopicRunning = false
      return
    }

    if (context == null) {
      this.isSmartClientTopicRunning = false
      return
    }

    if (personId == null) {
      this.isSmartClientTopicRunning = false
      return
    }

    if (register && !Preferences.getPreference(context, "PREF_DAVID3_AVAILABLE", false)) {
      this.isSmartClientTopicRunning = false
      return
    }

    if (register && this.smartClientTopicUser == personId) {
      this.isSmartClientTopicRunning = false
      return
    }

    if (!register && this.smartClientTopicUser == null) {
      this.isSmartClientTopicRunning = false
      return
    }

    ChaynsFirebaseMessagingService.initAllNotificationChannel()

    val client = OkHttpClient()
    val topicName = personId + "_mail"

    val ld: LogData = LogData().add("personId", personId).add("topicName", topicName)

    val action: String
    if (!register) {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(object : OnCompleteListener<Void?> {
        override fun onComplete(task1: Task<Void?>) {
          if (!task1.isSuccessful) {
            Log.e(TAG, "Failed to unregister Firebase messaging topic", ld)
          }
          // The topic user is cleared whatever the unsubscribe result, so a later register for the
          // same person is not skipped.
          this@LoginManager.smartClientTopicUser = null
        }
      })
      action = "unregister"
    } else {
      FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(object : OnCompleteListener<Void?> {
        override fun onComplete(task1: Task<Void?>) {
          if (!task1.isSuccessful) {
            Log.e(TAG, "Failed to register Firebase messaging topic", ld)
          } else {
            this@LoginManager.smartClientTopicUser = personId
          }
        }
      })
      action = "register"
    }

    try {
      val url = "https://push.app.example/v1/$action"
      val token3 = ChaynsFirebaseMessagingService.getTokenString(context)
      val webToken = LoginManager.instance.webToken
      val userAgent = SlitteApp.getUserAgent(true)
      var json = "{\"token\":\"$token3\""
      // Only unregistration names the person in the body. Registration sends the device token
      // alone.
      if (!register) {
        json += ", \"personId\":\"" + personId + "\""
      }
      json += "}"

      val body = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
      val request: Request = Request.Builder()
              .url(url)
              .header("User-Agent", userAgent)
              .header("Authorization", "Bearer $webToken")
              .header("Accept", "application/json")
              .header("Content-Type", "application/json")
              .header("Connection", "Keep-Alive")
              .header("Keep-Alive", "timeout=10")
              .post(body)
              .build()

      client.newCall(request).enqueue(mRegisterPushTokenRequestCallback)
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, ex, "Failed sending topic request", ld)
    } finally {
      // The guard is released once the request is queued, not when it completes.
      this.isSmartClientTopicRunning = false
    }
  }

  @Suppress("SameParameterValue")
  fun login(activity: Activity, forceFacebook: Boolean, loginTypes: LoginTypes) {
    login(activity, forceFacebook, loginTypes, null)
  }

  /**
   * Compares the device clock with the server's date, allowing up to 4 hours of difference. Beyond
   * that, the normal loop stops, and a logged-in, checked session switches to the offset loop
   * timed from server time. The clock is also marked as not validated. Within the limit, any
   * offset loop stops, and the first validation stores true and starts the normal loop. For
   * example, device 10:00 against server 15:00 is 5 hours and starts the offset loop, while server
   * 12:00 is 2 hours and validates.
   */
  override fun onServerDate(serverDate: Long) {
    val logData = LogstashData().setPersonId(this.tobitSession?.shortTokenData?.personID ?: "null").add("serverDate", serverDate)
    if (serverDate < 0) {
      Log.w(TAG, "serverDate is incorrect", logData)
      return
    }

    val systemTime = System.currentTimeMillis()
    logData.add("systemTime", systemTime)

    val difference = systemTime - serverDate
    try {
      val absDifference = abs(difference)
      logData.add("allowedDifference", 14400000) // 4 hours in milliseconds
      logData.add("difference", absDifference)

      if (absDifference > 14400000) {
        stopRenewLoop(true)

        if (this.isLoggedIn && checkedToken) {
          startServerTimeLoop(serverDate)
        }

        // Defaults to true, so the first mismatch with no stored value is still logged and stored
        // as false.
        val isSystemTimeValidated = Preferences.getPreference(context, isSystemTimeValidatedPreference, true)
        if (!isSystemTimeValidated) return

        Log.e(TAG, "System time does not match with server time.", logData)
        Preferences.setPreference(context, isSystemTimeValidatedPreference, false) // System time is not synced
        return
      }

      if (isOffsetLoop) {
        stopRenewLoop(true) // Stop offset loop.
      }

      val isSystemTimeValidated = Preferences.getPreference(context, isSystemTimeValidatedPreference, false)
      // An already validated clock leaves a running loop untouched.
      if (isSystemTimeValidated) return

      Log.i(TAG, "System time is validated.", logData)
      Preferences.setPreference(context, isSystemTimeValidatedPreference, true)

      if (this.isLoggedIn) {
        startRenewLoop()
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, ex, "Failed to validate system time", logData)
    }
  }

  /**
   * -1 means no server date was given, and nothing happens. Marking the loop initialized keeps
   * startRenewLoop from scheduling a second, clock-based run beside this one.
   */
  private fun startServerTimeLoop(serverDate: Long = -1) {
    if (serverDate != -1L && createRenewTokenThread() && renewTokenHandlerThread != null) {
      if (renewTokenHandler == null) {
        renewTokenHandler = Handler(renewTokenHandlerThread!!.looper)
      }
      if (renewTokenHandler == null) {
        Log.e(TAG, "RenewToken loop missing renewTokenHandler startServerTimeLoop")
        return
      }

      oldRenewLoopToken = this.webToken
      isOffsetLoop = true
      isRenewLoopInitialized = true

      this.startDelayedRenewToken(renewTokenHandler!!, renewTokenRunnable, serverDate)
    }
  }

  /**
   * Runs once per process unless checkAgain is set. With checkAgain it re-checks only while the
   * clock is not validated. No logged-in user counts as checked, while a null token returns
   * unchecked. Otherwise the loop stops, and the method either forces a renewal when cache-control
   * has passed on a validated clock, or sends a HEAD request to the validation endpoint. The
   * response's Date header goes to onServerDate, and the status code chooses between renewal and
   * loop start.
   */
  fun checkTokenRenew(checkAgain: Boolean = false) {
    if (checkedToken && !checkAgain) {
      return
    }
    // SystemTime is still correct, we don't have to check again.
    if (checkAgain && Preferences.getPreference(context, isSystemTimeValidatedPreference, true)) {
      return
    }

    if (!this.isLoggedIn) {
      checkedToken = true
      return
    }

    val token = this.webToken
    if (token == null) {
      return
    }

    // checkedToken stays false until the answer arrives, so startRenewLoop calls in the meantime
    // are ignored.
    checkedToken = false
    stopRenewLoop(true)

    val cacheControl = Preferences.getPreference(context, cacheControlPreference, 0L)
    val timeValid = Preferences.getPreference(context, isSystemTimeValidatedPreference, false) && cacheControl > 0 && System.currentTimeMillis() >= cacheControl

    if (timeValid) {
      Log.w(TAG, "Cache-Control exceeded.", LogData()
              .add("cache-control", cacheControl)
              .add("systemTime", System.currentTimeMillis())
              .add("isRenewLoopStarted", isRenewLoopStarted)
              .add("checkAgain", checkAgain)
      )
      checkedToken = true
      renewWebToken(true)
      return
    }

    OkHttpClient().newCall(Request.Builder()
            .header("Authorization", "Bearer $token")
            .url("https://auth.app.example/v2/token/validate")
            .head()
            .build()).enqueue(object : okhttp3.Callback {
      override fun onFailure(call: Call, ex: IOException) {
        // A network failure starts the normal loop on a validated clock and otherwise forces a
        // renewal at once.
        val systemTimeValid: Boolean = Preferences.exists(context, isSystemTimeValidatedPreference) && Preferences.getPreference(context, isSystemTimeValidatedPreference, false) == true

        Log.w(TAG, ex, "ValidateToken. onFailure",
                LogData().add("isSystemTimeCorrect", systemTimeValid).add("checkAgain", checkAgain)
        )

        checkedToken = true

        if (systemTimeValid) {
          this@LoginManager.startRenewLoop()
        } else {
          this@LoginManager.renewWebToken(true)
        }
      }

      override fun onResponse(call: Call, response: Response) {
        val data = LogData().add("code", response.code).add("checkAgain", checkAgain)

        val header = response.header("date")
        data.add("serverDate", header)

        var serverDate: Long = -1
        if (header != null && !TextUtils.isEmpty(header)) {
          try {
            // Only a positive parsed time is used. Otherwise serverDate stays -1 and no clock
            // comparison happens.
            val time = Parser.parseHeaderTime(header)
            if (time > 0) serverDate = time
          } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "Failed to get serverDate milliseconds", data)
          }
        }

        // A 401 still feeds the server date into the clock check before it forces a renewal of the
        // rejected token.
        if (response.code == 401) {
          Log.w(TAG, "ValidateToken with 401")

          if (serverDate > 0) {
            onServerDate(serverDate)
          }

          checkedToken = true
          renewWebToken(true)
        } else {
          if (serverDate > 0) {
            onServerDate(serverDate)
          }

          checkedToken = true

          val isSystemTimeCorrect = Preferences.exists(context, isSystemTimeValidatedPreference) && Preferences.getPreference(context, isSystemTimeValidatedPreference, false) == true

          data.add("isSystemTimeCorrect", isSystemTimeCorrect)
          if (response.code >= 300) {
            Log.w(TAG, "ValidateToken. StatusCode seems not ok.", data)
          } else {
            Log.d(TAG, "ValidateToken. Token is valid.", data)
          }

          // On an unvalidated clock with a usable server date, the offset loop replaces the normal
          // one. Without a server date, only startRenewLoop is tried, and it returns early while
          // the clock is not validated.
          if (!isSystemTimeCorrect) {
            if (serverDate > 0) {
              stopRenewLoop(true)
              startServerTimeLoop(serverDate) // Substitute renewToken loop.
            }
          } else {
            startRenewLoop()
          }

          startRenewLoop()
        }
      }
    })
  }

  /**
   * Clears what logout leaves behind: the badge count, the saved name and person id, and
   * account-related UI through two events. In the main app it also removes the pseudo QR, bookings
   * and the auto-unlock service, each in its own try.
   */
  fun postLogout() {
    // Clear badges
    BadgeUtils.clearBadge(context)
    EventBus.getInstance().post(OnAccountDataLoaded())
    EventBus.getInstance().post(OnChaynsIDAreaUpdateEvent())
    Preferences.setPreference(context, "PREF_SAVED_USER_NAME", null)
    Preferences.setPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", null)
    if (SlitteApp.isChaynsApp) {
      QRGeneratorHelper.deletePseudoQR()

      try {
        if (context != null) {
          IWeechBookingManager.getInstance(context).deleteBookings()
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
        Log.w(TAG, ex, "logout, delete iweeech-bookings failed")
      }

      try {
        IWeechAutoUnlockServiceHandler.getInstance().destroy()
      } catch (ex: Exception) {
        ex.printStackTrace()
        Log.w(TAG, ex, "logout, destroy IWeechAutoUnlockService failed")
      }
    }
  }

  @Subscribe
  fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {
    if (_event.response != null && _event.response.isConnected) {
      if (!isNetworkConnected) {
        isNetworkConnected = true
        this.startRenewLoopOnConnection()
      }
    } else {
      if (isNetworkConnected) {
        isNetworkConnected = false
      }
    }
  }

  /**
   * Device-token logins get no handling here.
   */
  override fun onDeviceTokenLogin(
    newStatus: SessionStatus,
    oldStatus: SessionStatus,
    msg: String
  ) {
  }

  /**
   * Runs once when the instance is built. It registers for events, restores the Google client for
   * a saved Google login, and builds the login callback and session bundle. It also clears session
   * cookies, initializes Twitter, and builds the SmartClient interceptor and push callback. The
   * companion context must be set first, or the context-dependent parts are skipped.
   */
  init {
    EventBus.getInstance().register(this)

    // The stored LOGIN_TYPE is read as an ordinal into LoginTypes.entries, defaulting to the first
    // entry.
    val loginType = LoginTypes.entries[Preferences.getPreference(context, "LOGIN_TYPE", 0)]
    if (loginType === LoginTypes.Google) {
      this.initializeGoogleClient()
    }

    loginCallback = object : LoginCallback<Boolean> {
      override fun callback(_result: Boolean) {
        if (_result) {
          this@LoginManager.finishTobitLoginActivity()
        }
      }
    }

    dataBundle = Bundle()
    if (context != null) {
      dataBundle.putInt("locationId", context!!.resources.getInteger(R.integer.locationid))
      dataBundle.putString("appVersion", "" + StaticMethods.getVersionCode(context))
    }
    dataBundle.putString("siteId", SlitteApp.getSiteID())
    if (this.useExpireShortToken && BuildConfig.BUILD_TYPE == "debug") {
      dataBundle.putInt("shortTokenExpire", 2)
    } else {
      dataBundle.putInt("shortTokenExpire", -1)
    }
    dataBundle.putBoolean("requestRenewToken", false)

    try {
      val cookieManager = CookieManager.getInstance()
      cookieManager.setAcceptCookie(true)
      // Only session cookies are removed. Persistent cookies stay until logout starts
      // RemoveCookiesThread.
      cookieManager.removeSessionCookies(null)
    } catch (ex: Exception) {
      ex.printStackTrace()
      Log.e(TAG, ex, "CookieManager exception")
    }

    if (context != null) {
      val TWITTER_KEY = context!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
      val TWITTER_SECRET = context!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
      val authConfig = TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET)
      Twitter.initialize(TwitterConfig.Builder(context)
              .logger(DefaultLogger(android.util.Log.DEBUG))
              .twitterAuthConfig(authConfig)
              .debug(true)
              .build())
    }

    // SmartClient status interceptor
    this.serverStatusInterceptor = object : Interceptor {
      // A successful first response is closed, and the same serverStatusRequest is sent again; the
      // caller receives that second response. Any unsuccessful response becomes a synthetic 503
      // with an empty body and the original code in its message, so onResponse treats it as
      // unsuccessful and disables SmartClient.
      override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        if (response.isSuccessful) {
          response.close()
          return chain.proceed(serverStatusRequest!!)
        }

        return Response.Builder()
                .code(503)
                .body("".toResponseBody(null))
                .protocol(Protocol.HTTP_2)
                .message("Service seems unavailable. Code: " + response.code)
                .request(chain.request())
                .build()
      }

    }

    // Only 204 counts as success. Any other code, a network failure or an exception clears
    // smartClientTopicUser, so the next register call is not skipped as a duplicate.
    mRegisterPushTokenRequestCallback = object : okhttp3.Callback {
      override fun onFailure(call: Call, e: IOException) {
        this@LoginManager.smartClientTopicUser = null
        Log.w(TAG, e, "RegisterPushToken failed")
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          if (response.code == 204) {
            Log.d(SlitteDataService.TAG, "Device Register/Unregistration PushToken is success")
          } else {
            Log.d(SlitteDataService.TAG, "Device Register/Unregistration PushToken went wrong, code: " + response.code)
            Log.e(TAG, "register push failed", LogData().add("code", response.code))
            this@LoginManager.smartClientTopicUser = null
          }
        } catch (ex: Exception) {
          this@LoginManager.smartClientTopicUser = null
          Log.w(TAG, ex, "Device Register/Unregistration PushToken went wrong")
        }
      }
    }
  }

  /**
   * Holds the state shared across the process: the instance, the server map, the waiting login
   * callback, the context and preference keys.
   */
  companion object {
    internal val TAG: String = LoginManager::class.java.name

    var INSTANCE: LoginManager? = null

    /**
     * Maps site id to endpoint. checkSmartClientStatus fills it, and the probe code reads the
     * default server's entry from it.
     */
    val serversMap: MutableMap<String, String> = HashMap()
    /**
     * The single waiting receiver of a provider result. Each new provider login replaces the
     * previous one.
     */
    internal var authLoginCallback: Callback<Any>? = null
    /**
     * Set only by getInstance(Context) when the instance is first created. A later call with
     * another context does not replace it.
     */
    internal var context: Context? = null

    /**
     * Key of the flag recording whether the device clock agrees with server time. Its absence is
     * treated differently from false in several checks.
     */
    val isSystemTimeValidatedPreference: String = "IS_SYSTEM_TIME_VALIDATED"
    /**
     * Key of the time until which unforced renewals are skipped. 0 means no limit.
     */
    val cacheControlPreference: String = "CACHE_CONTROL_PREFERENCE"


    @JvmStatic
    fun getInstance(): LoginManager = instance

    @get:JvmName("instanceValue")
    val instance: LoginManager
      get() {
        if (INSTANCE == null) {
          INSTANCE = LoginManager()
          return try {
            INSTANCE!!
          } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Could not set INSTANCE")
            LoginManager()
          }
        }
        return INSTANCE as LoginManager
      }

    @JvmStatic
    fun getInstance(_context: Context): LoginManager {
      try {
        if (INSTANCE == null) {
          synchronized(this) {
            context = _context
            INSTANCE = LoginManager()
          }
        }
        return INSTANCE!!
      } catch (e: Exception) {
        e.printStackTrace()
        Log.e(TAG, "INSTANCE could not be set")
      }
      return LoginManager()
    }
  }

  /**
   * Another static-style accessor that returns the same shared instance.
   */
  object Companion_2 {
    @JvmStatic
    fun getInstance(): LoginManager = instance
  }

  /**
   * Created on first use by startCheckSmartClientStatusLooper and bound to the main looper.
   */
  var checkSmartClientStatusHandler: Handler? = null
  /**
   * Guard for registerDevicePushToken. It is set on entry and released on every return.
   */
  var isSmartClientTopicRunning = false
}
