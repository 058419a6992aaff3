package com.Renrivo.android.slitte.web.call;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;

import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.CameraRecorderFactory;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a video with the device's camera while the page asks for it and takes snapshots from it
 */
public class ChaynsCameraRecorderFactory implements CameraRecorderFactory {

	private final IChaynsWebView webView;
	private Camera m_camera;
	private MediaRecorder m_recorder;
	private File m_folder;
	private String m_snapFileName;

	public ChaynsCameraRecorderFactory(IChaynsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void startCameraRecorder(boolean starting, CameraRecorderStartCall.CameraType camera, CameraRecorderStartCall.VideoQuality quality, int videoDuration,
									String folderName, String snapFileName, CameraRecorderStartCall.VideoEncoding encoding) {
		stopRecorder();
		if (!starting) {
			return;
		}
		m_folder = new File(SlitteApp.Companion.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), folderName != null ? folderName : "CameraRecorder");
		m_folder.mkdirs();
		m_snapFileName = snapFileName != null ? snapFileName : "snap.jpg";
		try {
			m_camera = Camera.open(getCameraId(camera));
			// a running preview lets snapCameraRecorder take pictures while recording
			m_camera.setPreviewTexture(new SurfaceTexture(0));
			m_camera.startPreview();
			m_camera.unlock();
			m_recorder = new MediaRecorder();
			m_recorder.setCamera(m_camera);
			m_recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			m_recorder.setOutputFormat(encoding == CameraRecorderStartCall.VideoEncoding.H263 ? MediaRecorder.OutputFormat.THREE_GPP : MediaRecorder.OutputFormat.MPEG_4);
			m_recorder.setVideoEncoder(encoding == CameraRecorderStartCall.VideoEncoding.H263 ? MediaRecorder.VideoEncoder.H263
					: encoding == CameraRecorderStartCall.VideoEncoding.MPEG ? MediaRecorder.VideoEncoder.MPEG_4_SP : MediaRecorder.VideoEncoder.H264);
			m_recorder.setVideoEncodingBitRate(quality == CameraRecorderStartCall.VideoQuality.LOW ? 500000 : quality == CameraRecorderStartCall.VideoQuality.HIGH ? 5000000 : 1500000);
			if (videoDuration > 0) {
				m_recorder.setMaxDuration(videoDuration * 1000);
			}
			m_recorder.setOutputFile(new File(m_folder, "video_" + System.currentTimeMillis() + ".mp4").getPath());
			m_recorder.prepare();
			m_recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopRecorder();
		}
	}

	@Override
	public String snapCameraRecorder(final Callback<String> callback, String path) {
		if (m_camera == null) {
			callback.callback(null);
			return null;
		}
		final File snapFile = new File(m_folder, m_snapFileName);
		m_camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try (FileOutputStream out = new FileOutputStream(snapFile)) {
					out.write(data != null ? data : new byte[0]);
					callback.callback(snapFile.getPath());
				} catch (IOException e) {
					e.printStackTrace();
					callback.callback(null);
				}
			}
		});
		return snapFile.getPath();
	}

	private static int getCameraId(CameraRecorderStartCall.CameraType type) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int facing = type == CameraRecorderStartCall.CameraType.BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	private void stopRecorder() {
		if (m_recorder != null) {
			try {
				m_recorder.stop();
			} catch (RuntimeException e) {
				// nothing was recorded yet
			}
			m_recorder.release();
			m_recorder = null;
		}
		if (m_camera != null) {
			m_camera.release();
			m_camera = null;
		}
	}
}
