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
	 * @param path     the path to the final image file
	 * @return the filepath of the camera recorder image
	 */
	String snapCameraRecorder(Callback<String> callback, String videoServerUrl);

	/**
	 * This call opens the extended camera recorder
	 *
	 * @param starting     whether the camera recorder should be opened or not
	 * @param camera       the camera that should be used to record the video
	 * @param quality      the video quality
	 * @param snap         the value whether the triggered photo should be saved or not
	 * @param snapPath     the path to the file of the saved photo (may be empty string)
	 * @param recorderPath the path to the file of the saved video
	 * @param encoding     the used encoding of the recording
	 */

	void startCameraRecorder(boolean starting, CameraRecorderStartCall.CameraType camera, CameraRecorderStartCall.VideoQuality quality, int videoDuration,
			String folderName, String snapFileName, CameraRecorderStartCall.VideoEncoding encoding);
}
