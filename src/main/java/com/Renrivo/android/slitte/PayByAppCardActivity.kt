/*
 * Shows a pay-by-app card holding a QR image and a user name taken from the starting intent. The
 * card opens with a scale-and-rotate animation, and its container is then darkened. The rotation
 * setting is applied, and a rotation observer is registered, before the layout is inflated;
 * onDestroy unregisters that observer. The screen closes itself in onPause, so it never stays open
 * in the background.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.widgets.FontFitTextView
import com.renrivo.utilities.logger.Log

class PayByAppCardActivity : Activity() {

    /**
     * Kept so onDestroy can unregister the same observer that onCreate registered.
     */
    private var rotationObserver: ContentObserver? = null
    private var m_rlPayByAppCard: LinearLayout? = null
    private var m_ivQRCodeWidget: ImageView? = null
    private var m_tvQRCodeUserName: FontFitTextView? = null
    private var m_rlPayByAppContainer: RelativeLayout? = null
    private var m_rlPBAIconUserNameContainer: RelativeLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Rotation is set before super.onCreate and setContentView, so the first layout already
        // uses it.
        SlitteApp.setActivityRotation(this)
        rotationObserver = registerRotationSensor(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paybyappcard)

        m_rlPayByAppCard = findViewById<View>(R.id.rlPayByAppCard) as LinearLayout
        m_ivQRCodeWidget = findViewById<View>(R.id.ivQRCodeWidget) as ImageView
        m_tvQRCodeUserName = findViewById<View>(R.id.tvQRCodeUserName) as FontFitTextView
        m_rlPayByAppContainer = findViewById<View>(R.id.rlPayByAppContainer) as RelativeLayout
        m_rlPBAIconUserNameContainer = findViewById<View>(R.id.rlPBAIconUserNameContainer) as RelativeLayout

        // Only changes the intro animation, which runs for 1 ms instead of 500 ms when the card is
        // opened with the create action.
        var generatePBACode = false
        // The create action is checked only when the intent has no extras; an intent that carries
        // both is handled as plain display data.
        if (intent?.extras != null) {
            if (intent.hasExtra(INTENT_QR_CODE_DATA)) {
                val qrValue = intent.getByteArrayExtra(INTENT_QR_CODE_DATA)!!
                // The extra holds encoded image bytes, not raw pixels; BitmapFactory returns null
                // for bytes it cannot decode, which leaves the widget with no image.
                val bmp = BitmapFactory.decodeByteArray(qrValue, 0, qrValue.size)
                m_ivQRCodeWidget?.setImageBitmap(bmp)
            }
            if (intent.hasExtra(INTENT_USERNAME_DATA)) {
                m_tvQRCodeUserName?.text = intent.getStringExtra(INTENT_USERNAME_DATA)
            }
        } else {
            if (intent != null) {
                val action = intent.action
                if (action != null) {
                    if (action.equals(INTENT_PBA_CREATE, ignoreCase = true)) {
                        Log.e(TAG, "Generate QRCodeValue Generator")
                        generatePBACode = true
                    }
                }
            }
        }
        // A 1 ms turn to -90 degrees about the centre. fillAfter keeps the card turned until the
        // next animation starts.
        val animRotate: Animation = RotateAnimation(
            0f, -90f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        animRotate.fillAfter = true
        animRotate.duration = 1;
        m_rlPayByAppCard?.startAnimation(animRotate)
        // true makes the scale and the rotation share this set's interpolator, so the card grows
        // from nothing and turns from -90 back to 0 together.
        val animationSet = AnimationSet(true)
        animationSet.duration = if ( !generatePBACode )  500 else 1;
        animationSet.fillAfter = true
        animationSet.addAnimation(
            ScaleAnimation(
                0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        )
        animationSet.addAnimation(
            RotateAnimation(
                -90f, 0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            )
        )
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Alpha AA on black darkens the area behind the card, and only once the card has
                // fully opened.
                m_rlPayByAppContainer!!.setBackgroundColor(Color.parseColor("#AA000000"))
            }
        })
        // Starting this set replaces the rotate animation started above on the same view.
        m_rlPayByAppCard?.startAnimation(animationSet)
    }

    override fun onDestroy() {
        rotationObserver?.let {
            unregisterRotationObserver(this, it)
        }
        super.onDestroy()
    }

    @SuppressWarnings("NO_ON_PAUSE_OR_NO_ON_RESUME_CALL")
    override fun onResume() {
        super.onResume()
    }

    @SuppressWarnings("NO_ON_PAUSE_OR_NO_ON_RESUME_CALL")
    override fun onPause() {
        super.onPause()
        // Any pause, such as a dialog on top or the user leaving, ends the screen, so reopening it
        // needs a fresh intent.
        finish()
    }

    companion object {
        private val TAG = PayByAppCardActivity::class.java.simpleName
        const val INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA"
        const val INTENT_USERNAME_DATA = "INTENT_USERNAME_DATA"
        const val INTENT_PBA_CREATE = "INTENT_PBA_CREATE"
    }
}
