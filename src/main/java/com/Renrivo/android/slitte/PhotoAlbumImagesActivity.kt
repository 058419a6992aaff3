/*
 * Shows one photo album's images in a grid. onCreate inflates the layout and colors it from
 * ColorManager. It then calls handleIntent, which reads the Album parcel, sets the action bar
 * title, shows or hides the description header, loads the album's images from DBAlbumsManager and
 * builds the AlbumImageAdapter. The adapter is attached to the grid only after handleIntent
 * returns, so that order must hold. While a web dialog is shown, a back press is posted as an
 * event instead of closing the screen.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slitte.adapters.AlbumImageAdapter
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class PhotoAlbumImagesActivity : BaseActivity() {

    private var m_gvPhotoGallery: GridView? = null
    private var m_aiaImagesAdapter: AlbumImageAdapter? = null
    private var m_album: Album? = null

    private var m_vInfoHeader: View? = null
    private var m_tvInfoHeader: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photoalbumimages)

        val layout = findViewById<View>(android.R.id.content)
        layout.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)

        m_gvPhotoGallery = findViewById<View>(R.id.gvPhotoAlbumGallery) as GridView
        m_vInfoHeader = findViewById(R.id.vAlbumInfoHeader)
        m_tvInfoHeader = m_vInfoHeader?.findViewById<View>(R.id.tvText) as? TextView
        // The layout must contain vAlbumInfoHeader with a TextView child tvText, or this line
        // throws.
        m_tvInfoHeader!!.setTextColor(ColorManager.getINSTANCE().bodyText)

        intent?.let {
            handleIntent(it)
        }

        // The adapter is null when the intent had no album extra, and then the grid stays without
        // data.
        m_aiaImagesAdapter?.let {
            m_gvPhotoGallery?.adapter = it
            m_gvPhotoGallery?.onItemClickListener = it
        }
    }

    override fun onResume() {
        Log.v(TAG, "onResume")

        super.onResume()
    }

    override fun onStart() {
        Log.v(TAG, "onStart")

        super.onStart()
    }

    override fun onStop() {
        Log.v(TAG, "onStop")

        super.onStop()
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy")

        m_aiaImagesAdapter = null

        super.onDestroy()
    }

    override fun onPause() {
        Log.v(TAG, "onPause")

        super.onPause()
    }


    private fun handleIntent(intent: Intent) {
        Log.v(TAG, "handleIntent")
        if (intent.hasExtra(INTENT_EXTRA_ALBUM_DATA)) {
            m_album = intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA)

            supportActionBar?.title = m_album?.name
            // A null or empty description hides both svAlbumsInfo and the header. Otherwise both
            // are shown with the text.
            if ( TextUtils.isEmpty(m_album?.description).not() ) {
                val svView = findViewById<View>(R.id.svAlbumsInfo)
                svView.visibility = View.VISIBLE
                m_vInfoHeader?.visibility = View.VISIBLE
                m_tvInfoHeader?.text = m_album?.description
            } else {
                val svView = findViewById<View>(R.id.svAlbumsInfo)
                svView.visibility = View.GONE
                m_vInfoHeader?.visibility = View.GONE
            }

            m_album?.let {
                // Images are loaded from the database by album id before the adapter is built,
                // replacing any images that came with the parcel.
                it.images = DBAlbumsManager.getInstance().getAlbumImages(it.id)
            }

            m_aiaImagesAdapter = AlbumImageAdapter(this, m_album)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")

        // Home triggers the same back handling, and the superclass result is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")

        val webDialog = WebDialog.instance
        // The visible web dialog receives the back press through EventBus, and the activity stays
        // open.
        if (webDialog != null && webDialog.isWebDialogIsShown) {
            val eScreenCapturedEvent = OnBackPressedEvent()
            EventBus.getInstance().post(eScreenCapturedEvent)
            return
        }

        finish()
    }


    companion object {

        val TAG = PhotoAlbumImagesActivity::class.java.name

        /**
         * Extra key under which callers must put the Album parcel.
         */
        const val INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA"
    }
}
