/*
 * A single-method callback that reports whether a request was granted.
 */
package com.Renrivo.android.slitte.data.model;

public interface ICallback
{
  public void callback(final boolean granted);
}
