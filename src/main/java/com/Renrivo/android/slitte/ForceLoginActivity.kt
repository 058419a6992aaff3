/*
 * Full-screen activity that blocks the app until the user logs in. It shows a message in the
 * theme's colors and a login button that starts the login through LoginManager on the
 * SlitteActivity instance. Window flags and rotation setup run in onCreate before super.onCreate,
 * and the rotation observer registered there is released in onDestroy. Back must be pressed twice
 * within 500 ms to leave, and the second press finishes the task's activities and ends the
 * process.
 */
package com.Renrivo.android.slitte

import android.database.ContentObserver
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.databinding.ActivityForceloginBinding
import com.Renrivo.android.slitte.manager.LoginManager

class ForceLoginActivity : AppCompatActivity() {
    /**
     * Set by the first back press and cleared 500 ms later. A second press while it is set exits
     * the app.
     */
    private var doubleBackToExitPressedOnce = false
    private var rotationObserver: ContentObserver? = null

    private lateinit var binding: ActivityForceloginBinding

    private fun getForceLogin() : TextView {
        return binding.tvForceLogin
    }

    private fun getForceLoginDesc(): TextView {
        return binding.tvForceLogingDesc
    }

    private fun getBtnLogin() : Button {
        return binding.btnForceLogin
    }

    private fun getClForceLogin(): ConstraintLayout {
        return binding.clForceLogin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before any content is set, which is why this runs
        // first, ahead of setContentView.
        setFullscreenFlags()
        SlitteApp.setActivityRotation(this)

        rotationObserver =  registerRotationSensor(this)

        super.onCreate(savedInstanceState)

        binding = ActivityForceloginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val activeTextColor = ColorManager.getINSTANCE().menuActiveText
        getForceLogin().setTextColor(activeTextColor)
        getForceLoginDesc().setTextColor(activeTextColor)

        getBtnLogin().setOnClickListener {
            // Requires both the LoginManager and SlitteActivity instances to exist, because !!
            // throws on either being null.
            LoginManager.getInstance()!!.login(SlitteActivity.getInstance()!!, false)
        }

        val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.rounded_corner)
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // rounded_corner drawables loaded from the same resource.
            drawable.mutate()
            drawable.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP)
        }
        getBtnLogin().background = drawable

        getClForceLogin().setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
    }

    override fun onDestroy() {
        // Only an observer that was actually returned at creation is unregistered.
        if (rotationObserver != null)
            unregisterRotationObserver(this, rotationObserver!!)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finishAffinity()
            System.exit(0)
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()

        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 500)
    }

    private fun setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        supportActionBar?.hide() // hide the title bar
    }
}
