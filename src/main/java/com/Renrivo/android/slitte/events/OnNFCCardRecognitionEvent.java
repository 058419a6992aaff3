package com.Renrivo.android.slitte.events;

public class OnNFCCardRecognitionEvent {
	private String mRfid;
	private boolean mConnected;

	public OnNFCCardRecognitionEvent(String rfid, boolean connected) {
		this.mRfid = rfid;
		this.mConnected = connected;
	}

	public String getRfid() {
		return mRfid;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
