package com.Renrivo.android.helpers

import android.view.View
import android.widget.TextView
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.widgets.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import standin.updates.UpdatesStandIn
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/** The main screen asks the version server (stand-in on updates.example, see src/test/resources/hosts) when it resumes. */
@RunWith(AppRunner::class)
class ClientVersionCheckerTest {

    private var server: UpdatesStandIn? = null

    @After
    fun tearDown() {
        // The server stops even after a failure, freeing port 443 for the next test.
        server?.stop()
    }

    /** starts the version server with [versions], resumes the main screen and returns it with the dialog it shows */
    private fun resumeMainScreen(versions: java.nio.file.Path): Pair<SlitteActivity, android.app.Dialog> {
        server = UpdatesStandIn(versions).start(443)
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdatesStandIn.trustingSslContext().socketFactory)
        // Providers start before the main screen is built and resumed.
        AppHost.startProviders()
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        // The check is not instant, so the test waits up to 10 s of looper time for a dialog with
        // a message view.
        assertTrue(AppHost.runUntil(10_000) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvChaynsDialogMessage) != null })
        return activity to ShadowDialog.getLatestDialog()
    }

    @Test
    fun versionBelowTheMinimumStopsTheAppAfterTheDialog() {
        val (activity, dialog) = resumeMainScreen(UpdatesStandIn.defaultVersions())

        // This is the form the app posted to the version server.
        val form = server!!.forms.first()
        assertEquals("Slitte", form["appname"])
        assertEquals("12345-67890", form["siteid"])
        assertEquals("Android", form["sysname"])
        assertEquals("Diese Version wird nicht mehr unterstützt. Bitte aktualisiere die App.",
                dialog.findViewById<TextView>(R.id.tvChaynsDialogMessage).text.toString())
        // The stop dialog cannot be cancelled; only its button ends it, and the button finishes
        // the main screen.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.llChaynsDialogNegative).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun versionBelowTheCurrentOneOnlyWarns() {
        val versions = Files.createTempFile("versions", ".json")
        // With minimumVersion 0 and currentVersion 5, the app is supported but outdated. The
        // &uuml; entity is shown decoded as ü.
        Files.write(versions, """{"Slitte":{"minimumVersion":0,"currentVersion":5,"stopText":"-","warningText":"Neue Version verf&uuml;gbar"}}""".toByteArray())
        val (activity, dialog) = resumeMainScreen(versions)

        assertEquals("Neue Version verfügbar", dialog.findViewById<TextView>(R.id.tvChaynsDialogMessage).text.toString())
        dialog.findViewById<View>(R.id.llChaynsDialogNegative).performClick()
        // The warning's button closes it and leaves the main screen running.
        assertFalse(activity.isFinishing)
    }
}
