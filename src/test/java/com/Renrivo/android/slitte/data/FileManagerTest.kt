package com.Renrivo.android.slitte.data

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * 3000 bytes in a pattern that wraps past 127. For example, index 19 is 133 and is stored as
     * -123. A truncated or reordered copy fails the comparison.
     */
    private val image = ByteArray(3000) { (it * 7).toByte() }

    @Test
    fun downloadedUserImageIsStoredAndReadBack() {
        // as SlitteDataConnector.getUserImage stores it and ActionBarManager reads it
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg")
        assertFalse(FileManager.existsFile(path))

        assertTrue(FileManager.saveFile(path, BufferedInputStream(ByteArrayInputStream(image))))
        assertTrue(FileManager.existsFile(path))
        assertArrayEquals(image, File(path).readBytes())

        assertTrue(FileManager.deleteFile(path))
        assertFalse(FileManager.existsFile(path))
    }

    @Test
    fun webviewResourceSavedAsTempIsServedUnderItsIdAfterTheRename() {
        // ResourceService saves via getImagePath(WebviewResource) and renames via getAppPath paths;
        // ChaynsWebViewClient reads getAppPath + "/resources/webview/" + id
        val folder = FileManager.getAppPath(context) + "/resources/webview"
        assertTrue(FileManager.saveResource(FileManager.getImagePath(context, FileManager.eImageTypes.WebviewResource, "42_temp"), ByteArrayInputStream(image)))
        // Readers look a resource up only by its final id, so the file appears under "42" only
        // after the rename.
        assertTrue(FileManager.renameFile("$folder/42_temp", "$folder/42"))

        assertEquals(listOf("42"), FileManager.getFileNames(folder))
        // The path is built the same way ChaynsWebViewClient builds it, with the int id appended.
        assertArrayEquals(image, FileManager.getInputStream(FileManager.getAppPath(context) + "/resources/webview/" + 42)!!.readBytes())

        FileManager.deleteDirectory(folder)
        // Once the folder is deleted, the listing is null rather than empty, and a missing file
        // gives a null stream.
        assertNull(FileManager.getFileNames(folder))
        assertNull(FileManager.getInputStream("$folder/42"))
    }

    @Test
    fun brokenDownloadLeavesNoFileAndCameraFolderExists() {
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_title_video_temp.mp4")
        // Delivers 100 bytes of value 1, then throws, like a download that drops partway through.
        val failing = object : InputStream() {
            var sent = 0
            override fun read(): Int = if (sent++ < 100) 1 else throw IOException("connection lost")
        }
        assertFalse(FileManager.saveFile(path, failing))
        // A failed save must leave no file behind, not even the 100 bytes already read.
        assertFalse(FileManager.existsFile(path))

        // ChaynsDataFactory creates temp files in this folder right after asking for the camera path
        FileManager.getImagePath(context, FileManager.eImageTypes.CameraPicture, "cache.jpg")
        assertTrue(File.createTempFile("cache.jpg", null, File(FileManager.getAppPath(context) + "/images/cameratemp")).exists())
    }
}
