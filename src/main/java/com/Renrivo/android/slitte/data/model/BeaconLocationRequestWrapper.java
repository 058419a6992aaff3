/*
 * Pairs a beacon location request with the URL it goes to; both are set once at construction and
 * have no setters.
 */
package com.Renrivo.android.slitte.data.model;

public class BeaconLocationRequestWrapper
{

  private BeaconLocationRequest request;
  private String url;

  public BeaconLocationRequestWrapper(BeaconLocationRequest request, String url) {
    this.request = request;
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public BeaconLocationRequest getRequest() {
    return request;
  }
}
