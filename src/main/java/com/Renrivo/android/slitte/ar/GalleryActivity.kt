/*
 * Shows a swipeable gallery of the media URIs passed in the launching intent, with actions to
 * delete or share the item on screen. onCreate turns each URI string into a MediaInfo: names
 * ending in ".jpeg" become images, and the rest become videos that use an exported file URI. The
 * gallery view is built only when that list is not empty. mediaList, mediaInfoList and the gallery
 * pages stay aligned by index, so the gallery's current item selects the matching entry in each.
 * The delete path removes that index from all three.
 */
package com.Renrivo.android.slitte.ar

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import androidx.core.net.toUri

import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.components.scrollgalleryview.MediaInfo
import com.Renrivo.android.slitte.components.scrollgalleryview.ScrollGalleryView
import com.Renrivo.android.slitte.components.scrollgalleryview.builder.GallerySettings
import com.Renrivo.android.slitte.components.scrollgalleryview.loader.PicassoDSL
import com.renrivo.utilities.logger.Log

import java.io.File
import java.util.ArrayList

class GalleryActivity : AppCompatActivity() {

    companion object {
        private val TAG = GalleryActivity::class.java.name

        /**
         * Intent extra key; its value is read as a string ArrayList of media URIs.
         */
        const val INTENT_MEDIA_KEY = "media"
    }

    private lateinit var fileViewHelper: FileViewHelper

    /**
     * Null when the intent carries no such extra. It holds the original URI strings, so the
     * on-disk File can be recovered for delete and share.
     */
    private var mediaList: ArrayList<String>? = null
    private lateinit var mediaInfoList: ArrayList<MediaInfo>

    private lateinit var galleryView: ScrollGalleryView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar_gallery)
        supportActionBar?.run {
            this.setDisplayShowTitleEnabled(false)
            this.setDisplayHomeAsUpEnabled(true)
        }

        fileViewHelper = FileViewHelper(this)

        mediaList = intent.getStringArrayListExtra(INTENT_MEDIA_KEY)

        // Images are shown by their uri, videos through their exported file uri
        mediaInfoList = arrayListOf()
        mediaList?.forEach { file ->
            if (file.endsWith(".jpeg", true)) {
                mediaInfoList.add(PicassoDSL.image(uri = file))
            } else {
                mediaInfoList.add(PicassoDSL.video(file = getExportedFile(file), placeholderId = R.drawable.placeholder_video))
            }
        }

        // Returning here leaves galleryView uninitialized. That is why the delete and share
        // handlers check isInitialized before touching it.
        if (mediaInfoList.size == 0) {
            return
        }
        galleryView = ScrollGalleryView
            .from(findViewById(R.id.scroll_gallery_view))
            .settings(
                GallerySettings
                    .from(supportFragmentManager)
                    .thumbnailSize(200)
                    .enableZoom(true)
                    .build()
            )
            .add(mediaInfoList)
            .build()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_ar_gallery, menu)

        menu.findItem(R.id.deleteMedia).icon =
            IconDrawable(
                this,
                FAIconManager.getInstance(this).getFAIcon("fa-trash")
            ).colorRes(R.color.white).actionBarSize()
        menu.findItem(R.id.shareMedia).icon =
            IconDrawable(
                this,
                FAIconManager.getInstance(this).getFAIcon("fa-share-alt")
            ).colorRes(R.color.white).actionBarSize()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.deleteMedia -> {
                // With an empty gallery, the menu still consumes the tap but does nothing.
                if (::galleryView.isInitialized) deleteCurrentMediaFile()
                return true
            }
            R.id.shareMedia -> {
                if (::galleryView.isInitialized) shareCurrentMediaFile()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * @param uriString uri of the media; "file" uris are replaced by their exported file uri
     */
    private fun getExportedFile(uriString: String): String {
        // Only URIs whose string starts with "file" are exported through the helper. Any other
        // scheme is passed to the video loader unchanged.
        return if (uriString.startsWith("file")) {
            fileViewHelper.getExportedFileUri(Uri.parse(uriString).toFile()).toString()
        } else {
            uriString
        }
    }

    private fun getCurrentFile(): File? {
        // Maps the gallery's current page back to the original URI string and converts it to a
        // File.
        return mediaList?.get(galleryView.currentItem)?.toUri()?.toFile()
    }

    private fun deleteCurrentMediaFile() {
        getCurrentFile()?.let {
            if (it.exists()) {
                try {
                    // The return value of delete is ignored. The entry below is removed from the
                    // lists even if the file is missing or cannot be deleted.
                    it.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.w(TAG, e, "Unable to delete media file!")
                }
            }
        }

        // Both lists are trimmed at the current index before the view drops that page. Example:
        // with three items and page 1 showing, index 1 leaves both lists and then page 1 leaves
        // the view, leaving two. Deleting the last item closes the activity instead.
        mediaList?.removeAt(galleryView.currentItem)
        mediaInfoList.removeAt(galleryView.currentItem)
        if (mediaInfoList.size == 0) {
            finish()
        } else {
            galleryView.removeMedia(galleryView.currentItem)
        }
    }

    private fun shareCurrentMediaFile() {
        getCurrentFile()?.let {
            // The MIME type comes from the loader's isImage flag rather than the file name.
            val mimeType = if (mediaInfoList[galleryView.currentItem].loader?.isImage() == true) "image/jpeg" else "video/mp4"
            fileViewHelper.shareFile(it, mimeType)
        }
    }

}
