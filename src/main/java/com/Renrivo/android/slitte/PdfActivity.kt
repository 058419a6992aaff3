/*
 * Shows a PDF in an activity: it downloads the file named by the launching intent, renders it with
 * the PDFView library, and lets the user share or print it from the action bar. onCreate works out
 * dark mode first, then styles the action bar and status bar, then starts the download. When the
 * download callback returns a URI string, it stores that string and sets downloadSucceed, which
 * the share and print menu items need before they act. Listener callbacks from the viewer update
 * the current page and log the bookmark tree once loading completes.
 */
package com.Renrivo.android.slitte

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.slitte.adapters.PdfPrintAdapter
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.shockwave.pdfium.PdfDocument
import com.renrivo.utilities.logger.Log

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.min

class PdfActivity : AppCompatActivity(), OnPageErrorListener, OnLoadCompleteListener, OnPageChangeListener {

    /**
     * Decided once in onCreate; it drives the action bar, status bar and menu icon colors.
     */
    private var isDarkMode: Boolean = false
    private var pdfView: PDFView? = null
    private var pdfFileName = ""
    /**
     * The URI string from the download callback; printing and sharing both read it, so it stays
     * empty until a download succeeds.
     */
    private var pdfFileUri = ""
    /**
     * Share and print are ignored while this is false, including while the download is still
     * running.
     */
    private var downloadSucceed = false
    /**
     * Updated by onPageChanged; nothing shown in this class reads it back.
     */
    private var pageNumber = 0
    private lateinit var fileViewHelper: FileViewHelper

    companion object {
        private val TAG = PdfActivity::class.java.name

        /**
         * Intent extra keys that the launching code must set; a missing file name becomes "" and
         * leaves an empty title.
         */
        const val INTENT_FILE_URL = "INTENT_FILE_URL"
        const val INTENT_FILE_NAME = "INTENT_FILE_NAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        initAndroid5()

        // The location color mode from SlitteActivity wins when it is DARK; otherwise the app-wide
        // dark mode setting decides.
        isDarkMode = if(SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) {
            true
        } else {
            SlitteApp.isDarkModeOn(this)
        }

        val data = intent
        val fileURL = data.getStringExtra(INTENT_FILE_URL)
        fileViewHelper = FileViewHelper(this, null)
        val fileName = data.getStringExtra(INTENT_FILE_NAME) ?: ""
        // Only the base name is kept for the title, so "report.pdf" is shown as "report".
        pdfFileName = File(fileName).nameWithoutExtension

        // This must come after pdfFileName is set, because handleSupportActionBar builds the title
        // from it.
        handleSupportActionBar(isDarkMode)
        handleStatusBar(isDarkMode)

        // The view is looked up before the download starts because the callback dereferences it
        // with !! inside displayFromUri.
        pdfView = findViewById(R.id.pdfView)
        fileViewHelper.downloadFile(
            fileURL,
            fileName,
            "application/pdf",
            object : Callback<String?> {
                override fun callback(data: String?) {
                    // A null result means the download failed; the viewer then stays empty and the
                    // share and print items do nothing.
                    if (data != null) {
                        downloadSucceed = true
                        val pdfUri = Uri.parse(data)
                        pdfFileUri = data
                        displayFromUri(pdfUri)
                    } else {
                        downloadSucceed = false
                    }
                }
            },
            true
        )
    }

    private fun displayFromUri(uri: Uri) {
        // Opens the document at the first page and registers this activity for page changes, load
        // completion and per-page errors. Pages are 10 units apart and a scroll handle is shown
        // for dragging through pages.
        pdfView!!.fromUri(uri)
            .defaultPage(0)
            .onPageChange(this)
            .enableAnnotationRendering(true)
            .onLoad(this)
            .scrollHandle(DefaultScrollHandle(this))
            .spacing(10)
            .onPageError(this)
            .load()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_pdf, menu)
        if (menu != null) {
            // Every inflated icon is tinted: white in dark mode, otherwise the app's default
            // scheme color.
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (isDarkMode) {
                    setDrawableColor(item.icon, Color.WHITE)
                } else {
                    setDrawableColor(item.icon, SlitteApp.getDefaultColorSchemeColor())
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Any other item id falls through, but the method still returns true and reports the
        // selection as handled.
        when(id) {
            android.R.id.home -> onBackPressed()
            R.id.shareFile -> if(downloadSucceed) fireShareIntent()
            R.id.printFile -> if (downloadSucceed) {
                printFile()
            }
        }
        return true
    }

    private fun printFile() {
        try {
            // The adapter reads from the stored URI string, so this needs a finished download; any
            // failure here is only logged.
            val printManager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
            // Create a print document adapter instance
            val printAdapter = PdfPrintAdapter(pdfFileUri)
            // Start a print job and pass in the print document adapter
            //  and a print job name
            printManager.print("Document", printAdapter,
                PrintAttributes.Builder().build())
        } catch (e: Exception) {
            Log.e(TAG, e)
        }
    }

    private fun fireShareIntent() {
        val sInt: Intent = Intent(Intent.ACTION_SEND)
        val shareIntent: Intent = Intent.createChooser(sInt, "Share File")
        // Finds the activities that can handle the chooser intent and grants each one read and
        // write access to the downloaded URI before sharing.
        val activities: List<ResolveInfo> = packageManager.queryIntentActivities(shareIntent, 0x00010000)
        pdfFileUri?.let {
            val pdfUri = Uri.parse(it)
            for (resolveInfo in activities) {
                grantUriPermission(resolveInfo.activityInfo.packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The URI's path is turned into a File for the helper; a URI without a path shares
            // nothing.
            pdfUri.path?.let { path ->
                val currentFile = File(path)
                fileViewHelper.shareFile(currentFile, "application/pdf")
            }
        }
    }

    override fun onPageError(page: Int, t: Throwable?) {
        Log.e(TAG, "Cannot load page $page")
    }

    override fun loadComplete(nbPages: Int) {
        // The load only begins through displayFromUri, so pdfView has already been assigned here.
        printBookmarksTree(this.pdfView!!.tableOfContents, "-")
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        this.pageNumber = page
    }

    /**
     * Walks the bookmarks depth first and logs each one with its page index. Each nesting level
     * adds one dash to the prefix, so a top-level entry logs as "- Intro, p 0" and its child as
     * "-- Part, p 2".
     */
    private fun printBookmarksTree(
        tree: List<PdfDocument.Bookmark>, sep: String) {

        for (b in tree) {
            Log.e(TAG, String.format("%s %s, p %d",
                sep, b.title, b.pageIdx)
            )

            if (b.hasChildren()) {
                val children = b.children
                printBookmarksTree(children, "$sep-")
            }
        }
    }

    private fun initAndroid5() {
        // Runs only below API 23; newer versions return at once and keep the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return

        val llFragmentContainer = findViewById<LinearLayout>(R.id.llFragmentContainer)

        var statusBarHeight = SlitteApp.getStatusBarHeight()
        var actionBarHeight = 0
        val tv = TypedValue()

        // A translucent status bar lets content draw underneath it, so the container below gets
        // top padding to keep it clear.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // When the theme defines an action bar size, that height is added too: for example, a 24
        // px status bar plus a 56 px action bar gives 80 px of top padding.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data,
                resources.displayMetrics
            )
            statusBarHeight += actionBarHeight
        }

        llFragmentContainer?.setPadding(0, statusBarHeight, 0, 0)
    }

    private fun handleSupportActionBar(app_switch: Boolean) {
        if (supportActionBar == null) return

        // Outside the chayns app only the toolbar color is applied, and the method returns before
        // the title and back arrow are styled.
        if(!SlitteApp.isChaynsApp()){
            supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            return
        } else {
            if (app_switch)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            this, R.color.custom_bootom_nav_bar_background_dark_mode
                        )
                    )
                )
            else
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            this, R.color.custom_bootom_nav_bar_background_light_mode
                        )
                    )
                )
        }

        val back_arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        val title = pdfFileName
        val titleSpannable: Spannable = SpannableString(title)

        // Inside the chayns app the title and back arrow use the scheme color in light mode and
        // white in dark mode.
        if(SlitteApp.isChaynsApp() && !app_switch){
            titleSpannable.setSpan(
                ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()), 0, titleSpannable.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            setDrawableColor(back_arrow, SlitteApp.getDefaultColorSchemeColor())
        } else if(SlitteApp.isChaynsApp() && app_switch){
            titleSpannable.setSpan(
                ForegroundColorSpan(Color.WHITE), 0, titleSpannable.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            setDrawableColor(back_arrow, Color.WHITE)
        } else {
            titleSpannable.setSpan(
                ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon),
                0, titleSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            back_arrow?.setColorFilter(ColorManager.getINSTANCE().menuActiveIcon, PorterDuff.Mode.SRC_ATOP)
            setDrawableColor(back_arrow, ColorManager.getINSTANCE().menuActiveIcon)
        }
        // Whatever the color, the title is always set to 22 dp sans-serif across its whole length.
        titleSpannable.setSpan(
            AbsoluteSizeSpan(22, true), 0, titleSpannable.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        titleSpannable.setSpan(
            TypefaceSpan("sans-serif"), 0, titleSpannable.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        supportActionBar?.setHomeAsUpIndicator(back_arrow)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = titleSpannable
    }

    private fun setDrawableColor(drawable: Drawable?, color: Int) {
        // API 29 and above take a BlendModeColorFilter; older versions use the PorterDuff
        // overload. Both tint with SRC_ATOP, so only the icon's opaque pixels are colored. A null
        // drawable is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.let { drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP) }
        } else {
            drawable?.let { drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
        }
    }

    private fun handleStatusBar(app_switch: Boolean){
        // The status bar follows the same rule as the action bar: light or dark chayns colors
        // inside the chayns app, otherwise the ColorManager toolbar color.
        if(SlitteApp.isChaynsApp() && !app_switch){
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode))
        } else if(SlitteApp.isChaynsApp() && app_switch) {
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode))
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        // The status bar text color is switched using the same dark flag.
        SlitteApp.setStatusBarTextColor(this, app_switch)
    }

    private fun getFileNameFromURL(url: String?): String {
        if (url == null) {
            return ""
        }
        try {
            val resource = URL(url)
            val host: String = resource.host
            if (host.isNotEmpty() && url.endsWith(host)) {
                // handle ...example.com
                return ""
            }
        } catch (e: MalformedURLException) {
            return ""
        }

        // Taking the last '/' plus one means a URL ending in '/' gives an empty name.
        val startIndex = url.lastIndexOf('/') + 1
        val length = url.length

        // find end index for ?
        var lastQMPos = url.lastIndexOf('?')
        if (lastQMPos == -1) {
            lastQMPos = length
        }
        // find end index for #
        var lastHashPos = url.lastIndexOf('#')
        if (lastHashPos == -1) {
            lastHashPos = length
        }

        // calculate the end index
        val endIndex = min(lastQMPos, lastHashPos)
        return url.substring(startIndex, endIndex)
    }
}
