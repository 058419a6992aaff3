package com.Renrivo.android.slitte.ar

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the AR screens, with the checks the pages' AR call makes before one opens.
 */
abstract class ArActivity : AppCompatActivity() {

    /** Answer of an AR screen: a negative code on error, else the urls of the uploaded media. */
    class ARActivityResult(val code: Int?, val urls: ArrayList<String>?)

    companion object {
        private const val ARCORE_PACKAGE = "com.google.ar.core"
        private val SUPPORTED_MODEL_TYPES = listOf("glb", "gltf", "sfb")

        @JvmStatic
        fun isFileSupported(uri: Uri): Boolean {
            // A uri with no path segment cannot be matched, so it counts as unsupported.
            val path = uri.lastPathSegment ?: return false
            // The extension check ignores case, e.g. "Chair.GLB" passes.
            return SUPPORTED_MODEL_TYPES.any { path.endsWith(".$it", true) }
        }

        /** Answers whether the device's camera can do AR. */
        @JvmStatic
        fun isARSupported(activity: Activity, callback: (Boolean) -> Unit) {
            // The callback runs at once on the caller's thread; nothing here waits.
            callback(activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR))
        }

        /** Whether the AR services the scene needs are installed. */
        @JvmStatic
        fun isARInstalled(activity: Activity): Boolean = try {
            // Only presence matters, hence flags 0; a missing package throws
            // NameNotFoundException.
            activity.packageManager.getPackageInfo(ARCORE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
