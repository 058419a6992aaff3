/*
 * Models a sub tapp: a Tab that hangs under one or more parent tapps, identified by their IDs,
 * with its own button text, colours and an optional callback URL. checkTapp decides if it should
 * stay: at least one parent must exist in TabManager, and unless the check is local only, a
 * callback URL must be set. In that case a background task requests the URL and asks
 * SubTappManager to remove this sub tapp when the request fails. The Parcel constructor and
 * writeToParcel let the Tab part write first, then these fields in one fixed order.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SubTapp extends Tab implements Parcelable {

	public static final String INTERNAL_NAME = "SubTapp";
	private String buttonText;
	/**
	 * IDs of the parent tapps under which this sub tapp is shown; setParentTappID keeps them free
	 * of duplicates.
	 */
	private ArrayList<Integer> parentTappIDs;
	private String callbackURL;
	private boolean independent;
	private String color;
	private String colorText;
	private boolean boldText;
	private boolean replaceParent;


	/**
	 * Starts with no parents and marks the tab as a sub tapp.
	 */
	public SubTapp() {
		super();
		parentTappIDs = new ArrayList<>();
		setIsSubTapp(true);
	}


	/**
	 * Copies the display, sorting and parent data from the API model; independent keeps its
	 * default false.
	 */
	public SubTapp(Tapp tapp) {
		super();
		setIcon(tapp.getIconText());
		this.callbackURL = tapp.getCallbackURL();
		this.color = tapp.getColor();
		this.colorText = tapp.getColorText();
		this.parentTappIDs = tapp.getParentTappIDs();
		this.boldText = tapp.isBoldText();
		this.replaceParent = tapp.isReplaceParent();
		setSortId(tapp.getSortId());
		setUrl(tapp.getUrl());
		setTappID(tapp.getTappId());
		setExclusiveTapp(tapp.isExclusiveView());
		setHiddenFromMenuTapp(tapp.isHiddenFromMenu());
		setName(tapp.getInternalName());
		setText(tapp.getShowName());
		setButtonText(tapp.getButtonName());
	}


	/**
	 * Adds the ID only if it is not already in the list, so repeated calls with 5 leave a single
	 * 5.
	 */
	public void setParentTappID(int parentTappID) {
		boolean isAdditional = true;
		
		for (int i = 0; i < parentTappIDs.size(); i++) {
			if (parentTappIDs.get(i) == parentTappID) {
				isAdditional = false;
				break;
			}
		}
		
		if (isAdditional) {
			parentTappIDs.add(parentTappID);
		}
	}
	
	public boolean isMySubTapp(int parentTappID) {
		boolean isMySubTapp = false;
		
		for (int i = 0; i < parentTappIDs.size(); i++) {
			if (parentTappIDs.get(i) == parentTappID) {
				isMySubTapp = true;
				break;
			}
		}
		
		return isMySubTapp;
	}

	public ArrayList<Integer> getParentTappID() {
		return parentTappIDs;
	}
	
	/**
	 * Removes only the first match by index; an ID that is not present leaves the list unchanged.
	 */
	public void removeParentTappID(int parentTappID) {
		for (int i = 0; i < parentTappIDs.size(); i++) {
			if (parentTappIDs.get(i) == parentTappID) {
				parentTappIDs.remove(i);
				break;
			}
		}
	}

	public String getColorText() {
		return colorText;
	}

	public String getColor() {
		return color;
	}

	public boolean isReplaceParent() {
		return replaceParent;
	}

	public void setReplaceParent(boolean replaceParent) {
		this.replaceParent = replaceParent;
	}

	public boolean isBoldText() {
		return boldText;
	}

	public boolean isIndependent() {
		return independent;
	}

	public void setIndependent(boolean independent) {
		this.independent = independent;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	/**
	 * Returns false when no parent is known to TabManager. With localOnly a known parent suffices;
	 * otherwise a callback URL is also required, and the method returns true at once while the
	 * remote check runs in the background and may remove the sub tapp later.
	 */
	public boolean checkTapp(boolean localOnly) {
		boolean success = false;

		for (int i = 0; i < parentTappIDs.size(); i++) {
			if (TabManager.getINSTANCE().getTapp(parentTappIDs.get(i)) != null) {
				success = true;
				break;
			}
		}

		if (success) {
			if (!localOnly) {
				success = false;

				if (callbackURL != null) {
					success = true;
					new CheckSubTappAsync().execute(callbackURL);
				}

			}
		}

		return success;
	}

	/**
	 * Runs off the main thread; its only effect is the possible removal through SubTappManager.
	 */
	private class CheckSubTappAsync extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Without a network connection the sub tapp is kept
			boolean success = true;

			// Any failure while building the URL, opening the connection or reading the status, or
			// any status other than 200 (for example 404), sets success to false.
			if (StaticMethods.hasNetworkConnection(SlitteApp.Companion.getAppContext())) {
				URL callBack = null;
				try {
					callBack = new URL(params[0]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				if (callBack != null) {
					HttpURLConnection urlConnection = null;
					try {
						urlConnection = (HttpURLConnection) callBack.openConnection();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (urlConnection != null) {
						try {
							if (urlConnection.getResponseCode() != 200) {
								success = false;
							}
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						}
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			}

			if (!success) {
				SubTappManager.getINSTANCE().removeSubTapp(SubTapp.this.getTappID());
			}

			return null;
		}
	}


	/**
	 * Tab reads its part first, matching super.writeToParcel; booleans come back as bytes where
	 * any non-zero value means true.
	 */
	protected SubTapp(Parcel in) {
		super(in);
		buttonText = in.readString();
		parentTappIDs = new ArrayList<>();
		in.readList(parentTappIDs, Integer.class.getClassLoader());
		callbackURL = in.readString();
		independent = in.readByte() != 0;
		color = in.readString();
		colorText = in.readString();
		boldText = in.readByte() != 0;
		replaceParent = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(buttonText);
		dest.writeList(parentTappIDs);
		dest.writeString(callbackURL);
		dest.writeByte((byte) (independent ? 1 : 0));
		dest.writeString(color);
		dest.writeString(colorText);
		dest.writeByte((byte) (boldText ? 1 : 0));
		dest.writeByte((byte) (replaceParent ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SubTapp> CREATOR = new Creator<SubTapp>() {
		@Override
		public SubTapp createFromParcel(Parcel in) {
			return new SubTapp(in);
		}

		@Override
		public SubTapp[] newArray(int size) {
			return new SubTapp[size];
		}
	};
}
