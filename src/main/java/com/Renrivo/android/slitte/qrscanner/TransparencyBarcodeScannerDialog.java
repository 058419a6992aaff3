/*
 * Shows a live barcode camera preview behind a page's web view in the activity, by painting the
 * host view, making the web view transparent, and reporting each newly scanned code to a web
 * callback. Callers get the shared object through getInstance, then call startCameraPreview, which
 * runs init and configureDialogStyle to build the preview view, and startCamera, which checks
 * permissions and builds a front or back CameraSource. Detections flow from CameraSource through
 * handleDetections, which drops repeats, to webCallback. stopCameraPreview tears down the view,
 * preview and source and clears the started and stashed flags, and restartCameraPreviewIfNecessary
 * replays the last start arguments.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.google.mlkit.vision.barcode.Barcode;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.Objects;

public class TransparencyBarcodeScannerDialog {

    private static final String TAG = TransparencyBarcodeScannerDialog.class.getSimpleName();
    /**
     * Lazily created single object, guarded by syncInstance in getInstance.
     */
    private static TransparencyBarcodeScannerDialog instance = null;
    private static final Object syncInstance = new Object();
    /**
     * Milliseconds handed to CameraSource as its cooldown and doubled to 2000 ms for the repeat
     * window in handleDetections.
     */
    private final int cooldownTime = 1000;
    /**
     * Held by startCameraPreview, stopCameraPreview and the first-frame callback so the started
     * flag and view teardown are read and changed as one step.
     */
    private final Object syncStartStop = new Object();

    private CameraSourcePreview mPreview;
    private CameraSource mCameraSource = null;
    private boolean hasCameraPermission;
    private boolean usingFrontCamera;
    private SlitteActivity mActivity;
    private Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> webCallback;
    private QRScanCall.CodeType codeType;
    private int[] codeFormats;
    private boolean getGeoLocation;
    private Callback<Barcode> barcodeScannerCallback;
    private Callback<Boolean> firstFrameCallback;
    private boolean cameraStarted;
    private FrameLayout.LayoutParams previewLayoutParams;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    private View mMainView;
    private FrameLayout flCameraPreview;

    /**
     * True when the preview is restarted or already running, so the first-frame callback skips
     * makeWebviewTransparent, which initCamera has already called.
     */
    private boolean ignoreFirstFrame;

    /**
     * Value of the most recent reported code; set to "" when the camera starts and to null once
     * the repeat window runs out, and equalsIgnoreCase against null is false, so the next code is
     * reported.
     */
    private String mLastDetectedBarcodeValue = "";

    /**
     * Set by stashCameraPreview and by a successful start; restartStashedPreview only restarts
     * while it is true.
     */
    private boolean stashed;
    private RequestGeoLocationCall.GeoLocation geoLocation;

    private final Runnable clearLastDetectionRunnable = new Runnable() {
        @Override
        public void run() {
            mLastDetectedBarcodeValue = null;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created this object.
     */
    private final Handler lastDetectedValueHandler = new Handler();

    public TransparencyBarcodeScannerDialog() {

    }

    /**
     * Creates the object on the first call under the syncInstance lock so concurrent callers share
     * one.
     */
    public static TransparencyBarcodeScannerDialog getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new TransparencyBarcodeScannerDialog();
            }

            return instance;
        }
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    /**
     * Initialize layout and context dependent parameters.
     *
     * @param activity to get context and UI thread
     * @throws Exception when there is no navigation manager or no preview view
     */
    private void init(SlitteActivity activity, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> webCallback) throws Exception {
        // Stored before the checks below, so a failed init still replaces the activity and
        // callback used by later restarts.
        this.mActivity = activity;
        this.webCallback = webCallback;

        if (activity.getNavigationManager() == null) {
            throw new Exception("activity.getNavigationManager() is null");
        }

        // The preview host view is found inside the current site's view; stopCameraPreview nulls
        // it, so each start looks it up again.
        mMainView = activity.getNavigationManager().getChaynsLocationFragment().getVChaynsSite().findViewById(R.id.transparency_flCameraPreview);
        if (mMainView == null) {
            throw new Exception("mainView is null");
        }

        configureDialogStyle();

        barcodeScannerCallback = new Callback<Barcode>() {
            @Override
            public void callback(Barcode params) {
                handleDetections(params);
            }
        };

        // Runs when CameraSource delivers its first frame; the web view is only made transparent
        // if the camera is still started and this is not a restart.
        firstFrameCallback = new Callback<Boolean>() {
            @Override
            public void callback(Boolean params) {
                synchronized (syncStartStop) {
                    if (cameraStarted && !ignoreFirstFrame) {
                        makeWebviewTransparent();
                    }
                }
            }
        };
    }

    /**
     * handle barcodes
     *
     * @param barcode
     */
    private void handleDetections(Barcode barcode) {
        try {
            // Any pending clear is cancelled first, so the repeat window restarts with each
            // detection.
            if (lastDetectedValueHandler.hasCallbacks(clearLastDetectionRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable);
            }

            // A code equal to the last one, ignoring case, is dropped and the clear is rescheduled
            // 2000 ms later; a code held in view stays suppressed until it has been absent for 2
            // s.
            if (Objects.requireNonNull(barcode.getRawValue()).equalsIgnoreCase(mLastDetectedBarcodeValue)) {
                lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 2 * cooldownTime);
                return;
            }

            mLastDetectedBarcodeValue = barcode.getRawValue();

            Log.d(TAG, "Barcode detected", new LogData()
                    .add("barcode", barcode.getRawValue())
                    .add("lastBarcode", mLastDetectedBarcodeValue));

            String rawResult = barcode.getRawValue();
            if (rawResult == null) {
                rawResult = "";
            }

            Log.v(TAG, "SetScanResult", new LogData()
                    .add("rawResult", rawResult));

            // The response carries the raw value, the last known location (null if none was
            // fetched) and the ordinal of the RESULT status.
            webCallback.callback(new TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(rawResult, geoLocation, QRScanCall.ResultStatus.RESULT.ordinal()));
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to handle result");
        }
    }

    private void updateCurrentLocation() {
        // Without fine location permission this returns silently and geoLocation keeps its
        // previous value.
        int permissionCheck = ContextCompat.checkSelfPermission(SlitteActivity.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The callback fills geoLocation asynchronously, so a code scanned before it returns is
        // sent with the older or null location.
        GPSManager.INSTANCE.getLastLocation(new IValueCallback<GPSManager.GPSLocation>() {
            @Override
            public void callback(GPSManager.GPSLocation value) {
                geoLocation = new RequestGeoLocationCall.GeoLocation(
                        value.getLatitude(),
                        value.getLongitude(),
                        value.getSpeed());

                // Longitude and latitude are also saved as strings under the shown preference
                // keys.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(value.getLongitude()));
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(value.getLatitude()));
            }
        });
    }

    /**
     * Create front-facing camera configuration to set up frame rate,
     * focus mode and cooldown time
     */
    private void createCameraSourceFront(QRScanCall.CodeType codeType, int[] codeFormats) {
        // Facing 1 is the front camera in the android.hardware.Camera numbering; this variant also
        // sets continuous video focus.
        mCameraSource = new CameraSource.Builder(mActivity)
                .setFacing(1)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .setRequestedFps(30.0f)
                .setCodeType(codeType, codeFormats)
                .setCooldownTime(cooldownTime)
                .build();

        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);

        mCameraSource.setFirstFrameCallback(firstFrameCallback);

        startCameraSource();
    }

    /**
     * Create back-facing camera configuration to set up frame rate
     * and cooldown time
     */
    private void createCameraSourceBack(QRScanCall.CodeType codeType, int[] codeFormats) {
        // Facing 0 is the back camera; no focus mode is set here, and autofocus movement is only
        // logged.
        mCameraSource = new CameraSource.Builder(mActivity)
                .setFacing(0)
                .setRequestedFps(30.0f)
                .setCodeType(codeType, codeFormats)
                .setCooldownTime(cooldownTime)
                .build();

        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);

        mCameraSource.setFirstFrameCallback(firstFrameCallback);

        mCameraSource.setAutoFocusMoveCallback(start -> Log.d(TAG, "AutoFocus -> " + start));

        startCameraSource();
    }

    /**
     * Restarts only a stashed preview; the forced restart sets stashed back to true on success, so
     * it is cleared again afterwards.
     */
    public void restartStashedPreview() {
        if (stashed) {
            restartCameraPreviewIfNecessary(true);
            stashed = false;
        }
    }

    /**
     * Stops, then starts with the stored activity, callback, code settings, location flag and
     * camera side, passing isRestarting true; errors are logged rather than thrown.
     */
    public void restartCameraPreviewIfNecessary(boolean forced) {
        try {
            if (cameraStarted || forced) {
                stopCameraPreview();
                startCameraPreview(mActivity, webCallback, codeType, codeFormats, getGeoLocation, usingFrontCamera, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, e, "restartCameraPreviewIfNecessary failed");
        }
    }

    /**
     * should be called when field comes into view
     *
     * @param activity
     * @throws Exception when there is no navigation manager or no preview view
     */
    public void startCameraPreview(SlitteActivity activity, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> webCallback, QRScanCall.CodeType codeType, int[] codeFormats, boolean getGeoLocation, boolean usingFrontCamera, boolean isRestarting) throws Exception {
        // The whole start runs under syncStartStop so it cannot interleave with stopCameraPreview.
        synchronized (syncStartStop) {
            Log.v(TAG, "test: " + isRestarting);
            if (isRestarting || cameraStarted) {
                ignoreFirstFrame = true;
            } else {
                ignoreFirstFrame = false;
            }

            init(activity, webCallback);

            // Kept so restartCameraPreviewIfNecessary can repeat this start with the same
            // arguments.
            this.codeType = codeType;
            this.codeFormats = codeFormats;
            this.getGeoLocation = getGeoLocation;
            this.usingFrontCamera = usingFrontCamera;

            activity.runOnUiThread(() -> mMainView.setVisibility(View.VISIBLE));

            // When a permission request is pending, cameraStarted is still false here, so the
            // preview is not stashed until a later start succeeds.
            startCamera(codeType, codeFormats, getGeoLocation, usingFrontCamera);

            if (cameraStarted) {
                stashCameraPreview(true);
            }
        }
    }

    private void makeWebviewTransparent() {
        Log.v(TAG, "makeWebviewTransparent");

        mActivity.runOnUiThread(() -> {
            // Copied to a local because stopCameraPreview may null mMainView before this UI task
            // runs.
            View mainView = mMainView;
            if (mActivity.getNavigationManager() != null && mainView != null) {
                int backgroundColor = getTappBackground(mActivity.getNavigationManager().getChaynsLocationFragment().getColorMode(), mActivity.getNavigationManager().getChaynsLocationFragment().getChaynsSiteMainColor());
                mainView.setBackgroundColor(backgroundColor);

                // A transparent web view lets the camera preview in mMainView show through the
                // page.
                mActivity.getNavigationManager().getChaynsLocationFragment().getWebView().setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * set stashed
     */
    public void stashCameraPreview(boolean isStashed) {
        stashed = isStashed;
    }

    /**
     * on pause or on destroy
     */
    public void stopCameraPreview() {
        // Each part is nulled after stopping, so a second call skips it; the flags are reset even
        // if stopping throws.
        synchronized (syncStartStop) {
            try {

                if (mMainView != null) {
                    try {
                        // Site colors are reset before the host view is hidden.
                        mActivity.setChaynsLocationColors(false);
                        mMainView.setVisibility(View.GONE);
                        mMainView = null;
                    } catch (Exception e) {
                        Log.w(TAG, e, "stopCameraPreview failed");
                    }
                }

                if (mPreview != null) {
                    mPreview.stop();
                    mPreview = null;
                }

                if (mCameraSource != null) {
                    mCameraSource.stop();
                    mCameraSource = null;
                }
            } catch (Exception e) {
                Log.w(TAG, e, "stopCameraPreview failed (1)");
            }

            cameraStarted = false;
            stashed = false;
        }
    }

    /*
    Camera Stuff
     */

    private void startCamera(QRScanCall.CodeType codeType, int[] codeFormats, boolean getGeoLocation, boolean usingFrontCamera) {
        // Returns at once while a camera is running, so repeated starts do not build a second
        // source.
        if (cameraStarted) {
            return;
        }

        if (getGeoLocation) {
            updateCurrentLocation();
        }

        if (hasCameraPermission) {
            initCamera(codeType, codeFormats, usingFrontCamera);
        } else {
            PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, permissionStatus -> {
                try {
                    // ASKED means a permission prompt is in progress; nothing is started for that
                    // status.
                    if (permissionStatus == PermissionManager.PermissionStatus.ASKED) {
                        return;
                    }

                    // Any other non-granted status stops the preview and reports
                    // PERMISSION_NOT_GRANTED with a null value and location.
                    if (permissionStatus != PermissionManager.PermissionStatus.GRANTED) {
                        hasCameraPermission = false;
                        stopCameraPreview();
                        webCallback.callback(new TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(null, null, QRScanCall.ResultStatus.PERMISSION_NOT_GRANTED.ordinal()));
                        return;
                    }

                    initCamera(codeType, codeFormats, usingFrontCamera);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void initCamera(QRScanCall.CodeType codeType, int[] codeFormats, boolean usingFrontCamera) {
        // Set before the source is built, so a concurrent startCamera call returns early.
        cameraStarted = true;

        // When the sliding QR scanner dialog runs in PERMANENT mode, its camera is stopped before
        // this one opens.
        if (mActivity.getSlidingQRScannerLayout() != null && mActivity.getSlidingQRScannerLayout().getQrScannerDialog() != null && mActivity.getSlidingQRScannerLayout().getQrScannerDialog().getScannerMode() == QRScannerSlidingDialog.ScannerMode.PERMANENT) {
            mActivity.getSlidingQRScannerLayout().getQrScannerDialog().stopCamera();
        }

        makeWebviewTransparent();

        if (usingFrontCamera) {
            createCameraSourceFront(codeType, codeFormats);
        } else {
            createCameraSourceBack(codeType, codeFormats);
        }

        // Reset so the first code seen after a start is reported even if it matches the last one
        // from a previous session.
        mLastDetectedBarcodeValue = "";

        mActivity.runOnUiThread(() -> mPreview.setVisibility(View.VISIBLE));
    }

    /**
     * start camera preview.
     */
    private void startCameraSource() {
        if (mCameraSource == null) {
            return;
        }

        // mPreview is created by configureDialogStyle on the UI thread; the empty
        // updatePreviewMargin is passed as the size callback.
        mPreview.start(mCameraSource, this::updatePreviewMargin, false);
    }

    private void updatePreviewMargin(Float screenHeight) {
    }

    /**
     * Builds the CameraSourcePreview sized to the screen and adds it to the preview frame, all on
     * the UI thread.
     */
    private void configureDialogStyle() {
        mActivity.runOnUiThread(() -> {
            flCameraPreview = mMainView.findViewById(R.id.transparency_flCameraPreview);

            displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            Point size = new Point();
            Display display = mActivity.getWindowManager().getDefaultDisplay();

            WindowManager manager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            boolean isRotated = false;

            if (manager != null) {
                int rotation = display.getRotation();
                // ROTATION_90 and ROTATION_270 count as rotated.
                isRotated = rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180;
            }

            boolean hasAppliedLandscapeOrientation = isRotated || SlitteActivity.getInstance().isLandscape();

            display.getSize(size);

            // Width gets the shorter side in portrait and the longer side otherwise; for a 1080 by
            // 2340 display, portrait gives 1080 by 2340 and landscape gives 2340 by 1080.
            if (!hasAppliedLandscapeOrientation && !(size.x > size.y)) {
                screenWidth = Math.min(size.y, size.x);
                screenHeight = Math.max(size.x, size.y);
            } else {
                screenWidth = Math.max(size.y, size.x);
                screenHeight = Math.min(size.x, size.y);
            }

            mPreview = new CameraSourcePreview(mActivity, screenWidth, screenHeight);

            previewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The preview starts below the status bar height plus pxToDp(46); outside the chayns
            // app getStatusBarHeight returns -1, so the margin is pxToDp(46) minus 1.
            previewLayoutParams.topMargin = getStatusBarHeight() + StaticMethods.pxToDp(46);

            flCameraPreview.addView(mPreview, previewLayoutParams);
        });
    }

    /**
     * Returns white when the site has no main color; otherwise passes a mode-specific alpha, the
     * parsed main color and a secondary color to calculateColor.
     */
    private int getTappBackground(ColorManager.MODE mode, String chaynsSiteMainColor) {
        if (chaynsSiteMainColor == null) {
            return Color.WHITE;
        }

        float alpha = 0;
        int secondaryColor = 0;
        switch (mode) {
            case LIGHT:
                alpha = .07f;
                secondaryColor = ColorManager.COLORS.WHITE.getColor();
                break;
            case DARK:
                alpha = .10f;
                secondaryColor = ColorManager.COLORS.BACKGROUND10.getColor();
                break;
            // PURE keeps alpha at 0 with white as the secondary color.
            case PURE:
                secondaryColor = ColorManager.COLORS.WHITE.getColor();
                break;
        }

        try {
            Log.v("TAG", "mainColor: " + chaynsSiteMainColor);
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.parseColor(chaynsSiteMainColor), secondaryColor);
        } catch (Exception e) {
            Log.w(TAG, e);
            // An unparsable main color falls back to white with the same alpha and secondary
            // color.
            return ColorManager.getINSTANCE().calculateColor(alpha, Color.WHITE, secondaryColor);
        }
    }

    private int getStatusBarHeight() {
        if (!SlitteApp.Companion.isChaynsApp()) {
            return -1;
        }

        int result = 0;
        // Looks up the platform's status_bar_height dimension; result stays 0 when the resource id
        // is not found.
        int resourceId = SlitteActivity.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = SlitteActivity.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
