package com.Renrivo.android.beacon.models;

/**
 * An iBeacon: uuid, major and minor; tobit major and minor (-1: none) of the older beacon
 * numbering; lastFound is when it was seen.
 */
public class SlitteBeacon
{
  private String m_name;
  private String m_uuid;
  private int m_major;
  private int m_minor;
  /**
   * -1 means no value in that numbering.
   */
  private int m_tobitMajor = -1;
  private int m_tobitMinor = -1;
  private long m_lastFound;

  public SlitteBeacon(String name, String uuid, int major, int minor)
  {
    m_name = name;
    m_uuid = uuid;
    m_major = major;
    m_minor = minor;
    // A new instance counts as just seen, so a freshly parsed beacon is in range.
    m_lastFound = System.currentTimeMillis();
  }

  public String getUUID()
  {
    return m_uuid;
  }

  public int getMajor()
  {
    return m_major;
  }

  public int getMinor()
  {
    return m_minor;
  }

  public int getTobitMajor()
  {
    return m_tobitMajor;
  }

  public void setTobitMajor(int tobitMajor)
  {
    m_tobitMajor = tobitMajor;
  }

  public int getTobitMinor()
  {
    return m_tobitMinor;
  }

  public void setTobitMinor(int tobitMinor)
  {
    m_tobitMinor = tobitMinor;
  }

  public long getLastFound()
  {
    return m_lastFound;
  }

  public void setLastFound(long lastFound)
  {
    m_lastFound = lastFound;
  }
}
