package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import android.net.Uri
import com.Renrivo.android.slitte.components.scrollgalleryview.MediaInfo

/**
 * Gallery items whose pictures Picasso loads.
 */
object PicassoDSL {
    fun image(uri: String): MediaInfo = MediaInfo(MediaLoader(Uri.parse(uri), true))

    fun video(file: String, placeholderId: Int): MediaInfo = MediaInfo(MediaLoader(Uri.parse(file), false, placeholderId))
}
