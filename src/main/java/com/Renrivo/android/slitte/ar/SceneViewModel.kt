/*
 * Holds scene UI state: the selected Nodes class, an external model URI persisted in preferences,
 * and a list of media files waiting to upload. uploadMedia sends the whole list through
 * MediaUploadHelper, reports progress in megabytes, appends returned URLs to uploadedMediaList and
 * shrinks the list to the files still remaining.
 */
package com.Renrivo.android.slitte.ar

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlin.reflect.KClass

class SceneViewModel(application: Application) : AndroidViewModel(application) {

    val selection = MutableLiveData<KClass<out Nodes>>(Link::class)
    val externalModelUri: MutableLiveData<String> = ExternalModelUriLiveData(application)

    val mediaList = MutableLiveData<ArrayList<File>>(arrayListOf())

    val uploadedMediaList: MutableList<String> = mutableListOf()

    fun addMedia(file: File) {
        add(mediaList, file)
    }

    fun getMedia(): LiveData<ArrayList<File>> = mediaList

    fun getMediaUris(): ArrayList<String>? = mediaList.value?.map { it.toURI().toString() } as ArrayList<String>?

    fun checkMediaExists() {
        // Drops files that no longer exist on disk.
        mediaList.value = mediaList.value?.filter { it.exists() } as ArrayList<File>
    }

    fun uploadMedia(onProgress: (Double, Double) -> Unit, onResult: (Int, Double) -> Unit) {
        // Requires mediaList to hold a value; sizes are converted to megabytes before reaching
        // onProgress.
        MediaUploadHelper.uploadMedia(mediaList.value!!,
                { currentSize, totalSize -> onProgress(MediaUploadHelper.convertToMB(currentSize),
                        MediaUploadHelper.convertToMB(totalSize)) },
                { uploadedUrls, remainingFiles ->
                    uploadedMediaList.addAll(uploadedUrls)
                    // Keeps only files reported as remaining, in their original order.
                    mediaList.postValue(mediaList.value?.filter { remainingFiles.contains(it) } as ArrayList<File>)
                    onResult(remainingFiles.size, MediaUploadHelper.getSizeInMegaBytes(remainingFiles)) })
    }

    /**
     * Zero when the list has no value.
     */
    fun mediaCount(): Int = mediaList.value?.size ?: 0

    fun mediaSize(): Double {
        val list = mediaList.value
        return if (list != null) {
            return MediaUploadHelper.getSizeInMegaBytes(list)
        } else 0.0
    }
}
