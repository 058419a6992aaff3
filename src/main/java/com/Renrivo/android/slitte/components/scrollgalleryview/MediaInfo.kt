package com.Renrivo.android.slitte.components.scrollgalleryview

import com.Renrivo.android.slitte.components.scrollgalleryview.loader.MediaLoader

/**
 * One picture or video of a ScrollGalleryView.
 */
class MediaInfo(val loader: MediaLoader?)
