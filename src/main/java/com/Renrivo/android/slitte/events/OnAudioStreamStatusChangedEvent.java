package com.Renrivo.android.slitte.events;

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;

/**
 * Event shold thrown when a status change of the playing audio stream occures
 */
public class OnAudioStreamStatusChangedEvent {

	/*
	 * status contains the radio playing status: play type
	 */
	private Integer status = null;
	private String streamUrl = null;
	private Integer errorType = null;
	private String description = null;

	/**
	 * The error constructor leaves status null, and the status constructor leaves the error fields
	 * null.
	 */
	public OnAudioStreamStatusChangedEvent(){
	}

	/**
	 *
	 * @param streamUrl
	 * @param errorType from android stream player
	 * @param description from android stream player
	 */
	public OnAudioStreamStatusChangedEvent(String streamUrl, Integer errorType, String description) {
		this.streamUrl = streamUrl;
		this.errorType = errorType;
		this.description = description;
	}

	public OnAudioStreamStatusChangedEvent(Integer status, String streamUrl) {
		this.status = status;
		this.streamUrl = streamUrl;
	}

	public boolean isIsPlaying(){
		// This is true only for PLAY_START or PLAYING. It is meaningful only for events built with
		// the status constructor.
		return status == GetRadioInfoCall.PLAY_TYPE.PLAY_START.getValue() || status == GetRadioInfoCall.PLAY_TYPE.PLAYING.getValue();
	}


	public Integer getStatus() {
		return status;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public Integer getErrorType() {
		return errorType;
	}

	public String getDescription() {
		return description;
	}
}
