/*
 * Draws a round shutter button as an outer ring with a filled inner circle. A short press fires
 * the screenshot callback. Holding it past a delay switches to video mode and fires the start
 * callback, and releasing then fires the end callback. innerSizePct scales the inner circle and is
 * driven by value animators. The touched and isVideoMode flags are shared between touch handling
 * and a delayed runnable, and each release resets them.
 */
package com.Renrivo.android.slitte.ar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.Renrivo.android.slitte.R

class IOSCameraButton : AppCompatButton {

    companion object {
        private const val ANIMATION_DURATION = 300L
        private const val SWITCH_TO_VIDEO_DELAY = 500L
        /**
         * Pixels; used both as the ring's stroke width and as the gap between the ring and the
         * inner circle.
         */
        private const val OUTER_STROKE_WIDTH = 14.0f
        private const val SIZE_INITIAL = 1.0f
        private const val SIZE_SHRUNK = 0.85f
        /**
         * Starting scale of the pulse played on entering video mode, above the resting 1.0.
         */
        private const val SIZE_OUTER_PULSE = 1.2f
    }

    private val outerPaint: Paint = Paint()
    private val insidePaint: Paint = Paint()

    /**
     * Multiplier on the inner radius; animations move it between 0.85 and 1.2.
     */
    internal var innerSizePct: Float = SIZE_INITIAL
    private var touched = false
    internal var isVideoMode = false
    private var innerPhotoColor = 0
    internal var innerVideoColor = 0

    private var onScreenshotListener: (() -> Unit)? = null
    internal var onVideoStartListener: (() -> Unit)? = null
    private var onVideoEndListener: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.borderlessButtonStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, R.attr.borderlessButtonStyle) {
        init()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touched = true
                // If the finger lifts within 500 ms, removeCallbacks below cancels this, and the
                // press counts as a screenshot.
                postDelayed(switchToVideoModeRunnable, SWITCH_TO_VIDEO_DELAY)
                doUpdate()
            }
            MotionEvent.ACTION_UP -> {
                touched = false

                removeCallbacks(switchToVideoModeRunnable)
                // The mode depends only on whether the delayed runnable already ran before the
                // release.
                if (isVideoMode) {
                    onVideoEndListener?.invoke()
                } else {
                    onScreenshotListener?.invoke()
                }

                // Cleared so the next press starts in photo mode.
                isVideoMode = false
                doUpdate()
            }
        }
        // Returns the superclass result, so normal button click and pressed-state handling still
        // runs.
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The larger side sets the radius. Example: a 200x150 view gives radius 200/2 - 14 = 86
        // around centre (100,75), and an inner radius of (86-14) * innerSizePct = 72 at rest.
        val size = if (height > width) height.toFloat() else width.toFloat()
        val h = (height / 2).toFloat()
        val w = (width / 2).toFloat()
        val radius = size / 2 - OUTER_STROKE_WIDTH

        canvas.drawCircle(w, h, radius, outerPaint)
        canvas.drawCircle(w, h, (radius - OUTER_STROKE_WIDTH) * innerSizePct, insidePaint)
    }

    private fun init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipToOutline = false
        }
        innerPhotoColor = ContextCompat.getColor(context, R.color.ar_camera_photo)
        innerVideoColor = ContextCompat.getColor(context, R.color.ar_camera_video)
        // Both paints start in the photo colour; only the inner fill changes to the video colour.
        setOutsideColor(innerPhotoColor)
        setInsideColor(innerPhotoColor)
    }

    private fun setOutsideColor(color: Int) {
        outerPaint.isAntiAlias = true
        outerPaint.color = color
        outerPaint.strokeWidth = OUTER_STROKE_WIDTH
        outerPaint.style = Paint.Style.STROKE
        invalidate()
    }

    internal fun setInsideColor(color: Int) {
        insidePaint.isAntiAlias = true
        insidePaint.color = color
        insidePaint.style = Paint.Style.FILL_AND_STROKE
        invalidate()
    }

    fun setScreenshotListener(callback: () -> Unit) {
        onScreenshotListener = callback
    }

    fun setVideoStartListener(callback: () -> Unit) {
        onVideoStartListener = callback
    }

    fun setVideoEndListener(callback: () -> Unit) {
        onVideoEndListener = callback
    }

    private val switchToVideoModeRunnable = object : Runnable {
        override fun run() {
            // The mode is set before the start callback runs. The inner circle then turns the
            // video colour and pulses from 1.2 down to 0.85.
            isVideoMode = true
            onVideoStartListener?.invoke()

            setInsideColor(innerVideoColor)
            val anim = ValueAnimator.ofFloat(SIZE_OUTER_PULSE, SIZE_SHRUNK)
            anim.duration = ANIMATION_DURATION
            anim.addUpdateListener { animation ->
                innerSizePct = animation.animatedValue as Float
                invalidate()
            }
            anim.start()
        }
    }

    private fun doUpdate() {
        // Every press and release restores the photo colour. A press shrinks the inner circle from
        // 1.0 to 0.85, and a release grows it back to 1.0.
        setInsideColor(innerPhotoColor)
        val anim = if (touched) ValueAnimator.ofFloat(SIZE_INITIAL, SIZE_SHRUNK) else ValueAnimator.ofFloat(SIZE_SHRUNK, SIZE_INITIAL)
        anim.duration = ANIMATION_DURATION
        anim.addUpdateListener { animation ->
            innerSizePct = animation.animatedValue as Float
            invalidate()
        }
        anim.start()
    }
}
