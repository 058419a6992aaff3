/*
 * Builds the body of a beacon location lookup: which beacons the device currently sees and what
 * prompted the lookup. Both enums are turned into their int codes when stored, so a serializer
 * such as Gson writes plain numbers, not enum names. The three Beacon timestamp fields carry
 * @Expose(serialize = false), which Gson honours only when it is built to respect Expose
 * annotations.
 */
package com.Renrivo.android.slitte.data.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;

public class BeaconLocationRequest
{

  public enum Trigger
  {
    COLD_START(0),       //App started initially
    DISPLAY_ON(1),       //Display is turned on

    APP_IN_FOREGROUND(2),

    CHAYNS_CALL(3);

    int val;

    Trigger(int v) {
      this.val = v;
    }

    public int getVal() {
      return val;
    }

    /**
     * Looks through the constants one by one and returns the first whose code matches; a code with
     * no constant, such as 7, gives null.
     */
    public static Trigger getByVal(int val) {
      Trigger[] values = Trigger.values();
      for (Trigger trigger : values) {
        if (trigger.val == val) {
          return trigger;
        }
      }
      return null;
    }
  }

  private int trigger;
  private ArrayList<Beacon> beacons;

  /**
   * The trigger must not be null, since its code is read at once; the beacon list starts empty and
   * can be filled through getBeacons.
   */
  public BeaconLocationRequest(Trigger trigger)
  {
    this.trigger = trigger.getVal();
    beacons = new ArrayList<>();
  }

  /**
   * Arrays.asList gives a fixed-size view of the array, so wrapping it in a new ArrayList yields a
   * growable list that later adds can extend; a null array throws.
   */
  public BeaconLocationRequest(Trigger trigger, Beacon[] beaconsArray)
  {
    this.trigger = trigger.getVal();
    beacons = new ArrayList<>(Arrays.asList(beaconsArray));
  }

  public int getTrigger()
  {
    return trigger;
  }

  /**
   * Returns the request's own list, so adding or removing through it changes what the request
   * holds.
   */
  public ArrayList<Beacon> getBeacons()
  {
    return beacons;
  }

  public static class Beacon
  {
    public enum EventType
    {
      ENTER(0), RANGE(1), EXIT(2);

      int value;

      EventType(int value) {
        this.value = value;
      }

      public int getValue()
      {
        return value;
      }
    }

    private final String beaconId;
    private int eventType;
    private double distance;
    @Expose(serialize = false)
    private long updatedTimestamp;
    @Expose(serialize = false)
    private long enterTimestamp;
    @Expose(serialize = false)
    private long creationTimestamp;

    /**
     * The creation time is taken from the first update time and has no setter, so it keeps the
     * time of the first sighting while updatedTimestamp moves on.
     */
    public Beacon(String beaconId, EventType eventType, double distance, long updatedTimestamp, long enterTimestamp)
    {
      this.beaconId = beaconId;
      this.eventType = eventType.getValue();
      this.distance = distance;

      this.updatedTimestamp = updatedTimestamp;
      this.enterTimestamp = enterTimestamp;
      this.creationTimestamp = updatedTimestamp;
    }

    /**
     * Creates a copy of the given beacon; the timestamps are not copied
     */
    public Beacon(Beacon toCopy)
    {
      // Update, enter and creation times stay at 0 on the copy.
      this.beaconId = toCopy.beaconId;
      this.eventType = toCopy.eventType;
      this.distance = toCopy.distance;
    }

    public String getBeaconId()
    {
      return beaconId;
    }

    public int getEventType() {
      return eventType;
    }

    /**
     * Maps the stored code back to a name; any code outside 0 to 2 gives an empty string.
     */
    public String getEventTypeString() {
      switch (eventType) {
        case 0:
          return "ENTER";

        case 1:
          return "RANGE";

        case 2:
          return "EXIT";
      }
      return "";
    }

    public double getDistance() {
      return distance;
    }

    public void setEventType(EventType eventType) {
      this.eventType = eventType.getValue();
    }

    public void setDistance(double distance) {
      this.distance = distance;
    }

    public long getCreationTimestamp()
    {
      return creationTimestamp;
    }

    public long getUpdatedTimestamp() {
      return updatedTimestamp;
    }

    public void setUpdatedTimestamp(long updatedTimestamp) {
      this.updatedTimestamp = updatedTimestamp;
    }

    public long getEnterTimestamp() {
      return enterTimestamp;
    }

    public void setEnterTimestamp(long enterTimestamp) {
      this.enterTimestamp = enterTimestamp;
    }
  }
}
