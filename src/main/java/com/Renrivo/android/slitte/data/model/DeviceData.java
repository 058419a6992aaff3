/*
 * Reads the device identifier, push token, system name and OS release once, in the constructor.
 * toJSON turns these values into a JSON object and returns null if building it fails.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.renrivo.utilities.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData
{

  private static final String TAG = DeviceData.class.getName();

  private String m_strDeviceId = null;
  private String m_strDeviceToken = null;
  private String m_strSysName = null;
  private String m_strSysVersion = null;

  public DeviceData(Context context)
  {
    m_strDeviceId = DeviceIdentifier.getDeviceIdentifier(context);
    // The token is read only here, so a token that changes later is not reflected in an existing
    // instance.
    m_strDeviceToken = ChaynsFirebaseMessagingService.getTokenString(context);
    m_strSysName = "Android";
    m_strSysVersion = Build.VERSION.RELEASE;
  }

  public JSONObject toJSON()
  {
    Log.v(TAG, "toJSON");

    try
    {
      JSONObject jsonObject = new JSONObject();

      // A null id or token removes that key, since org.json's put drops null values.
      jsonObject.put("UDID", m_strDeviceId);
      jsonObject.put("DeviceToken", m_strDeviceToken);
      jsonObject.put("SysName", m_strSysName);
      jsonObject.put("SysVersion", m_strSysVersion);

      return jsonObject;
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }

    // Reached only when a put throws, so callers must handle a null result.
    return null;
  }
}
