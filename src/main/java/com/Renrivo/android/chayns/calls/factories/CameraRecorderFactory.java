package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with the built in camera
 */
public interface CameraRecorderFactory {

	/**
	 * This call captures a Photo while still recording Video
	 *
	 * @param callback the callback called after the taking the image (will contain the image path)
	 * @param videoServerUrl the URL of the video server (optional)
	 * @return the filepath of the camera recorder image
	 */
	String snapCameraRecorder(Callback<String> callback, String videoServerUrl);

	/**
	 * This call opens the extended camera recorder
	 *
	 * @param starting     whether the camera recorder should be opened or not
	 * @param camera       the camera that should be used to record the video
	 * @param quality      the video quality
	 * @param videoDuration the maximum duration of the video in seconds
	 * @param folderName   the name of the folder the video and the photo are saved in
	 * @param snapFileName the file name of the photo taken while recording
	 * @param encoding     the used encoding of the recording
	 */

	void startCameraRecorder(boolean starting, CameraRecorderStartCall.CameraType camera, CameraRecorderStartCall.VideoQuality quality, int videoDuration,
			String folderName, String snapFileName, CameraRecorderStartCall.VideoEncoding encoding);
}
