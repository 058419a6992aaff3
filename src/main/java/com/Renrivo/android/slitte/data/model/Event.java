/*
 * A plain, changeable holder for an event's name, description, start and end times, location text
 * and coordinates. No field is checked or kept consistent with another, so an end time before the
 * start time is accepted.
 */
package com.Renrivo.android.slitte.data.model;

public class Event
{
  private String m_strName         = null;
  private String m_strDescription  = null;
  /**
   * Start and end times are ints whose unit this class does not set; both default to 0 when never
   * set.
   */
  private int    m_iStartTimeInt   = 0;
  private int    m_iEndTimeInt     = 0;
  private String m_strLocation     = null;
  /**
   * Coordinates default to 0.0, which cannot be told apart from a real point at 0/0.
   */
  private double m_dLatitude       = 0.0;
  private double m_dLongitude      = 0.0;

  public String getName()
  {
    return m_strName;
  }

  public void setName(String name)
  {
    this.m_strName = name;
  }

  public String getDescription()
  {
    return m_strDescription;
  }

  public void setDescription(String description)
  {
    this.m_strDescription = description;
  }

  public int getStartTimeInt()
  {
    return m_iStartTimeInt;
  }

  public void setStartTimeInt(int startTimeInt)
  {
    this.m_iStartTimeInt = startTimeInt;
  }

  public int getEndTimeInt()
  {
    return m_iEndTimeInt;
  }

  public void setEndTimeInt(int endTimeInt)
  {
    this.m_iEndTimeInt = endTimeInt;
  }

  public String getLocation()
  {
    return m_strLocation;
  }

  public void setLocation(String location)
  {
    this.m_strLocation = location;
  }

  public double getLatitude()
  {
    return m_dLatitude;
  }

  public void setLatitude(double latitude)
  {
    this.m_dLatitude = latitude;
  }

  public double getLongitude()
  {
    return m_dLongitude;
  }

  public void setLongitude(double longitude)
  {
    this.m_dLongitude = longitude;
  }
}
