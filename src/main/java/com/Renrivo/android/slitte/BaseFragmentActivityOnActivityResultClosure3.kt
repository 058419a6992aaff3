/*
 * Handles an image pick or camera result by finding a local file path and uploading it to the
 * activity's file upload server. With no intent data it uses the cached camera picture. Otherwise
 * it queries the media store for the selected URI: gallery3d and Google Photos content is saved to
 * a cached PNG through getBitmap, and other media is read from the DATA column after a storage
 * permission check. The possible outcomes are a sendFile call or an OnFileUploadResultEvent post
 * on the EventBus, and the event is also posted on any exception.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils

import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus

internal class BaseFragmentActivityOnActivityResultClosure3(private val activity: BaseFragmentActivity, private val intent: Intent?) : Runnable {
    override fun run() {
        try {
            var picturePath: String? = null
            var selectedImage: Uri? = null
            // A null intent or missing data is treated as a camera capture, so the path of
            // cache.jpg in the CameraPicture folder is used.
            if (intent == null || intent.data == null) {
                picturePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.jpg")
            } else {
                selectedImage = intent.data

                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)

                val contentResolver = activity.contentResolver
                var cursor = contentResolver.query(
                        selectedImage!!, filePathColumn, null,
                        null, null)

                var galleryImage = selectedImage
                if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider") || selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                    // Gallery3d provider URIs are mapped to the Google gallery3d authority
                    galleryImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                }

                if (cursor != null) {
                    cursor.moveToFirst()
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])

                    if (galleryImage.toString().startsWith("content://com.google.android.gallery3d") ||
                            galleryImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                        // Comes from google photos

                        // checks if the column exists
                        val displayNameIndex = cursor.getColumnIndex(filePathColumn[1])
                        // If the display name column is missing, picturePath stays null and the
                        // shared code below falls back to resolving selectedImage with
                        // FileManager.getPath.
                        if (displayNameIndex != -1) {
                            val path = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                            picturePath = activity.getBitmap(path, galleryImage)
                        }

                    } else {
                        // For ordinary media URIs the DATA column holds a file path. It may be
                        // null or empty, and the callback then falls back to getPath.
                        picturePath = cursor.getString(columnIndex)
                        cursor.close()

                        // The upload waits for the storage permission result, so this branch
                        // returns early instead of reaching the shared upload code. A denied
                        // permission posts an empty result event.
                        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.STORAGE, object : IValueCallback<Boolean> {
                            override fun callback(value: Boolean) {
                                if (value) {
                                    if (!TextUtils.isEmpty(picturePath)) {
                                        SlitteDataConnector().sendFile(picturePath, activity.activityResult?.fileUploadServer)
                                    } else if (selectedImage != null) {
                                        val path = FileManager.getPath(SlitteApp.appContext, selectedImage)
                                        SlitteDataConnector().sendFile(path, activity.activityResult?.fileUploadServer)
                                    } else {
                                        EventBus.getInstance().post(OnFileUploadResultEvent())
                                    }
                                } else {
                                    EventBus.getInstance().post(OnFileUploadResultEvent())
                                }
                            }
                        })

                        return
                    }
                } else {
                    // Some pictures has no file but an uri - then we save the bitmap and use its file

                    if (galleryImage != null && galleryImage.toString().isNotEmpty()) {
                        val path = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                        // A URI with no cursor is also saved through getBitmap into the cached
                        // PNG.
                        picturePath = activity.getBitmap(path, galleryImage)
                    }
                }
            }

            // Shared upload for the camera, Google Photos and no-cursor branches: a non-empty path
            // is sent, otherwise the selected URI is resolved to a path, otherwise an empty result
            // event is posted so listeners are still notified.
            if (!TextUtils.isEmpty(picturePath)) {
                SlitteDataConnector().sendFile(picturePath, activity.activityResult?.fileUploadServer)
            } else if (selectedImage != null) {
                val path = FileManager.getPath(SlitteApp.appContext, selectedImage)
                SlitteDataConnector().sendFile(path, activity.activityResult?.fileUploadServer)
            } else
                EventBus.getInstance().post(OnFileUploadResultEvent())

        } catch (e: Exception) {
            // Any failure, such as an error from the query, getBitmap or sendFile, still posts the
            // result event.
            e.printStackTrace()
            EventBus.getInstance().post(OnFileUploadResultEvent())
        }
    }
}
