package com.Renrivo.android.slitte

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.Renrivo.android.barcode.core.BarcodeUtils

/**
 * Shows the QR code of the text a page passed (INTENT_QR_CODE_DATA) full screen.
 */
class BarcodeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A square of the shorter screen side fits in either orientation; the size is kept at 1
        // pixel or more.
        val size = minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).coerceAtLeast(1)
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.WHITE)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Without the extra no image is set; the white screen still closes on a tap.
        imageView.setImageBitmap(intent.getStringExtra(INTENT_QR_CODE_DATA)?.let { BarcodeUtils.createQRCode(it, size, size) })
        imageView.setOnClickListener { finish() }
        setContentView(imageView)
    }

    companion object {
        const val INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA"
    }
}
