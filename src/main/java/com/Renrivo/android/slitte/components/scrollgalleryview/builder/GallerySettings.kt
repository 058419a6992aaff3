package com.Renrivo.android.slitte.components.scrollgalleryview.builder

import androidx.fragment.app.FragmentManager

/**
 * How a ScrollGalleryView shows its items: the fragment manager of its pages, the size of the
 * thumbnails (px) and whether pictures can be zoomed.
 */
class GallerySettings private constructor(val fragmentManager: FragmentManager, val thumbnailSize: Int, val isZoomEnabled: Boolean) {

    class Builder internal constructor(private val fragmentManager: FragmentManager) {
        private var thumbnailSize = 100
        private var zoomEnabled = false

        fun thumbnailSize(size: Int): Builder = apply { thumbnailSize = size }

        fun enableZoom(enabled: Boolean): Builder = apply { zoomEnabled = enabled }

        fun build(): GallerySettings = GallerySettings(fragmentManager, thumbnailSize, zoomEnabled)
    }

    companion object {
        @JvmStatic
        fun from(fragmentManager: FragmentManager): Builder = Builder(fragmentManager)
    }
}
