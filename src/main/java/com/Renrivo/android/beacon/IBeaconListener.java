package com.Renrivo.android.beacon;

import com.Renrivo.android.beacon.models.SlitteBeacon;

/**
 * inRange fires once when a beacon is first seen; outRange after the timeout or on stop.
 */
public interface IBeaconListener
{
  void inRange(SlitteBeacon beacon);

  void outRange(SlitteBeacon beacon);
}
