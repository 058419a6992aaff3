package com.Renrivo.android.account.api.models;

/**
 * The account of a person, as read from a scanned pro card
 */
public class Account {

	private String personId;

	/**
	 * The person id is fixed at construction; there is no setter.
	 */
	public Account(String personId) {
		this.personId = personId;
	}

	public String getPersonId() {
		return personId;
	}
}
