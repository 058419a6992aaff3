package com.Renrivo.android.slitte.components.scrollgalleryview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.Renrivo.android.slidernine.SliderNineImageView
import com.squareup.picasso.Picasso

/**
 * A picture page of the ScrollGalleryView, zoomable when the gallery allows it.
 */
class ImageFragment : Fragment() {

    var mediaInfo: MediaInfo? = null
    var zoomEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = SliderNineImageView(inflater.context)
        if (zoomEnabled) {
            imageView.setOnTouchListener { v, event -> imageView.onTouch(v, event) }
        }
        mediaInfo?.loader?.let { Picasso.get().load(it.uri).into(imageView) }
        return imageView
    }
}
