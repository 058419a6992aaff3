package com.Renrivo.android.chayns.calls.data.push;

public class JsonPushCategoryButton {

	private int id;

	private String title;

	private boolean activeMode;

	private JsonPushCategoryIcon icon;

	/**
	 * All values are fixed here. There are no setters.
	 */
	public JsonPushCategoryButton(int id, String title, boolean activeMode, JsonPushCategoryIcon icon) {
		this.id = id;
		this.title = title;
		this.activeMode = activeMode;
		this.icon = icon;
	}
}
