/*
 * Value object describing one Bluetooth device (name, MAC address, UUID strings, an int type and
 * paired and connected flags), all fixed at construction. toJSON turns it into an org.json object,
 * and the paired and connected flags are not part of that output.
 */
package com.Renrivo.android.bluetooth.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device
{
    private String m_name;
    private String m_macaddress;
    /**
     * Held by reference: the list given to the constructor is the same one getUUIDS returns, so
     * changes made through either side are seen by both; it may be null.
     */
    private ArrayList<String> m_uuids;
    private int m_type;
    private boolean paired;
    private boolean connected;

    public Device(String name, String macadress, ArrayList<String> uuids, int type, boolean paired, boolean connected)
    {
        this.m_name = name;
        this.m_macaddress = macadress;
        this.m_uuids = uuids;
        this.m_type = type;
        this.paired = paired;
        this.connected = connected;
    }

    public boolean isPaired()
    {
        return paired;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public String getName()
    {
        return m_name;
    }

    public String getMacAddress()
    {
        return m_macaddress;
    }

    public int getType()
    {
        return m_type;
    }

    public ArrayList<String> getUUIDS()
    {
        return m_uuids;
    }

    /**
     * Each put sits in its own try, so one JSONException only drops that key and is printed. For
     * example, uuids ["a","b"] give "UUIDS": [{"UUID":"a"},{"UUID":"b"}].
     */
    public JSONObject toJSON()
    {
        JSONObject resultObject = new JSONObject();

        try {
            resultObject.put("Name", m_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resultObject.put("MacAddress", m_macaddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resultObject.put("Type", m_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray uuidArray = new JSONArray();

        // A null UUID list still yields an empty UUIDS array rather than no key.
        if(m_uuids != null){
            for(String uuid : m_uuids){

                JSONObject uuidObject = new JSONObject();
                try {
                    uuidObject.put("UUID", uuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uuidArray.put(uuidObject);
            }
        }

        try {
            resultObject.put("UUIDS", uuidArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject;

    }


}
