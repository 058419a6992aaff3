/*
 * Persists a string URI through LiveData: the saved preference is read once at construction, and
 * each setValue writes it back.
 */
package com.Renrivo.android.slitte.ar

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

// Keeps the external model URI in the default shared preferences.
class ExternalModelUriLiveData(private val application: Application) : MutableLiveData<String>() {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(application)
    private val KEY_URI = "KEY_URI"

    init {
        value = prefs.getString(KEY_URI, null)
    }

    override fun setValue(value: String?) {
        super.setValue(value)
        // apply() saves asynchronously; a null value removes the key.
        prefs.edit().putString(KEY_URI, value).apply()
    }
}
