package com.Renrivo.android.slitte.components.scrollgalleryview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.slitte.components.scrollgalleryview.builder.GallerySettings
import com.squareup.picasso.Picasso

/**
 * Pages through pictures and videos, with a strip of thumbnails under them to jump to an item.
 */
class ScrollGalleryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnVideoClickListener {
        fun onControlsVisible()
        fun onControlsHidden()
    }

    private val viewPager = ViewPager(context)
    private val thumbnails = LinearLayout(context)
    private val thumbnailStrip = HorizontalScrollView(context)
    private val mediaInfos = arrayListOf<MediaInfo>()
    private var settings: GallerySettings? = null

    val currentItem: Int
        get() = viewPager.currentItem

    init {
        orientation = VERTICAL
        viewPager.id = View.generateViewId()
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        thumbnailStrip.addView(thumbnails)
        addView(thumbnailStrip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun removeMedia(position: Int) {
        if (position !in mediaInfos.indices) return
        mediaInfos.removeAt(position)
        thumbnails.removeViewAt(position)
        viewPager.adapter?.notifyDataSetChanged()
    }

    private fun addThumbnail(mediaInfo: MediaInfo) {
        val size = settings?.thumbnailSize ?: 100
        val thumbnail = ImageView(context)
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        thumbnail.setOnClickListener { viewPager.currentItem = thumbnails.indexOfChild(it) }
        thumbnails.addView(thumbnail, LayoutParams(size, size))
        val loader = mediaInfo.loader ?: return
        if (loader.isImage()) {
            Picasso.get().load(loader.uri).resize(size, size).centerCrop().into(thumbnail)
        } else if (loader.placeholderId != 0) {
            thumbnail.setImageResource(loader.placeholderId)
        }
    }

    private inner class MediaPagerAdapter(settings: GallerySettings) :
        FragmentStatePagerAdapter(settings.fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val zoomEnabled = settings.isZoomEnabled

        override fun getCount(): Int = mediaInfos.size

        override fun getItem(position: Int): Fragment {
            val mediaInfo = mediaInfos[position]
            return if (mediaInfo.loader?.isImage() != false) {
                ImageFragment().also {
                    it.mediaInfo = mediaInfo
                    it.zoomEnabled = zoomEnabled
                }
            } else {
                VideoFragment().also { it.setMediaInfo(mediaInfo) }
            }
        }

        override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE
    }

    class Builder internal constructor(private val galleryView: ScrollGalleryView) {
        private val media = arrayListOf<MediaInfo>()

        fun settings(settings: GallerySettings): Builder = apply { galleryView.settings = settings }

        fun add(mediaInfos: List<MediaInfo>): Builder = apply { media.addAll(mediaInfos) }

        fun build(): ScrollGalleryView {
            val settings = galleryView.settings ?: throw IllegalStateException("settings are missing")
            galleryView.mediaInfos.addAll(media)
            media.forEach { galleryView.addThumbnail(it) }
            galleryView.viewPager.adapter = galleryView.MediaPagerAdapter(settings)
            return galleryView
        }
    }

    companion object {
        @JvmStatic
        fun from(galleryView: ScrollGalleryView): Builder = Builder(galleryView)
    }
}
