/*
 * Decides whether to launch the Play in-app review flow, using a private SharedPreferences file
 * that counts app starts, stores the day of the first start and marks a finished review flow.
 * incrementAppStart has to run on launches so the thresholds in requestReviewDialog can ever pass.
 * requestReviewDialog reports through its callback whether the flow ran. The process keeps one
 * lazily created instance.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.ReviewException
import com.renrivo.utilities.logger.Log
import org.joda.time.DateTime
import org.joda.time.Days

class AppReviewManager private constructor(private val reviewManager: ReviewManager) {
    fun incrementAppStart(context: Context) {
        val prefs = context.getSharedPreferences(PREF_IDENTIFIER, Context.MODE_PRIVATE)
        val prefsEdit = prefs.edit()
        // A missing counter reads as 0, so the first call stores 1.
        prefsEdit.putInt(PREF_APP_STARTS, prefs.getInt(PREF_APP_STARTS, 0) + 1)
        // 0 means the value was never stored; only the first call writes it, truncated to midnight
        // so later day counts compare whole days.
        if (prefs.getLong(PREF_APP_FIRST_STARTED, 0) == 0L) {
            val time = DateTime.now().withTimeAtStartOfDay()
            prefsEdit.putLong(PREF_APP_FIRST_STARTED, time.millis)
        }
        prefsEdit.apply()
        // apply() updates the in-memory values at once, so this read already shows the new count.
        Log.v(TAG, "increment App start. " + prefs.getInt(PREF_APP_STARTS, 0) + " app starts.")
    }

    fun requestReviewDialog(activity: Activity, ignoreRestrictions: Boolean, callback: IValueCallback<Boolean>) {
        if (!SlitteApp.isGooglePlayServicesAvailable) {
            callback.callback(false)
            return
        }
        val prefs = activity.getSharedPreferences(PREF_IDENTIFIER, Context.MODE_PRIVATE)
        // ignoreRestrictions skips the three gates below, but not the Play services check above.
        if (!ignoreRestrictions) {
            if (prefs.getInt(PREF_APP_STARTS, 0) < MIN_LAUNCHES) {
                callback.callback(false)
                return
            }
            // A missing first-start value falls back to now, which gives 0 days and fails the
            // gate.
            val firstLaunchMillis = prefs.getLong(PREF_APP_FIRST_STARTED, DateTime.now().millis)
            val dateLastChecked = DateTime(firstLaunchMillis)
            val dateToday = DateTime.now().withTimeAtStartOfDay()
            // E.g. a first start stored at Monday midnight passes on Saturday (5 days) and fails
            // on Friday (4 days).
            val between = Days.daysBetween(dateLastChecked, dateToday)
            if (between.days < MIN_DAYS_SINCE_FIRST_LAUNCH) {
                callback.callback(false)
                return
            }
            // -1 is the marker written after a finished flow, so the dialog is offered once per
            // install unless restrictions are ignored.
            if (prefs.getInt(PREF_LAST_REVIEWED_VERSION, 0) == -1) {
                callback.callback(false)
                return
            }
        }
        if (SlitteApp.isGooglePlayServicesAvailable) {
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    reviewManager.launchReviewFlow(activity, reviewInfo)
                        .addOnCompleteListener {
                            // This listener fires when the flow ends, whatever the user did, and
                            // the marker and true are recorded at that point.
                            val prefsEdit = prefs.edit()
                            prefsEdit.putInt(PREF_LAST_REVIEWED_VERSION, -1)
                            prefsEdit.apply()
                            callback.callback(true)
                        }
                } else {
                    val ex = task.exception as ReviewException
                    Log.w(TAG, "Failed to request review flow with code: " + ex.errorCode)
                    callback.callback(false)
                }
            }
        } else {
            callback.callback(false)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AppReviewManager? = null

        private val TAG = AppReviewManager::class.java.simpleName
        private const val PREF_IDENTIFIER = "app_review"
        private const val MIN_LAUNCHES = 10
        private const val MIN_DAYS_SINCE_FIRST_LAUNCH = 5
        private const val PREF_LAST_REVIEWED_VERSION = "last_reviewed_version"
        private const val PREF_APP_STARTS = "app_starts"
        private const val PREF_APP_FIRST_STARTED = "app_first_started"

        @JvmStatic
        fun getInstance(context: Context): AppReviewManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: AppReviewManager(ReviewManagerFactory.create(context)).also { INSTANCE = it }
        }
    }
}
