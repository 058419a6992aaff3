/*
 * Plays a single video inside a gallery page. It inflates a layout holding a VideoView and a
 * centered play button, loads the URI from the media info, and starts playback once the player is
 * prepared. When the first frame renders, playback pauses at position 0 and a MediaController is
 * attached, which taps then show or hide. A view model keeps two flags, playing and
 * controls-visible: a polling runnable feeds the first and the controller's attach and detach
 * events feed the second. Observers combine both flags to toggle the play button and notify the
 * listener, and polling runs from onResume until onPause.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.IconTextView
import android.widget.MediaController
import android.widget.VideoView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.Renrivo.android.icons.IconManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.components.scrollgalleryview.loader.PicassoDSL

class VideoFragment : Fragment() {

    /**
     * Optional; every callback goes through a null-safe call, so without a listener the page still
     * toggles its own play button.
     */
    private var onVideoClickListener: ScrollGalleryView.OnVideoClickListener? = null
    private var mMediaInfo: MediaInfo? = null

    lateinit var mediaController: MediaController
    lateinit var videoView: VideoView
    lateinit var viewModel: VideoViewModel

    /**
     * Bound to the main looper, so the polling runnable reads and updates the views on the UI
     * thread.
     */
    val isRunningTester: Handler = Handler(Looper.getMainLooper())

    // Polls the video view every 500 ms and mirrors its playing state into the view model
    private val isRunningRunnable: Runnable by lazy{
        object : Runnable {
            override fun run() {
                viewModel.setIsPlaying(videoView.isPlaying)
                isRunningTester.postDelayed(this, 500)
            }
        }
    }

    fun setVideoClickListener(onVideoClickListener: ScrollGalleryView.OnVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener
    }

    fun setMediaInfo(mediaInfo: MediaInfo?) {
        mMediaInfo = mediaInfo
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so both flags are shared by the observers, the polling loop and
        // the controller listeners.
        viewModel = ViewModelProvider(this).get(VideoViewModel::class.java)
        val layout = inflater.inflate(R.layout.scrollgalleryview_video_fragment, container, false)
        videoView = layout.findViewById(R.id.videoView)
        val tvCenterPlayBtn = layout.findViewById<IconTextView>(R.id.ivPlayBtn)
        tvCenterPlayBtn.setText(IconManager.getINSTANCE().getFontAwesomeIcon("fa-play"))
        tvCenterPlayBtn.setOnClickListener(View.OnClickListener { videoView.start() })
        // The button reappears only when playing is false and controls-visible is already false;
        // if the controls flag was never set (null), neither branch runs and the button keeps its
        // state.
        viewModel.isPlaying().observe(viewLifecycleOwner, Observer { isPlaying: Boolean? ->
            if (isPlaying == true) {
                onVideoClickListener?.onControlsVisible()
                tvCenterPlayBtn.visibility = View.GONE
            } else if (viewModel.areControlsVisible().value == false) {
                tvCenterPlayBtn.visibility = View.VISIBLE
                onVideoClickListener?.onControlsHidden()
            }
        })
        // Mirrors the playing observer, so whichever flag changes last decides: controls shown
        // hide the button, and hiding them restores it only if the video is not playing.
        viewModel.areControlsVisible().observe(viewLifecycleOwner, Observer { areControlsVisible: Boolean? ->
            if (areControlsVisible == true) {
                onVideoClickListener?.onControlsVisible()
                tvCenterPlayBtn.visibility = View.GONE
            } else if (viewModel.isPlaying().value == false) {
                tvCenterPlayBtn.visibility = View.VISIBLE
                onVideoClickListener?.onControlsHidden()
            }
        })
        // Returns false for every info event, so other handling of these events is left to the
        // view.
        videoView.setOnInfoListener(MediaPlayer.OnInfoListener { mediaPlayer, i, i2 ->
            if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) { //Once rendering starts, pause and rewind to the first frame
                videoView.pause()
                videoView.seekTo(0)
                videoView.setMediaController(MediaController(videoView.context).also {
                    mediaController = it
                    mediaController.setAnchorView(it)
                    it.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            viewModel.setAreControlsVisible(true)
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            viewModel.setAreControlsVisible(false)
                        }
                    })
                })
            }
            // Re-registered on each info event; it consumes every touch, and taps are ignored
            // until the controller exists.
            videoView.setOnTouchListener(View.OnTouchListener { v: View?, event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_UP && ::mediaController.isInitialized) {
                    if (mediaController.isShowing) {
                        mediaController.hide()
                    } else {
                        mediaController.show()
                    }
                }
                true
            })
            false
        })
        // Autostarts on prepare so rendering begins, which triggers the pause on the first frame.
        videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { videoView.start() })
        // a page the pager restores (e.g. after rotation) gets its video back from its saved state
        savedInstanceState?.getString(KEY_URI)?.let { mMediaInfo = PicassoDSL.video(it, 0) }
        // Without media info set beforehand or restored, the URI passed on is null.
        val videoUri = mMediaInfo?.loader?.uri
        videoView.setVideoURI(videoUri)
        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when there is no media info, so restoring skips the reload.
        outState.putString(KEY_URI, mMediaInfo?.loader?.uri?.toString())
    }

    override fun onResume() {
        super.onResume()
        // The first poll runs after 500 ms, and the runnable then reposts itself.
        isRunningTester.postDelayed(isRunningRunnable, 500)
    }

    override fun onPause() {
        super.onPause()
        // A null token clears every pending post on this handler, ending the polling loop.
        isRunningTester.removeCallbacksAndMessages(null)
        if (::mediaController.isInitialized) {
            mediaController.hide()
        }
        videoView.pause()
    }

    companion object {
        /**
         * Shared by the save and restore paths, so both read and write the same entry.
         */
        private const val KEY_URI = "mediaUri"
    }
}
