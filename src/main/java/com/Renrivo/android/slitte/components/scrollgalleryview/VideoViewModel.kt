/*
 * Holds two flags that start false and that VideoFragment observes: whether the video plays and
 * whether its controller is showing.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VideoViewModel : ViewModel() {
    private val isPlaying = MutableLiveData(false)
    private val areControlsVisible = MutableLiveData(false)

    fun isPlaying(): LiveData<Boolean> = isPlaying

    fun setIsPlaying(isPlaying: Boolean) {
        // Skipping unchanged values stops each 500 ms poll from re-notifying observers.
        if (isPlaying != this.isPlaying.value) {
            this.isPlaying.value = isPlaying
        }
    }

    fun areControlsVisible(): LiveData<Boolean> = areControlsVisible
    fun setAreControlsVisible(areVisible : Boolean) {
        areControlsVisible.value = areVisible
    }
}
