package com.Renrivo.android.slitte

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video a page passed (INTENT_EXTRA_URL) full screen; closes when it ends.
 */
class FullScreenVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val videoView = VideoView(this)
        // The controller is anchored to the video view, so its controls show over the video.
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setOnCompletionListener { finish() }
        setContentView(videoView)
        // Without the extra no video source is set.
        intent.getStringExtra(INTENT_EXTRA_URL)?.let { videoView.setVideoURI(Uri.parse(it)) }
        videoView.start()
    }

    companion object {
        const val INTENT_EXTRA_URL = "INTENT_EXTRA_URL"
    }
}
