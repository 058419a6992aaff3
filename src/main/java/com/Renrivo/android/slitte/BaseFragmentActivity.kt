/*
 * Provides a base AppCompatActivity that subclasses extend to share toolbar and task styling,
 * lifecycle bookkeeping and result handling. onStop checks off the UI thread whether the app left
 * the foreground and sets resumeFromBackground; the next onResume clears that flag and records a
 * tapp selection time. onResume also restarts location tracking from stored settings.
 * onActivityResult passes every result to the Facebook CallbackManager, then handles three request
 * codes by uploading a file or picture on a background executor, taking server and image options
 * from the IActivityResult a subclass registers. finish always returns RESULT_OK, adding any
 * stored call result as JSON.
 */
package com.Renrivo.android.slitte

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.widgets.CustomToast
import com.Renrivo.android.utils.thread.TaskExecutor
import com.facebook.CallbackManager
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

/**
 * The type Base fragment activity.
 */
open class BaseFragmentActivity : AppCompatActivity() {
    /**
     * Created in onCreate and fed every onActivityResult, so it must not be read before onCreate
     * has run.
     */
    lateinit var callbackManager: CallbackManager
        private set
    protected lateinit var pbSlitteActivity: ProgressBar
    /**
     * Never assigned in this class; showWaitCursor and hideWaitCursor check isInitialized, so
     * calling them before a subclass assigns it does nothing.
     */
    internal lateinit var rlWaitCursor: RelativeLayout
    /**
     * Set only when the starting intent carries INTENT_EXTRA_ANIMATION_BOTTOM; onPause then plays
     * the matching reverse transition.
     */
    private var finishAnimation: Boolean = false
    /**
     * Starts true, so the first onResume counts as a return from background; onStop sets it back
     * to true once the app process is no longer in the foreground.
     */
    internal var resumeFromBackground: Boolean = true
    /**
     * Written through setChaynsCallResultData and serialized into the result bundle by finish;
     * stays null unless a caller sets it.
     */
    private var chaynsCallResultData: CloseInternalURLCall.CloseInternalURLCallData? = null
    /**
     * Gets activity result.
     *
     * @return the activity result
     */
    var activityResult: IActivityResult? = null
        /**
         * Read with safe calls in onActivityResult, so an unset value sends a null server or null
         * image options rather than throwing.
         */
        internal set

    /**
     * Sets activity result interface.
     *
     * @param iActivityResult the activity result i
     */
    protected fun setActivityResultInterface(iActivityResult: IActivityResult?) {
        this.activityResult = iActivityResult
    }

    /**
     * The interface I activity result.
     *
     */
    interface IActivityResult {

        /**
         * Gets snackbar container.
         *
         * @return the snackbar container
         */
        val snackbarContainer: View?

        /**
         * Gets image options.
         *
         * @return the image options
         */
        val imageOptions: UploadImageCall.Options

        /**
         * Gets file upload server.
         *
         * @return the file upload server
         */
        val fileUploadServer: String
    }

    /**
     * Styles the action bar, creates the callback manager, then sets the task description and
     * status bar colour from ColorManager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
        }

        // Created outside the try block, so the callback manager exists even if the task
        // description or animation setup below throws.
        callbackManager = CallbackManager.Factory.create()
        try {
            // From API 28 the task description takes a drawable resource id; older versions need a
            // decoded Bitmap, which the deprecated constructor accepts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setTaskDescription(
                        ActivityManager.TaskDescription(getString(R.string.location_name), R.drawable.icon_286x286, ColorManager.getINSTANCE().toolbar))
            } else {
                val icon = BitmapFactory.decodeResource(resources, R.drawable.icon_286x286)
                @Suppress("DEPRECATION")
                setTaskDescription(ActivityManager.TaskDescription(getString(R.string.location_name), icon, ColorManager.getINSTANCE().toolbar))
            }

            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().statusBar)

            if (intent != null && intent.hasExtra(INTENT_EXTRA_ANIMATION_BOTTOM)) {
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale)
                finishAnimation = true
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "Error onCreate")
        }
    }

    /**
     * When the bottom animation is enabled, the closing transition is overridden on each pause,
     * not only when the activity finishes.
     */
    override fun onPause() {
        super.onPause()
        if (finishAnimation) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate)
        }
    }

    override fun onDestroy() {
        CustomToast.destroyToast(this)

        super.onDestroy()
    }

    /**
     * Resumes the custom toast, records tapp selection on a return from background, then restarts
     * location tracking if settings were stored.
     */
    override fun onResume() {
        super.onResume()
        CustomToast.resumeToast(this)

        // The flag is cleared first, so a resume between activities in the foreground does not
        // record a new selection time.
        if (resumeFromBackground) {
            resumeFromBackground = false

            TabManager.getINSTANCE().setCurrentTappSelected(System.currentTimeMillis())
        }

        // Settings are stored as JSON under this key; the service is started only when they parse
        // to an object and the service is not already running.
        if (Preferences.exists(applicationContext, "PREF_LOCATION_TRACKING_SETTINGS")) {
            val settings = Gson().fromJson(Preferences.getPreference(applicationContext, "PREF_LOCATION_TRACKING_SETTINGS", ""), ChaynsGeoLocationFactory.LocationTrackingSettings::class.java)

            if (settings != null && !LocationTrackingService.isRunning()) {
                val bundle = Bundle()
                bundle.putInt("EXTRA_INTERVAL", settings.interval)
                bundle.putFloat("EXTRA_DISTANCE", settings.distance)
                bundle.putInt("EXTRA_PROVIDER", settings.trackingType)
                bundle.putString("EXTRA_POST_URL", settings.postUrl)

                // Built and started with the application context, so the service intent does not
                // hold a reference to this activity.
                val intent = Intent(SlitteApp.getAppContext()!!, LocationTrackingService::class.java)
                intent.putExtras(bundle)

                // A failed service start is printed and ignored, so onResume goes on.
                try {
                    SlitteApp.getAppContext()!!.startService(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Pauses the toast, then asks ActivityManager for the running processes on a background task,
     * because the lookup is kept off the UI thread.
     */
    override fun onStop() {
        CustomToast.pauseToast(this)

        TaskExecutor.executeAsyncTask(object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                Log.v(TAG, "onStop")

                val currentTappId = TabManager.getINSTANCE().currentTappId
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val appProcesses = activityManager.runningAppProcesses
                // With no process list the app is treated as having left the foreground.
                if (appProcesses == null) {
                    try {
                        resumeFromBackground = true

                        if (currentTappId != 0) {
                            Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        if (currentTappId != 0) {
                            Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
                        }
                    }

                    return null
                }

                val packageName = packageName
                // If this package's process is still at foreground importance, another of the
                // app's screens is visible, so the flag is left unchanged.
                for (appProcess in appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                        return null
                    }
                }

                resumeFromBackground = true

                if (currentTappId != 0) {
                    Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
                }

                return null
            }
        })

        super.onStop()
    }


    /**
     * Each result is first handed to the callback manager, then matched on request code; any
     * non-OK result posts an empty event so listeners are not left waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // On success, resolves the returned URI to a local path through FileManager and sends
            // that file to the registered upload server in the background; a failure posts an
            // empty OnFileUploadResultEvent.
            8248 -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {
                    val uri = data!!.data
                    try {
                        val path = FileManager.getPath(SlitteApp.getAppContext(), uri)
                        SlitteDataConnector().sendFile(path, activityResult?.fileUploadServer)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getInstance().post(OnFileUploadResultEvent())
                    }
                }
            } else {
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }
            8249 -> if (resultCode == Activity.RESULT_OK) {
                // The success work is handed to a closure that receives this activity and the
                // result intent.
                TaskExecutor.executeAsynchronous(BaseFragmentActivityOnActivityResultClosure3(this, data))
            } else {
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }
            // On success, works out a local path for the chosen picture and sends it with the
            // image options; a non-OK result posts OnChoosePictureEvent with null.
            8247 -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {
                    var filePath: String? = null
                    try {
                        // With no returned URI, the path falls back to the CameraPicture cache.jpg
                        // file from FileManager.
                        if (data != null && data.data != null) {
                            val originalUri: Uri = data.data!!

                            val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
                            val cursor = contentResolver.query(originalUri, filePathColumn, null,
                                    null, null)
                            var uri = originalUri
                            // Rewrites the older gallery provider authority so the prefix checks
                            // below match it.
                            if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            } else if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            }
                            if (cursor != null) {
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                                // URIs from these photo providers are copied into a CameraPicture
                                // cache.png file through getBitmap, and only when the cursor
                                // offers a DISPLAY_NAME column; other URIs take the file path
                                // straight from the DATA column.
                                if (uri.toString().startsWith("content://com.google.android.gallery3d") || uri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                    if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) != -1) {
                                        val instance = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png")
                                        filePath = getBitmap(instance, uri)
                                    }
                                } else {
                                    filePath = cursor.getString(columnIndex)
                                    cursor.close()
                                }
                            } else if (uri != null && uri.toString().isNotEmpty()) {
                                val instance = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png")
                                filePath = getBitmap(instance, uri)
                            }
                        } else {
                            filePath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg")
                        }
                    } catch (e: Exception) {
                        // An exception leaves filePath null, and sendTakenPicture is still called
                        // below with that null path.
                        e.printStackTrace()
                    }

                    val options = activityResult?.imageOptions
                    val sendDataConnector = SlitteDataConnector()
                    sendDataConnector.sendTakenPicture(filePath, options)
                }
            } else {
                EventBus.getInstance().post(OnChoosePictureEvent(null))
            }
        }
    }

    /**
     * Records whether the fine location rationale would be suppressed after every permission
     * result, whatever the request code, then hands the result to PermissionManager.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionManager.isGeoNeverShowAgain = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Always sets RESULT_OK; the bundle holds BUNDLE_RESULT_OBJECT only when call result data was
     * set, otherwise it is empty.
     */
    override fun finish() {
        val resultIntent = Bundle()

        if (chaynsCallResultData != null) {
            resultIntent.putString(BUNDLE_RESULT_OBJECT, Gson().toJson(chaynsCallResultData))
        }

        val intent = Intent()
        intent.putExtras(resultIntent)
        this.setResult(Activity.RESULT_OK, intent)

        super.finish()
    }

    fun setChaynsCallResultData(data: CloseInternalURLCall.CloseInternalURLCallData?) {
        chaynsCallResultData = data
    }

    /**
     * Posting to the view's queue runs the closure on the UI thread, so this may be called from
     * background threads; timeout and text default to null.
     */
    @JvmOverloads
    fun showWaitCursor(timeout: Long? = null, text: String? = null) {
        if (this::rlWaitCursor.isInitialized) {
            rlWaitCursor.post(BaseFragmentActivityShowWaitCursorClosure2(this, text, timeout))
        }
    }

    /**
     * Posted to the same view queue as showWaitCursor, so a hide runs after any show posted
     * earlier.
     */
    fun hideWaitCursor() {
        if (this::rlWaitCursor.isInitialized) {
            rlWaitCursor.post(BaseFragmentActivityHideWaitCursorClosure2(this))
        }
    }

    /**
     * Gets html 5 video container.
     *
     * @return the html 5 video container
     */
    val HTML5VideoContainer: FrameLayout?
        get() = findViewById(R.id.customViewContainer)

    /**
     * Copies the content behind mUri into the file at Url and returns that file's absolute path,
     * or null if opening or copying fails.
     */
    internal fun getBitmap(Url: String, mUri: Uri?): String? {
        val file = File(Url)
        var self: InputStream?
        try {
            // Content from the Google photo and gallery providers is opened through the
            // ContentResolver; any other URI is opened as a java.net.URL stream.
            self = if (mUri.toString().startsWith("content://com.google.android.gallery3d") || mUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                contentResolver.openInputStream(mUri!!)
            } else {
                URL(mUri.toString()).openStream()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            // use closes both streams even when the copy throws; the copy moves at most 1024 bytes
            // per read, so a 2500-byte source is written as 1024, 1024 and 452 bytes before read
            // returns -1.
            self.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int = input!!.read(buffer)
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        bytesRead = input.read(buffer)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return file.absolutePath
    }

    companion object {
        /**
         * Tag for all log calls in this class, set to the fully qualified class name.
         */
        private val TAG = BaseFragmentActivity::class.java.name
        /**
         * The constant TAPP_ID.
         */
        const val TAPP_ID = "TAPP_ID"
        /**
         * The constant SITE_TAPP_QRCODE.
         */
        const val SITE_TAPP_QRCODE = "SITE_TAPP_QRCODE"
        /**
         * The constant INTENT_EXTRA_URL_EXTERN.
         */
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"
        /**
         * The constant INTENT_EXTRA_TITLE.
         */
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        /**
         * The constant INTENT_FRAGMENT_TAPPID.
         */
        const val INTENT_FRAGMENT_TAPPID = "INTENT_FRAGMENT_TAPPID"
        /**
         * The constant INTENT_ASYNC_LOAD_URL.
         */
        const val INTENT_ASYNC_LOAD_URL = "INTENT_ASYNC_LOAD_URL"
        /**
         * The constant INTENT_EXTRA_PUSH_ACTION.
         */
        const val INTENT_EXTRA_PUSH_ACTION = "INTENT_EXTRA_PUSH_ACTION"
        /**
         * Tapp parameter optional
         */
        const val TAPP_ADDITIONAL_PARAM = "TAPP_ADDITIONAL_PARAM"
        /**
         * Tapp id Parameter optional
         */
        const val TAPP_ID_URL = "TAPP_ID_URL"
        /**
         * Don't show a Push Notification
         */
        const val INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION"
        /**
         * Use exclusive mode
         */
        const val INTENT_EXCLUSIVE = "INTENT_EXCLUSIVE"
        /**
         * Use different color mode
         */
        const val INTENT_COLOR_MODE = "INTENT_COLOR_MODE"
        /**
         * Use this start color
         */
        const val INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR"
        /**
         * Show login screen
         */
        const val INTENT_LOGIN = "INTENT_LOGIN"
        const val INTENT_ACTION_RECREATE_ACTIVITY = "INTENT_ACTION_RECREATE_ACTIVITY"
        /**
         * Checked in onCreate; its presence, whatever its value, turns on the bottom slide
         * transitions.
         */
        const val INTENT_EXTRA_ANIMATION_BOTTOM = "INTENT_EXTRA_ANIMATION_BOTTOM"
        /**
         * The constant REQUEST_CODE_RECOVER_PLAY_SERVICES.
         */
        const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 3453

        /**
         * Key under which finish stores the JSON of the call result data.
         */
        const val BUNDLE_RESULT_OBJECT = "BUNDLE_RESULT_OBJECT"

        const val INTENT_SITEID = "INTENT_SITEID"
    }
}
