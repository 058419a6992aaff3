/*
 * Lets a caller ask whether the controls are shown, toggle the toolbar, and request storage
 * permission, with the result passed to an ICallback.
 */
package com.Renrivo.android.slitte.data.model;

public interface IVisibilityCallback {
  public boolean areControlsShown();
  public void toggleToolbar();
  public void requestStoragePermission(ICallback callback);
}
