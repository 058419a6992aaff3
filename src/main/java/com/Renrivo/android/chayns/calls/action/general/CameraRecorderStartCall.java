/*
 * Starts or stops the camera recorder and sends no reply to the page. call turns the free-text
 * camera, quality and encoding strings into enum values, ignoring case and falling back to
 * defaults. It then passes them, with the duration, folder and snap file name, to the call
 * interface.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class CameraRecorderStartCall extends BaseChaynsCall {

	private boolean enabled;

	private String cameraType;

	private String videoQuality;

	private int videoDuration;

	private String folderName;

	private String snapFileName;

	private String videoEncoding;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Anything but "back" in any case selects FRONT, null included. For example, "Back" gives
		// BACK and "rear" gives FRONT.
		CameraType cT = CameraType.FRONT;
		if (this.cameraType != null && this.cameraType.equalsIgnoreCase("BACK")) {
			cT = CameraType.BACK;
		}

		// A missing or unknown quality falls back to MEDIUM. For example, "high" gives HIGH and
		// "ultra" gives MEDIUM.
		VideoQuality vQ = VideoQuality.MEDIUM;
		if (this.videoQuality != null && this.videoQuality.equalsIgnoreCase("LOW")) {
			vQ = VideoQuality.LOW;
		} else if (this.videoQuality != null && this.videoQuality.equalsIgnoreCase("HIGH")) {
			vQ = VideoQuality.HIGH;
		}

		// A missing or unknown encoding falls back to H264. For example, "mpeg" gives MPEG.
		VideoEncoding vE = VideoEncoding.H264;
		if (this.videoEncoding != null && this.videoEncoding.equalsIgnoreCase("H263")) {
			vE = VideoEncoding.H263;
		} else if (this.videoEncoding != null && this.videoEncoding.equalsIgnoreCase("MPEG")) {
			vE = VideoEncoding.MPEG;
		}

		bci.getCallInterface().startCameraRecorder(this.enabled, cT, vQ, this.videoDuration, this.folderName, this.snapFileName, vE);
	}

	public enum VideoEncoding {
		H263,
		MPEG,
		H264
	}

	public enum VideoQuality {
		LOW,
		MEDIUM,
		HIGH
	}

	public enum CameraType {
		BACK,
		FRONT
	}
}
