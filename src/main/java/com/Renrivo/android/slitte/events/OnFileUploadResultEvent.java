package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.FileUploadResponse;

/**
 * Result of a file upload; without a response the upload was cancelled or failed before it started
 */
public class OnFileUploadResultEvent {
	private FileUploadResponse mResponse;

	public OnFileUploadResultEvent() {
	}

	public OnFileUploadResultEvent(FileUploadResponse response) {
		this.mResponse = response;
	}

	public FileUploadResponse getResponse() {
		return mResponse;
	}
}
