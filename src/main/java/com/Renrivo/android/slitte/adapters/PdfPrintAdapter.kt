/*
 * Prints an existing file at pathName by handing its bytes unchanged to the Android print
 * framework. Layout first honors cancellation, then reports a document whose page count is
 * unknown. Write streams the whole file into the destination descriptor without looking at the
 * requested page ranges, and reports all pages as written.
 */
package com.Renrivo.android.slitte.adapters

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class PdfPrintAdapter(private val pathName: String) : PrintDocumentAdapter() {
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, bundle: Bundle) {
        if (cancellationSignal != null && cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        val pdi = PrintDocumentInfo.Builder(" file name")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
        callback.onLayoutFinished(pdi, newAttributes == oldAttributes)
    }

    override fun onWrite(pageRanges: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
        try {
            // Both streams are closed by use even if the copy throws, and any exception, such as a
            // missing file, ends in onWriteFailed with its message.
            FileInputStream(File(pathName)).use { `in` ->
                FileOutputStream(destination.fileDescriptor).use { out ->
                    `in`.copyTo(out)
                }
            }
            // Cancellation is checked only after the full copy, so a job cancelled during the copy
            // still has its bytes written but is reported as cancelled.
            if (cancellationSignal != null && cancellationSignal.isCanceled) {
                callback.onWriteCancelled()
            } else {
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        }
    }
}
