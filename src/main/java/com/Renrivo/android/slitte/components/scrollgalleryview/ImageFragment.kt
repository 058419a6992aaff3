package com.Renrivo.android.slitte.components.scrollgalleryview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.Renrivo.android.slidernine.SliderNineImageView
import com.Renrivo.android.slitte.components.scrollgalleryview.loader.PicassoDSL
import com.squareup.picasso.Picasso

/**
 * A picture page of the ScrollGalleryView, zoomable when the gallery allows it.
 */
class ImageFragment : Fragment() {

    var mediaInfo: MediaInfo? = null
    var zoomEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // a page the pager restores (e.g. after rotation) gets its picture and zoom back from its saved state
        savedInstanceState?.let {
            mediaInfo = it.getString(KEY_URI)?.let { uri -> PicassoDSL.image(uri) }
            zoomEnabled = it.getBoolean(KEY_ZOOM)
        }
        val imageView = SliderNineImageView(inflater.context)
        if (zoomEnabled) {
            imageView.setOnTouchListener { v, event -> imageView.onTouch(v, event) }
        }
        mediaInfo?.loader?.let { Picasso.get().load(it.uri).into(imageView) }
        return imageView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_URI, mediaInfo?.loader?.uri?.toString())
        outState.putBoolean(KEY_ZOOM, zoomEnabled)
    }

    companion object {
        private const val KEY_URI = "mediaUri"
        private const val KEY_ZOOM = "zoomEnabled"
    }
}
