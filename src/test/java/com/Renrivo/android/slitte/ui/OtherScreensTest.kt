package com.Renrivo.android.slitte.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.slitte.BarcodeActivity
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.ar.GalleryActivity
import com.Renrivo.android.slitte.ar.SceneActivity
import com.Renrivo.android.slitte.components.scrollgalleryview.ImageFragment
import com.Renrivo.android.slitte.components.scrollgalleryview.ScrollGalleryView
import com.Renrivo.android.slitte.components.scrollgalleryview.VideoFragment
import com.Renrivo.android.slitte.fragments.preference.SlitteAdvancedPreferenceFragment
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    private val activity: Activity = Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java).let { // as the merged manifest installs it
        Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IChaynsWebView::class.java)) { _, method, _ ->
        if (method.name == "getActivity") activity else null
    } as IChaynsWebView

    @Test
    fun imageSliderShowsThePagesPicturesFromTheChosenOne() {
        // raw images are data urls (base64 pictures)
        val pixel = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
        ChaynsUIActionFactory(webView).showImageViewer(1, arrayListOf(pixel, pixel, pixel), null)
        val intent = shadowOf(activity).nextStartedActivity
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java, intent).setup().get()

        val pager = slider.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrCodeScreenShowsTheCodeOfThePagesText() {
        ChaynsQRCodeFactory(webView).showQRCode("chayns.example/7")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BarcodeActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(BarcodeActivity::class.java, intent).setup().get()

        val bitmap = ((screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("chayns.example/7", text)
    }

    @Test
    fun developerOptionsSaveTheirSwitches() {
        val fragment: PreferenceFragment = SlitteAdvancedPreferenceFragment()
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertFalse(Preferences.getPreference(activity, "PREF_DARK_MODE_TEST", false))

        val darkMode = fragment.findPreference("PREF_DARK_MODE_TEST") as CheckBoxPreference
        darkMode.isChecked = true

        assertTrue(Preferences.getPreference(activity, "PREF_DARK_MODE_TEST", false))
    }

    @Test
    fun arGalleryShowsTheTakenMediaAndDeletesTheCurrentOne() {
        val photos = (1..2).map { File(activity.cacheDir, "ar_$it.jpeg").apply { writeBytes(ByteArray(10)) } }
        val intent = Intent(activity, GalleryActivity::class.java)
            .putStringArrayListExtra(GalleryActivity.INTENT_MEDIA_KEY, ArrayList(photos.map { Uri.fromFile(it).toString() }))
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup()
        val gallery = controller.get().findViewById<ScrollGalleryView>(R.id.scroll_gallery_view)
        val pager = gallery.getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)

        shadowOf(controller.get()).clickMenuItem(R.id.deleteMedia)

        assertFalse(photos[0].exists())
        assertEquals(1, pager.adapter!!.count)
    }

    @Test
    fun arGalleryRecreatedKeepsThePicturesAndVideosOfItsRestoredPages() {
        val media = listOf(File(activity.cacheDir, "ar_1.jpeg"), File(activity.cacheDir, "ar_2.mp4")).onEach { it.writeBytes(ByteArray(10)) }
        val intent = Intent(activity, GalleryActivity::class.java)
            .putStringArrayListExtra(GalleryActivity.INTENT_MEDIA_KEY, ArrayList(media.map { Uri.fromFile(it).toString() }))
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup()

        controller.recreate()

        val pages = controller.get().supportFragmentManager.fragments // the restored pages and the new pager's
        pages.filterIsInstance<ImageFragment>().forEach {
            assertEquals(Uri.fromFile(media[0]), it.mediaInfo?.loader?.uri)
            assertTrue(it.zoomEnabled)
        }
        pages.filterIsInstance<VideoFragment>().forEach {
            assertTrue(shadowOf(it.videoView).videoURIString.orEmpty().endsWith("ar_2.mp4"))
        }
    }

    @Test
    fun arSceneClosedByTheUserAnswersTheCallWithClosed() {
        val contract = SceneActivity.createLaunchContract()
        val intent = contract.createIntent(activity, Uri.parse("http://127.0.0.1:9/chair.glb"))
        val controller = Robolectric.buildActivity(SceneActivity::class.java, intent).setup()

        controller.get().onBackPressed()

        val result = contract.parseResult(shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        assertTrue(controller.get().isFinishing)
        assertEquals(-1, result.code)
    }
}
