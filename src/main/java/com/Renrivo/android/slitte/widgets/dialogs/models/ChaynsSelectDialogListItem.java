/*
 * Holds one entry of a selectable list: a key of any type, a display text, an optional icon URL
 * and colour, a selected flag and two attachable JSON objects. Key, text and icon are fixed by the
 * constructors, while the selected flag and the JSON objects can be changed later. toJSON packs
 * text, key and icon URL into a new JSON object.
 */
package com.Renrivo.android.slitte.widgets.dialogs.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is a model for the listitems in the ChaynsSelectDialog
 */
public class ChaynsSelectDialogListItem {

    private Object m_key;
    private String m_value;
    private String m_iconURL;
    private String m_iconColor;
    private boolean m_isSelected;
    private JSONObject m_jsonObject;
    private JSONObject m_fbJSONObject;

    /**
     * Leaves icon URL and colour null, so toJSON then writes no Image entry.
     */
    public ChaynsSelectDialogListItem( Object key, String value, boolean isSelected ) {
        m_key = key;
        m_value = value;
        m_isSelected = isSelected;
    }

    public ChaynsSelectDialogListItem(String iconURL, String iconColor, Object key, String value, boolean isSelected ) {
        m_iconURL = iconURL;
        m_iconColor = iconColor;
        m_key = key;
        m_value = value;
        m_isSelected = isSelected;
    }

    /**
     * Returns the name of the list item
     * @return name of the item "shown value"
     */
    public String getValue() {
        return m_value;
    }

    public boolean isSelected() {
        return m_isSelected;
    }

    public void setSelected(boolean isSelected) {
            m_isSelected = isSelected;
    }

    public Object getKey(){
        return m_key;
    }

    public String getIconURL() {
        return m_iconURL;
    }

    public String getIconColor() {
        return m_iconColor;
    }

    public void setJSONObject(JSONObject object) {
        m_jsonObject = object;
    }

    public JSONObject getJSONObject() {
        return m_jsonObject;
    }

    public void setFBJSONObject(JSONObject object) {
        m_fbJSONObject = object;
    }

    public JSONObject getFBJSONObject() {
        return m_fbJSONObject;
    }

    /**
     * Builds a new object on each call; if put throws, the error is logged and the entries added
     * so far are returned.
     */
    public JSONObject toJSON() {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("Text", m_value);
            returnObject.put("Value", m_key);
            returnObject.put("Image", m_iconURL);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }
}
