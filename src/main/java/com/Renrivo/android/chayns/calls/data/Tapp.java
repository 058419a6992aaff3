package com.Renrivo.android.chayns.calls.data;

import java.util.ArrayList;

/**
 * A sub tapp the page creates or updates
 */
public class Tapp {
	private int tappID;
	private String internalName;
	private String showName;
	private String buttonName;
	private String iconText;
	private String callbackURL;
	private String color;
	private String colorText;
	/**
	 * This may be null. The getter returns this list itself, not a copy.
	 */
	private ArrayList<Integer> parentTappIDs;
	private boolean boldText;
	private boolean replaceParent;
	private int sortID;
	private String url;
	private boolean exclusiveView;
	private boolean hiddenFromMenu;

	public int getTappId() {
		return tappID;
	}

	public String getInternalName() {
		return internalName;
	}

	/**
	 * internalName is the only field that can be changed after creation.
	 */
	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getShowName() {
		return showName;
	}

	public String getButtonName() {
		return buttonName;
	}

	public String getIconText() {
		return iconText;
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public String getColor() {
		return color;
	}

	public String getColorText() {
		return colorText;
	}

	public ArrayList<Integer> getParentTappIDs() {
		return parentTappIDs;
	}

	public boolean isBoldText() {
		return boldText;
	}

	public boolean isReplaceParent() {
		return replaceParent;
	}

	public int getSortId() {
		return sortID;
	}

	public String getUrl() {
		return url;
	}

	public boolean isExclusiveView() {
		return exclusiveView;
	}

	public boolean isHiddenFromMenu() {
		return hiddenFromMenu;
	}
}
