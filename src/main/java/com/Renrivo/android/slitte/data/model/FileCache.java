/*
 * Points to a file either by a content Uri or by a file path; each constructor sets one and leaves
 * the other null. Opening a stream and deleting both use the Uri first and the path only when
 * there is no Uri, going through the app's content resolver for Uris.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.utilities.logger.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileCache
{
  private final static String TAG = FileCache.class.getSimpleName();

  private final Uri uri;
  private final String filePath;
  private final String fileName;

  public FileCache(String fileName, Uri uri)
  {
    this.fileName = fileName;
    this.uri = uri;
    filePath = null;
  }

  public FileCache(String fileName, String filePath) {
    this.fileName = fileName;
    this.filePath = filePath;
    uri = null;
  }

  public Uri getUri()
  {
    return uri;
  }

  public String getFilePath()
  {
    return filePath;
  }


  public String getFileName()
  {
    return fileName;
  }

  public FileInputStream getScreenRecordFileStream() throws FileNotFoundException {
    // On the Uri branch, a null descriptor gives null, and content that cannot be opened throws
    // FileNotFoundException from the resolver.
    if(uri != null)
    {
      ContentResolver contentResolver = SlitteApp.Companion.getAppContext().getContentResolver();
      ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
      if (pfd == null) {
        return null;
      }
      FileDescriptor fd = pfd.getFileDescriptor();
      return new FileInputStream(fd);
    }

    if(filePath != null) {
      File file = new File(filePath);
      // A missing path gives null instead of throwing, so callers must check for null as well as
      // catch the exception.
      if (!file.exists()) {
        return null;
      }
      return new FileInputStream(file);
    }
    return null;
  }

  public void delete() {
    try {
      if (uri != null) {
        ContentResolver resolver = SlitteApp.Companion.getAppContext().getContentResolver();
        // A count of 0 or less means nothing was removed; this is only logged, not reported to the
        // caller.
        if (resolver.delete(uri, null, null) <= 0) {
          Log.w(TAG, "failed to delete file by URI");
        }
      }
      else if (filePath != null) {
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
          Log.w(TAG, "failed to delete file by path");
        }
      }
    }
    catch (Exception exc) {
      Log.w(TAG, exc, "failed to delete file");
    }
  }
}
