package com.Renrivo.android.chayns.calls

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.webkit.WebView
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivityTest
import com.Renrivo.android.slitte.web.ChaynsWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import standin.page.PageServerStandIn
import standin.upload.UploadServerStandIn
import java.io.File
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * What the page of the started app starts from the main screen (a screen or the camera of the system) answers that
 * page. Each job has a class of its own below: a JVM of its own, as the app starts in a new process (MoreScreensTest).
 */
@RunWith(AppRunner::class)
abstract class MainScreenAnswersTest {
    @get:Rule val site = SiteRule()
    protected lateinit var activity: SlitteActivity
    protected lateinit var webView: WebView

    @Before
    fun setUp() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = AppHost.launch() as SlitteActivity
        assertTrue(AppHost.runUntil { AppHost.bridgeNames(AppHost.visibleWebView(activity)).contains("chaynsApp") })
        webView = AppHost.visibleWebView(activity)!!
    }

    protected fun call(json: String) {
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** the screen the page's call started ends with [resultCode] and [data] */
    protected fun screenEnds(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    /** waits until the app answers [callback] in the page */
    protected fun answer(callback: String): String {
        var js: String? = null
        assertTrue("no answer to $callback", AppHost.runUntil(10_000) {
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.startsWith("if ($callback ") || it.startsWith("$callback(") }?.also { js = it } != null
        })
        return js!!
    }
}

class SlidingScannerAnswersTest : MainScreenAnswersTest() {
    @Test
    fun codeTheSlidingScannerDetectsReachesThePage() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        call("""{"action":34,"value":{"callback":"window.onScan"}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the scanner slides up
        val scanner = activity.slidingQRScannerLayout!!.qrScannerDialog
        QRScannerActivityTest.surfaceUp(activity)
        QRScannerActivityTest.feedFrame(scanner, { !scanner.isCameraStarted }) { width, height -> QRScannerActivityTest.qrFrame("PLATZ-42", width, height) }

        assertEquals("if (window.onScan != undefined) { window.onScan({\"retVal\":{\"qrCode\":\"PLATZ-42\",\"status\":0,\"resultType\":0}}); }", answer("window.onScan"))
    }
}

class OlderScanCallAnswersTest : MainScreenAnswersTest() {
    @Test
    fun codeOfTheCameraScreenReachesThePageThatCalledThroughAChaynsCallUrl() {
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "chayns://chaynsCall(34,'window.onCode')")
        shadowOf(Looper.getMainLooper()).idle()
        screenEnds(CameraActivity.REQUEST_IMAGE_CAPTURE, Intent().putExtra(CameraActivity.INTENT_QR_CODE_RESULT, "PLATZ-42"))

        assertEquals("window.onCode(\"PLATZ-42\");", answer("window.onCode"))
    }
}

class TakePhotoAnswersTest : MainScreenAnswersTest() {
    @Test
    fun photoTheCameraTookIsUploadedAndItsUrlReachesThePage() {
        val server = UploadServerStandIn().start(443)
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(UploadServerStandIn.trustingSslContext().socketFactory)
            call("""{"action":141,"value":{"callback":"window.onPhoto","options":{"maxWidth":40,"maxHeight":40}}}""")
            File(FileManager.getImagePath(activity, FileManager.eImageTypes.CameraPicture, "cache.jpg")).outputStream()
                    .use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            screenEnds(Activity.RESULT_OK, null)

            val js = answer("window.onPhoto")
            val upload = server.uploads.single()
            assertEquals("if (window.onPhoto != undefined) { window.onPhoto({\"retVal\":[\"${upload.url}\"]}); }", js)
        } finally {
            server.stop()
        }
    }
}

class SpeechToTextAnswersTest : MainScreenAnswersTest() {
    @Test
    fun textTheRecognizerHeardReachesThePage() {
        // the device has a speech recognizer
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(AppHost.app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(AppHost.app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        call("""{"action":82,"value":{"callback":"window.onSpeech","language":"en"}}""")
        screenEnds(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("table for two")))

        assertEquals("if (window.onSpeech != undefined) { window.onSpeech({\"retVal\":[\"table for two\"]}); }", answer("window.onSpeech"))
    }
}

class FileUploadCallTest : MainScreenAnswersTest() {
    @Test
    fun fileThePageAsksForIsUploadedToItsServer() {
        val server = PageServerStandIn().start()
        try {
            call("""{"action":110,"value":{"serverUrl":"${server.url("/upload/")}","mimeType":0,"callback":"window.onUpload"}}""")

            // the user picks a document in the chooser the app opened
            val chooser = shadowOf(activity).nextStartedActivityForResult
            val file = File(AppHost.app.cacheDir, "menu.txt").apply { writeText("Menu of the day") }
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

            val js = answer("window.onUpload")
            assertEquals("if (window.onUpload != undefined) { window.onUpload({\"retVal\":{\"response\":{\"statusCode\":200,\"statusMessage\":\"OK\",\"data\":\"\"}}}); }", js)
            val post = server.posts.single()
            assertTrue(post, post.startsWith("POST /upload/ ") && post.contains("filename=\"menu.txt\"") && post.contains("Menu of the day"))
        } finally {
            server.stop()
        }
    }
}

class ImageUploadCallTest : MainScreenAnswersTest() {
    @Test
    fun imageThePageHasChosenIsUploadedAndItsUrlAnswered() {
        val server = UploadServerStandIn().start(443)
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(UploadServerStandIn.trustingSslContext().socketFactory)
            call("""{"action":21,"value":{"callback":"window.onImage"}}""")

            // the user picks an image in the chooser the app opened
            val chooser = shadowOf(activity).nextStartedActivityForResult
            val file = File(AppHost.app.cacheDir, "photo.png")
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

            val js = answer("window.onImage")
            val upload = server.uploads.single()
            assertEquals("if (window.onImage != undefined) { window.onImage({\"retVal\":\"${upload.url}\"}); }", js)
            val image = BitmapFactory.decodeByteArray(upload.content, 0, upload.content.size)
            assertEquals(listOf("1234", 40, 30), listOf(upload.locationId, image.width, image.height))
        } finally {
            server.stop()
        }
    }
}

class FloatingButtonCallTest : MainScreenAnswersTest() {
    @Test
    fun buttonThePageHidesStopsWobbling() {
        // called without idling: the host's frames would turn the shown button's endless wobble for ever
        val bridge = shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface
        bridge.jsonCall("""{"action":72,"value":{"enabled":true,"progressType":2,"progressLength":300}}""")
        val wobble = ReflectionHelpers.getField<ObjectAnimator>((webView as ChaynsWebView).chaynsWebView, "fabWobbleAnimator")
        assertTrue(wobble.isStarted)
        bridge.jsonCall("""{"action":72,"value":{"enabled":false}}""")
        assertFalse(wobble.isStarted)
    }
}
