/*
 * Shows a single in-app toast per Activity, inflated once into the Activity's content view and
 * reused for every message. setCustomToast stores the options in fields, then runs color, text,
 * callback, link and timer setup, then shows the view 200 ms later. Each view is looked up lazily
 * from customToast and cached in a field. View changes are posted with activity.runOnUiThread, so
 * setup can be called off the UI thread. The companion keeps one instance per Activity in
 * toastList and routes pause, resume, recolor and destroy calls to it.
 */
package com.Renrivo.android.slitte.widgets

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.ShowToast.ToastTypes
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.typeface.CustomTypefaceSpan
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import java.util.concurrent.atomic.AtomicReference

class CustomToast(internal var activity: Activity) {

    private var icon: String? = null
    private var showCloseIcon: Boolean = false
    internal var showDurationBar: Boolean = false
    internal var showDurationTimer: Boolean = false
    private var showToast: Boolean = false
    internal var permanent: Boolean = false
    /**
     * Length in milliseconds of the progress animators and the countdown; 5000 by default.
     */
    private var duration: Long = DURATION_DEFAULT

    internal var customToast: View? = null
    private var containerView: ConstraintLayout? = null
    private var colorType: ToastTypes = ToastTypes.NEUTRAL

    private var textView: TextView? = null
    internal var linkView: TextView? = null
    internal var cancelView: ImageView? = null
    private var iconView: ImageView? = null
    internal var durationProgressView: ProgressBar? = null
    internal var timerProgressView: ProgressBar? = null
    internal var timerProgressTextView: TextView? = null
    /**
     * -1 means "not measured yet". setLinkText does nothing while either count is -1, and
     * setDescription resets both before each new text.
     */
    internal var lineCount = -1
    internal var lineCountFake = -1
    /**
     * Holds the same text with the link appended, so its line count can be compared with the real
     * text view.
     */
    internal var fakeTextView: TextView? = null

    internal var linkCallback: ICallback? = null
    internal var closeCallback: ICallback? = null
    internal var closeRunnable: Runnable? = null

    internal var isToastVisible: Boolean = false
    internal var isPaused: Boolean = false

    internal var progressAnimator: ValueAnimator? = null
    internal var progressTimerAnimator: ValueAnimator? = null
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Remaining countdown time that resume uses to rebuild the CountDownTimer after pause cancels
     * it.
     */
    internal var countdownProgress: Long = 0

    /**
     * Null until the first color pass, so the first setToastColor call always sees a change (true
     * or false != null).
     */
    private var isToastDarkMode: Boolean? = null

    /**
     * Reuses one inflated view: a visible toast is closed first, which fires its old close
     * callback. Fields must be set before setToastColor and the other setters because they read
     * colorType, showDurationTimer, showCloseIcon and icon. setDescription must run before
     * setLinkText because the link placement depends on line counts. Returns silently if the
     * Activity has no content view or inflation yields null.
     */
    fun setCustomToast(
        title: String?,
        description: String?,
        linkText: String?,
        icon: String?,
        type: ToastTypes = ToastTypes.NEUTRAL,
        showDurationBar: Boolean = false,
        showDurationTimer: Boolean = false,
        showCloseIcon: Boolean = false,
        permanent: Boolean = false,
        show: Boolean = true,
        duration: Long = DURATION_DEFAULT,
        callback: ICallback?,
        onCloseCallback: ICallback?
    ) {
        if (customToast == null) {
            val contentView: ViewGroup = activity.findViewById(android.R.id.content) ?: return
            customToast = activity.layoutInflater.inflate(R.layout.custom_toast, null, false) ?: return

            // The view is added on the UI thread, while the setters below may already run on the
            // calling thread against the detached view.
            activity.runOnUiThread {
                contentView.addView(customToast)
            }
        }

        // With show = false, the toast closes and fires the current close callback once. The
        // callback is then cleared so a later close cannot fire it again.
        if (!show) {
            closeImmediately()
            closeCallback = null
            return
        } else if (isToastVisible) {
            closeImmediately()
        }

        this.showCloseIcon = showCloseIcon
        this.showDurationBar = showDurationBar
        this.showDurationTimer = showDurationTimer
        this.duration = duration
        this.showToast = show
        this.permanent = permanent
        this.icon = icon
        this.colorType = type

        this.closeCallback = onCloseCallback
        this.linkCallback = callback

        setToastColor(force = true)
        setDescription(title, description, linkText)
        setCallbacks()
        setLinkText(linkText)
        setTimer()

        // Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one.
        Handler().postDelayed({ showToast(true) }, 200)
    }

    /**
     * Shortcut for the countdown-circle variant: it has no icon and no duration bar, and the timer
     * text shows whole seconds of duration.
     */
    fun setQRTimer(
        title: String?,
        description: String?,
        linkText: String?,
        type: ToastTypes = ToastTypes.NEUTRAL,
        showCloseIcon: Boolean = false,
        show: Boolean = true,
        duration: Long = DURATION_DEFAULT,
        callback: ICallback? = null,
        onCloseCallback: ICallback? = null
    ) {
        setCustomToast(
                title,
                description,
                linkText,
                null,
                type,
                showDurationBar = false,
                showDurationTimer = true,
                showCloseIcon = showCloseIcon,
                show = show,
                duration = duration,
                callback = callback,
                onCloseCallback = onCloseCallback
        )
    }

    /**
     * Does nothing if the view was never inflated; the show or hide work runs on the UI thread.
     */
    internal fun showToast(show: Boolean) {
        customToast?.let {
            activity.runOnUiThread(CustomToastShowToastInlinedLetLambda1(it, this, show))
        }
    }

    /**
     * Called with force = true when a toast is set up, and from setNewColor for visible toasts.
     * Without force, it recolors only when the light/dark decision has changed since the last
     * pass. Example: dark mode was false, the location mode turns DARK, the comparison true !=
     * false updates the flag and the toast is repainted.
     */
    fun setToastColor(force: Boolean = false) {
        if (!showToast && !force) {
            return
        }

        val backgroundColorId: Int
        var backgroundStrokeColorId: Int
        val primaryColor: Int

        val mode = SlitteActivity.instance?.locationColorMode ?: ColorManager.MODE.LIGHT
        // Dark colors are used if either the location color mode is DARK or the app reports dark
        // mode.
        val useImageModeColors = mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(activity)
        val textColor: Int = if (useImageModeColors) Color.WHITE else Color.BLACK

        if (useImageModeColors != isToastDarkMode) {
            isToastDarkMode = useImageModeColors
        } else if (!force) {
            return
        }

        // Picks the background fill, the stroke and the accent color for the type. In dark mode
        // the accent is always white; in light mode it is the stroke shade. Any other type falls
        // back to the neutral light colors.
        when (colorType) {
            ToastTypes.SUCCESS -> if (useImageModeColors) {
                backgroundColorId = R.color.green_1
                backgroundStrokeColorId = R.color.green_2
                primaryColor = Color.WHITE
            } else {
                backgroundColorId = R.color.green_4
                backgroundStrokeColorId = R.color.green_1
                primaryColor = ContextCompat.getColor(activity, R.color.green_1)
            }
            ToastTypes.ERROR -> if (useImageModeColors) {
                backgroundColorId = R.color.red_1
                backgroundStrokeColorId = R.color.red_2
                primaryColor = Color.WHITE
            } else {
                backgroundColorId = R.color.red_4
                backgroundStrokeColorId = R.color.red_1
                primaryColor = ContextCompat.getColor(activity, R.color.red_1)

            }
            ToastTypes.WARNING -> if (useImageModeColors) {
                backgroundColorId = R.color.yellow_1
                backgroundStrokeColorId = R.color.yellow_2
                primaryColor = Color.WHITE
            } else {
                backgroundColorId = R.color.yellow_4
                backgroundStrokeColorId = R.color.yellow_1
                primaryColor = ContextCompat.getColor(activity, R.color.yellow_1)
            }
            ToastTypes.NEUTRAL -> if (useImageModeColors) {
                backgroundColorId = R.color.neutral_1
                backgroundStrokeColorId = R.color.neutral_2
                primaryColor = Color.WHITE
            } else {
                backgroundColorId = R.color.neutral_102
                backgroundStrokeColorId = R.color.neutral_109
                primaryColor = ContextCompat.getColor(activity, R.color.neutral_109)
            }
            else -> {
                backgroundColorId = R.color.neutral_102
                backgroundStrokeColorId = R.color.neutral_109
                primaryColor = ContextCompat.getColor(activity, R.color.neutral_109)
            }
        }

        val backgroundColor = ContextCompat.getColor(activity, backgroundColorId)
        // The variable is reused to hold the resolved color int rather than a resource id.
        backgroundStrokeColorId = ContextCompat.getColor(activity, backgroundStrokeColorId)

        setToastBackgroundDrawable(backgroundColor, backgroundStrokeColorId)
        setCancelIcon(primaryColor)
        setIcon(primaryColor)
        setLinkColor(primaryColor)
        setDurationProgressColor(primaryColor)
        setProgressTimerTextColor(primaryColor)
        setProgressTimerColor(primaryColor)
        setDescriptionTextColor(textColor)
    }

    private fun setDescriptionTextColor(textColor: Int) {
        if (textView == null) textView = customToast?.findViewById(R.id.toast_text)
        textView?.let {
            activity.runOnUiThread(CustomToastSetDescriptionTextColorInlinedLetLambda1(it, this, textColor))
        }
    }

    /**
     * Builds "title description", for example "Saved Done", plus a fake copy with " linkText"
     * appended, "Saved Done Undo". A null link still adds a trailing space. The title range [0,
     * title.length) is bold and the rest is sans-serif.
     */
    private fun setDescription(title: String?, description: String?, linkText: String?) {
        lineCount = -1
        lineCountFake = -1
        if (textView == null) {
            textView = customToast?.findViewById(R.id.toast_text)
        }
        if (fakeTextView == null) {
            fakeTextView = customToast?.findViewById(R.id.toast_text_fake)
        }
        val textView = textView

        textView?.let {
            val textString = "${title ?: ""}${if (title != null) " " else ""}${description ?: ""}"
            val spannableText = SpannableStringBuilder(textString)

            // Same text with the link text appended
            val textStringFake = "${title ?: ""}${if (title != null) " " else ""}${description ?: ""} ${linkText ?: ""}"
            val spannableTextFake = SpannableStringBuilder(textStringFake)

            if (title != null) {
                spannableText.setSpan(CustomTypefaceSpan("", Typeface.DEFAULT_BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                spannableTextFake.setSpan(CustomTypefaceSpan("", Typeface.DEFAULT_BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                spannableText.setSpan(TypefaceSpan("sans-serif"), title.length, spannableText.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                spannableTextFake.setSpan(TypefaceSpan("sans-serif"), title.length, spannableTextFake.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            } else {
                spannableText.setSpan(TypefaceSpan("sans-serif"), 0, spannableText.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                spannableTextFake.setSpan(TypefaceSpan("sans-serif"), 0, spannableTextFake.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }

            val textViewParams = it.layoutParams as? LinearLayout.LayoutParams

            // Only in timer mode the text gets an 8 dp top margin and a 42 dp start margin. For
            // example, at density 3.0 these are 24 px and 126 px. The params are changed in place
            // and applied in the UI runnable.
            textViewParams?.topMargin = if (showDurationTimer) (8 * activity.resources.displayMetrics.density).toInt() else 0
            textViewParams?.marginStart = if (showDurationTimer) (42 * activity.resources.displayMetrics.density).toInt() else 0

            activity.runOnUiThread(CustomToastSetDescriptionInlinedLetLambda1(textViewParams, it, spannableText, spannableTextFake, this, title, description, linkText))
        }
    }

    /**
     * A null link text hides the link view, but only after both line counts are known.
     */
    internal fun setLinkText(text: String?) {
        if (lineCount == -1 || lineCountFake == -1) return
        if (text == null) {
            activity.runOnUiThread { linkView?.visibility = View.GONE }
            return
        }
        // When the text and the text-plus-link versions have the same line count, the link view
        // gets a negative top margin of one line height.
        val firstLineVisible =
            if (lineCount != -1 && lineCountFake != -1 && lineCount == lineCountFake) true else false

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }

        val linkViewParams = linkView?.layoutParams as? LinearLayout.LayoutParams


        val linkMargin = if (firstLineVisible) -(linkView?.lineHeight ?: 0) else 0

        linkViewParams?.setMargins(0, linkMargin, 0, 0)


        activity.runOnUiThread {
            linkView?.let {
                it.text = text
                it.visibility = View.VISIBLE
                if (linkViewParams != null)
                    it.layoutParams = linkViewParams
            }
        }
    }

    /**
     * The animators here are only built, not started. Both run 0 to PROGRESS_MAX (1000) over
     * duration. The bar mode gets no CountDownTimer, while the timer mode and the plain mode both
     * get one.
     */
    private fun setTimer() {
        if (showDurationBar) {
            if (durationProgressView == null) {
                durationProgressView = customToast?.findViewById(R.id.toast_progress)
            }
            durationProgressView?.let {
                it.max = PROGRESS_MAX
                progressAnimator = ValueAnimator.ofInt(0, it.max).apply {
                    duration = this@CustomToast.duration
                    addUpdateListener(CustomToastSetTimerInlinedLetLambda2(it, this@CustomToast))
                    addListener(CustomToastSetTimerInlinedLetLambda3(it, this@CustomToast))
                }
            }
        } else {
            if (showDurationTimer) {
                // Shown as whole seconds with truncation: 5000 gives 5, and 5500 also gives 5.
                val secondsLeft = (this@CustomToast.duration / 1000).toInt()
                activity.runOnUiThread {
                    timerProgressTextView?.text = secondsLeft.toString()
                }

                timerProgressView?.let { progressBar ->

                    progressBar.max = PROGRESS_MAX
                    progressTimerAnimator = ValueAnimator.ofInt(0, progressBar.max).apply {
                        duration = this@CustomToast.duration
                        addUpdateListener(CustomToastSetTimerInlinedLetLambda1(progressBar, this@CustomToast))
                    }
                }
            }
            setCountDownTimer(duration)
        }
    }

    /**
     * Replaces any earlier timer without cancelling it. It uses a 1000 ms tick and is started by
     * resume, not here.
     */
    private fun setCountDownTimer(timerDuration: Long) {
        countDownTimer = CustomToastSetCountDownTimerClosure(this, timerDuration, timerDuration, 1000L)
    }

    private fun setDurationProgressColor(i: Int) {
        if (durationProgressView == null) {
            customToast?.findViewById<ProgressBar>(R.id.toast_progress)?.let {
                durationProgressView = it
            }
        }

        durationProgressView?.let {
            if (!showDurationBar) {
                activity.runOnUiThread(CustomToastSetDurationProgressColorClosure1x1(it))
            } else {
                // Same color with 0x26 alpha
                val color = Color.parseColor("#26" + Integer.toHexString(i).substring(2))
                activity.runOnUiThread(CustomToastSetDurationProgressColorInlinedLetLambda1(it, color, this, i))
            }
        }
    }

    private fun setProgressTimerColor(i: Int) {
        if (timerProgressView == null) {
            customToast?.findViewById<ProgressBar>(R.id.toast_progress_circle)?.let {
                timerProgressView = it
            }
        }


        timerProgressView?.let {
            if (!showDurationTimer) {
                activity.runOnUiThread(CustomToastSetProgressTimerColorClosure1x1(it))
            } else {
                // Same color with 0x26 alpha
                val color = Color.parseColor("#26" + Integer.toHexString(i).substring(2))
                activity.runOnUiThread(CustomToastSetProgressTimerColorInlinedLetLambda1(it, color, this, i))
            }
        }
    }

    private fun setProgressTimerTextColor(i: Int) {
        if (timerProgressTextView == null) {
            customToast?.findViewById<TextView>(R.id.toast_timer)?.let {
                timerProgressTextView = it
            }
        }

        timerProgressTextView?.let {
            if (!showDurationTimer) {
                activity.runOnUiThread(CustomToastSetProgressTimerTextColorClosure1x1(it))
            } else {
                activity.runOnUiThread(CustomToastSetProgressTimerTextColorInlinedLetLambda1(it, this, i))
            }
        }
    }

    /**
     * The dashed_underline drawable is loaded fresh on each call; the cast yields null if it is
     * not a LayerDrawable.
     */
    private fun setLinkColor(i: Int) {
        if (linkView == null) {
            customToast?.findViewById<TextView>(R.id.toast_link)?.let {
                linkView = it
            }
        }

        linkView?.let {
            activity.runOnUiThread(
                CustomToastSetLinkColorInlinedLetLambda1(
                    it,
                    ContextCompat.getDrawable(activity, R.drawable.dashed_underline) as? LayerDrawable,
                    this,
                    i
                )
            )
        }

    }

    /**
     * A permanent toast ignores closeRunnable entirely. Otherwise the runnable hides the toast and
     * fires the close callback. The cancel and link views are looked up before the runnables that
     * receive this are posted.
     */
    private fun setCallbacks() {
        closeRunnable = Runnable {
            if (!permanent) {
                showToast(false)
                closeCallback?.callback()
            }
        }

        if (cancelView == null) {
            customToast?.findViewById<ImageView>(R.id.toast_cancel)?.let {
                cancelView = it
            }
        }

        activity.runOnUiThread(CustomToastSetCallbacksClosure2(this))

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }

        activity.runOnUiThread(CustomToastSetCallbacksClosure3(this))

    }

    /**
     * Listeners are removed before cancel because ValueAnimator.cancel notifies onAnimationCancel
     * and onAnimationEnd listeners, which would otherwise run during the forced close. The close
     * callback fires on every call, even if nothing was visible.
     */
    internal fun closeImmediately() {
        countDownTimer?.cancel()

        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()

        progressTimerAnimator?.removeAllListeners()
        progressTimerAnimator?.cancel()

        showToast(false)
        closeCallback?.callback()
    }

    /**
     * Draws a rounded rectangle whose size scales with density. At density 3.0 the 1 dp stroke is
     * 3 px and the 5 dp corner radius is 15 px.
     */
    private fun setToastBackgroundDrawable(i: Int, backgroundStrokeColorId: Int) {
        if (containerView == null) {
            customToast?.findViewById<ConstraintLayout>(R.id.toast_container)?.let {
                containerView = it
            }
        }

        containerView?.let {
            val drawable = GradientDrawable()
            with(drawable) {
                shape = GradientDrawable.RECTANGLE
                setColor(i)
                setStroke(
                    (STROKE_WIDTH_DP * activity.resources.displayMetrics.density).toInt(),
                    backgroundStrokeColorId
                )
                cornerRadius = CORNER_RADIUS_DP * activity.resources.displayMetrics.density
            }

            activity.runOnUiThread(CustomToastSetToastBackgroundDrawableClosure1x1(it, drawable))
        }
    }

    /**
     * If the close icon is off, only the hide path runs. Otherwise the icon is drawn at 15 dp
     * square in the accent color, for example 39 px at density 2.625. If the icon name is not
     * found, the view is left unchanged.
     */
    private fun setCancelIcon(i: Int) {
        if (cancelView == null) {
            customToast?.findViewById<ImageView>(R.id.toast_cancel)?.let {
                cancelView = it
            }
        }

        cancelView?.let {
            if (!showCloseIcon) {
                activity.runOnUiThread(CustomToastSetCancelIconClosure1x1(it))
            } else {
                FAIconManager.getInstance(SlitteApp.appContext).getFAIcon(CANCEL_ICON)
                    ?.let { icon ->
                        val drawable = FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(
                            SlitteApp.appContext, icon,
                            Iconify.FAIconStyle.REGULAR, (CANCEL_ICON_SIZE_DP * activity.resources.displayMetrics.density).toInt(), (CANCEL_ICON_SIZE_DP * activity.resources.displayMetrics.density).toInt(), i, false, 0
                        )
                        val cancelViewParams = it.layoutParams as? ConstraintLayout.LayoutParams

                        // In timer mode the close icon drops 8 dp to line up with the text's 8 dp
                        // top margin.
                        cancelViewParams?.topMargin = if (showDurationTimer) (8 * activity.resources.displayMetrics.density).toInt() else 0
                        activity.runOnUiThread(CustomToastSetCancelIconClosure1x2(cancelViewParams, it, drawable))
                    }
            }
        }
    }

    /**
     * Uses the same 15 dp size as the close icon. An unknown icon name leaves the view unchanged
     * rather than hiding it.
     */
    private fun setIcon(i: Int) {
        if (iconView == null) {
            customToast?.findViewById<ImageView>(R.id.toast_icon)?.let {
                iconView = it
            }
        }

        iconView?.let {
            if (icon == null) {
                activity.runOnUiThread(CustomToastSetIconClosure1x1(it))
            } else {
                icon?.let { icon ->
                    FAIconManager.getInstance(SlitteApp.appContext).getFAIcon(icon)
                        ?.let { fontAwesomeIcon: FAIcon ->

                            val iconDrawable = FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(
                                SlitteApp.appContext, fontAwesomeIcon, Iconify.FAIconStyle.REGULAR,
                                (CANCEL_ICON_SIZE_DP * activity.resources.displayMetrics.density).toInt(), (CANCEL_ICON_SIZE_DP * activity.resources.displayMetrics.density).toInt(), i, false, 0
                            )
                            activity.runOnUiThread(CustomToastSetIconClosure1x2(it, iconDrawable))
                        }
                }
            }
        }
    }

    /**
     * Only acts on a visible toast that pause has paused, so repeated calls are harmless.
     */
    private fun resume() {
        if (!isToastVisible) return
        if (!isPaused) return

        isPaused = false

        val currentProgress: Int = when {
            // Reads the animator's current position, for example 400 of 1000 when it was paused at
            // 40 %, and writes it back to the progress view before resuming.
            showDurationBar -> progressAnimator?.animatedValue as? Int ?: 0
            showDurationTimer -> progressTimerAnimator?.animatedValue as? Int ?: 0
            else -> ((1 - countdownProgress / duration) * PROGRESS_MAX).toInt()
        }

        // A CountDownTimer cannot be paused, so a new one is built from the remaining
        // countdownProgress and started on the UI thread.
        if (!showDurationBar) {
            setCountDownTimer(countdownProgress)
        }

        activity.runOnUiThread {
            if (showDurationTimer) {
                timerProgressView?.progress = currentProgress
                progressTimerAnimator?.resume()
            } else if (showDurationBar) {
                durationProgressView?.progress = currentProgress
                progressAnimator?.resume()
            }

            if (!showDurationBar) {
                countDownTimer?.start()
            }
        }

    }

    /**
     * Cancels the countdown but only pauses the animators, so they keep their position. The
     * countdown is rebuilt later by resume.
     */
    private fun pause() {
        if (!isToastVisible) return
        if (isPaused) return

        isPaused = true

        activity.runOnUiThread {
            countDownTimer?.cancel()
            progressAnimator?.pause()
            progressTimerAnimator?.pause()
        }

    }

    companion object {
        private const val DURATION_DEFAULT: Long = 5000
        private const val CANCEL_ICON = "fa-times"
        private const val CANCEL_ICON_SIZE_DP = 15
        private const val DASH_WIDTH_DP: Int = 2
        private const val DASH_GAP_DP: Int = 3
        private const val STROKE_WIDTH_DP: Int = 1
        private const val CORNER_RADIUS_DP = 5
        private const val TIMER_STROKE_WIDTH_DP = 4
        private const val PROGRESS_MAX = 1000

        private val TAG = CustomToast::class.java.simpleName

        /**
         * Holds one CustomToast per Activity, matched by equality. Entries are added by
         * getCustomToast and never removed in this class.
         */
        private val toastList: ArrayList<CustomToast> = ArrayList()

        /**
         * Returns the registered toast for the Activity, or creates and registers a new one on
         * first use.
         */
        fun getCustomToast(activity: Activity): CustomToast {
            return toastList.find { it.activity == activity } ?: CustomToast(activity).apply {
                toastList.add(this)
            }
        }

        /**
         * Skips toasts that are not visible, so hidden toasts keep their old colors until their
         * next setup.
         */
        fun setNewColor(force: Boolean = false) {
            for (toast in toastList) {
                if (toast.isToastVisible) {
                    toast.setToastColor(force)
                }
            }
        }

        /**
         * Does nothing if no toast was ever created for the Activity.
         */
        fun pauseToast(activity: Activity) {
            toastList.find { it.activity == activity }?.pause()
        }

        fun resumeToast(activity: Activity) {
            toastList.find { it.activity == activity }?.resume()
        }

        /**
         * The lookup runs on the calling thread. The result, which may be null, is passed to the
         * UI-thread runnable inside an AtomicReference.
         */
        fun destroyToast(activity: Activity) {
            val toast = AtomicReference<CustomToast?>(toastList.find { it.activity == activity })
            activity.runOnUiThread(CustomToastCompanionDestroyToastClosure(toast))
        }
    }
}
