/*
 * Represents one entry of a selection list: a key of any type, a display text, an optional icon
 * URL and colour, a selected flag, and two attachable JSON objects. toJSON turns the key, text and
 * icon into a JSONObject.
 */
package com.Renrivo.android.chayns.calls.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDialogListItem {
	private String m_iconURL;
	private String m_iconColor;
	private Object m_key;
	private String m_value;
	private boolean m_isSelected;
	private JSONObject m_jsonObject;
	private JSONObject m_fbJSONObject;

	/**
	 * Leaves the icon URL and colour null, so their getters return null and toJSON omits Image.
	 */
	public SelectDialogListItem(Object key, String value, boolean isSelected) {
		m_key = key;
		m_value = value;
		m_isSelected = isSelected;
	}

	public SelectDialogListItem(String image, String color, Object key, String value, boolean isSelected) {
		m_iconURL = image;
		m_iconColor = color;
		m_key = key;
		m_value = value;
		m_isSelected = isSelected;
	}

	public String getValue() {
		return m_value;
	}

	public boolean isSelected() {
		return m_isSelected;
	}

	public void setSelected(boolean selected) {
		m_isSelected = selected;
	}

	public Object getKey() {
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
	 * org.json's put removes a key when given null, so a missing icon or key drops Image or Value
	 * instead of writing null. If put rejects a value, the exception is printed and the object
	 * built so far is returned. The colour, the selection state and the attached objects are not
	 * included.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("Text", m_value);
			json.put("Value", m_key);
			json.put("Image", m_iconURL);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
