package com.Renrivo.android.slitte.ar

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import java.io.File

/** File named [name] in the app's cache folder. */
fun cacheFileNamed(context: Context, name: String): File = File(context.cacheDir, name)

/** Last path segment of the uri (the model's file name). */
fun Uri.getFileName(): String = lastPathSegment ?: "model"

/** Adds [item] to the list the live data holds and publishes the list. */
fun <T> add(liveData: MutableLiveData<ArrayList<T>>, item: T) {
    // The list is changed in place and then set again so observers are notified; a null value
    // starts a new list.
    liveData.value = (liveData.value ?: arrayListOf()).apply { add(item) }
}
