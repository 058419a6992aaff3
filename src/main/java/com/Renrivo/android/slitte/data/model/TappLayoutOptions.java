/*
 * Parcelable layout options for a tapp that store only the view mode, kept as the ordinal of
 * ViewModes. The boolean constructor picks EXCLUSIVE for true and TITLE_IMAGE for false, and the
 * copy constructor takes the ordinal of the given options. Only that single int is written to and
 * read from the parcel.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;

public class TappLayoutOptions extends LayoutOptions implements Parcelable {

	public TappLayoutOptions() {
		super();
	}

	public TappLayoutOptions(boolean exclusive) {
		super();
		viewMode = exclusive ? ViewModes.EXCLUSIVE.ordinal() : ViewModes.TITLE_IMAGE.ordinal();
	}

	public TappLayoutOptions(LayoutOptions layoutOptions) {
		super();
		viewMode = layoutOptions.getViewMode().ordinal();
	}


	protected TappLayoutOptions(Parcel in) {
		viewMode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(viewMode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TappLayoutOptions> CREATOR = new Creator<TappLayoutOptions>() {
		@Override
		public TappLayoutOptions createFromParcel(Parcel in) {
			return new TappLayoutOptions(in);
		}

		@Override
		public TappLayoutOptions[] newArray(int size) {
			return new TappLayoutOptions[size];
		}
	};
}
