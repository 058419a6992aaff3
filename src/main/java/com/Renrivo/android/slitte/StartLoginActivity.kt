/*
 * Runs the startup login screen. It shows the logo and two buttons (next and why), and drives a
 * separate TobitLoginActivity that holds the login web view. A tap on next goes through
 * createOrShowLoginDialog, which checks connectivity and the state of the web view. It then shows
 * the dialog, waits with a spinner and a 10 s timeout, recreates the login activity, or swaps in
 * the no-network text. expand and resetView move the logo and button row to make room for the
 * explanation text and back, using text heights measured once from hidden holder views. A
 * successful login ends in startSlitteActivity, reached from onResume or an Otto event.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.transition.Fade
import android.transition.TransitionManager
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.util.Locale

/**
 * Keeps one live instance, reachable through the companion's instance. A second instance closes
 * itself in onCreate.
 */
class StartLoginActivity : AppCompatActivity() {
    /**
     * Set to 0 in onCreate when the restored state carries anim_completed.
     */
    private var duration = 500

    //upper-left logo
    private var ivChaynsLogo: ImageView? = null
    private var ivChaynsLogoBackground: View? = null
    private var ivChaynsLogoPlaceholder: View? = null
    //buttons
    private var btnNext: Button? = null
    private var btnWhy: Button? = null
    private var ivSmallWaitCursor: ImageView? = null
    private var m_animatorSet: AnimatorSet? = null
    private var llButtons: LinearLayout? = null
    private var blurView: BlurView? = null

    /**
     * Set when checkNetworkConnected finds no connection. The next dialog attempt that gets past
     * the network check reloads the web view and delays the dialog by 2 s, then clears this flag.
     */
    private var noInternet = false
    /**
     * Set by onTobitLoginActivityCreated. Until then createOrShowLoginDialog finishes a
     * TobitLoginActivity it finds instead of showing it.
     */
    private var isTobitLoginActivityCreated = false
    /**
     * Pending 10 s timeout while the login web view loads. While it is non-null,
     * createOrShowLoginDialog returns at once, so repeated taps cannot stack waits.
     */
    private var showNoNetworkRunnable: Runnable? = null
    private var smallWaitCursorAnimation: RotateAnimation? = null



    private var m_animationCompleted = false
    private var doubleBackToExitPressedOnce: Boolean = false
    /**
     * The timeout is posted only on this handler, so removeCallbacks here cancels it. The other
     * delayed tasks use new Handler objects and cannot be cancelled this way.
     */
    private val m_Handler = Handler()

    /**
     * Lets other code post a new attempt at the login dialog as a Runnable.
     */
    var retryLoginDialog = Runnable {
        createOrShowLoginDialog()
    }
    private var tvInfo: TextView? = null
    /**
     * The holders stay at alpha 0 but are laid out, so their heights give the size of the why text
     * and the error text before either is shown in tvInfo.
     */
    private var tvInfoWhyHolder: TextView?= null
    private var tvInfoErrorHolder: TextView? = null

    /**
     * True while tvInfo holds, or would hold, the why text; false once the no-network text
     * replaced it. resetView sets it back to true.
     */
    private var isWhyInfo = true
    private var measured = true
    /**
     * -1 means not measured yet. expand reads the holder height the first time each kind of text
     * is shown and keeps it afterwards.
     */
    private var errorTextHeight = -1
    private var whyTextHeight = -1
    /**
     * Extra vertical offset derived from the navigation bar; stays -1 unless the chayns branch of
     * onCreate sets it.
     */
    private var spacing = -1
    /**
     * Pixel margins added in the logo and button translation formulas of expand and resetView.
     */
    private var logoMargin = 60
    private var btnMargin = 120

    private var logstashData: LogstashData? = null

    /**
     * Window flags must be set before super.onCreate and setContentView; the no-title feature
     * cannot be requested once content exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        super.onCreate(savedInstanceState)

        // Singleton guard: a second launch while one instance is alive finishes at once, before
        // registering on the event bus.
        if (instance != null) {
            finish()
            return
        }
        instance = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))


        setContentView(R.layout.activity_startlogin)
        ivChaynsLogo = findViewById(R.id.ivChaynsLogo)
        ivChaynsLogoBackground = findViewById<View>(R.id.ivChaynsLogoBackground)
        ivChaynsLogoPlaceholder = findViewById<View>(R.id.imagePlaceholder)
        blurView = findViewById<BlurView>(R.id.blurView)
        tvInfo = findViewById(R.id.tvInfo)
        tvInfoWhyHolder = findViewById(R.id.tvInfoWhyHolder)
        tvInfoErrorHolder = findViewById(R.id.tvInfoErrorHolder)

        setupSmallWaitCursor()

        // Both holders get the texts that tvInfo may show, so their laid-out heights match the
        // later expand.
        tvInfoWhyHolder?.let { v ->
            v.alpha = 0f
            Typeface.createFromAsset(assets, "TobitHeadline.ttf")
            val text = SpannableStringBuilder(resources.getString(R.string.loginactivity_why_text_1))
            v.text = text
        }
        tvInfoErrorHolder?.let { v ->
            v.alpha = 0f

            v.setText(R.string.loginactivity_no_network_text)
        }


        // Only in the chayns app: push the logo below the top inset, size the placeholder by the
        // navigation bar, fade the logo in, and prepare log data with the device manufacturer.
        if (SlitteApp.isChaynsApp()) {
            val params = ivChaynsLogo?.layoutParams as? CoordinatorLayout.LayoutParams
            val paramsBackground = ivChaynsLogoBackground?.layoutParams as? CoordinatorLayout.LayoutParams
            val navBarHeight = SlitteApp.getNavigationBarHeight() + SlitteApp.getNavigationBarOffset(this)

            fun CoordinatorLayout.LayoutParams.setTopMargin(top: Int) {
                setMargins(leftMargin, top, rightMargin, bottomMargin)
            }

            params?.setTopMargin(navBarHeight)
            params?.let { ivChaynsLogo?.layoutParams = it }
            paramsBackground?.setTopMargin(navBarHeight)
            paramsBackground?.let { ivChaynsLogoBackground?.layoutParams = it }

            val navigationBarHeight = SlitteApp.getNavigationBarHeight()
            val navigationBarThreshold = 40

            // Compares the bar height in dp against 40. Example: 144 px at density 3 is 48 dp, so
            // spacing is navBarHeight / 3 = 48 when the offset is 0. A 96 px bar is 32 dp, giving
            // 0.
            spacing = if ((navigationBarHeight / resources.displayMetrics.density).toInt()
                >= navigationBarThreshold
            ) navBarHeight / 3 else 0

            val paramsPlaceHolder = ivChaynsLogoPlaceholder?.layoutParams as? RelativeLayout.LayoutParams

            fun RelativeLayout.LayoutParams.setVAdjust(top: Int) {
                setMargins(leftMargin, topMargin, rightMargin, top)
            }

            // setVAdjust changes only the bottom margin, lifting the placeholder by spacing.
            paramsPlaceHolder?.setVAdjust(spacing)
            paramsPlaceHolder?.let { ivChaynsLogoPlaceholder?.layoutParams = it }
            // A caller passing CENTER_LOGO gets the logo fully shown at once instead of a 500 ms
            // fade.
            if (intent?.hasExtra("CENTER_LOGO") == true) {
                ivChaynsLogoBackground?.alpha = 1f
                ivChaynsLogo?.alpha = 1f
            } else {
                ivChaynsLogoBackground?.animate()?.alpha(1f)?.setDuration(500)
                ivChaynsLogo?.animate()?.alpha(1f)?.setDuration(500)
            }

            val manufacturer = Build.MANUFACTURER
            logstashData = LogstashData()
            logstashData?.setCustomText("LOGIN_DIALOG")
            logstashData?.add("Manufacturer", manufacturer)
        }

        m_animatorSet = AnimatorSet()

        // A restored state in which the intro animation had finished sets duration to 0.
        savedInstanceState?.let { bundle ->
            if (bundle.getBoolean("anim_completed", false)) {
                duration = 0
            }
        }
        setupButtons()
        // Needed for the @Subscribe handler onStartSlitteActivity; onDestroy unregisters.
        EventBus.getInstance().register(this)

        // If a web view dialog from WebDialog is still around, it is reset to defaults; onDestroy
        // does the same.
        if (WebDialog.getInstance()?.webViewDialog != null) {
            WebDialog.getInstance()?.returnDefaultValue()
            WebDialog.getInstance()?.resetWebDialogs()
        }

        // The buttons slide and fade in 1 s after creation; the blur is set up right away but only
        // shown through showBlurView.
        Handler().postDelayed(Runnable { initialButtonAnim() }, 1000)
        initBlurView()
    }

    /**
     * A logged-in user leaves this screen for SlitteActivity. Otherwise any open
     * TobitLoginActivity is closed and the blur hidden, so the plain start screen is shown.
     */
    override fun onResume() {
        val TAG = Companion.TAG
        Log.v(TAG, "onResume")
        super.onResume()
        if (LoginManager.getInstance().isLoggedIn) {
            startSlitteActivity()
        } else {
            TobitLoginActivity.instance?.finish()
            showBlurView(false)
        }
    }

    /**
     * Only intents whose action is INTENT_ACTION_CHAYNS_PROTOCOL are handled; others are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val action = intent?.action
        handleOnResumeAction(intent, action)
    }

    private fun handleOnResumeAction(intent: Intent?, action: String?) {
        if (intent == null || action == null) {
            return
        }
        when (action) {
            "INTENT_ACTION_CHAYNS_PROTOCOL" -> handleChaynsProtocol(intent)
        }
    }

    /**
     * The data URI's authority is matched case-insensitively, so LOGIN and login both go to
     * handleLoginIntent. Any other authority clears the activity intent. A URI without data or
     * authority does nothing.
     */
    private fun handleChaynsProtocol(intent: Intent) {
        val uri = intent.data ?: return
        val authority = uri.authority ?: return

        when (authority.lowercase(Locale.ROOT)) {
            "login" -> handleLoginIntent(uri)
            else -> this.intent = null
        }
    }

    /**
     * Example: a URI whose authority is login and whose query has accessToken=abc opens a session
     * with abc. Without that parameter the method returns and keeps the intent.
     */
    private fun handleLoginIntent(uri: Uri) {
        val accessToken = uri.getQueryParameter("accessToken") ?: return
        LoginManager.getInstance().openTobitSession(LoginTypes.None, accessToken)
        this.intent = null
    }

    override fun onStop() {
        val TAG = Companion.TAG
        Log.v(TAG, "onStop")
        super.onStop()
    }

    /**
     * Closes the login activity and clears the static instance so a later launch passes the
     * singleton guard in onCreate.
     */
    override fun onDestroy() {
        TobitLoginActivity.instance?.finish()
        loginActivityCreated = false
        instance = null
        // Otto throws when the object was never registered, as with an instance that finished in
        // onCreate before register; the exception is only printed.
        try {
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
        if (WebDialog.getInstance()?.webViewDialog != null) {
            WebDialog.getInstance()?.returnDefaultValue()
            WebDialog.getInstance()?.resetWebDialogs()
        }
    }

    /**
     * Blurs the content root behind blurView, repainting as the content changes; the window
     * background clears each frame.
     */
    private fun initBlurView() {
        val radius = 1.5f
        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background
        blurView?.setupWith(rootView)
            ?.setFrameClearDrawable(windowBackground)
            ?.setBlurAlgorithm(RenderScriptBlur(this))
            ?.setBlurRadius(radius)
            ?.setBlurAutoUpdate(true)
            ?.setHasFixedTransformationMatrix(true)
    }

    private fun initialButtonAnim() {
        fadeInButton(btnWhy)
        fadeInButton(btnNext)
    }

    /**
     * Slides the button from start_button_y_translation to end_button_y_translation while alpha
     * goes from 0.25 to 1, both over 500 ms. The view becomes VISIBLE only when the slide starts.
     * Null views are skipped.
     */
    private fun fadeInButton(btn: View?) {
        if (btn == null) return

        //Anim 1
        val animBtn1 = ObjectAnimator.ofFloat(
            btn, "translationY",
            resources.getDimension(R.dimen.start_button_y_translation),
            resources.getDimension(R.dimen.end_button_y_translation)
        )
        animBtn1.duration = 500
        animBtn1.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                btn.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        //Anim 2
        val anim2 = ObjectAnimator.ofFloat(btn, "alpha", .25f, 1f, 1f)
        anim2.duration = 500

        // Run both animations in parallel
        runOnUiThread {
            // Both animators run together from the UI thread, since callers may post from a
            // Handler or a callback.
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(animBtn1, anim2)
            animatorSet.start()
        }
    }


    override fun onPause() {
        val TAG = Companion.TAG
        Log.v(TAG, "onPause")
        super.onPause()
    }

    /**
     * super is not called, so back does not close this screen; it only clears
     * doubleBackToExitPressedOnce after 500 ms.
     */
    override fun onBackPressed() {
        Handler().postDelayed(
            { doubleBackToExitPressedOnce = false }, 500
        )
    }

    /**
     * Closes a TobitLoginActivity that is open and hides the blur; with none open nothing changes.
     */
    fun resetLogin() {
        val tobitLoginActivity = TobitLoginActivity.instance
        if (tobitLoginActivity != null) {
            tobitLoginActivity.finish()
            showBlurView(false)
        }
    }

    /**
     * The flag is only written when m_animationCompleted is true; onCreate reads it to zero
     * duration.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (m_animationCompleted) outState.putBoolean("anim_completed", true)
        super.onSaveInstanceState(outState)
    }

    /**
     * Removes the title, lets the layout use the whole screen and hides any action bar.
     */
    private fun setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        supportActionBar?.hide()
    }

    fun startButtonsAnimation() {
        btnNext?.visibility = View.VISIBLE
    }

    /**
     * Marks the login activity as ready and retries the dialog at once, so a tap made while it was
     * being created is carried through.
     */
    fun onTobitLoginActivityCreated() {
        isTobitLoginActivityCreated = true
        createOrShowLoginDialog()
    }

    /**
     * Finds the buttons, places btnNext by screen and bar height, tints its background white,
     * widens its touch area and wires both clicks.
     */
    private fun setupButtons() {
        btnNext = findViewById<View>(R.id.btnNext) as Button?
        btnWhy = findViewById<View>(R.id.btnWhy) as Button?
        llButtons = findViewById<View>(R.id.llButtons) as LinearLayout?

        val paramsBtnNext = btnNext?.layoutParams as? RelativeLayout.LayoutParams
        // Example: screen height 2000 and a 144 px navigation bar give a bottom margin of 1000 +
        // 288 = 1288.
        val btnNextBottomMargin = (SlitteApp.getScreenHeight() / 2.0f).toInt()
        val btnNextNavBottomOff = SlitteApp.getNavigationBarHeight() * 2

        paramsBtnNext?.let { lp ->
            lp.bottomMargin = btnNextBottomMargin + btnNextNavBottomOff
        }

        // mutate keeps the white filter from reaching other users of the shared rounded_corner
        // drawable.
        val btnNextDrawable = ContextCompat.getDrawable(this, R.drawable.rounded_corner)?.apply {
            mutate()
            colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        btnNext?.background = btnNextDrawable


        val parent = btnNext?.parent as? View
        val yOffset = 100
        val xOffset = 100
        val widthOffset = 200

        // Posted so it runs after layout, when getHitRect returns real bounds. Example:
        // (200,800,600,900) grows to (100,700,800,1000), 100 px on three sides and 200 px to the
        // right.
        parent?.post {
            val rect = Rect()
            btnNext?.getHitRect(rect)
            rect.top -= yOffset
            rect.left -= xOffset
            rect.bottom += yOffset
            rect.right += widthOffset
            parent.touchDelegate = TouchDelegate(rect, btnNext)
        }

        // Each tap logs and runs the full decision chain in createOrShowLoginDialog.
        btnNext?.setOnClickListener {
            Log.i(TAG, "Login Button clicked", logstashData)
            createOrShowLoginDialog()
        }
        // The why button is drawn as plain text with a transparent background.
        btnWhy?.background = null
        btnWhy?.setBackgroundColor(0x00000000)
        btnWhy?.setOnClickListener { buttonWhyAction() }
    }

    /**
     * Fades the why button to alpha 0 in 500 ms, then makes it INVISIBLE so it keeps its space in
     * the layout. With no button nothing starts.
     */
    private fun fadeOutButtonWhy() {
        var anim2: ValueAnimator? = null
        btnWhy?.let { b ->
            anim2 = ObjectAnimator.ofFloat(b, View.ALPHA, 1f, 0f, 0f)
            anim2?.duration = 500
            anim2?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    btnWhy?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        runOnUiThread {
            anim2?.start()
        }
    }


    /**
     * Pops v in by scaling from 0 to 1 over 500 ms. Unless only the text should move and it was
     * already shown, it also slides the button row down and the logo up to frame the text. isError
     * picks which measured height, error or why, sets the target positions.
     */
    private fun expand(
        v: View,
        isError: Boolean,
        animateOnlyText: Boolean = false
    ) {
        //Get the height of the view that should be shown
        if (isError) {
            // Heights are cached on first use; a holder that has not been laid out yet gives 0,
            // which then stays cached.
            if(errorTextHeight == -1) {
                errorTextHeight = tvInfoErrorHolder?.height?:-1
            }
        } else {
            if(whyTextHeight == -1) {
                whyTextHeight = tvInfoWhyHolder?.height?:-1
            }
        }

        // Shown means visible and fully opaque. In that case the text is hidden and popped in
        // again. With animateOnlyText the logo and buttons stay put.
        val alreadyShown = v.visibility == View.VISIBLE && v.alpha == 1f

        //Hide view
        if (alreadyShown) {
            v.visibility = View.GONE
        }

        // Alpha is forced to 1 so the scale animation alone reveals the view.
        v.scaleY = 0f
        v.scaleX = 0f
        v.alpha = 1f
        v.visibility = View.VISIBLE
        v.animate().scaleY(1f).scaleX(1f).setDuration(500).start()



        //If text should only be animated and the text was already visible animate only the text to a new position
         if(!animateOnlyText || !alreadyShown) {

            //Translate Login-Button
            llButtons?.let { buttons ->
                var startTr = resources.getDimension(R.dimen.start_button_y_translation_text)
                // A first show slides the buttons from start_button_y_translation_text over 500
                // ms.
                var btnOffset = 500.toLong()
                // When switching texts, the slide starts where the other text left the buttons and
                // takes 250 ms.
                if(alreadyShown) {
                    startTr = if(!isError) {
                        (((errorTextHeight / 2 - spacing) - (buttons.height / 2)) + btnMargin).toFloat()
                    } else {
                        (((whyTextHeight / 2 - spacing) - (buttons.height / 2)) + btnMargin).toFloat()
                    }
                    btnOffset = 250.toLong()
                }

                // Example for the why text: height 300, spacing 48, button row height 200 gives
                // 150 - 48 - 100 + 120 = 122 px downward.
                val endTr =  if(!isError) {
                    (((whyTextHeight / 2 - spacing) - (buttons.height / 2)) + btnMargin ).toFloat()
                } else {
                    (((errorTextHeight / 2 - spacing) - (buttons.height / 2)) + btnMargin ).toFloat()
                }
                val translateButtons = ObjectAnimator.ofFloat(
                    buttons,
                    "translationY",
                    startTr,
                    endTr
                )
                translateButtons.duration = btnOffset
                translateButtons.start()


                //Translate waitcursor
                (ivSmallWaitCursor?.layoutParams as? RelativeLayout.LayoutParams)?.let { waitCursorLp ->
                    waitCursorLp.topMargin = endTr.toInt()
                    // The spinner's top margin follows the button row so it appears where the
                    // buttons end up.
                    ivSmallWaitCursor?.layoutParams = waitCursorLp
                }

            }

            //Translate logo
            ivChaynsLogo?.let { logo ->
                //If Error text might be shorter "why" is longer or the other way around
                var startTr = resources.getDimension(R.dimen.start_logo_y_translation_text)
                // A first show moves the logo from start_logo_y_translation_text over 500 ms; a
                // text switch starts from the other text's place and takes 250 ms.
                var logoOffset= 500.toLong()
                if(alreadyShown) {
                    startTr =  (((if (!isError) {errorTextHeight/2}
                    else {whyTextHeight/2} + (logo.height/2) + logoMargin) + spacing)*-1).toFloat()
                    logoOffset= 250.toLong()
                }


                // Negative result, so the logo moves up by an offset built from the shown text's
                // half height, the logo's half height, logoMargin and spacing.
                val endTr =  (((if (!isError) {whyTextHeight/2}
                else {errorTextHeight/2} + (logo.height/2) + logoMargin) + spacing)*-1).toFloat()

                val translateTextUp =
                    ObjectAnimator.ofFloat(logo, "translationY", startTr, endTr)
                translateTextUp.setDuration(logoOffset).duration
                translateTextUp.start()
            }
        }
    }

    /**
     * Reverses expand: fades tvInfo out and slides the buttons and logo back to translation 0 over
     * 500 ms. The callback fires when the logo animation ends or is cancelled. If tvInfo is
     * missing, hidden or not fully opaque, the callback fires at once and nothing moves.
     */
    private fun resetView(onFinishCallback: Callback<Void>? = null) {
        if (tvInfo == null
            || tvInfo?.visibility != View.VISIBLE
            || tvInfo?.alpha != 1f
        ) {
            onFinishCallback?.callback(null)
            return
        }
        // Example: why height 300, logo height 120, logoMargin 60, spacing 48 gives -(150 + 60 +
        // 60 + 48) = -318, the position expand left the logo at.
        val btnWhyTextTranslationY = -1f *
                ((if (isWhyInfo) whyTextHeight else errorTextHeight) / 2 + ivChaynsLogo!!.height / 2 + logoMargin + spacing)

        // Same formula as expand's button target; with the numbers above it is 122.
        val startLoginButtonsTranslationY = (if (isWhyInfo) whyTextHeight else errorTextHeight) / 2 - spacing-llButtons!!.height / 2 + btnMargin

        runOnUiThread(Runnable {
            tvInfo?.animate()?.alpha(0f)?.setDuration(500)
                ?.start()
        })

        llButtons?.let { ll ->
            //Anim 1
            val animTextUp = ObjectAnimator.ofFloat(
                ll,
                "translationY",
                startLoginButtonsTranslationY.toFloat(), 0f
            )
            animTextUp.duration = 500
            runOnUiThread {
                animTextUp.start()
            }
        }

        ivChaynsLogo?.let { logo ->
            val translateLogoUp = ObjectAnimator.ofFloat(
                logo, "translationY", btnWhyTextTranslationY,
                0f
            )
            translateLogoUp.duration = 500
            // End and cancel both call back, so a waiting caller such as onStartSlitteActivity
            // still goes on if the animation is stopped.
            translateLogoUp.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                    onFinishCallback?.callback(null)
                }
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationCancel(p0: Animator) {
                    onFinishCallback?.callback(null)
                }
                override fun onAnimationRepeat(p0: Animator) {}

            })
            runOnUiThread {
                translateLogoUp.start()
            }
        }
        // After a reset the next explanation defaults to the why text.
        isWhyInfo = true
    }

    /**
     * Fades out the why button, puts the why text into tvInfo and expands it above the buttons.
     */
    private fun buttonWhyAction() {
        val anim2 = ObjectAnimator.ofFloat(btnWhy, View.ALPHA, .25f, 1f, 1f)
        anim2.duration = 500
        runOnUiThread(Runnable {
            if (tvInfo == null) tvInfo = findViewById(R.id.tvInfo)

            fadeOutButtonWhy()

            Typeface.createFromAsset(assets, "TobitHeadline.ttf")
            val text = SpannableStringBuilder(resources.getString(R.string.loginactivity_why_text_1))
            tvInfo?.text = text

            tvInfo?.let {
                expand(it, false)
                isWhyInfo = true
            }
        })
    }

    /**
     * Decision chain for showing the login web view; each check that fails returns at once.
     * Without a TobitLoginActivity one is started, and its readiness comes back through
     * onTobitLoginActivityCreated.
     */
    private fun createOrShowLoginDialog() {
        Log.i(TAG, "Create or Show LoginDialog", logstashData)
        val tobitLoginActivity =
            TobitLoginActivity.instance
        if (tobitLoginActivity == null) {
            createLoginActivity(true)
            return
        }
        // A loading wait with its timeout is already in progress.
        if (showNoNetworkRunnable != null) return
        // checkNetworkConnected has already shown the error text and set noInternet when this
        // fails.
        if (!checkNetworkConnected()) {
            tvInfo?.let { ti ->
                tvInfo?.setText(R.string.loginactivity_no_network_text)
                // By now isWhyInfo is false and tvInfo is visible at alpha 1, so animateOnlyText
                // is true: only the text pops again, logo and buttons stay.
                expand(ti, true, !isWhyInfo)
            }
            Log.i(TAG, "No Internet, finish TobitLoginActivity", logstashData)
            tobitLoginActivity.finish()
            return
        }
        // An instance that exists but has not reported readiness is closed; the next tap creates a
        // new one.
        if (!isTobitLoginActivityCreated) {
            Log.i(TAG, "TobitLoginActivity is not yet created, finish TobitLoginActivity", logstashData)
            tobitLoginActivity.finish()
            return
        }
        // The dialog waits for the web view: spinner on, plus a loaded callback and a 10 s
        // timeout.
        if (tobitLoginActivity.isWebviewLoading()) {
            Log.i(TAG, "Login-Dialog is still loading...", logstashData)
            showSmallWaitCursor()
            registerWebviewLoadedCallbacks()
            return
        }
        // A failed web view is replaced by a new activity, which will show the dialog once
        // created.
        if (tobitLoginActivity.isWebviewUnableToLoad()) {
            Log.i(TAG, "Login-Dialog couldn't load for whatever reason. Recreate it and try again",
                logstashData)
            createLoginActivity(true)
            return
        }
        // An earlier offline check set noInternet, so the web view is reloaded and the dialog
        // shown after 2 s.
        if (noInternet) {
            Log.i(TAG, "No Internet, retry showLoginActivity after 2 seconds", logstashData)
            showSmallWaitCursor()
            tobitLoginActivity.reloadWebview()
            Handler().postDelayed({ tobitLoginActivity.showLoginActivity() }, 2000)
            noInternet = false
        } else {
            Log.i(TAG, "Internet available, showBlurView and showLoginActivity", logstashData)
            // The blur stays visible behind the dialog until onResume or resetLogin hides it.
            showBlurView(true)
            tobitLoginActivity.showLoginActivity()
        }
    }

    /**
     * Always switches on the UI thread, since callers include delayed and callback code.
     */
    private fun showBlurView(show: Boolean) {
        runOnUiThread {
            blurView?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns whether a network connection exists. Offline, it shows the no-network text:
     * expanding tvInfo when hidden, or swapping from the why text and bringing back the why
     * button. Online, it undoes a shown error text.
     */
    private fun checkNetworkConnected(): Boolean {
        val haveConnectedWifi = StaticMethods.hasNetworkConnection(this)
        if (!haveConnectedWifi) {
            noInternet = true

            if (tvInfo == null) tvInfo = findViewById(R.id.tvInfo)
            // tvInfo not yet visible: expand the error text and make the next button visible.
            if (tvInfo?.visibility ?: View.GONE != View.VISIBLE) {
                tvInfo?.let { expand(it, true) }
                startButtonsAnimation()
            } else if (isWhyInfo) {
                tvInfo?.let { expand(it, true) }
                fadeInButton(btnWhy)
            }
            // A pending load timeout would show the same error text again later, so it is
            // cancelled.
            if (showNoNetworkRunnable != null) {
                m_Handler.removeCallbacks(showNoNetworkRunnable!!)
                showNoNetworkRunnable = null
            }
            tvInfo?.setText(R.string.loginactivity_no_network_text)
            isWhyInfo = false

            return false
        }

        // Connection is back while the error text is shown, so the layout returns to its resting
        // position.
        if ((tvInfo?.visibility ?: View.GONE) != View.GONE && !isWhyInfo) {
            resetView()
        }
        return true
    }

    /**
     * Waits for the login web view: whichever comes first, the loaded callback or the 10 s
     * timeout, cancels the other path, hides the spinner and updates the screen.
     */
    private fun registerWebviewLoadedCallbacks() {
        if (tvInfo == null) tvInfo = findViewById(R.id.tvInfo)
        val tobitLoginActivity =
            TobitLoginActivity.instance
        // Timeout path: removes the web view callback so a late load cannot act, then shows the
        // no-network text.
        showNoNetworkRunnable = Runnable {
            showNoNetworkRunnable = null
            tobitLoginActivity?.setWebviewLoadedCallback(null)
            hideSmallWaitCursor()
            tvInfo?.setText(R.string.loginactivity_no_network_text)
            isWhyInfo = false
            tvInfo?.let { expand(it, true) }
        }
        // The instance is read once; a login activity replaced later no longer reports here.
        tobitLoginActivity!!.setWebviewLoadedCallback(object : Callback<Boolean> {
            override fun callback(loaded: Boolean?) {
                if (showNoNetworkRunnable != null) m_Handler.removeCallbacks(showNoNetworkRunnable!!)
                showNoNetworkRunnable = null
                hideSmallWaitCursor()
                // Loaded: clear any error text and run the chain again, which now reaches the show
                // branch. Not loaded: show the no-network text.
                if(loaded==true) {
                    if(!isWhyInfo) {
                        resetView()
                    }
                    createOrShowLoginDialog()
                } else {
                    tvInfo?.let { ti ->
                        tvInfo?.setText(R.string.loginactivity_no_network_text)
                        isWhyInfo = false
                        expand(ti, true)
                    }
                }
            }
        })
        if (showNoNetworkRunnable != null)
            // Starts the timeout on m_Handler so the callback above can cancel it.
            m_Handler.postDelayed(showNoNetworkRunnable!!, LOGIN_DIALOG_TIMEOUT.toLong())
    }

    private var loginActivityCreated = false
    /**
     * Closes any current login activity, then starts a new one after 200 ms. The delay gives the
     * old instance time to clear itself, and the start is skipped if an instance still exists
     * then.
     */
    private fun createLoginActivity(showDialog: Boolean) {
        Log.i(TAG, "Create TobitLoginActivity", logstashData)
        if (TobitLoginActivity.instance != null)
            (TobitLoginActivity.instance as? Activity)?.finish()
        Handler().postDelayed(
            Runnable {
                if (TobitLoginActivity.instance != null) return@Runnable
                loginActivityCreated = true
                val intent = Intent(
                    this@StartLoginActivity,
                    TobitLoginActivity::class.java
                )
                // Tells the new activity whether to show its dialog.
                intent.putExtra("INTENT_EXTRA_SHOW_DIALOG", showDialog)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            },
            200
        )
    }

    /**
     * Tints the spinner and builds a 1 s linear rotation about its centre that repeats without
     * end.
     */
    private fun setupSmallWaitCursor() {
        ivSmallWaitCursor = findViewById(R.id.ivSmallWaitCursor)
        ivSmallWaitCursor?.setColorFilter(
            ContextCompat.getColor(this, R.color.more_bottom_text_color_dark_mode),
            PorterDuff.Mode.SRC_ATOP
        )

        smallWaitCursorAnimation =
            RotateAnimation(0F, 360F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F)
        smallWaitCursorAnimation?.duration = 1000
        smallWaitCursorAnimation?.repeatCount = RotateAnimation.INFINITE
        smallWaitCursorAnimation?.interpolator = LinearInterpolator()
    }

    /**
     * Fades the spinner in over 300 ms and starts rotating it; it is set up first if missing.
     */
    fun showSmallWaitCursor() {
        if (ivSmallWaitCursor == null) {
            setupSmallWaitCursor()
        }
        val parent = ivSmallWaitCursor?.parent as? ViewGroup
        //Animate cursor
        val autoTransition = Fade(Fade.IN)
        //int anim time
        val animDuration = 300
        autoTransition.duration = animDuration.toLong()

        //Apply for this view
        autoTransition.addTarget(ivSmallWaitCursor)
        TransitionManager.beginDelayedTransition(parent, autoTransition)
        ivSmallWaitCursor?.visibility = View.VISIBLE
        ivSmallWaitCursor?.startAnimation(smallWaitCursorAnimation)
    }

    @JvmOverloads
    fun hideSmallWaitCursor(withAnimation: Boolean = false) {
        if(ivSmallWaitCursor == null) return
        val parent = ivSmallWaitCursor!!.parent as? ViewGroup

        //Animate cursor
        val autoTransition = Fade(Fade.OUT)
        //int anim time
        val animDuration = 300
        autoTransition.duration = animDuration.toLong()

        //Apply for this view
        autoTransition.addTarget(ivSmallWaitCursor)
        if(withAnimation) {
            TransitionManager.beginDelayedTransition(parent, autoTransition)
            ivSmallWaitCursor?.let { cursor ->
                cursor.postDelayed({ cursor.clearAnimation() }, animDuration.toLong())
            }
        } else {
            ivSmallWaitCursor?.clearAnimation()
        }
        ivSmallWaitCursor?.visibility = View.GONE
    }

    /**
     * A SlitteActivity that is at least STARTED only gets its bottom navigation items refreshed.
     * Otherwise a new one starts with reload and centred-logo extras and no transition animation.
     */
    private fun startSlitteActivity() {
        runOnUiThread(Runnable {
            if (SlitteActivity.getInstance() != null
                && SlitteActivity.getInstance()!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
                return@Runnable
            } else {
                val i = Intent(this@StartLoginActivity, SlitteActivity::class.java)
                i.putExtra("INTENT_ACTION_RELOAD_TAPP", true)
                i.putExtra("CENTER_LOGO", true)
                startActivity(i)
                overridePendingTransition(0, 0)
                TobitLoginActivity.instance?.overridePendingTransition(0, 0)
            }
        })
    }

    /**
     * Otto delivers this because onCreate registered the activity.
     */
    @Subscribe
    fun onStartSlitteActivity(event: OnStartSlitteActivityEvent) {
        if (SlitteApp.isChaynsApp() && !LoginManager.getInstance().isLoggedIn) {
            Log.e(TAG, "OnStartSlitteActivityEvent called without login")
        }
        // Only with forced login and a logged-in user: the layout is reset first and
        // SlitteActivity starts when the logo animation ends.
        val settings =
            SettingsManager.getINSTANCE(this)
        //If app is secure and user logged in
        if (settings.isForceLogin && LoginManager.getInstance().isLoggedIn) {
            //start SlitteActivity as soon as the animation is done
            resetView(object : Callback<Void> {
                override fun callback(v: Void?) {
                    startSlitteActivity()
                }
            })
        }
    }

    /**
     * TAG is the class name used in every log call here.
     */
    companion object {
        val TAG: String = StartLoginActivity::class.java.name
        /**
         * Milliseconds the login web view may load before the no-network text appears.
         */
        private const val LOGIN_DIALOG_TIMEOUT = 10000

        /**
         * The JvmName keeps the property getter from clashing with the explicit getInstance() on
         * the JVM; only this class can set instance.
         */
        @get:JvmName("instanceValue")
        var instance: StartLoginActivity? = null
            private set

        @JvmStatic
        fun getInstance(): StartLoginActivity? = instance
    }
}
