/*
 * Describes one slider image by its URL plus optional description, title, data URL and a local
 * file path that is set after construction. It implements Parcelable, so writeToParcel and the
 * Parcel constructor must handle the five strings in the same order, with imageLocalPath last in
 * both; otherwise fields arrive shifted.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SliderImage implements Parcelable {
	private String url;
	private String description;
	private String title;
	private String dataUrl;

	public SliderImage(String url) {
		this.url = url;
	}

	public SliderImage(String url, String description) {
		this.url = url;
		this.description = description;
	}

	public SliderImage(String url, String description, String title) {
		this.url = url;
		this.description = description;
		this.title = title;
	}

	public SliderImage(String url, String description, String title, String dataUrl) {
		this.url = url;
		this.description = description;
		this.title = title;
		this.dataUrl = dataUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected SliderImage(Parcel in) {
		url = in.readString();
		description = in.readString();
		title = in.readString();
		dataUrl = in.readString();
		imageLocalPath = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(title);
		dest.writeString(dataUrl);
		dest.writeString(imageLocalPath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SliderImage> CREATOR = new Creator<SliderImage>() {
		@Override
		public SliderImage createFromParcel(Parcel in) {
			return new SliderImage(in);
		}

		@Override
		public SliderImage[] newArray(int size) {
			return new SliderImage[size];
		}
	};

	/**
	 * Only field with a setter; it is filled in after construction and travels with the parcel.
	 */
	private String imageLocalPath;

	public String getImageLocalPath() {
		return imageLocalPath;
	}

	public void setImageLocalPath(String imageLocalPath) {
		this.imageLocalPath = imageLocalPath;
	}
}
