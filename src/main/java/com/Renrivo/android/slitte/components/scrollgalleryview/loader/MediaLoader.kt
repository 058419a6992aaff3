package com.Renrivo.android.slitte.components.scrollgalleryview.loader

import android.net.Uri

/**
 * Where a gallery item comes from: an image, or a video with its placeholder picture.
 */
class MediaLoader(val uri: Uri, private val image: Boolean, val placeholderId: Int = 0) {
    fun isImage(): Boolean = image
}
