/*
 * Reacts to the splash bitmaps once they arrive by filling the branding and splash image views. If
 * neither bitmap is present, it starts the main activity at once. Otherwise it runs a 2000 ms
 * scale animation on the splash view, and the listener built from this object acts when that
 * animation runs.
 */
package com.Renrivo.android.slitte

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import rx.Observer

class SlitteSplashScreenActivityOnCreateClosure(val activity: SlitteSplashScreenActivity, private val brandingImageView: ImageView, private val splashImageView: ImageView): Observer<SlitteSplashScreenActivity.SplashBitmaps> {

    /**
     * Errors and completion are ignored, so a failed load never starts the activity from here.
     */
    override fun onError(e: Throwable) {}
    override fun onCompleted() {}
    override fun onNext(bitmapClusters: SlitteSplashScreenActivity.SplashBitmaps) {
        // With neither bitmap, startSlitteActivity gets true and null, and no animation runs.
        if (bitmapClusters.branding == null && bitmapClusters.splashScreen == null) {
            activity.startSlitteActivity(true, null)
            return
        }
        var imageBitmapFound = false
        if (bitmapClusters.branding != null) {
            brandingImageView.setImageBitmap(bitmapClusters.branding)
            brandingImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // With branding but no splash image, the splash view is filled with solid black
            // instead of keeping its old content.
            if (bitmapClusters.splashScreen == null) {
                splashImageView.setImageDrawable(ColorDrawable(Color.BLACK))
                splashImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            imageBitmapFound = true
        }
        if (bitmapClusters.splashScreen != null) {
            splashImageView.setImageBitmap(bitmapClusters.splashScreen)
            splashImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageBitmapFound = true
        }
        val animListener: Animation.AnimationListener = SlitteSplashScreenActivityOnCreateOnNextAnimListenerClosure1x1(this)
        // Without any image the animation scales the splash view instead of keeping its size
        val scaleAnimation = if (imageBitmapFound) {
            // Scaling from 1 to 1 on both axes about the view centre leaves the size unchanged, so
            // the 2000 ms run acts only as a timed pause for the listener.
            ScaleAnimation(1f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        } else {
            ScaleAnimation(0.36f, 0.596f, 0.36f, 0.596f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        }
        scaleAnimation.duration = 2000
        // fillAfter keeps the final transform applied after the animation ends.
        scaleAnimation.fillAfter = true
        scaleAnimation.setAnimationListener(animListener)
        splashImageView.startAnimation(scaleAnimation)
    }
}
