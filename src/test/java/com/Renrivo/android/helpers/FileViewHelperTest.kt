package com.Renrivo.android.helpers

import android.app.Activity
import android.os.Looper
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A page's download call (chayns action 247) for a PDF: the PDF screen fetches it with FileViewHelper/DownloadTask. */
@RunWith(AppRunner::class)
class FileViewHelperTest {

    @Test
    fun pagesPdfIsDownloadedIntoTheAppsDownloadsAndNeverOutsideThem() {
        val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".toByteArray()
        val asked = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { asked += it.requestURI.path; it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { out -> out.write(pdf) } }
        server.start()
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val page = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)
            fun download(fileName: String, url: String = "http://127.0.0.1:${server.address.port}/files/$fileName"): PdfActivity {
                (shadowOf(page).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(
                        """{"action":247,"value":{"url":"$url","mimeType":"application/pdf","fileName":"$fileName","open":true}}""")
                shadowOf(Looper.getMainLooper()).idle()
                return Robolectric.buildActivity(PdfActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            }

            val screen = download("menu.pdf")
            val file = File(screen.filesDir, "Downloads/menu.pdf")
            assertTrue(AppHost.runUntil(10_000) { file.length() == pdf.size.toLong() })
            assertTrue(pdf.contentEquals(file.readBytes()))

            // a PDF the page hands over as a base64 data URL is saved whole
            download("inline.pdf", "data:application/pdf;base64," + java.util.Base64.getEncoder().encodeToString(pdf))
            assertTrue(pdf.contentEquals(File(screen.filesDir, "Downloads/inline.pdf").readBytes()))

            // a name that leaves the downloads folder is neither fetched nor written
            download("../menu.pdf")
            AppHost.runUntil(1_000) { false }
            assertEquals(listOf("/files/menu.pdf"), asked.toList())
            assertFalse(File(screen.filesDir, "menu.pdf").exists())
        } finally {
            server.stop(0)
        }
    }
}
