package com.Renrivo.android.slitte.qrgenerator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.Renrivo.android.barcode.core.BarcodeUtils
import com.Renrivo.android.helpers.QRCodeValueGenerator
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import java.io.File
import java.io.FileOutputStream

/**
 * The pseudo QR: the user's personal QR code with the user's name under it, kept as an image
 * file while the user is logged in.
 */
class QRGeneratorHelper {
    companion object {
        /**
         * The image is 400 wide and 460 high (SIZE + NAME_HEIGHT). The name sits in the 60 px
         * strip below the code.
         */
        private const val SIZE = 400
        private const val NAME_HEIGHT = 60
        private const val PSEUDO_QR_FILE = "pseudoqr.png"

        private fun getPseudoQRFile(): File? {
            val context = SlitteApp.appContext ?: return null
            return File(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, PSEUDO_QR_FILE))
        }

        @JvmStatic
        fun savePseudoQRWithUserName(userName: String) {
            val context = SlitteApp.appContext ?: return
            val qrValues = QRCodeValueGenerator()
            qrValues.LocationID = context.resources.getInteger(R.integer.locationid)
            qrValues.PersonID = Preferences.getPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", null)
            qrValues.Timestamp = System.currentTimeMillis()
            // Nothing is written without an app context or when the code cannot be created.
            val qrCode = BarcodeUtils.createQRCode(qrValues.encodeForAccount(), SIZE, SIZE) ?: return

            val pseudoQR = Bitmap.createBitmap(SIZE, SIZE + NAME_HEIGHT, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(pseudoQR)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(qrCode, 0f, 0f, null)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.BLACK
            // Text is 36 px (60 * 0.6), with its baseline at 442 (400 + 60 * 0.7) and centred at x
            // 200.
            paint.textSize = NAME_HEIGHT * 0.6f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(userName, SIZE / 2f, SIZE + NAME_HEIGHT * 0.7f, paint)

            val file = getPseudoQRFile() ?: return
            // Creates the image folder if it is missing. The PNG quality value has no effect,
            // since PNG is lossless.
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { pseudoQR.compress(Bitmap.CompressFormat.PNG, 100, it) }
            EventBus.getInstance().post(OnUserImageChanged(true, true))
        }

        @JvmStatic
        fun deletePseudoQR() {
            // Posts the change only if a file was really deleted.
            if (getPseudoQRFile()?.delete() == true) {
                EventBus.getInstance().post(OnUserImageChanged(true, true))
            }
        }
    }
}
