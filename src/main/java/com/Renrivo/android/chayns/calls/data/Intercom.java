package com.Renrivo.android.chayns.calls.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The header of the communication (intercom) view the page opens
 */
public class Intercom {

	public static class IntercomHeader implements Parcelable {
		private String backButtonAction;
		private ArrayList<IntercomOption> options;
		private IntercomTitle title;
		private IntercomImage image;
		/**
		 * This is a Boolean rather than a boolean, so an unset value stays null and can be told
		 * apart from false.
		 */
		private Boolean showBorder;

		public IntercomHeader() {
		}

		public String getBackButtonAction() {
			return backButtonAction;
		}

		public void setBackButtonAction(String backButtonAction) {
			this.backButtonAction = backButtonAction;
		}

		public ArrayList<IntercomOption> getOptions() {
			return options;
		}

		public void setOptions(ArrayList<IntercomOption> options) {
			this.options = options;
		}

		public IntercomTitle getTitle() {
			return title;
		}

		public void setTitle(IntercomTitle title) {
			this.title = title;
		}

		public IntercomImage getImage() {
			return image;
		}

		public void setImage(IntercomImage image) {
			this.image = image;
		}

		/**
		 * This may return null, and unboxing null into a boolean throws.
		 */
		public Boolean isShowBorder() {
			return showBorder;
		}

		public void setShowBorder(Boolean showBorder) {
			this.showBorder = showBorder;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The whole header, nested objects included, goes into the parcel as one JSON string,
			// so the nested classes need no Parcelable code.
			dest.writeString(new Gson().toJson(this));
		}

		public static final Creator<IntercomHeader> CREATOR = new Creator<IntercomHeader>() {
			@Override
			public IntercomHeader createFromParcel(Parcel source) {
				// This must mirror writeToParcel by reading back that single string. New fields
				// are carried without changes here.
				return new Gson().fromJson(source.readString(), IntercomHeader.class);
			}

			@Override
			public IntercomHeader[] newArray(int size) {
				return new IntercomHeader[size];
			}
		};
	}

	public static class IntercomTitle {
		private String text;
		private String subText;
		private String onClickAction;

		public String getText() {
			return text;
		}

		public String getSubText() {
			return subText;
		}

		public String getOnClickAction() {
			return onClickAction;
		}
	}

	public static class IntercomImage {
		private String url;
		private String onClickAction;
		private boolean imageRound;

		public String getUrl() {
			return url;
		}

		public String getOnClickAction() {
			return onClickAction;
		}

		public boolean isImageRound() {
			return imageRound;
		}
	}

	public static class IntercomOption {
		private String action;
		private IntercomButton button;

		public String getAction() {
			return action;
		}

		public IntercomButton getButton() {
			return button;
		}
	}

	public static class IntercomButton {
		private String text;
		private int type;

		public String getText() {
			return text;
		}

		public int getType() {
			return type;
		}

		/**
		 * The ordinal is 0 for ICON and 1 for NORMAL, so reordering changes these indices.
		 */
		public enum BUTTON_TYPE {
			ICON,
			NORMAL
		}
	}
}
