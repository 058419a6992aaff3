package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.widgets.R
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class NativeDialogAndQRCodeCallsTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // the page's web view, as far as the factories use it
    private val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IChaynsWebView::class.java)) { _, method, _ ->
        if (method.name == "getActivity") activity else null
    } as IChaynsWebView

    private fun dialog(json: String) = Gson().fromJson(json, ShowDialogCall.Dialog::class.java)

    @Test
    fun dialogAnswersWithTheChosenButtonOrCancel() {
        val answers = mutableListOf<ShowDialogCall.ButtonTypes>()
        val factory = ChaynsDialogFactory(webView)
        val call = dialog("""{"title":"Delete?","buttons":[{"text":"Yes","buttonType":1},{"text":"No","buttonType":0}]}""")

        factory.showDialog(call) { answers += it }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llChaynsDialogPositive).performClick()
        factory.showDialog(call) { answers += it }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llChaynsDialogNegative).performClick()
        factory.showDialog(call) { answers += it }
        ShadowDialog.getLatestDialog().cancel()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() // the cancel message is posted

        assertEquals(listOf(ShowDialogCall.ButtonTypes.POSITIVE, ShowDialogCall.ButtonTypes.NEGATIVE, ShowDialogCall.ButtonTypes.CANCEL), answers)
    }

    @Test
    fun inputDialogAnswersWithTheTypedText() {
        var answer: ShowInputDialogCall.DialogInputResponse? = null
        ChaynsDialogFactory(webView).showInputDialog(dialog("""{"title":"Name","buttons":[{"text":"OK","buttonType":1}]}""")) { answer = it }
        val shown = ShadowDialog.getLatestDialog()
        val decor = shown.window!!.decorView
        val field = findEditText(decor)!!
        // the field spans the dialog's content, not only its text
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(740, View.MeasureSpec.AT_MOST))
        decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        val content = field.parent as View
        assertTrue("${field.width} of ${content.width} px", field.width > 0 && field.width == content.width - content.paddingLeft - content.paddingRight)
        field.setText("Ada")
        shown.findViewById<View>(R.id.llChaynsDialogPositive).performClick()

        assertEquals("{\"buttonType\":1,\"text\":\"Ada\"}", Gson().toJson(answer))
    }

    @Test
    fun selectDialogAnswersWithTheSelectedItem() {
        var answer: ShowSelectDialogCall.ShowSelectDialogCallResponse? = null
        val items = arrayListOf(SelectDialogListItem(1, "Red", false), SelectDialogListItem(2, "Blue", false))
        ChaynsDialogFactory(webView).showSelectDialog(dialog("""{"title":"Color","buttons":[{"text":"OK","buttonType":1}]}"""), items) { answer = it }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val shown = ShadowDialog.getLatestDialog()
        val list = shown.findViewById<ListView>(R.id.lvChaynsSelectDialogListView)
        // a single-choice list answers with the tapped item
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)

        assertEquals(1, Gson().toJsonTree(answer).asJsonObject.get("buttonType").asInt)
        assertEquals("Blue", Gson().toJsonTree(answer).asJsonObject.getAsJsonArray("selection")[0].asJsonObject.get("m_value").asString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun generatedQRCodeDecodesBackToItsText() {
        var base64: String? = null
        ChaynsQRCodeFactory(webView).generateQRCode("https://chayns.example/42") { base64 = it }

        val png = Base64.decode(base64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("https://chayns.example/42", result.text)
    }

    @Test
    fun qrScanWithoutTheSlidingScannerOutsideTheMainScreenDoesNotCrash() {
        val sliding = SlitteApp.isEnableSlidingQrScanner!!
        SlitteApp.isEnableSlidingQrScanner = false
        try {
            var answer: QRScanCall.QRScanCallResponse? = null
            ChaynsQRCodeFactory(webView).scanQRCode(QRScanCall.CameraType.AUTO, { answer = it }, 1, false, false, false, null, null, false, false, false, null, null, null)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)) // the scan is started delayed
            assertNull(answer)
            assertNull(org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
        } finally {
            SlitteApp.isEnableSlidingQrScanner = sliding
        }
    }

    private fun findEditText(view: View): EditText? {
        if (view is EditText) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findEditText(view.getChildAt(i))?.let { return it }
        return null
    }
}
