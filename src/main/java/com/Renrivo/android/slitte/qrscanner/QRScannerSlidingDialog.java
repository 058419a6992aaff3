/*
 * Runs a camera-based QR and barcode scanner inside a sliding-up panel. It builds the panel's
 * views and mode toggle, starts and stops a CameraSource preview, and changes icon sizes, colors
 * and alphas as the panel slides. Each detected barcode goes to handleDetections, which drops
 * repeats, and then to setScanResult, which either passes the raw code to the host activity or
 * looks it up over HTTP. A code found by the lookup is routed by type to a site view, a web
 * dialog, a POST request or the activity. When the panel is collapsed in permanent mode over an
 * open dialog, the action is parked in qrCodeCallback and the frame icon pulses until
 * executeQrCodeCallback runs it. Fields such as cameraStarted, hasCameraPermission, scannerMode
 * and waitingExecution are read and written from the UI thread, from delayed Handler tasks and
 * from OkHttp callback threads.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.webdialog.WebDialogUtil;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch;
import com.google.gson.Gson;
import com.google.mlkit.vision.barcode.Barcode;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScannerSlidingDialog {
    /**
     * Code type used when startCamera is called without one, and the starting value of
     * lastCodeType.
     */
    public static final QRScanCall.CodeType codeTypeDefault = QRScanCall.CodeType.QR;
    /**
     * Preference key that stores a ScannerMode value. Only NORMAL and PERMANENT are ever written
     * under it, so FLASH and ZOOM are lost on restart and whenever stopCamera restores the toggle
     * from this key.
     */
    public static String SCAN_MODE = "SCAN_MODE";
    private static final String TAG = QRScannerSlidingDialog.class.getName();
    /**
     * Bundle key read by setSettings. A true value forces the no-permission layout to show.
     */
    private static final String NO_PERMISSIONS = "NO_PERMISSIONS";
    /**
     * Used only for code lookups, so the cancelAll in checkCode drops pending lookups and never
     * touches token requests on the other client.
     */
    private final OkHttpClient mChaynsCodeClient = new OkHttpClient();
    /**
     * Used only by getLocationAccessToken, whose cancelAll likewise clears only earlier token
     * requests that are still pending.
     */
    private final OkHttpClient mLocationAccessTokenClient = new OkHttpClient();
    private final View mMainView;
    private final SlidingUpPanelLayout mParentView;
    private final LinearLayout mMainLayout;
    private final LinearLayout mNoPermissionsLayout;
    private final Activity mActivity;
    /**
     * Given to the panel as its drag handle in configureDialogStyle, and scaled by resizeDragView.
     */
    private final View vTouchDrag;
    private final boolean usingFrontCamera = false;
    /**
     * Pinch-to-zoom listener returned by getScaleGestureListener. Its four fields are captured in
     * onScaleBegin and set back to null in onScaleEnd, so onScale changes nothing outside a
     * gesture or when no camera source existed at gesture start.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private Integer zoomStartOffset = null;
        private Float zoomFactor = null;
        private Float onePercentPixels = null;
        private Float startSpan = null;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (zoomStartOffset != null && zoomFactor != null && onePercentPixels != null && startSpan != null) {
                float deltaSpan = detector.getCurrentSpan() - startSpan;
                // One onePercentPixels of span change counts as one percent of the zoom range, and
                // zoomFactor converts percent into camera zoom steps. Example: screenWidth 1000
                // gives 5 px per percent; a span 100 px wider is 20 percent; with a max zoom of 99
                // the factor is 0.99, so round(0.99 * 20) = 20 steps are added.
                int addedSteps = Math.round(zoomFactor * (deltaSpan / onePercentPixels));
                // The level is always taken relative to the zoom at gesture start, not to the
                // previous onScale call, so rounding errors do not build up during a long pinch.
                int zoomLevel = zoomStartOffset + addedSteps;

                // setZoom animates toward the level instead of jumping there. For any target other
                // than 50, each call starts its animation at 50.
                setZoom(zoomLevel);
            }

            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // getCurrentZoom returns null when there is no camera source. That leaves the guard in
            // onScale false for the whole gesture.
            zoomStartOffset = getCurrentZoom();
            zoomFactor = getZoomFactor();
            // 200 slices of the scanner width make half of screenWidth equal to the full 0 to 100
            // percent range. Example: width 1000 means a 500 px span change is 100 percent.
            onePercentPixels = screenWidth / 200f;
            startSpan = detector.getCurrentSpan();

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Setting all four back to null marks that no gesture is in progress, for the guard in
            // onScale.
            zoomStartOffset = null;
            zoomFactor = null;
            onePercentPixels = null;
            startSpan = null;

            super.onScaleEnd(detector);
        }
    };
    /**
     * The insertion order of this map defines the toggle positions: NORMAL, then PERMANENT only
     * when isChaynsApp() is true, then FLASH and ZOOM. The map stays empty if SlitteActivity had
     * no instance at construction, and then setToggleSwitch builds nothing.
     */
    private final LinkedHashMap<ScannerMode, Drawable> switchDrawables;
    private final ToggleSwitch toggleSwitch;
    private final TextView tvToggleHint;
    /**
     * Hides tvToggleHint 2 seconds after each mode change. Pending hides are removed before a new
     * one is posted, so quick changes restart the delay.
     */
    private final Handler hideToggleHintHandler;
    private final Runnable hideToggleHintRunnable;
    /**
     * Passes the touch to the preview's own handling, then returns false so the event is not
     * marked as consumed.
     */
    private final View.OnTouchListener CameraPreviewTouchListener = (v, event) -> {
        v.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        }

        return false;
    };
    /**
     * Method reference to handleDetections, attached to every CameraSource this class builds.
     */
    private final Callback<Barcode> barcodeScannerCallback;
    private InputMethodManager imm;
    /**
     * Built by createCameraSourceBack or createCameraSourceFront and set back to null by
     * stopCameraSource. The zoom and flash methods return early while it is null.
     */
    private CameraSource mCameraSource = null;
    /**
     * Changes only when the CameraSource call reports success, so a failed activation leaves it
     * false. stopCamera resets it.
     */
    private boolean mIsFlashActive = false;
    private CameraSourcePreview mPreview;
    /**
     * Starts as NORMAL and is changed by the toggle. Detection filtering, stopCamera and the
     * preview timers all read it.
     */
    private ScannerMode scannerMode = ScannerMode.NORMAL;
    /**
     * End values describe the large scan frame with the panel fully expanded; start values
     * describe the small handle icon. setMainAlpha interpolates between the two sets.
     */
    private int qrIconEndHeight;
    private int qrIconEndWidth;
    private float qrIconEndTopMargin;
    private float qrIconStartTopMargin;
    private float qrIconSmallStartY;
    private int qrIconStartHeight;
    private int qrIconStartWidth;
    /**
     * Panel background color. setSlidingColor replaces it with an animation, and several methods
     * restore it after showing black or a blend.
     */
    private int slidingColor = Color.WHITE;
    private int slidingGreyColor;
    /**
     * The live layout params of vQrIcon. setMainAlpha changes them in place and then calls
     * requestLayout to apply them.
     */
    private RelativeLayout.LayoutParams vQrIconParams;
    /**
     * Set by the permission flow in startCamera and cleared by setSettings. Flash, overlay
     * toggling and stopCamera do nothing while it is false.
     */
    private boolean hasCameraPermission;
    /**
     * Becomes true once a permission request has finished with any status other than ASKED. After
     * that, startCamera does not prompt again while permission is missing.
     */
    private boolean cameraPermissionAsked;
    private ImageView qrIconSmall;
    private ImageView vRounded;
    private ImageView vRoundedBorder;
    /**
     * Resting Y positions captured after the first layout while the panel is collapsed.
     * setMainAlpha moves the views relative to these values.
     */
    private float vRoundedStartY;
    private float vRoundedBorderStartY;
    private TextView tvScanner;
    /**
     * When true, the camera runs with an invisible preview, and startCamera schedules an automatic
     * stop after a timeout.
     */
    private boolean hiddenCamera;
    private FrameLayout flCameraPreview;
    /**
     * Set by onPause, so onResume restarts the preview only after at least one pause has happened.
     */
    private boolean wasActivityResumed = false;
    private ValueAnimator iconScaleAnim;
    /**
     * Halves the hidden-camera timeout. It also makes startCamera color the handle when the
     * preview is visible.
     */
    private boolean withQrButtonAnimation;
    /**
     * True while a parked action in qrCodeCallback waits for confirmation. During that time the
     * frame icon keeps pulsing and new detections are ignored.
     */
    private boolean waitingExecution;
    private TextView tvNoPermissions;
    private RelativeLayout rlCameraOverlay;
    private RelativeLayout vQrIcon;
    private CardView cvHandle;
    /**
     * Recomputed by configureDialogStyle and compared with currentScape to detect an orientation
     * change.
     */
    private boolean landscape;
    /**
     * Width of the scanner area in pixels, which is not necessarily the display width.
     * configureDialogStyle derives and clamps it.
     */
    private int screenWidth;
    private View blackGradient;
    private FrameLayout.LayoutParams previewLayoutParams;
    /**
     * Last known location, attached to every scan result. It stays null without fine-location
     * permission.
     */
    private RequestGeoLocationCall.GeoLocation geoLocation;
    /**
     * Raw value of the last accepted barcode. startCamera resets it to "", and it becomes null 2
     * seconds after the same code was last seen, so that code is accepted again afterwards.
     */
    private String mLastDetectedBarcodeValue = "";
    private QRScanCall.CodeType lastCodeType = codeTypeDefault;
    /**
     * Null means no explicit format list was given to setBackgroundIcon.
     */
    private int[] lastCodeFormats = null;
    /**
     * handleDetections posts this with a 2 second delay after each repeated detection. When it
     * runs, the last code can be accepted again.
     */
    private final Runnable clearLastDetectionRunnable = () -> mLastDetectedBarcodeValue = null;
    
    /*
    Wrapper for whichever code callback we currently have.
     */
    private Callback<Boolean> qrCodeCallback;
    /**
     * Remembers the orientation from the last configureDialogStyle call. orientationChanged lets
     * stopCamera stop a permanent-mode camera once after the orientation switched.
     */
    private boolean currentScape;
    private boolean orientationChanged;
    /**
     * Y of the last ACTION_DOWN on the handle. It is reset to 0 after ACTION_UP.
     */
    private float mInitialMotionY;
    /**
     * Stops startCamera from building a second source and stops stopCamera from tearing down
     * twice.
     */
    private boolean cameraStarted;
    /**
     * Ends the waiting pulse on the main thread, but only if waiting is still set when it runs.
     * handleDetections posts it 2 seconds after the latest detection.
     */
    private final Runnable clearWaitingRunnable = () -> {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (isWaitingExecution()) {
                resetWaitAnimation();
            }
        }, 0L);
    };
    /**
     * Bound to the looper of the thread that builds this object. Both detection runnables are
     * queued here so each detection can cancel and re-arm them together.
     */
    private final Handler lastDetectedValueHandler = new Handler();

    /**
     * Views are looked up and the toggle icons are built before configureDialogStyle runs, because
     * that method calls setToggleSwitch, which reads switchDrawables, toggleSwitch and
     * tvToggleHint. configureDialogStyle also needs a live SlitteActivity instance, since it calls
     * requireNonNull on it.
     */
    public QRScannerSlidingDialog(Activity activity, View mainView, SlidingUpPanelLayout parentView, View dragView) {
        mActivity = activity;
        mMainView = mainView;
        mParentView = parentView;
        vTouchDrag = dragView;
        mMainLayout = mMainView.findViewById(R.id.mainLayoutQR);
        mNoPermissionsLayout = mMainView.findViewById(R.id.llNoPermission);

        slidingGreyColor = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode);

        switchDrawables = new LinkedHashMap<>();
        // The icons are rendered by the activity's icon helper, so without an activity instance
        // the map stays empty and the toggle gets no items.
        if (SlitteActivity.getInstance() != null) {
            qrIconSmall = mMainView.findViewById(R.id.qr_icon);
            tvScanner = mMainView.findViewById(R.id.tvScanner);
            // The Y position is read in a posted task because it is only meaningful after layout.
            // setMainAlpha uses it as the resting position of the small icon.
            qrIconSmall.post(() -> {
                qrIconSmallStartY = qrIconSmall.getY();
            });
            Bitmap eye_crossed_12 = SlitteActivity.getInstance().iconAsBitmap("fa-eye-slash", false, false, Iconify.FAIconStyle.REGULAR);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), eye_crossed_12);
            switchDrawables.put(ScannerMode.NORMAL, bitmapDrawable);

            // PERMANENT is added only when isChaynsApp() is true. Without it, FLASH and ZOOM each
            // move one toggle position lower.
            if (SlitteApp.Companion.isChaynsApp()) {
                Bitmap eye_crossed = SlitteActivity.getInstance().iconAsBitmap("fa-eye", false, false, Iconify.FAIconStyle.REGULAR);
                BitmapDrawable bitmapDrawable1 = new BitmapDrawable(mActivity.getResources(), eye_crossed);
                switchDrawables.put(ScannerMode.PERMANENT, bitmapDrawable1);
            }

            Bitmap flash_bitmap = SlitteActivity.getInstance().iconAsBitmap("fa-lightbulb-on", false, false, Iconify.FAIconStyle.REGULAR);
            BitmapDrawable bitmapDrawable12 = new BitmapDrawable(mActivity.getResources(), flash_bitmap);
            switchDrawables.put(ScannerMode.FLASH, bitmapDrawable12);

            Bitmap zoom_bitmap = SlitteActivity.getInstance().iconAsBitmap("fa-search-plus", false, false, Iconify.FAIconStyle.REGULAR);
            BitmapDrawable zoomBitmap = new BitmapDrawable(mActivity.getResources(), zoom_bitmap);
            switchDrawables.put(ScannerMode.ZOOM, zoomBitmap);
        }
        toggleSwitch = mMainView.findViewById(R.id.sbControls);
        tvToggleHint = mMainView.findViewById(R.id.tvToggleHint);
        hideToggleHintHandler = new Handler();
        hideToggleHintRunnable = () -> tvToggleHint.setVisibility(View.GONE);

        // Creates mPreview and the frame geometry. Every camera method relies on this having run.
        configureDialogStyle();
        configureBtnClose();
        EventBus.getInstance().register(this);

        // Assigned last. It is only read when a CameraSource is built later, so the order here
        // does not matter for detection.
        barcodeScannerCallback = this::handleDetections;
    }

    /**
     * Returns the field. The stored preference is read only when the field is null, and then it is
     * used as an index into values(). Example: a stored 1 gives values()[1] = PERMANENT.
     */
    public ScannerMode getScannerMode() {
        if (scannerMode == null) {
            scannerMode = ScannerMode.values()[Preferences.getPreference(mActivity, SCAN_MODE, 0)];
        }
        return scannerMode;
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    /**
     * Records the requested type and formats for getLastCodeType and getLastCodeFormats, then
     * swaps the frame's background drawable. It needs vQrIcon, so configureDialogStyle must
     * already have run.
     */
    public void setBackgroundIcon(QRScanCall.CodeType codeType, int[] barcodeFormats) {
        lastCodeType = codeType;
        lastCodeFormats = barcodeFormats;
        if (codeType == QRScanCall.CodeType.BARCODE) {
            vQrIcon.setBackgroundResource(R.drawable.barcode_logo);
        } else {
            if (SlitteApp.Companion.isChaynsApp()) {
                // Sets the frame back to full opacity, since setHasPermission sets it to 0 when
                // permission is missing in the isChaynsApp case.
                vQrIcon.setAlpha(1);
            }
            vQrIcon.setBackgroundResource(R.drawable.qr_scanner_logo);
        }
    }

    /**
     * Front-camera variant with continuous-video focus. Like the back variant, it starts the
     * preview right after building the source.
     */
    private void createCameraSourceFront(QRScanCall.CodeType codeType, int[] barcodeFormats) {
        mCameraSource = new CameraSource.Builder(mActivity)
                .setFacing(1)
                .setFocusMode("continuous-video")
                .setRequestedFps(30.0f)
                .setCodeType(codeType, barcodeFormats)
                .build();
        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
        startCameraSource();
    }

    /**
     * Back-camera source used by startCamera. It requests 30 fps, wires detections to
     * barcodeScannerCallback, and only logs autofocus movement.
     */
    private void createCameraSourceBack(QRScanCall.CodeType codeType, int[] barcodeFormats) {
        mCameraSource = new CameraSource.Builder(mActivity)
                .setFacing(0)
                .setRequestedFps(30.0f)
                .setCodeType(codeType, barcodeFormats)
                .build();
        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
        mCameraSource.setAutoFocusMoveCallback(focused -> {
            Log.d(TAG, "AutoFocus -> " + focused);
        });
        startCameraSource();
    }

    /**
     * Does nothing without a source. mPreview.start receives updatePreviewMargin as a callback,
     * which gets the aspect ratio to size the preview, and it also receives hiddenCamera.
     */
    private void startCameraSource() {
        if (mCameraSource == null) {
            return;
        }
        Log.d(TAG, "Starting camera1");
        mPreview.start(mCameraSource, this::updatePreviewMargin, hiddenCamera);
    }

    /**
     * Changes the code type and formats of the running source instead of rebuilding it. It does
     * nothing before a source exists.
     */
    public void updateCameraSourceCodeType(QRScanCall.CodeType codeType, int[] barcodeFormats) {
        if (mCameraSource == null) {
            return;
        }
        mCameraSource.setCodeType(codeType, barcodeFormats, false);
    }

    /**
     * Sizes the preview to screenWidth by screenWidth * ratio. A negative top margin then moves it
     * up so its centre sits topMargin pixels above half the scanner width.
     */
    private void updatePreviewMargin(Float ratio) {
        int topMargin;
        if (SlitteApp.Companion.hasNavigationBar(mActivity)) {
            topMargin = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
        } else {
            topMargin = (int) (20 * Resources.getSystem().getDisplayMetrics().density);
        }
        // Example: screenWidth 1000, ratio 1.3333, density 3, no navigation bar. The height is
        // 1333 and topMargin is 60, so offset = 666 - (500 - 60) = 226 and the top margin becomes
        // -226.
        int offset = (int) (screenWidth * ratio / 2.0f) - ((int) (screenWidth / 2.0f) - topMargin);
        previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * ratio));
        previewLayoutParams.topMargin = -offset;
        mPreview.setLayoutParams(previewLayoutParams);
        // Showing the preview container and resetting the background are delayed by 3 seconds.
        // hiddenCamera decides whether the container becomes visible or stays invisible.
        new Handler().postDelayed(() -> {
            if (flCameraPreview != null) {
                if (hiddenCamera) {
                    flCameraPreview.setVisibility(View.INVISIBLE);
                } else {
                    flCameraPreview.setVisibility(View.VISIBLE);
                }
            }
            mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
        }, 3000);
        // turnFlash and setZoom act on the current mCameraSource, so a FLASH or ZOOM mode is
        // applied again half a second after this callback. This happens only while the panel is
        // expanded.
        new Handler().postDelayed(() -> {
            if (scannerMode == ScannerMode.FLASH && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                turnFlash(true);
            }

            if (scannerMode == ScannerMode.ZOOM && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setZoom(50);
            }
        }, 500);
    }

    /**
     * Full teardown. The source is dropped, so the next start must build a new one through
     * startCamera, unlike onPause, which keeps it.
     */
    private void stopCameraSource() {
        Log.d(TAG, "Stopping camera preview");
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }

        mCameraSource = null;
    }

    /**
     * Restarts the kept source only after onPause has run at least once. Before that, startCamera
     * is responsible for the first start.
     */
    public void onResume() {
        if (!wasActivityResumed) return;

        startCameraSource();
    }

    /**
     * Stops the preview and the source but keeps mCameraSource, so onResume can restart the same
     * source.
     */
    public void onPause() {
        wasActivityResumed = true;

        Log.d(TAG, "Stopping camera preview");
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Stops and discards the source, then unregisters from the event bus and prints any exception
     * instead of throwing it.
     */
    public void onDestroy() {
        stopCameraSource();

        try {
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the panel's slide offset, where 0 is collapsed. It computes colors and an
     * interpolation factor, then applies sizes, alphas, positions and tints on the UI thread.
     * Calling it again with the same offset gives the same result, because every value is derived
     * from the stored start and end fields.
     */
    public void setMainAlpha(final float alpha) {
        final float al = alpha / 1;
        Integer colorGrey = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode);
        Integer colorWhite = Color.WHITE;
        float delta = alpha;
        float delta2 = 0;

        Integer slideUpColor = colorGrey;
        Integer slideUpWhiteColor = slidingColor;
        // For offsets up to 1, the handle color blends from the inactive grey toward white, and
        // the background blends from slidingColor toward black, both in proportion to the offset.
        if (alpha <= 1) {
            slideUpColor = (Integer) new ArgbEvaluator().evaluate(al, ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode), colorWhite);
            slideUpWhiteColor = (Integer) new ArgbEvaluator().evaluate(al, slidingColor, ContextCompat.getColor(mActivity, R.color.black));
        } else {
            // For offsets above 1, delta becomes 1 - alpha and the handle color uses delta3 as the
            // evaluator fraction, which works out to alpha itself. Example: alpha 1.2 gives delta
            // -0.2 and delta3 1.2.
            delta = (1 - alpha) / 1;
            float delta3 = 1 - delta;
            if (delta3 > 0) {
                slideUpColor = (Integer) new ArgbEvaluator().evaluate(delta3, Color.WHITE, ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
            } else {
                delta = al;
            }
        }
        // Offsets at or below 0 use factor 0, which puts every view in its collapsed start state.
        float finalDelta = alpha <= 0 ? delta2 : delta;
        Integer finalSlideUpColor = slideUpColor;
        Integer finalSlideUpWhiteColor = slideUpWhiteColor;
        mActivity.runOnUiThread(() -> {
            cvHandle.setCardBackgroundColor(finalSlideUpColor);
            vQrIcon.setBackgroundTintList(ColorStateList.valueOf(finalSlideUpColor));

            rlCameraOverlay.setVisibility(View.VISIBLE);
            flCameraPreview.setVisibility(View.VISIBLE);
            flCameraPreview.setAlpha(finalDelta);

            if (SlitteApp.Companion.isChaynsApp()) {
                cvHandle.setAlpha(finalDelta);
            } else {
                cvHandle.setAlpha(1);
            }
            // The frame icon fades to 60 percent opacity at full expansion (1 - 1 * 0.4).
            vQrIcon.setAlpha(1 - finalDelta * 0.4f);

            // Linear interpolation from handle size to frame size. Example: start width 210 px (70
            // dp at density 3), end width 705 and factor 0.5 give 210 + 495 * 0.5 = 457.
            vQrIconParams.width = (int) (qrIconStartWidth + (qrIconEndWidth - qrIconStartWidth) * finalDelta);
            vQrIconParams.height = (int) (qrIconStartHeight + (qrIconEndHeight - qrIconStartHeight) * finalDelta);
            vQrIconParams.topMargin = (int) (qrIconStartTopMargin + (qrIconEndTopMargin - qrIconStartTopMargin) * finalDelta);

            vQrIcon.requestLayout();

            blackGradient.setAlpha(finalDelta);

            // The factor of 20 brings these views to zero alpha at offset 0.05, so they vanish in
            // the first 5 percent of the slide. The small icon's factor of 3 fades it out by
            // offset one third.
            vRounded.setAlpha(1 - 20 * finalDelta);
            vRoundedBorder.setAlpha(1 - 20 * finalDelta);
            qrIconSmall.setAlpha(1 - 3 * finalDelta);
            tvScanner.setAlpha(1 - 20 * finalDelta);

            // The small icon grows and moves 1000 px down per unit of offset, starting from the Y
            // captured after its first layout.
            qrIconSmall.setScaleX(1 + 20 * finalDelta);
            qrIconSmall.setScaleY(1 + 20 * finalDelta);
            qrIconSmall.setY(qrIconSmallStartY + 1000 * finalDelta);

            vRoundedBorder.setY(vRoundedBorderStartY + 1000 * finalDelta);

            vRounded.setY(vRoundedStartY + 1000 * finalDelta);
            LinearLayout fakeHandleContainer = null;
            if (SlitteActivity.getInstance() != null) {
                fakeHandleContainer = SlitteActivity.getInstance().getFakeHandleContainer();
            }
            if (fakeHandleContainer != null) {
                // The pivot is set to the fake handle's measured height, and the container shrinks
                // to nothing at full expansion. The fragment container margin is changed by the
                // same factor.
                fakeHandleContainer.setPivotY((SlitteActivity.getInstance() != null) && (SlitteActivity.getInstance().getFakeHandle() != null) ? SlitteActivity.getInstance().getFakeHandle().getMeasuredHeight() : 0);
                fakeHandleContainer.setScaleY(1 - finalDelta);
                SlitteActivity.getInstance().setFragmentContainerMargin(1 - finalDelta);
            }
            // Hidden on every slide update. The next line may show it again through
            // setHasPermission once a permission request has finished.
            mNoPermissionsLayout.setVisibility(View.GONE);
            // al is just alpha divided by 1, so this is the same as alpha <= 1.
            if (al <= 1) {
                if (cameraPermissionAsked) {
                    setHasPermission();
                }

                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(finalSlideUpWhiteColor);
            } else {
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
            }
        });
    }

    /**
     * A null bundle is ignored. A true NO_PERMISSIONS flag clears the permission flag and shows
     * the no-permission layout. The location is refreshed in both cases.
     */
    public void setSettings(Bundle args) {
        if (args == null) return;
        boolean noPermission = args.getBoolean(NO_PERMISSIONS);
        if (noPermission) {
            hasCameraPermission = false;
            setHasPermission();
        }
        updateCurrentLocation();
    }

    /**
     * Requires fine-location permission. On success it keeps the coordinates in geoLocation for
     * later scan results and also stores them as strings in preferences.
     */
    private void updateCurrentLocation() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GPSManager.INSTANCE.getLastLocation(location -> {
            geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(),
                    location.getSpeed());

            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));
        });
    }

    /**
     * Does nothing before configureDialogStyle or without camera permission. In that case the
     * overlay keeps the visibility that setHasPermission gave it.
     */
    public void showHideOverlay(boolean show) {
        if (rlCameraOverlay == null) return;
        if (!hasCameraPermission) return;
        rlCameraOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the views, wires the handle and content listeners, works out orientation and scanner
     * width, creates the CameraSourcePreview, and sets the frame icon's start and end geometry.
     * Views that are not attached are looked up again each call, but the preview is added to its
     * holder on every call.
     */
    public void configureDialogStyle() {
        flCameraPreview = mMainView.findViewById(R.id.flCameraPreview);
        tvNoPermissions = mMainView.findViewById(R.id.tvNoPermissions);
        FrameLayout flCameraPreviewHolder = mMainView.findViewById(R.id.flCameraPreviewHolder);

        rlCameraOverlay = mMainView.findViewById(R.id.rlCameraOverlay);
        // Measured sizes are read at call time. Before the first layout pass they are 0.
        rlCameraOverlay.setPivotX(rlCameraOverlay.getMeasuredWidth());
        rlCameraOverlay.setPivotY(rlCameraOverlay.getMeasuredHeight());
        RelativeLayout llHandle = mMainView.findViewById(R.id.llHandle);
        llHandle.setOnClickListener(this::llHandle_OnClick);
        llHandle.setOnTouchListener(this::llHandle_OnTouch);
        RelativeLayout rlMainContent = mMainView.findViewById(R.id.rlScannerContent);

        // Raises the drag view above its siblings before handing it to the panel as the drag
        // handle.
        vTouchDrag.setZ(100);
        mParentView.setDragView(vTouchDrag);

        cvHandle = mMainView.findViewById(R.id.cvHandle);
        setToggleSwitch();

        imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        rlMainContent.setOnClickListener(this::mainLayoutQR_OnClick);

        DisplayMetrics dimension = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dimension);

        Point size = new Point();
        Display windowDisplay = mActivity.getWindowManager().getDefaultDisplay();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE);
        landscape = false;
        if (wm != null) {
            // Rotations of 90 and 270 degrees count as landscape. The activity's own isLandscape
            // can force landscape on the next check.
            int orientation = windowDisplay.getRotation();
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                landscape = false; //padrao portrait
            } else {
                landscape = true;
            }
        }

        if (landscape || Objects.requireNonNull(SlitteActivity.getInstance()).isLandscape()) {
            landscape = true;
        }

        // Any change from the last call sets orientationChanged, which lets stopCamera stop a
        // permanent-mode camera.
        if (currentScape != landscape) {
            orientationChanged = true;
            currentScape = landscape;
        } else {
            orientationChanged = false;
        }
        windowDisplay.getSize(size);
        int screenWidth;
        // Portrait uses the shorter display side and landscape the longer one. This local hides
        // the field until the result is assigned to this.screenWidth below.
        if (!landscape && size.x <= size.y) {
            screenWidth = Math.min(size.x, size.y);
        } else {
            screenWidth = Math.max(size.x, size.y);
        }

        vRoundedBorder = mMainView.findViewById(R.id.vRoundedBorder);
        vRounded = mMainView.findViewById(R.id.vRounded);

        // Start positions are captured only while collapsed, so they describe the resting layout
        // that setMainAlpha moves from.
        if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            vRoundedBorder.post(() -> {
                vRoundedBorderStartY = vRoundedBorder.getY();
            });
            vRounded.post(() -> {
                vRoundedStartY = vRounded.getY();
            });
        }
        if (!SlitteApp.Companion.isChaynsApp()) {
            if (vRoundedBorder.getVisibility() != View.GONE) {
                vRoundedBorder.setVisibility(View.GONE);
            }
            if (vRounded.getVisibility() != View.GONE) {
                vRounded.setVisibility(View.GONE);
            }
        }
        int tablet_width = (int) (mActivity.getResources().getDimension(R.dimen.qrscanner_width_tablet));
        float width;
        // Tablets and landscape use a third of the width. That third is replaced by tablet_width
        // when it is larger than tablet_width or when the screen itself is narrower than
        // tablet_width. Example: with tablet_width 1200, a 2400 px screen gives 800 and a 3900 px
        // screen gives 1200.
        if (SlitteApp.Companion.isTablet() || landscape || (size.x > size.y)) {
            float threethsofWidth = (float) screenWidth / 3;
            if (threethsofWidth > tablet_width || screenWidth < tablet_width) {
                threethsofWidth = tablet_width;
            }
            width = threethsofWidth;
        } else {
            // Phones use tablet_width, capped at the screen width. Example: a 1080 px screen with
            // tablet_width 1200 gives 1080.
            width = tablet_width;
            if (screenWidth <= width) {
                width = screenWidth;
            }
        }
        int height = size.y;

        this.screenWidth = (int) width;
        blackGradient = mMainView.findViewById(R.id.blackGradient);
        //Set 2 - Camera Overlay

        rlCameraOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rlCameraOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                rlCameraOverlay.requestLayout();
            }
        });

        //END of Set 2 - Camera Overlay

        mPreview = new CameraSourcePreview(mActivity, this.screenWidth, height);
        mPreview.setOnTouchListener(CameraPreviewTouchListener);
        previewLayoutParams = new FrameLayout.LayoutParams(this.screenWidth, (int) (this.screenWidth * 1.3333f));

        updatePreviewMargin(1.3333f);

        flCameraPreviewHolder.addView(mPreview, previewLayoutParams);

        vQrIcon = mMainView.findViewById(R.id.vQrFrame);
        vQrIconParams = (RelativeLayout.LayoutParams) vQrIcon.getLayoutParams();
        // The frame is square. Tablets and landscape use tablet_width / 2.6, phones use the larger
        // of screenWidth and tablet_width divided by 1.7. Example: 1200 / 1.7 gives 705.
        if (SlitteApp.Companion.isTablet() || landscape) {
            vQrIconParams.width = (int) (tablet_width / 2.6f);
            vQrIconParams.height = vQrIconParams.width;
        } else {
            vQrIconParams.width = (int) (Math.max(this.screenWidth, tablet_width) / 1.7f);
            vQrIconParams.height = vQrIconParams.width;
        }

        qrIconEndWidth = vQrIconParams.width;
        qrIconEndHeight = vQrIconParams.height;

        // Start size is 70 dp square, which is what setMainAlpha uses at offset 0.
        qrIconStartWidth = (int) (70 * Resources.getSystem().getDisplayMetrics().density);
        qrIconStartHeight = (int) (70 * Resources.getSystem().getDisplayMetrics().density);

        int brWIconQrWidth = (int) (Resources.getSystem().getDisplayMetrics().density * 80);
        qrIconStartTopMargin = (int) (-18 * Resources.getSystem().getDisplayMetrics().density);
        // Centres the frame inside the scanner width minus an 80 dp allowance. Example: width
        // 1080, density 3 (240 px) and end height 705 give 420 - 352.5 = 67.5. The post below
        // recomputes it from the real view height after layout.
        qrIconEndTopMargin = (this.screenWidth - brWIconQrWidth) / 2.0f - qrIconEndHeight / 2.0f;

        mMainView.post(() -> qrIconEndTopMargin = (mMainView.getHeight() - brWIconQrWidth) / 2.0f - qrIconEndHeight / 2.0f);

        // Outside the isChaynsApp case the frame stays invisible, though setMainAlpha still
        // resizes it.
        if (!SlitteApp.Companion.isChaynsApp()) {
            vQrIcon.setVisibility(View.INVISIBLE);
        }
        vQrIcon.requestLayout();
    }

    /**
     * Builds one toggle item per map entry with three callbacks. The bind callback draws the
     * separator and a black icon. The check callback tints white, switches scannerMode and applies
     * the mode. The uncheck callback tints black and undoes flash or zoom. With an empty map
     * nothing is set up.
     */
    public void setToggleSwitch() {
        if (switchDrawables.size() > 0) {
            toggleSwitch.setUncheckedBackgroundColor(ContextCompat.getColor(mActivity, R.color.fully_transparent));
            toggleSwitch.setCheckedBackgroundColor(ContextCompat.getColor(mActivity, R.color.fully_transparent));

            int count = switchDrawables.size();
            int radius = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
            toggleSwitch.setBorderRadius(radius);
            toggleSwitch.setView(R.layout.qrscanner_switch_item_layout, count, (v, currentView, position) -> {
                View sep = v.findViewById(R.id.separator);
                sep.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
                RelativeLayout.LayoutParams sepParam = (RelativeLayout.LayoutParams) sep.getLayoutParams();
                sepParam.width = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                sepParam.bottomMargin = 0;
                sepParam.topMargin = 0;
                // A position maps to a mode through the key order of the LinkedHashMap. The key
                // set is converted to an array again on each call.
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[position];
                v.mode = mode;
                ImageView imageView = currentView.findViewById(R.id.ivToggleIcon);
                if (mode == ScannerMode.ZOOM) {
                    LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    imageParams.width = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
                    imageParams.height = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
                }
                Drawable drawable = switchDrawables.get(mode);
                if (drawable != null) {
                    // mutate keeps the color filter from spreading to other drawables that share
                    // this drawable's state.
                    drawable.mutate();
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
                    imageView.setImageDrawable(drawable);
                }
            }, (v, position) -> {
                View sep = ((RelativeLayout) v.getParent()).findViewById(R.id.separator);
                sep.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
                RelativeLayout.LayoutParams sepParam = (RelativeLayout.LayoutParams) sep.getLayoutParams();
                sepParam.width = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                sepParam.bottomMargin = 0;
                sepParam.topMargin = 0;
                ImageView imageView = v.findViewById(R.id.ivToggleIcon);
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[position];
                Drawable drawable = switchDrawables.get(mode);
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                    imageView.setImageDrawable(drawable);
                }
                // Only switches between NORMAL and PERMANENT, in either direction, are logged,
                // with both modes and the person id when one is logged in. Changes to FLASH or
                // ZOOM are not logged.
                if (scannerMode != mode && (mode == ScannerMode.NORMAL || mode == ScannerMode.PERMANENT) && (scannerMode == ScannerMode.NORMAL || scannerMode == ScannerMode.PERMANENT)) {
                    LogstashData logData = new LogstashData();
                    if (LoginManager.getInstance().getPersonID() != null) {
                        logData.setPersonId(LoginManager.getInstance().getPersonID());
                    }
                    logData.add("New Scan Mode", mode);
                    logData.add("Old Scan Mode", scannerMode);
                    Log.i(TAG, "Scan Mode", logData);
                }
                // NORMAL and PERMANENT store their value under SCAN_MODE. FLASH and ZOOM act on
                // the camera at once and store nothing. Each branch shows its hint for 2 seconds.
                if (mode == ScannerMode.NORMAL) {
                    scannerMode = ScannerMode.NORMAL;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_permanent_off));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.getValue());
                } else if (mode == ScannerMode.PERMANENT) {
                    scannerMode = ScannerMode.PERMANENT;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_permanent_on));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.getValue());
                } else if (mode == ScannerMode.FLASH) {
                    scannerMode = ScannerMode.FLASH;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_flash_on));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    turnFlash(true);
                } else if (mode == ScannerMode.ZOOM) {
                    scannerMode = ScannerMode.ZOOM;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_zoom_in));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    // 50 is a seekBarZoom level, and setZoom animates up to it from 0.
                    setZoom(50);
                }
            }, (v, position) -> {
                ImageView imageView = v.findViewById(R.id.ivToggleIcon);
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[position];
                Drawable drawable = switchDrawables.get(mode);
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
                    imageView.setImageDrawable(drawable);
                }
                // Unchecking FLASH turns the light off. Unchecking ZOOM resets to 0 only when the
                // current zoom is above 1.
                if (mode == ScannerMode.FLASH) {
                    turnFlash(false);
                } else if (mode == ScannerMode.ZOOM && getCurrentZoom() != null && getCurrentZoom() > 1) {
                    setZoom(0);
                }
            });
            // The stored ScannerMode value is used directly as a toggle position. Because
            // positions follow the map's key order, the stored value selects the same mode only
            // when all four entries exist.
            int defaultPos = Preferences.getPreference(mActivity, SCAN_MODE, 0);
            toggleSwitch.setCheckedPosition(defaultPos);
            // After 500 ms, if scannerMode is PERMANENT and no camera runs yet, a visible camera
            // is started. The mPreview check keeps this from running before configureDialogStyle
            // has created it.
            new Handler().postDelayed(() -> {
                if (scannerMode == ScannerMode.PERMANENT && !cameraStarted && mPreview != null) {
                    startCamera(false,false);
                }
            }, 500);
        }
    }

    /**
     * One phase of the frame pulse: scale from 1 to 1.15 when showing, or back when not, with a
     * matching tint change over 350 ms. A running scale animation blocks a new phase. At the end
     * of a phase, after a 350 ms pause, the opposite phase starts while waitingExecution holds.
     * Otherwise a grown icon shrinks back to 1 once.
     */
    private void showRoundIcons(boolean show) {
        if (iconScaleAnim != null && iconScaleAnim.isRunning()) return;
        iconScaleAnim = ValueAnimator.ofFloat(show ? 1.f : 1.15f, show ? 1.15f : 1.f);
        iconScaleAnim.setDuration(350);
        iconScaleAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            if (vQrIcon != null) {
                vQrIcon.setScaleX(value);
                vQrIcon.setScaleY(value);
            }
        });
        iconScaleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listeners of the finished animator are cleared. Each later phase creates its
                // own animator and listeners.
                iconScaleAnim.removeAllUpdateListeners();

                // Der UI-Thread wird hier mit einem Ablauf von 350ms benutzt
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Solange waitingExecution ist, soll der Vergößerungs-Effekt weiterlaufen
                    if (waitingExecution) {
                        showRoundIcons(!show);
                    } else {
                        // Animation beenden, auf Ausgangsgröße zurück (beim Vergößern)
                        if (show) {
                            showRoundIcons(false);
                        }
                    }
                }, 350);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Animation für Farbenübergang
        int sourceColor = ContextCompat.getColor(mActivity, show ? R.color.account_grey : R.color.chayns_app_main_color);
        int desColor = ContextCompat.getColor(mActivity, show ? R.color.chayns_app_main_color : R.color.account_grey);
        ValueAnimator colorAnim = ValueAnimator.ofArgb(sourceColor, desColor);

        colorAnim.setDuration(350);
        colorAnim.addUpdateListener(animation -> vQrIcon.setBackgroundTintList(ColorStateList.valueOf((int) animation.getAnimatedValue())));

        // Both animators start together in one main-looper task, because ValueAnimator must be
        // started on a looper thread and callers may be on other threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            iconScaleAnim.start();
            colorAnim.start();
        });
    }

    public RelativeLayout getQrIcon() {
        return vQrIcon;
    }

    /**
     * Stores the flag. false only records it, and the running pulse settles at its next phase end.
     * true starts the pulse and a 200 ms vibration, and the vibration failure is swallowed.
     */
    public void animateResizeDragView(boolean waitingExecution) {
        this.waitingExecution = waitingExecution;
        if (!waitingExecution) return;

        showRoundIcons(true);

        try {
            Vibrator v = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
            // Vibrate for 200 milliseconds
            v.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the parked action with true and then clears it, so a second call does nothing. Without
     * a parked action it only clears.
     */
    public void executeQrCodeCallback() {
        if (qrCodeCallback != null) {
            qrCodeCallback.callback(true);
        }

        qrCodeCallback = null;
    }

    /**
     * Routes a looked-up code by its type. REQUEST returns at once, because that type goes through
     * preparePostRequest. SITE and TAPP open a site view when location info and a site id exist,
     * otherwise they send the raw code to the activity. Dialog-iframe types open a web dialog. All
     * other types go to the activity. Every type except REQUEST ends with a tracking entry.
     */
    private void executeQrCode(Intent extraIntent, ChaynsCode chaynsCode) {
        if (chaynsCode.type == ChaynsCodeType.REQUEST.getValue()) {
            return;
        } else if (chaynsCode.type == ChaynsCodeType.SITE.getValue()) {
            if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                Bundle arguments = new Bundle();

                String url = "https://sites.example/" + chaynsCode.siteId;
                arguments.putString("INTENT_EXTRA_URL_EXTERN", url);
                arguments.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo.locationName);
                arguments.putBoolean("INTENT_LOGIN", true);
                arguments.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
                // A color without '#' gets one added in front. Example: "ff0000" becomes
                // "#ff0000".
                if (!TextUtils.isEmpty(chaynsCode.locationInfo.color)) {

                    String siteTappIntentColor = chaynsCode.locationInfo.color;
                    if (siteTappIntentColor != null && !siteTappIntentColor.contains("#")) {
                        siteTappIntentColor = "#" + siteTappIntentColor;
                    }

                    arguments.putString("INTENT_MAIN_COLOR", siteTappIntentColor);
                }
                arguments.putString("INTENT_COLOR_MODE", String.valueOf(chaynsCode.locationInfo.colorMode));
                arguments.putString("INTENT_SITEID", chaynsCode.siteId);
                arguments.putString("SITE_TAPP_QRCODE", chaynsCode.getCode());

                // Opening the site view needs a live SlitteActivity instance, because it goes
                // through requireNonNull.
                Objects.requireNonNull(SlitteActivity.getInstance()).createChaynsSiteView(arguments);
                vibrate();
            } else {
                ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
            }
        } else if (chaynsCode.type == ChaynsCodeType.TAPP.getValue()) {
            if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                Bundle arguments = new Bundle();
                String url = "https://sites.example/" + chaynsCode.siteId + "/tapp/" + chaynsCode.tappId;
                arguments.putString("INTENT_EXTRA_URL_EXTERN", url);
                arguments.putString("TAPP_ID_URL", url + "/tapp/index/" + chaynsCode.tappId);
                arguments.putString("TAPP_ID", String.valueOf(chaynsCode.tappId));
                arguments.putString("TAPP_ADDITIONAL_PARAM", chaynsCode.getUrlParameter());
                arguments.putBoolean("INTENT_LOGIN", true);
                arguments.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
                arguments.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo.locationName);
                if (!TextUtils.isEmpty(chaynsCode.locationInfo.color)) {

                    String siteTappIntentColor = chaynsCode.locationInfo.color;
                    if (siteTappIntentColor != null && !siteTappIntentColor.contains("#")) {
                        siteTappIntentColor = "#" + siteTappIntentColor;
                    }

                    arguments.putString("INTENT_MAIN_COLOR", siteTappIntentColor);
                }
                arguments.putString("INTENT_COLOR_MODE", String.valueOf(chaynsCode.locationInfo.colorMode));
                arguments.putString("INTENT_SITEID", chaynsCode.siteId);
                arguments.putString("SITE_TAPP_QRCODE", chaynsCode.getCode());

                Objects.requireNonNull(SlitteActivity.getInstance()).createChaynsSiteView(arguments);
                vibrate();
            } else {
                ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
            }
        } else if (chaynsCode.type == ChaynsCodeType.DIALOGIFRAME.getValue() || chaynsCode.type == ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.getValue()) {
            try {
                // The stored config JSON is parsed and given the dialog url. A parse error is only
                // logged, and the vibration still follows.
                JSONObject dialogIframeObject = new JSONObject(chaynsCode.getDialogIframeConfig());
                dialogIframeObject.put("url", chaynsCode.getDialogIframeUrl());
                WebDialogUtil.Companion.createWebDialogJson(mActivity, dialogIframeObject, null, chaynsCode.getCode());
            } catch (Exception e) {
                Log.e(TAG, e, "Error parsing DialogIframeConfig");
            }
            vibrate();
        } else {
            ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
        }
        sendCodeTrackingEntry(chaynsCode);
    }

    /**
     * Pattern {0, 200} with repeat -1 means no initial wait, 200 ms of vibration, and no
     * repetition. Failures, such as a missing vibrator service, are printed and ignored.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
            // Vibrate for 200 milliseconds
            v.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides what a looked-up code does. It first closes the scanner if the panel is not
     * collapsed, then works out whether to park the action, drops codes that are already
     * displayed, and finally handles forced-web, REQUEST and other types. Parked actions wait in
     * qrCodeCallback while the icon pulses.
     */
    private void handleChaynsCode(final Intent extraIntent, final ChaynsCode chaynsCode) {
        if (mParentView.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            Objects.requireNonNull(SlitteActivity.getInstance()).closeSlidingQRScanner();
        }
        boolean inChaynsLocationFragment = false;
        final ChaynsLocationFragment chaynsLocationFragment = SlitteActivity.getInstance().getNavigationManager().getChaynsLocationFragment();
        // Parking applies when the panel is collapsed, the toggle is at the PERMANENT position,
        // and either a web dialog is shown or a non-sticky location fragment is shown.
        if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.getCheckedPosition() == ScannerMode.PERMANENT.getValue() && ((WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown() || chaynsLocationFragment != null && chaynsLocationFragment.isShown() && !chaynsLocationFragment.isStickyLocation()))) {
            inChaynsLocationFragment = true;
        }

        // For dialog-iframe codes only an open web dialog counts. A shown location fragment alone
        // does not make these codes park.
        if (chaynsCode.type == ChaynsCodeType.DIALOGIFRAME.getValue() || chaynsCode.type == ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.getValue()) {
            if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.getCheckedPosition() == ScannerMode.PERMANENT.getValue() && ((WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown()))) {
                inChaynsLocationFragment = true;
            } else {
                inChaynsLocationFragment = false;
            }
        }
        // In collapsed permanent mode, a code that matches the one behind the open web dialog or
        // location fragment is dropped. A code held in front of the camera therefore does not
        // reopen what it already shows.
        if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.getCheckedPosition() == ScannerMode.PERMANENT.getValue()) {
            if (WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown() && java.util.Objects.equals(chaynsCode.getCode(), WebDialog.Companion.getInstance().getQrCode())) {
                return;
            }
            if (chaynsLocationFragment != null && chaynsLocationFragment.isShown()) {
                if (java.util.Objects.equals(chaynsCode.getCode(), chaynsLocationFragment.getFragmentQrCode())) {
                    return;
                }
            }
        }

        Objects.requireNonNull(SlitteActivity.getInstance()).setLastVisitedUrl(null);
        // forceWeb codes skip type routing. They are sent to the activity directly or parked, and
        // they are tracked and vibrate in both cases.
        if (chaynsCode.getForceWeb()) {
            if (!inChaynsLocationFragment) {
                ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
            } else {
                qrCodeCallback = confirmed -> {
                    if (confirmed) {
                        ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
                    }
                };
                new Handler(Looper.getMainLooper()).post(() -> {
                    animateResizeDragView(true);
                });
            }
            sendCodeTrackingEntry(chaynsCode);
            try {
                Vibrator v = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
                // Vibrate for 200 milliseconds
                v.vibrate(new long[]{0, 200}, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // REQUEST codes with a messageBefore prompt first, and the request is sent only when the
        // dialog reports 1. Without that message, the request goes out at once.
        if (chaynsCode.type == ChaynsCodeType.REQUEST.getValue()) {
            if (!TextUtils.isEmpty(chaynsCode.getMessageBefore())) {
                boolean webActive = false;
                if (inChaynsLocationFragment && WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown()) {
                    webActive = true;
                } else {
                    webActive = false;
                }
                // While a web dialog is open, even the confirmation prompt is parked, and it
                // appears only after executeQrCodeCallback confirms.
                if (webActive) {
                    if (TextUtils.isEmpty(chaynsCode.description)) {
                        chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
                    }
                    qrCodeCallback = confirmed -> {
                        if (confirmed) {
                            WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", Objects.requireNonNull(chaynsCode.getMessageBefore()),
                                    mActivity.getResources().getString(R.string.yes), mActivity.getResources().getString(R.string.no), which -> {
                                if (which == 1) {
                                    preparePostRequest(extraIntent, chaynsCode);
                                }
                            }, chaynsCode.getCode());
                        }
                    };
                    new Handler(Looper.getMainLooper()).post(() -> {
                        animateResizeDragView(true);
                    });
                } else {
                    WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", Objects.requireNonNull(chaynsCode.getMessageBefore()),
                            mActivity.getResources().getString(R.string.yes), mActivity.getResources().getString(R.string.no), which -> {
                        if (which == 1) {
                            preparePostRequest(extraIntent, chaynsCode);
                        }
                    }, chaynsCode.getCode());
                    try {
                        Vibrator v = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
                        // Vibrate for 200 milliseconds
                        v.vibrate(new long[]{0, 200}, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                preparePostRequest(extraIntent, chaynsCode);
            }
        } else if (!inChaynsLocationFragment) {
            executeQrCode(extraIntent, chaynsCode);
        } else {
            // Parked actions get a default description when the code has none.
            if (TextUtils.isEmpty(chaynsCode.description)) {
                chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
            }
            qrCodeCallback = (confirmed) -> {
                if (confirmed) {
                    executeQrCode(extraIntent, chaynsCode);
                }
            };

            // The pulse is started on the UI thread, because this method can run on an OkHttp
            // callback thread.
            mActivity.runOnUiThread(() -> {
                animateResizeDragView(true);
            });
        }
    }

    /**
     * The app's own site is authorised with the login web token. Any other site id, or a null one,
     * first fetches a site-specific token. If that fetch gives null, nothing is sent.
     */
    private void preparePostRequest(Intent extraIntent, ChaynsCode chaynsCode) {
        final String siteId = chaynsCode.siteId;
        final String webToken = LoginManager.getInstance().getWebToken();
        if (siteId == null || !siteId.equalsIgnoreCase(SlitteApp.Companion.getSiteID())) {
            getLocationAccessToken(siteId, token -> {
                if (token != null) {
                    sendPostRequest(extraIntent, chaynsCode, token);
                }
            });
        } else {
            sendPostRequest(extraIntent, chaynsCode, webToken);
        }
    }

    /**
     * Posts the code's request body, or an empty body when it has none, with a bearer token. The
     * builder calls post() last, so the request method is POST. A network failure falls back to
     * sending the raw code to the activity. Both callbacks run on an OkHttp thread.
     */
    private void sendPostRequest(Intent extraIntent, ChaynsCode chaynsCode, String webToken) {
        OkHttpClient client = new OkHttpClient();

        RequestBody body;
        final String requestBodyString = chaynsCode.getRequestBody();
        if (requestBodyString == null) {
            body = RequestBody.create(null, new byte[]{});
        } else {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyString);
        }
        Request.Builder builder = new Request.Builder()
                .header("Authorization", "Bearer " + webToken)
                .url(Objects.requireNonNull(chaynsCode.getRequestUrl()))
                .head()
                .post(body);
        Request request = builder.build();


        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, e, "sendPostRequest onFailure");
                ((SlitteActivity) mActivity).sendQRScannerResult(extraIntent, chaynsCode.getCode());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "sendPostRequest onResponse");
                // Only a 200 status is acted on. Any other status ends here without a result.
                if (response.code() == 200) {
                    boolean inChaynsLocationFragment = false;

                    // Starts with the same parking test as handleChaynsCode, but only an open web
                    // dialog counts here.
                    if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.getCheckedPosition() == ScannerMode.PERMANENT.getValue() && (WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown())) {
                        inChaynsLocationFragment = true;
                    } else {
                        inChaynsLocationFragment = false;
                    }

                    String responseString = null;
                    if (response.body() != null) {
                        try {
                            Gson gson = new Gson();
                            responseString = response.body().string();
                            ChaynsCCActionResponse chaynsCCActionResponse = gson.fromJson(responseString, ChaynsCCActionResponse.class);
                            if (chaynsCCActionResponse != null) {
                                ChaynsCCAction chaynsCCAction = chaynsCCActionResponse.chaynsccAction;
                                if (chaynsCCAction != null) {
                                    // When the response names a target site, parking also applies
                                    // whenever a web dialog or site view is visible, whatever the
                                    // panel state.
                                    if (chaynsCCAction.locationInfo != null && !TextUtils.isEmpty(chaynsCCAction.locationInfo.siteId)) {
                                        if (WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown()) {
                                            inChaynsLocationFragment = true;
                                        } else if (Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsSiteViewVisible()) {
                                            inChaynsLocationFragment = true;
                                        } else {
                                            inChaynsLocationFragment = false;
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // When the code has a messageBefore, the user already confirmed the prompt in
                    // handleChaynsCode, so the response is handled at once instead of being parked
                    // again.
                    if (!inChaynsLocationFragment) {
                        handlePostResponse(responseString, chaynsCode, extraIntent);
                    } else {
                        if (chaynsCode.getMessageBefore() != null && !TextUtils.isEmpty(chaynsCode.getMessageBefore().trim())) {
                            handlePostResponse(responseString, chaynsCode, extraIntent);
                        } else {
                            if (TextUtils.isEmpty(chaynsCode.description)) {
                                chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
                            }
                            String finalResponseString = responseString;
                            qrCodeCallback = confirmed -> {
                                if (confirmed) {
                                    handlePostResponse(finalResponseString, chaynsCode, extraIntent);
                                }
                            };
                            new Handler(Looper.getMainLooper()).post(() -> {
                                animateResizeDragView(true);
                            });
                        }
                    }
                }
            }
        });

    }

    /**
     * Turns the POST response into an action. A missing body shows the success message, or the
     * failure message if success is empty. Plain text shows the success message. JSON is checked
     * for a site target, an iframe config, dialog text or a url, in that order, and the first
     * match wins. When nothing matches, the raw code goes to the activity.
     */
    private void handlePostResponse(String responseString, ChaynsCode chaynsCode, Intent extraParams) {
        if (responseString == null) {
            String messageString = chaynsCode.getMessageSuccess();
            if (TextUtils.isEmpty(messageString)) {
                messageString = chaynsCode.getMessageFailure();
            }
            if (!TextUtils.isEmpty(messageString)) {
                WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", messageString, mActivity.getResources().getString(R.string.ok),
                        null, which -> {}, chaynsCode.getCode());
            }
        } else {
            Gson gson = new Gson();
            try {
                responseString = responseString.trim();
                // Non-empty text without '{' counts as a plain success. This return skips the
                // tracking entry and the vibration at the end.
                if (!TextUtils.isEmpty(responseString) && !responseString.contains("{")) {
                    WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", Objects.requireNonNull(chaynsCode.getMessageSuccess()),
                            mActivity.getResources().getString(R.string.ok), null, which -> {}, chaynsCode.getCode());
                    return;
                } else {
                    ChaynsCCActionResponse chaynsCCActionResponse = gson.fromJson(responseString, ChaynsCCActionResponse.class);
                    if (chaynsCCActionResponse != null) {
                        ChaynsCCAction chaynsCCAction = chaynsCCActionResponse.chaynsccAction;
                        // A JSON response without an action sends the raw code to the activity and
                        // returns, so no tracking entry is sent.
                        if (chaynsCCAction == null) {
                            ((SlitteActivity) mActivity).sendQRScannerResult(extraParams, chaynsCode.getCode());
                            return;
                        }
                        if (chaynsCCAction.locationInfo != null && !TextUtils.isEmpty(chaynsCCAction.locationInfo.siteId)) {
                            final String siteId = chaynsCCAction.locationInfo.siteId;
                            final int tappId = chaynsCCAction.tappId;
                            final String urlParam = chaynsCCAction.getUrlParameter();
                            // A target on the app's own site, compared case-insensitively,
                            // switches tabs through OnSelectTapEvent instead of opening a separate
                            // site view.
                            if (siteId != null && siteId.equalsIgnoreCase(SlitteApp.Companion.getSiteID())) {
                                OnSelectTapEvent onSelectTapEvent = new OnSelectTapEvent(tappId, urlParam, OnSelectTapEvent.TapEventType.TAPPID, false, false, false);
                                ((SlitteActivity) mActivity).onSelectTabEvent(onSelectTapEvent);
                            } else {
                                Bundle arguments = new Bundle();
                                String url = "https://sites.example/" + siteId + "/tapp/index/" + tappId;
                                arguments.putString("INTENT_EXTRA_URL_EXTERN", url);
                                arguments.putString("TAPP_ID_URL", url + "/tapp/" + tappId);
                                arguments.putString("TAPP_ID", String.valueOf(tappId));
                                arguments.putString("TAPP_ADDITIONAL_PARAM", chaynsCCAction.getUrlParameter());
                                arguments.putBoolean("INTENT_LOGIN", true);
                                arguments.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
                                arguments.putString("INTENT_EXTRA_TITLE", chaynsCCAction.locationInfo.locationName);
                                if (!TextUtils.isEmpty(chaynsCCAction.locationInfo.color)) {

                                    String siteTappIntentColor = chaynsCCAction.locationInfo.color;
                                    if (siteTappIntentColor != null && !siteTappIntentColor.contains("#")) {
                                        siteTappIntentColor = "#" + siteTappIntentColor;
                                    }

                                    arguments.putString("INTENT_MAIN_COLOR", siteTappIntentColor);
                                }
                                arguments.putString("INTENT_COLOR_MODE", String.valueOf(chaynsCCAction.locationInfo.colorMode));
                                arguments.putString("INTENT_SITEID", siteId);
                                arguments.putString("SITE_TAPP_QRCODE", chaynsCode.getCode());

                                Objects.requireNonNull(SlitteActivity.getInstance()).createChaynsSiteView(arguments);
                            }
                        } else if (chaynsCCAction.getDialogIFrameConfig() != null) {
                            JSONObject dialogIframeObject = new JSONObject(chaynsCCAction.getDialogIFrameConfig());
                            WebDialogUtil.Companion.createWebDialogJson(mActivity, dialogIframeObject, null, chaynsCode.getCode());
                        } else if (!TextUtils.isEmpty(chaynsCCAction.getDialog())) {
                            WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", Objects.requireNonNull(chaynsCCAction.getDialog()),
                                    mActivity.getResources().getString(R.string.ok), null, which -> {}, chaynsCode.getCode());
                        } else if (!TextUtils.isEmpty(chaynsCCAction.getUrl())) {
                            SlitteApp.Companion.openCustomTabIntent(mActivity, false, chaynsCCAction.getUrl());
                        } else {
                            ((SlitteActivity) mActivity).sendQRScannerResult(extraParams, chaynsCode.getCode());
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e, "Error parsing response body");
                if (chaynsCode != null && !TextUtils.isEmpty(chaynsCode.getMessageSuccess())) {
                    WebDialogUtil.Companion.createConfirmWebDialog(mActivity, "", Objects.requireNonNull(chaynsCode.getMessageSuccess()),
                            mActivity.getResources().getString(R.string.ok), null, which -> {}, chaynsCode.getCode());
                }
            }
        }
        // Reached on every path except the early returns for plain text, a missing action and an
        // unmatched action.
        sendCodeTrackingEntry(chaynsCode);
        try {
            Vibrator v = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
            // Vibrate for 200 milliseconds
            v.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the site id and reads "token" from a 200 response. A network failure or a missing body
     * calls back with null. A non-200 status or a JSON or IO error calls nothing, so the caller's
     * action never runs.
     */
    private void getLocationAccessToken(final String fetchedSiteId, final Callback<String> callback) {
        // Cancels pending token requests, so only the newest site id can still get its token.
        mLocationAccessTokenClient.dispatcher().cancelAll();

        String json = "{\"siteId\":\"" + fetchedSiteId + "\"}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder().url("https://auth.example/v2/token")
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("Content-Type", "application/json")
                .post(body)
                .build();
        mLocationAccessTokenClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, e, "code request failed");
                callback.callback(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.body() == null) {
                    Log.d(TAG, "code response is null");
                    callback.callback(null);
                    return;
                }
                if (response.code() == 200) {
                    try {
                        JSONObject resultObj = new JSONObject(response.body().string());
                        final String token = resultObj.getString("token");
                        callback.callback(token);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a tracking POST for a handled code and only logs the outcome. Null codes and types
     * other than the five listed are skipped.
     */
    private void sendCodeTrackingEntry(final ChaynsCode chaynsCode) {
        if (chaynsCode == null) return;
        // 11 and 12 are the values of DIALOGIFRAME and DIALOGIFRAMEWITHTAPPFALLBACK in
        // ChaynsCodeType.
        if (chaynsCode.type != ChaynsCodeType.SITE.getValue() &&
                chaynsCode.type != ChaynsCodeType.TAPP.getValue() &&
                chaynsCode.type != ChaynsCodeType.REQUEST.getValue() &&
                chaynsCode.type != 11 &&
                chaynsCode.type != 12)
            return;
        try {
            OkHttpClient client = new OkHttpClient();
            String targetId = chaynsCode.getPersonId();
            String targetName = null;
            // The person id is preferred as the target. Without one, the site id and location name
            // are used when location info exists.
            if (TextUtils.isEmpty(targetId) && chaynsCode.locationInfo != null) {
                targetId = chaynsCode.siteId;
                targetName = chaynsCode.locationInfo.locationName;
            }
            if (TextUtils.isEmpty(targetId)) {
                Log.e(TAG, "QR Code " + chaynsCode.getCode() + " does not has targetId");
            }
            String name = chaynsCode.getName();
            JSONObject payload = new JSONObject();
            payload.put("code", String.valueOf(chaynsCode.getCode()));
            payload.put("codeType", chaynsCode.type);
            payload.put("name", name != null ? name : JSONObject.NULL);
            // String.valueOf writes a missing target id or name as the text "null", while a
            // missing code name is sent as JSON null.
            payload.put("targetId", String.valueOf(targetId));
            payload.put("targetName", String.valueOf(targetName));
            String json = payload.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://webapi.example/CodeAdministration/v1.0/tracking")
                    .header("User-Agent", SlitteApp.Companion.getUserAgent())
                    .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                    .header("Accept", "application/json")
                    .post(body);
            Request request = requestBuilder.build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.w(TAG, e, "sendCodeTrackingEntry onFailure");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    // Statuses of 300 and above are logged with their code and message. There is
                    // no retry.
                    if (response.code() >= 300) {
                        Log.e(TAG, "sendCodeTrackingEntry request code failed", new LogData().add("responseCode", response.code()).add("responseMessage", response.message()));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "sendCodeTracking exception");
        }
    }

    /**
     * Ends waiting on the UI thread, and the pulse stops at its next phase end. qrCodeCallback is
     * left in place, so a later executeQrCodeCallback can still run the parked action.
     */
    public void resetWaitAnimation() {
        mActivity.runOnUiThread(() -> {
            animateResizeDragView(false);
        });
    }

    public boolean isWaitingExecution() {
        return waitingExecution;
    }

    /**
     * The pivot is at the bottom edge (the params height), so shrinking to 0.7 keeps that edge in
     * place. Open restores full height.
     */
    public void resizeDragView(boolean open) {
        if (vTouchDrag != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vTouchDrag.getLayoutParams();

            vTouchDrag.setPivotY(params.height);
            if (open) {
                vTouchDrag.setScaleY(1);
            } else {
                vTouchDrag.setScaleY(0.7f);
            }
        }
    }

    /**
     * The button in the no-permission layout opens the app's settings page. Its color follows the
     * visible site view's color, or the default scheme color in the isChaynsApp case. If the site
     * color fails to parse, the dialog button default is kept.
     */
    private void configureBtnClose() {
        Button btNoCameraClose = mMainView.findViewById(R.id.btGoSettings);

        btNoCameraClose.setOnClickListener(this::btnClose_OnClick);

        int button_background_color = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();

        if (Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsSiteViewVisible()) {
            try {
                if (SlitteApp.Companion.isChaynsApp()) {
                    button_background_color = new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT).getDialogButtonBackgroundActive();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (SlitteApp.Companion.isChaynsApp()) {
                button_background_color = SlitteApp.Companion.getDefaultColorSchemeColor();
            }
        }
        btNoCameraClose.setBackgroundResource(R.drawable.rounded_corner);
        // Only a GradientDrawable background can be recolored here. Any other background keeps its
        // own color.
        if (btNoCameraClose.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) btNoCameraClose.getBackground()).setColor(button_background_color);
        }
    }

    private void btnClose_OnClick(View view) {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        mActivity.startActivity(appSettingsIntent);
    }

    /**
     * Ignored while the TransparencyBarcodeScannerDialog instance reports a started camera.
     * Otherwise the panel's click handler is posted to run after the current event has finished.
     */
    public void llHandle_OnClick(View v) {
        if (mParentView == null) return;
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted())
            return;
        new Handler().postDelayed(mParentView::handleClick, 0);
    }

    /**
     * Tracks a vertical drag on the handle and always returns false, so the click listener still
     * gets the event.
     */
    public boolean llHandle_OnTouch(View v, MotionEvent event) {
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted())
            return false;
        final int action = event.getAction();
        final float y = event.getY();
        final float yDiff = y - mInitialMotionY;

        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionY = y;
            return false;
        } else if (action == MotionEvent.ACTION_UP) {
            // A downward drag of more than 100 px moves the panel one step down: SEARCH goes to
            // EXPANDED, and EXPANDED goes to COLLAPSED. Any other state is left alone.
            if (yDiff > 100) {
                if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.SEARCH) {
                    mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mParentView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
            mInitialMotionY = 0;
        }
        return false;
    }

    /**
     * Does nothing without permission, without a source, or when the source reports no flash
     * support. It also skips calls that would not change mIsFlashActive, and it logs any
     * exception.
     */
    private void turnFlash(boolean enable) {
        try {
            if (!hasCameraPermission) {
                return;
            }

            if (mCameraSource == null || !mCameraSource.isFlashSupported()) {
                return;
            }

            if (!enable) {
                if (mIsFlashActive && mCameraSource.deactivateFlash()) {
                    mIsFlashActive = false;
                }
            } else {
                if (!mIsFlashActive && mCameraSource.activateFlash()) {
                    mIsFlashActive = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Failed to toggle flash");
        }
    }

    /**
     * Ignored while an action is parked. Otherwise it expands the panel and hides the soft
     * keyboard 200 ms later.
     */
    private void mainLayoutQR_OnClick(View v) {
        if (isWaitingExecution()) return;
        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        new Handler().postDelayed(() -> {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }, 200);
    }

    /**
     * Builds the result intent for a raw code. It then either hands the code on directly or looks
     * it up first, and routes the answer to handleChaynsCode or handleScanResult. A null code is
     * treated as "".
     */
    private void setScanResult(String qrCodeResult) {
        // When the app is in the background, its launch intent brings it to the front before the
        // result is handled.
        if (!SlitteApp.Companion.isAppForeground()) {
            PackageManager pm = mActivity.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(mActivity.getPackageName());
            mActivity.startActivity(launchIntent);
        }

        if (qrCodeResult == null) {
            qrCodeResult = "";
        }

        Log.v(TAG, "SetScanResult", new LogData().add("rawResult", qrCodeResult));

        Bundle args = new Bundle();
        args.putString("INTENT_QR_CODE_RESULT", qrCodeResult);
        args.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation);
        String codeShort = qrCodeResult.substring(qrCodeResult.lastIndexOf("/") + 1);

        final Intent intent = new Intent();
        intent.putExtras(args);
        // The result intent carries the full raw value and the last location.
        // QRScannerDialog.REQUEST_IMAGE_CAPTURE is used as the result code.
        mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, intent);

        // Outside permanent mode, a scan while collapsed tints the frame red for 500 ms.
        if (scannerMode != ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            setQrIconColor(ContextCompat.getColor(mActivity, R.color.badge_red));
        }
        // Voucher links (case-insensitive) and web view callbacks skip the lookup and go straight
        // to handleScanResult.
        boolean skipCodeCheck = qrCodeResult.toLowerCase().contains("gutschein?c=") ||
                qrCodeResult.toLowerCase().contains("voucher?c=") ||
                qrCodeResult.toLowerCase().contains("gutscheine?c=") ||
                Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsWebViewCallback();

        if (skipCodeCheck) {
            handleScanResult(intent, codeShort);
        } else {
            checkCode(codeShort, new HttpCallback() {
                @Override
                public void onResponse(@NonNull Response response) {
                    // Runs on an OkHttp thread. A 200 response with a body is parsed as ChaynsCode
                    // and given the success description. Every other outcome, including parse
                    // errors, falls back to handling the raw short code.
                    try {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                String jsonBody = response.body().string();
                                jsonBody = jsonBody.trim();
                                Gson gson = new Gson();
                                ChaynsCode chaynsCode = gson.fromJson(jsonBody, ChaynsCode.class);
                                chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
                                handleChaynsCode(intent, chaynsCode);
                            } else {
                                handleScanResult(intent, codeShort);
                            }
                        } else {
                            handleScanResult(intent, codeShort);
                        }

                    } catch (Exception e) {
                        Log.w(TAG, e, "Unhandled error while processing code response");
                        handleScanResult(intent, codeShort);
                    }
                }

                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Failures are handled on the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        handleScanResult(intent, codeShort);
                    });
                }
            });
        }
    }

    /**
     * Tints the frame for 500 ms, then tints it back to grey. Does nothing before the frame
     * exists.
     */
    private void setQrIconColor(final int color) {
        if (vQrIcon != null) {
            vQrIcon.setBackgroundTintList(ColorStateList.valueOf(color));
            new Handler().postDelayed(() -> {
                vQrIcon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mActivity, R.color.account_grey)));
            }, 500);
        }
    }

    /**
     * Hands a raw code to the activity, or parks it when the panel is collapsed and the toggle is
     * at the PERMANENT position. Unlike handleChaynsCode, no open dialog is needed for parking.
     * Afterwards the camera is stopped unless scannerMode is PERMANENT.
     */
    private void handleScanResult(final Intent intent, final String codeShort) {
        SlitteActivity.getInstance().getNavigationManager().getChaynsLocationFragment();
        boolean inChaynsLocationFragment = mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.getCheckedPosition() == ScannerMode.PERMANENT.getValue();
        if (inChaynsLocationFragment) {
            qrCodeCallback = confirmed -> {
                if (confirmed) {
                    ((SlitteActivity) mActivity).sendQRScannerResult(intent, codeShort);
                }
            };
            animateResizeDragView(true);
        } else {
            ((SlitteActivity) mActivity).sendQRScannerResult(intent, codeShort);
        }
        if (scannerMode != ScannerMode.PERMANENT) {
            stopCamera();
        }
    }

    /**
     * Skipped while collapsed. Without permission it shows the no-permission layout and text, a
     * black background and an invisible overlay, and hides the frame in the isChaynsApp case. With
     * permission it restores the normal layout.
     */
    private void setHasPermission() {
        if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
            return;
        mNoPermissionsLayout.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
        if (!hasCameraPermission) {
            tvNoPermissions.setText(mActivity.getResources().getString(R.string.no_camera_permissions));
            tvNoPermissions.setTextColor(Color.WHITE);
            if (SlitteApp.Companion.isChaynsApp()) {
                if (vQrIcon != null) {
                    vQrIcon.setAlpha(0f);
                }
            }
        }
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(hasCameraPermission ? slidingColor : Color.BLACK);

        rlCameraOverlay.setVisibility(hasCameraPermission ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Animates the background, the activity's fake handle and the vRounded tint from the old color
     * to the new one over the navigation animation duration. preExecute runs in the same
     * main-looper task, just before the animation starts. The border and fake handle container
     * follow the dark or light mode.
     */
    public void setSlidingColor(int color, int greyColor, ColorManager.MODE mode, Callback<Void> preExecute) {
        final int oldColor = slidingColor;
        slidingColor = color;
        slidingGreyColor = greyColor;
        if (mMainLayout != null && mActivity != null) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, slidingColor);

            colorAnimation.setDuration(mActivity.getResources().getInteger(R.integer.navigation_animation_duration));
            colorAnimation.addUpdateListener(animator -> {
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor((Integer) animator.getAnimatedValue());

                if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getFakeHandle() != null) {
                    SlitteActivity.getInstance().getFakeHandle().setBackgroundColor((Integer) animator.getAnimatedValue());
                }
                if (vRounded != null) {
                    vRounded.setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
            });

            new Handler(Looper.getMainLooper()).post(() -> {
                if (preExecute != null) {
                    preExecute.callback(null);
                }
                colorAnimation.start();
                if (vRoundedBorder != null) {
                    vRoundedBorder.setColorFilter(ContextCompat.getColor(mActivity, mode == ColorManager.MODE.DARK ? R.color.custom_bootom_nav_bar_border_dark_mode : R.color.custom_bootom_nav_bar_border_light_mode), PorterDuff.Mode.MULTIPLY);
                }

                if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getFakeHandleContainer() != null) {
                    SlitteActivity.getInstance().getFakeHandleContainer().setBackgroundColor(mode == ColorManager.MODE.DARK ? ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_dark_mode) : ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_light_mode));
                }
            });
        }
    }

    /**
     * Filters detections before setScanResult. It drops repeats of the last code, new codes while
     * a web dialog is shown, codes while an action is parked, and, in collapsed permanent mode,
     * codes without a fixed host string. Any exception, such as a null raw value, is logged and
     * swallowed.
     */
    private void handleDetections(final com.google.mlkit.vision.barcode.Barcode barcode) {
        try {
            // Pending clears are cancelled on every detection, so they fire 2 seconds after the
            // latest one rather than the first.
            if (lastDetectedValueHandler.hasCallbacks(clearLastDetectionRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable);
            }
            if (lastDetectedValueHandler.hasCallbacks(clearWaitingRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearWaitingRunnable);
            }
            // The same code (ignoring case) is ignored and re-arms both clears. A code held
            // steadily in view therefore stays blocked until 2 seconds after it leaves.
            if (Objects.requireNonNull(barcode.getRawValue()).equalsIgnoreCase(mLastDetectedBarcodeValue)) {
                lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 2000);
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000);
                return;
            } else {
                if (WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown()) {
                    return;
                }
            }

            // While an action is parked, detections are dropped. The waiting state ends 2 seconds
            // after the last detection, but the parked callback stays set.
            if (isWaitingExecution()) {
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000);
                return;
            }

            if (scannerMode == ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && (barcode.getRawValue() == null || !barcode.getRawValue().contains("codes.example")) && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                return;
            }
            // Stored before the lookup starts, so repeats are blocked even while the HTTP request
            // is still pending.
            mLastDetectedBarcodeValue = barcode.getRawValue();

            setScanResult(barcode.getRawValue());
            Log.d(TAG, "Barcode detected", new LogData()
                    .add("barcode", barcode.getRawValue())
                    .add("lastBarcode", mLastDetectedBarcodeValue));
        } catch (Exception e) {
            Log.d(TAG, e, "Failed to handle result");
        }
    }

    /**
     * Records whether permission was asked and puts back the normal layout: permission panel
     * hidden, sliding background, visible overlay.
     */
    public void setPermissionsAsked(boolean cameraPermissionAsked) {
        this.cameraPermissionAsked = cameraPermissionAsked;
        mNoPermissionsLayout.setVisibility(View.GONE);
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
        rlCameraOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the default code type and no explicit format list.
     */
    public void startCamera(boolean hiddenCamera, boolean withQrButtonAnimation) {
        startCamera(hiddenCamera, withQrButtonAnimation, codeTypeDefault, null);
    }

    public void setLastDetectedBarcodeValue(String mLastDetectedBarcodeValue) {
        this.mLastDetectedBarcodeValue = mLastDetectedBarcodeValue;
    }

    /**
     * Applies the hidden or visible styling first, then returns if a camera already runs.
     * Otherwise it builds the back-camera source when permission is held, or goes through the
     * permission flow. A hidden start never shows a permission prompt.
     */
    public void startCamera(boolean hiddenCamera, boolean withQrButtonAnimation, QRScanCall.CodeType codeType, int[] barcodeFormats) {
        this.hiddenCamera = hiddenCamera;
        this.withQrButtonAnimation = withQrButtonAnimation;

        // A hidden camera keeps the preview at zero alpha and stops itself after the timeout,
        // unless a later call made it visible first.
        if (hiddenCamera && hasCameraPermission) {
            new Handler(Looper.getMainLooper()).post(() -> {
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
                flCameraPreview.setAlpha(0);
            });

            colorRoundedQR(true);
            Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(false);

            // 4000 ms for a plain hidden start, halved to 2000 ms with the button animation.
            int cameraDuration = 4000;
            if (this.withQrButtonAnimation) {
                cameraDuration = cameraDuration / 2;
            }
            new Handler().postDelayed(() -> {
                if (this.hiddenCamera) {
                    stopCamera();
                }
            }, cameraDuration);
        } else {
            if (this.withQrButtonAnimation) {
                colorRoundedQR(true);
            }
            Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(true);
        }
        // The styling above runs even when a camera already runs. This return stops a second
        // source from being built.
        if (cameraStarted) {
            return;
        }
        updateCurrentLocation();
        if (hasCameraPermission) {
            createCameraSourceBack(codeType, barcodeFormats);

            mLastDetectedBarcodeValue = "";
            // The activity is told the sliding scanner is showing only when it is a SlitteActivity
            // and the panel is not collapsed.
            if (!(mActivity instanceof SlitteActivity) || mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            } else {
                ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
            }
            mPreview.setVisibility(View.VISIBLE);
            cameraStarted = true;
            if (!this.hiddenCamera) {
                blackGradient.setVisibility(View.VISIBLE);
            }
        } else {
            // Permission already asked and still missing: nothing more happens here.
            if (cameraPermissionAsked) {
            } else {
                // A hidden start checks the permission without prompting. If it is granted, the
                // flag is set and startCamera is called again, which then takes the
                // permission-held branch.
                if (this.hiddenCamera) {
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    } else {
                        hasCameraPermission = true;
                        startCamera(this.hiddenCamera, this.withQrButtonAnimation, codeType, barcodeFormats);
                        return;
                    }
                }
                PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<PermissionManager.PermissionStatus>() {
                    @Override
                    public void callback(PermissionManager.PermissionStatus status) {
                        // ASKED means the request is still open. A later callback with the final
                        // status completes this flow.
                        if (status == PermissionManager.PermissionStatus.ASKED) {
                            return;
                        }
                        cameraPermissionAsked = true;
                        // On denial, the same callback is registered again with PermissionManager
                        // after 400 ms, so it receives the next status change.
                        if (status != PermissionManager.PermissionStatus.GRANTED) {
                            hasCameraPermission = false;
                            setHasPermission();
                            final IValueCallback callback = this;
                            new Handler().postDelayed(() -> {
                                PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.PHOTO, callback);
                            }, 400);
                            return;
                        } else {
                            hasCameraPermission = true;
                        }

                        setHasPermission();
                        createCameraSourceBack(codeType, barcodeFormats);

                        mLastDetectedBarcodeValue = "";
                        // Unlike the branch above, this one uses scannerMode instead of the panel
                        // state to decide whether to tell the activity.
                        if (!(mActivity instanceof SlitteActivity) || scannerMode == ScannerMode.PERMANENT) {

                        } else {
                            ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
                        }
                        mPreview.setVisibility(View.VISIBLE);
                        cameraStarted = true;
                        if (!hiddenCamera) {
                            blackGradient.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    public FrameLayout getFlCameraPreview() {
        return flCameraPreview;
    }

    /**
     * Colors the handle on the main thread. The dark inactive grey is kept only when
     * slidingGreyColor equals it exactly; otherwise the light inactive grey is used, and invalid
     * turns it red.
     */
    private void colorRoundedQR(boolean valid) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int color = slidingGreyColor;
            if (color == ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_dark_mode)) {
            } else {
                color = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode);
            }
            if (!valid) {
                color = ContextCompat.getColor(mActivity, R.color.badge_red);
            }

            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.search_medium);
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // A valid color is applied only while no camera runs and permission is held. An
            // invalid color is always applied.
            if (valid) {
                if (!cameraStarted && hasCameraPermission) {
                    cvHandle.setCardBackgroundColor(color);
                }
            } else {
                cvHandle.setCardBackgroundColor(color);
            }
        });
    }

    /**
     * Stops and also clears the activity's scanner callback.
     */
    public void stopCamera() {
        stopCamera(true);
    }

    /**
     * Runs on the UI thread. The handle and head button are recolored even when there is no
     * permission or no running camera, and the method returns early after that.
     */
    public void stopCamera(final boolean clearCallback) {
        try {
            mActivity.runOnUiThread(() -> {
                colorRoundedQR(true);
                Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(true);
                if (!hasCameraPermission) {
                    return;
                }
                if (!cameraStarted) {
                    return;
                }
                // The toggle is put back to the stored NORMAL or PERMANENT position, so FLASH or
                // ZOOM ends with each stop.
                int scanMode = Preferences.getPreference(mActivity, SCAN_MODE, 0);
                toggleSwitch.setCheckedPosition(scanMode);
                // In stored permanent mode, with a resumed activity and a collapsed panel, the
                // camera keeps running. It is stopped only after an orientation change, which
                // clears the flag, or while the TransparencyBarcodeScannerDialog camera is
                // started.
                if (((AppCompatActivity) mActivity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && scanMode == ScannerMode.PERMANENT.getValue() && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (!orientationChanged && !TransparencyBarcodeScannerDialog.getInstance().isCameraStarted()) {
                        return;
                    } else {
                        orientationChanged = false;
                    }
                }
                // Full teardown of the source. The next startCamera builds a new one.
                stopCameraSource();
                mPreview.setVisibility(View.INVISIBLE);
                if (!(mActivity instanceof SlitteActivity)) {

                } else {

                    ((SlitteActivity) mActivity).setShowSlidingQRScanner(false);
                    ((SlitteActivity) mActivity).setShowSlidingQRScannerGyro(false);
                    if (clearCallback) {
                        ((SlitteActivity) mActivity).clearQRScannerCallback();
                    }
                }
                // Resets all per-session flags, so the next startCamera call starts clean.
                cameraStarted = false;
                blackGradient.setVisibility(View.INVISIBLE);
                cameraStarted = false;
                hiddenCamera = false;
                mIsFlashActive = false;
                withQrButtonAnimation = false;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ScaleGestureDetector.SimpleOnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }

    /**
     * Returns null only when there is no source. A source that reports no zoom counts as zoom 0.
     */
    @Nullable
    private Integer getCurrentZoom() {
        if (mCameraSource == null) {
            return null;
        }

        Integer currentZoom = mCameraSource.getZoom();
        if (currentZoom == null) {
            currentZoom = 0;
        }

        return currentZoom;
    }

    /**
     * Zoom steps per percent. Example: max zoom 60 gives 0.6. A null max zoom gives 0, so pinching
     * adds nothing. A max of 0 is treated as 1, which gives 0.01.
     */
    @Nullable
    private Float getZoomFactor() {
        if (mCameraSource == null) {
            return null;
        }

        Integer maxZoom = mCameraSource.getMaxZoom();
        if (maxZoom == null) {
            return 0f;
        }

        if (maxZoom == 0) {
            maxZoom = 1;
        }

        return maxZoom / 100f;
    }

    /**
     * Animates seekBarZoom values over 500 ms. A target of 50 starts from 0; any other target
     * starts from 50. Every frame checks the source again, because the camera may stop during the
     * animation.
     */
    private void setZoom(int level) {
        if (mCameraSource == null) return;

        ValueAnimator currentZoomAnim = ValueAnimator.ofInt(level == 50 ? 0 : 50, level);

        currentZoomAnim.setDuration(500);
        currentZoomAnim.addUpdateListener(animation -> {
            int currentValue = (int) animation.getAnimatedValue();

            if (mCameraSource != null) mCameraSource.seekBarZoom(currentValue);
        });
        currentZoomAnim.start();
    }

    public QRScanCall.CodeType getLastCodeType() {
        return lastCodeType;
    }

    public int[] getLastCodeFormats() {
        return lastCodeFormats;
    }

    /**
     * Fetches the code's data from the lookup service configured in resources, with bearer auth,
     * and passes the response to cb.
     */
    private void checkCode(String fetchedCode, final HttpCallback cb) {
        // Cancels earlier lookups, so only the newest scan can get an answer.
        mChaynsCodeClient.dispatcher().cancelAll();

        String url = mActivity.getResources().getString(R.string.chayns_codes_url_release) + fetchedCode;
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", SlitteApp.Companion.getUserAgent())
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .build();
        mChaynsCodeClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, e, "code request failed");
                cb.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // A missing body returns without calling cb, so neither callback runs for that
                // scan.
                if (response.body() == null) {
                    Log.d(TAG, "code response is null");
                    return;
                }
                cb.onResponse(response);
            }
        });
    }

    /**
     * Numeric code types compared with the type field of ChaynsCode. Values are fixed numbers, not
     * ordinals: the values jump from 12 to 100.
     */
    public enum ChaynsCodeType {
        BLANK(0),
        SITE(1),
        TAPP(2),
        URL(3),
        REQUEST(4),
        PERSON(5),
        SHOP(6),
        FIXEDTRANSACTION(7),
        SHOPORTRANSACTION(8),
        SENDMONEYTOLOCATION(9),
        REMOTELOCK(10),
        DIALOGIFRAME(11),
        DIALOGIFRAMEWITHTAPPFALLBACK(12),
        BLANKORDER(100),
        SALESPLATFORMBLANKARTICLE(101);

        private final int value;

        ChaynsCodeType(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values equal the declaration order 0 to 3, so getScannerMode can index values() with a
     * stored value. The same numbers are stored under SCAN_MODE and compared with toggle
     * positions.
     */
    public enum ScannerMode {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3);

        private final int value;

        ScannerMode(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }
}
