/*
 * Callback interface that reports a save outcome as an integer status.
 */
package com.Renrivo.android.slitte.data.model;

public interface SaveStatusCallback {
    void callback(int status);
}
