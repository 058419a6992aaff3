/*
 * Holds one reply to a beacon lookup, stamped with the local time it was created so that
 * isCacheTimeout can judge its age. The action comes either as a JSON element, read through
 * BeaconAction, or as the older int actionType, and getActionType prefers the element when one is
 * present. setEventTypeByBeaconsFound copies the event type of the matching beacon from a request
 * into the reply.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class BeaconLocationResponse
{
  private long timestamp;
  private String beaconId;
  private int cacheDuration;
  private int actionType;
  private int eventType;
  private JsonElement action;
  private ChaynsLocation chaynsLocation;
  /**
   * Defaults to COLD_START unless setTrigger is called.
   */
  private BeaconLocationRequest.Trigger trigger = BeaconLocationRequest.Trigger.COLD_START;

  public BeaconLocationResponse()
  {
    timestamp = System.currentTimeMillis();
  }

  /**
   * Writes this object to JSON with Gson and parses it back, so the copy shares no mutable state
   * with the original; the copy keeps the original timestamp because the parsed value overwrites
   * the one set by the constructor.
   */
  public BeaconLocationResponse deepCopy() {
    Gson gson = new Gson();
    String json = gson.toJson(this);
    JsonElement element = gson.fromJson(json, JsonElement.class);
    return gson.fromJson(element, BeaconLocationResponse.class);
  }

  public int getActionType() {
    if (action == null || action.isJsonNull()) {
      return getDeprecatedActionType();
    }
    return BeaconAction.getActionType(action);
  }

  public int getDeprecatedActionType() {
    return actionType;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public JsonElement getAction() {
    return action;
  }

  public void setTrigger(BeaconLocationRequest.Trigger trigger) {
    this.trigger = trigger;
  }

  public String getBeaconId() {
    return beaconId;
  }

  public boolean isCacheTimeout() {
    // cacheDuration is in seconds and is turned into milliseconds; for example 30 becomes 30000.
    return StaticMethods.isTimeout(timestamp, cacheDuration * 1000);
  }

  public <T extends BeaconAction> T parseAction(Class<T> actionClass) {
    return BeaconAction.parseAction(action, actionClass);
  }

  public int getEventType() {
    return eventType;
  }

  /**
   * A null beaconId returns at once, and null beacons or beacons with null ids are skipped. If
   * several beacons match, the last one wins; if none matches, eventType stays as it was.
   */
  public void setEventTypeByBeaconsFound(BeaconLocationRequest.Beacon[] beacons)
  {
    if (beaconId == null) {
      return;
    }
    for (int i = 0; i < beacons.length; i++) {
      if (beacons[i] != null) {
        String beaconIdFromBeacon = beacons[i].getBeaconId();
        if (beaconIdFromBeacon != null) {
          if (beaconIdFromBeacon.equals(beaconId)) {
            eventType = beacons[i].getEventType();
          }
        }
      }
    }
  }

  public ChaynsLocation getChaynsLocation() {
    return chaynsLocation;
  }

  public BeaconLocationRequest.Trigger getTrigger() {
    return trigger;
  }
}
