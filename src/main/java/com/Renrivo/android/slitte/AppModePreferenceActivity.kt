package com.Renrivo.android.slitte

import android.os.Bundle

import com.Renrivo.android.slitte.fragments.preference.AppModePreferenceFragment

/**
 * Settings of the app mode (kiosk): which tapp, password, NFC, restart after leaving.
 */
class AppModePreferenceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, ahead of the window and the fragment.
        SlitteApp.setActivityRotation(this)
        super.onCreate(savedInstanceState)
        // Uses the framework fragment manager. replace keeps a single settings fragment in
        // android.R.id.content, tagged "PREF_APP_MODE".
        fragmentManager.beginTransaction().replace(android.R.id.content, AppModePreferenceFragment(), "PREF_APP_MODE").commit()
    }
}
