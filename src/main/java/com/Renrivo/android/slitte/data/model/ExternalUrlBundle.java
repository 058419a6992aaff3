/*
 * Keeps a copy of an intent bundle together with an external URL, and compares site id and URL
 * with another instance to detect changes. setUrl also writes the URL into the bundle when one is
 * held, so the bundle must be in place before the URL is set.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;
import android.os.Bundle;

import com.renrivo.utilities.logger.Log;

public class ExternalUrlBundle
{
  private static final String TAG = ExternalUrlBundle.class.getSimpleName();

  private Bundle bundle = null;
  private String url = null;

  /**
   * The bundle is set before the URL so that the new URL is written into the new bundle.
   */
  public void overrideWith(ExternalUrlBundle externalUrlBundle) {
    setBundle(externalUrlBundle.getBundle());
    setUrl(externalUrlBundle.getUrl());
  }

  public void setBundle(Bundle bundle) {
    try
    {
      if (null != bundle)
      {
        // Before Android O only putAll is available, which copies the top-level entries but shares
        // nested objects; deepCopy also copies nested bundles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          this.bundle = bundle.deepCopy();
        }
        else
        {
          this.bundle = new Bundle();
          this.bundle.putAll(bundle);
        }
      }
      else
      {
        this.bundle = null;
      }
    }
    catch (Exception exc)
    {
      Log.d(TAG, exc, "setBundle failed");
    }
  }

  private String getSiteId() {
    return null == bundle ? null : bundle.getString("INTENT_SITEID");
  }

  public Bundle getBundle() {
    return bundle;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
    if (null != bundle)
    {
      bundle.putString("INTENT_EXTRA_URL_EXTERN", url);
    }
  }

  public void reset() {
    bundle = null;
    url = null;
  }

  /**
   * Both null gives false; one null or different values give true. The site id is read from the
   * INTENT_SITEID extra.
   */
  public boolean siteIdChanged(ExternalUrlBundle externalUrlBundle) {
    String siteId1 = getSiteId();
    String siteId2 = externalUrlBundle.getSiteId();
    if (null == siteId1 && null == siteId2) {
      return false;
    }
    if (null == siteId1) {
      return true;
    }
    return !siteId1.equals(siteId2);
  }

  /**
   * Uses the same null rules as siteIdChanged, applied to the URLs.
   */
  public boolean urlChanged(ExternalUrlBundle externalUrlBundle) {
    String url1 = getUrl();
    String url2 = externalUrlBundle.getUrl();
    if (null == url1 && null == url2) {
      return false;
    }
    if (null == url1) {
      return true;
    }
    return !url1.equals(url2);
  }
}
