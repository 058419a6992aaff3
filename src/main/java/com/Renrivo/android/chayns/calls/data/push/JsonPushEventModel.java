package com.Renrivo.android.chayns.calls.data.push;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

/**
 * A push as handed to the page: the push, its category and the action the user took.
 */
public class JsonPushEventModel {

	private JsonPushKeyModel push;

	private JsonPushCategory category;

	/**
	 * This stays -1 until an action is set.
	 */
	private int actionId = -1;

	private String value;

	public void setPush(JsonPushKeyModel push) {
		this.push = push;
	}

	public void setCategory(JsonPushCategory category) {
		this.category = category;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
