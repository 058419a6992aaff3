/*
 * Adds server-side data to a scanned beacon: an id, an action with its parameter, a push message,
 * coordinates and a display name. toJSON writes the full record and toJSONForHistory a shorter
 * history entry. Each key is put in its own try block, so a key that fails is left out without
 * losing the keys after it. isSlitteBeacon decides whether a scanned beacon belongs to this model;
 * a model whose major and minor are both 0 matches every beacon with the same UUID.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.beacon.models.SlitteBeacon;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconModel extends SlitteBeacon
{
  private int m_id;
  private int m_action;
  private String m_actionParameter;
  private String m_pushMessage;
  private double m_latitude;
  private double m_longitude;
  private String m_showName;

  public BeaconModel(String uuid, String label, int major, int minor)
  {
    super(uuid, label, major, minor);
  }

  public void setID(int id)
  {
    m_id = id;
  }

  public int getID()
  {
    return m_id;
  }

  public void setAction(int action)
  {
    m_action = action;
  }

  public int getAction()
  {
    return m_action;
  }

  public void setActionParameter(String actionParameter)
  {
    m_actionParameter = actionParameter;
  }

  public String getActionParameter()
  {
    return m_actionParameter;
  }

  public void setPushMessage(String pushMessage)
  {
    m_pushMessage = pushMessage;
  }

  public String getPushMessage()
  {
    return m_pushMessage;
  }

  public void setLatitude(double latitude)
  {
    m_latitude = latitude;
  }

  public double getLatitude()
  {
    return m_latitude;
  }

  public void setLongitude(double longitude)
  {
    m_longitude = longitude;
  }

  public double getLongitude()
  {
    return m_longitude;
  }

  public void setShowName(String showName)
  {
    m_showName = showName;
  }

  public String getShowName()
  {
    return m_showName;
  }

  /**
   * Prefers the Tobit minor when it is positive and otherwise falls back to the plain minor; for
   * example a Tobit minor of -1 with minor 12 gives 12.
   */
  public int getSubNumber()
  {
    return getTobitMinor() > 0 ? getTobitMinor() : getMinor();
  }

  /**
   * Needs a non-null UUID on this model. For example, a model with major 0 and minor 0 matches a
   * beacon with major 5 and minor 9 as long as the UUIDs are equal.
   */
  public boolean isSlitteBeacon(final SlitteBeacon beacon) {
    return getUUID().equals(beacon.getUUID()) && ((getMajor() == beacon.getMajor() && getMinor() == beacon.getMinor()) || (getMajor() == 0 && getMinor() == 0));
  }

  /**
   * Gives the short form kept for history: id, UUID, sub number, last-found time, display name and
   * the major/minor pair chosen below.
   */
  public JSONObject toJSONForHistory()
  {
    JSONObject jsonObject = new JSONObject();

    // ID
    try
    {
      jsonObject.put("ID", m_id);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // UUID
    try
    {
      jsonObject.put("UUID", getUUID());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Subnumber
    try
    {
      jsonObject.put("Subnumber", getSubNumber());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Timestamp
    try
    {
      jsonObject.put("Timestamp", getLastFound());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Show name
    try
    {
      // With org.json, putting a null value removes the key, so a missing display name gives no
      // ShowName entry.
      jsonObject.put("ShowName", m_showName);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Major und Minor
    if (getTobitMajor() == -1 && getTobitMinor() == -1)
    {
      try
      {
        jsonObject.put("Major", getMajor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }

      try
      {
        jsonObject.put("Minor", getMinor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }
    }
    else
    {
      // Tobit Version
      try
      {
        jsonObject.put("Major", getTobitMajor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }

      try
      {
        jsonObject.put("Minor", getTobitMinor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }

      // iBeacon
      try
      {
        jsonObject.put("MajorV2", getMajor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }

      try
      {
        jsonObject.put("MinorV2", getMinor());
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }
    }

    return jsonObject;
  }

  /**
   * Gives the full record, with action, id, coordinates, plain major/minor, push message, display
   * name, action parameter and UUID.
   */
  public JSONObject toJSON()
  {
    JSONObject jsonObject = new JSONObject();

    // Action
    try
    {
      jsonObject.put("Action", m_action);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // ID
    try
    {
      jsonObject.put("ID", m_id);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Latitude
    try
    {
      // org.json rejects NaN and infinite doubles with a JSONException, so a bad coordinate drops
      // only this key.
      jsonObject.put("Latitude", m_latitude);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Longitude
    try
    {
      jsonObject.put("Longitude", m_longitude);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Major
    try
    {
      jsonObject.put("Major", getMajor());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Minor
    try
    {
      jsonObject.put("Minor", getMinor());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Push Message
    try
    {
      jsonObject.put("PushMessage", m_pushMessage);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Show name
    try
    {
      jsonObject.put("ShowName", m_showName);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Action parameter
    try
    {
      // As with the other string fields, a null parameter leaves the key out.
      jsonObject.put("ActionParameter", m_actionParameter);
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // UUID
    try
    {
      jsonObject.put("UUID", getUUID());
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    return jsonObject;
  }
}
