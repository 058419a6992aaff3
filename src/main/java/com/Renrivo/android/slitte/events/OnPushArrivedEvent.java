package com.Renrivo.android.slitte.events;

public class OnPushArrivedEvent {
	private String mPushMessage;

	public OnPushArrivedEvent(String pushMessage) {
		this.mPushMessage = pushMessage;
	}

	public String getPushMessage() {
		return mPushMessage;
	}
}
