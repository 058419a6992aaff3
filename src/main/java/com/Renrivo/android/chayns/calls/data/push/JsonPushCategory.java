package com.Renrivo.android.chayns.calls.data.push;

import java.util.List;

public class JsonPushCategory {

	private String key;

	private String textInput;

	private List<JsonPushCategoryButton> buttons;

	/**
	 * The buttons list is kept as given, not copied.
	 */
	public JsonPushCategory(String key, String textInput, List<JsonPushCategoryButton> buttons) {
		this.key = key;
		this.textInput = textInput;
		this.buttons = buttons;
	}
}
