package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.Tapp;

import java.util.ArrayList;

/**
 * Represents a group of system tabs, usually part of menu
 */
public class TabGroup {
	private Tab _tab;
	private int id;
	private TYPE type;
	private String showName;
	private ArrayList<Tab> children;
	private boolean initiallyOpened;
	private Tapp.SECTION_TYPE sectionType = Tapp.SECTION_TYPE.GENERAL;

	/**
	 * Leaves id at 0, type and tab null, and children empty.
	 */
	public TabGroup() {
		this.children = new ArrayList<>();
	}

	/**
	 * @param type the group type
	 * @param tab from the tab the group gets its name 'getText()' the id 'getTappID()'
	 *            and the childrens 'getChilds()'
	 */
	public TabGroup(TYPE type, Tab tab) {
		// DUMMY groups always start opened. The section is ADMIN only when the tab's int value
		// equals ADMIN's ordinal, and every other value falls back to GENERAL.
		this.id = tab.getTappID();
		this.type = type;
		this.showName = tab.getText();
		this.children = tab.getChilds();
		this.initiallyOpened = type == TYPE.DUMMY || tab.isInitiallyOpened();
		this.sectionType = tab.getSectionType() == Tapp.SECTION_TYPE.ADMIN.ordinal() ? Tapp.SECTION_TYPE.ADMIN : Tapp.SECTION_TYPE.GENERAL;
		this._tab = tab;
	}

	public Tab getTab() {
		return this._tab;
	}

	public int getId() {
		return this.id;
	}

	public TYPE getType() {
		return this.type;
	}

	public String getShowName() {
		return this.showName;
	}

	public ArrayList<Tab> getChildren() {
		return this.children;
	}

	public boolean isInitiallyOpened() {
		return this.initiallyOpened;
	}

	public Tapp.SECTION_TYPE getSectionType() {
		return this.sectionType;
	}


	public enum TYPE {
		ADMIN,
		OTHER,
		DUMMY
	}
}
