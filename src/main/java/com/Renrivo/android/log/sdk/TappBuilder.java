/*
 * Holds a list of BaseBuilder objects, set through the constructor or setter and returned by the
 * getter unchanged.
 */
package com.Renrivo.android.log.sdk;

import java.util.ArrayList;

public class TappBuilder {

	private ArrayList<BaseBuilder> tapp;

	public TappBuilder(ArrayList<BaseBuilder> tapp) {
		super();
		this.tapp = tapp;
	}

	public ArrayList<BaseBuilder> getTapp() {
		return tapp;
	}

	public void setTapp(ArrayList<BaseBuilder> tapp) {
		this.tapp = tapp;
	}
}
