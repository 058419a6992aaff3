package com.Renrivo.android.slitte.events;

public class OnBackgroundImageUpdate {
	private boolean mVideoChange;

	public OnBackgroundImageUpdate() {
	}

	public OnBackgroundImageUpdate(boolean videoChange) {
		this.mVideoChange = videoChange;
	}

	public boolean isVideoChange() {
		return mVideoChange;
	}
}
