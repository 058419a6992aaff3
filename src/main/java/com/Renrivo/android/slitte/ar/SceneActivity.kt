package com.Renrivo.android.slitte.ar

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.FileOutputStream

/**
 * The AR scene of a page's model: loads the model, takes photos of the scene, shows them in the
 * gallery and uploads them; answers with the urls of the uploaded photos.
 */
class SceneActivity : ArActivity() {

    companion object {
        private const val EXTRA_CODE = "EXTRA_CODE"
        private const val EXTRA_MEDIA_URLS = "EXTRA_MEDIA_URLS"
        private const val CODE_CLOSED = -1
        private const val CODE_MODEL_FAILED = -2

        @JvmStatic
        fun createLaunchContract(): ActivityResultContract<Uri, ARActivityResult> = object : ActivityResultContract<Uri, ARActivityResult>() {
            override fun createIntent(context: Context, input: Uri): Intent = Intent(context, SceneActivity::class.java).setData(input)

            // A missing intent or code is read as the screen being closed (-1).
            override fun parseResult(resultCode: Int, intent: Intent?): ARActivityResult =
                ARActivityResult(intent?.getIntExtra(EXTRA_CODE, CODE_CLOSED) ?: CODE_CLOSED, intent?.getStringArrayListExtra(EXTRA_MEDIA_URLS))
        }
    }

    private lateinit var viewModel: SceneViewModel
    private lateinit var tvStatus: TextView
    private lateinit var tvProgress: TextView
    private lateinit var ivUploadProgressBar: ImageView
    private var node: Nodes? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[SceneViewModel::class.java]
        // Without a model uri the screen ends with the model failure code before any view is
        // built.
        val modelUri = intent.data ?: return finishWith(CODE_MODEL_FAILED, null)
        viewModel.externalModelUri.value = modelUri.toString()

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        tvStatus = TextView(this).apply { setTextColor(Color.WHITE) }
        root.addView(tvStatus, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val controls = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val btGallery = Button(this).apply { text = "\u25A6"; setOnClickListener { openGallery() } }
        val btCapture = IOSCameraButton(this).apply { setScreenshotListener { takePhoto() } }
        val btDone = Button(this).apply { text = "\u2713"; setOnClickListener { uploadAndFinish() } }
        controls.addView(btGallery)
        // The capture button is a fixed 200 x 200 px.
        controls.addView(btCapture, LinearLayout.LayoutParams(200, 200))
        controls.addView(btDone)
        root.addView(controls, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        tvProgress = TextView(this).apply { setTextColor(Color.WHITE) }
        // The bar starts at zero width and grows through scaleX as bytes are uploaded.
        ivUploadProgressBar = ImageView(this).apply { setBackgroundColor(Color.WHITE); scaleX = 0f }
        root.addView(ivUploadProgressBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8, Gravity.TOP))
        root.addView(tvProgress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        setContentView(root)

        // Each callback posts to the UI thread because it touches views.
        Link.prepare(this, modelUri,
            onStartDownload = { runOnUiThread { tvStatus.text = "0 %" } },
            onProgressDownload = { progress -> runOnUiThread { tvStatus.text = "$progress %" } },
            onFinishDownload = {
                runOnUiThread {
                    // A finished download does not mean success; the model is placed only when
                    // Link reports it prepared, else the screen ends with -2.
                    if (Link.isPrepared()) {
                        node = Link(this, modelUri, Coordinator(), Settings())
                        tvStatus.visibility = View.GONE
                    } else {
                        finishWith(CODE_MODEL_FAILED, null)
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The captured media is checked again each time the screen comes back to the front, e.g.
        // from the gallery.
        viewModel.checkMediaExists()
    }

    private fun takePhoto() {
        val view = window.decorView
        // Before layout the window has no size, and createBitmap throws on a zero width or height.
        if (view.width == 0 || view.height == 0) return
        // A full-screen ARGB_8888 copy takes 4 bytes per pixel, about 10 MB at 1080 x 2400.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(cacheDir, "ar_${System.currentTimeMillis()}.jpeg")
        // JPEG at quality 90; use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        viewModel.addMedia(file)
    }

    private fun openGallery() {
        val media = viewModel.getMediaUris() ?: return
        // The gallery opens only when there is something to show.
        if (media.isEmpty()) return
        startActivity(Intent(this, GalleryActivity::class.java).putStringArrayListExtra(GalleryActivity.INTENT_MEDIA_KEY, media))
    }

    private fun uploadAndFinish() {
        // With nothing captured the screen ends as a success with an empty url list and no upload.
        if (viewModel.mediaCount() == 0) return finishWith(0, arrayListOf())
        viewModel.uploadMedia(SceneActivityShowProgressDialogClosure(this, ivUploadProgressBar, tvProgress, "%.1f / %.1f MB")) { remaining, size ->
            runOnUiThread {
                // Only a complete upload returns the urls; otherwise OK runs this method again and
                // cancel keeps the screen open.
                if (remaining == 0) {
                    finishWith(0, ArrayList(viewModel.uploadedMediaList))
                } else {
                    val builder = AlertDialog.Builder(this)
                        .setMessage(String.format("%d (%.1f MB) ?", remaining, size))
                        .setPositiveButton(android.R.string.ok) { _, _ -> uploadAndFinish() }
                        .setNegativeButton(android.R.string.cancel, null)
                    runOnUiThread(SceneActivityShowRetryDialogClosure3x1(builder))
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back reports the closed code (-1) so the caller still gets a result with a code.
        finishWith(CODE_CLOSED, null)
    }

    private fun finishWith(code: Int, urls: ArrayList<String>?) {
        // Negative codes become RESULT_CANCELED and the rest RESULT_OK; the code also travels as
        // an extra, which parseResult reads whatever the result code.
        setResult(if (code < 0) RESULT_CANCELED else RESULT_OK, Intent().putExtra(EXTRA_CODE, code).putStringArrayListExtra(EXTRA_MEDIA_URLS, urls))
        finish()
    }
}
