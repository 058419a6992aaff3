package com.Renrivo.android.chayns.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebView
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import standin.page.PageServerStandIn
import standin.upload.UploadServerStandIn
import java.io.File
import javax.net.ssl.HttpsURLConnection

/** A call whose factory hands the job to the main screen: the page of a tapp of the started app calls through its web view's bridge.
 * Each call has a class of its own below: a JVM of its own, as the app starts in a new process (several starts in one
 * JVM leave the app's static state behind). */
@RunWith(AppRunner::class)
abstract class MainScreenCallsTest {
    private lateinit var backend: BackendStandIn
    protected lateinit var activity: SlitteActivity
    protected lateinit var webView: WebView

    @Before
    fun setUp() {
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        SlitteActivity.isFirstStart = true
        activity = AppHost.launch() as SlitteActivity
        assertTrue(AppHost.runUntil { AppHost.bridgeNames(AppHost.visibleWebView(activity)).contains("chaynsApp") })
        webView = AppHost.visibleWebView(activity)!!
    }

    @After
    fun tearDown() {
        AppHost.closeAll()
        backend.stop()
    }

    protected fun call(json: String) = (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)

    /** waits until the app answers [callback] in the page */
    protected fun answer(callback: String): String {
        var js: String? = null
        assertTrue("no answer to $callback", AppHost.runUntil(10_000) {
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.startsWith("if ($callback ") }?.also { js = it } != null
        })
        return js!!
    }
}

class FileUploadCallTest : MainScreenCallsTest() {
    @Test
    fun fileThePageAsksForIsUploadedToItsServer() {
        val server = PageServerStandIn().start()
        try {
            shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            call("""{"action":110,"value":{"serverUrl":"${server.url("/upload/")}","mimeType":0,"callback":"window.onUpload"}}""")
            shadowOf(android.os.Looper.getMainLooper()).idle()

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

class ImageUploadCallTest : MainScreenCallsTest() {
    @Test
    fun imageThePageHasChosenIsUploadedAndItsUrlAnswered() {
        val server = UploadServerStandIn().start(443)
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(UploadServerStandIn.trustingSslContext().socketFactory)
            shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            call("""{"action":21,"value":{"callback":"window.onImage"}}""")
            shadowOf(android.os.Looper.getMainLooper()).idle()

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
