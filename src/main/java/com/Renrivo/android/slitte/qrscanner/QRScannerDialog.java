/*
 * Shows a bottom sheet over the host activity's window that scans barcodes with the camera and
 * reports the first decoded value through a callback. The constructor inflates the layout and
 * attaches it to the decor view. It then opens a legacy Camera for the on-screen preview and
 * builds a Play Services CameraSource that feeds a BarcodeDetector and starts once the preview
 * surface exists. Detections are posted to the main thread into handleResultPlay, which vibrates,
 * calls back and hides the sheet; an optional timeout instead calls back with an empty string.
 * hide only starts the exit animations, and the end of the main view's fade-out releases the
 * camera and removes the view.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.FontManager;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class QRScannerDialog {

    public static int REQUEST_IMAGE_CAPTURE = 44812;
    public static Bitmap bitmap;
    private String TAG = QRScannerDialog.class.getName();
    private View mainView;
    private Context myContext;

    private Camera mCamera;
    private CameraPreview mPreview;

    private LinearLayout cameraPreview;
    private Callback<String> finishCallback;

    private CameraSource cameraSource;
    private CameraSource.Builder builder;

    /**
     * Decides both the legacy Camera index and the CameraSource facing; it is set only in the
     * constructor.
     */
    private boolean isFrontCamera;

    private Button btnClose;
    private ViewGroup container;

    private RelativeLayout mainLayoutQR;
    private Animation mainViewInAnimation;
    private Animation fillerLayoutInAnimation;
    private Animation mainViewOutAnimation;
    private Animation fillerLayoutOutAnimation;
    private View fillerLayout;

    private BarcodeDetector barcodeDetector;

    /**
     * Set when a barcode result is delivered; the timeout runnable checks it so it does not report
     * an empty result after a real one.
     */
    private boolean isFinished;

    /**
     * Builds and immediately shows the scanner; the sheet is added to the activity's decor root
     * view, so the activity must already have a window.
     */
    public QRScannerDialog(final Activity context, String titleText, String subText, final int btnColor, boolean addMargin, QRScanCall.CameraType cameraType, int timeoutSeconds, final Callback<String> finishCallback) {
        myContext = context;
        this.finishCallback = finishCallback;

        // Only timeouts above one second schedule anything: 5 posts the runnable after 5000 ms,
        // while 0 or 1 leave the sheet open until a scan or a close. The Handler is bound to the
        // calling thread's looper.
        if (timeoutSeconds > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinished) {
                        return;
                    }
                    if (finishCallback != null) {
                        finishCallback.callback("");
                    }
                    hide();
                }
            }, timeoutSeconds * 1000);
        }

        // Only the enum constant at ordinal 2 selects the front camera; every other value uses the
        // back camera.
        if (cameraType.ordinal() == 2) {
            isFrontCamera = true;
        }

        mainView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.qrscanner_activity_main, null);

        // The sheet spans the full width at the bottom; with addMargin it is lifted by the bottom
        // navigation height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (addMargin) {
            params.bottomMargin = (int) context.getResources().getDimension(R.dimen.bottom_navigation_height);
        }
        container = (ViewGroup) context.getWindow().getDecorView().getRootView();
        container.addView(mainView, params);
        releaseCameraAndPreview();

        if (isFrontCamera) {
            // If no camera with that facing exists, the search returns -1, which is passed
            // straight to Camera.open.
            mCamera = Camera.open(findFrontFacingCamera());
        } else {
            mCamera = Camera.open(findBackFacingCamera());
        }
        // Rotates the preview 90 degrees for portrait display.
        mCamera.setDisplayOrientation(90);
        cameraPreview = mainView.findViewById(R.id.cPreview);
        cameraPreview.setVisibility(View.VISIBLE);
        mPreview = new CameraPreview(myContext, mCamera);
        cameraPreview.addView(mPreview);

        barcodeDetector = new BarcodeDetector.Builder(myContext).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        // Requests 640x480 frames at 30 fps; the facing set here is replaced by the setFacing call
        // below, so only isFrontCamera decides it.
        builder = new CameraSource.Builder(myContext, barcodeDetector).setRequestedPreviewSize(640, 480).setFacing(CameraSource.CAMERA_FACING_FRONT).setRequestedFps(30.0f);

        if (isFrontCamera) {
            builder.setFacing(CameraSource.CAMERA_FACING_FRONT);
        } else {
            builder.setFacing(CameraSource.CAMERA_FACING_BACK);
        }

        cameraSource = builder.build();
        // The CameraSource needs an existing surface, so starting it is deferred until the
        // preview's surface is created.
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // On API 23 and above without camera permission, the method returns without
                    // starting the source, so no detections arrive; no permission is requested
                    // here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(myContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    cameraSource.start(mPreview.getHolder());
                } catch (Exception e) {
                    // Start failures are only logged, so the sheet stays open without scanning.
                    Log.e(TAG, "surfaceCreated", new LogData().add("ex_message", e.getMessage()));
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The null check and the reset to null make this teardown run at most once.
                if (cameraSource != null) {
                    cameraSource.stop();
                    cameraSource.release();
                    cameraSource = null;
                }
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections are delivered off the main thread, so the result is posted to the
                // main looper before touching views or the callback; when a frame holds several
                // barcodes, only the one at index 0 is reported.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleResultPlay(barcodes.valueAt(0).displayValue);
                        }
                    });
                }
            }
        });

        btnClose = mainView.findViewById(R.id.btnClose);
        // Closing by hand calls no callback, unlike the timeout, which sends an empty string.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // The rounded_corner background is tinted with btnColor; the cast requires that drawable
        // to inflate as a GradientDrawable.
        btnClose.setBackgroundResource(R.drawable.rounded_corner);
        GradientDrawable btnShapeDrawable = (GradientDrawable) btnClose.getBackground();
        btnShapeDrawable.setColor(btnColor);
        TextView tvTitle = mainView.findViewById(R.id.tvTitle);
        TextView tvSubtitle = mainView.findViewById(R.id.tvSubtitle);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), FontManager.getFontName());
        tvTitle.setTypeface(typeface);
        tvSubtitle.setTypeface(typeface);
        // The title takes the ColorManager title color only outside the chayns app.
        if (!SlitteApp.Companion.isChaynsApp()) {
            tvTitle.setTextColor(ColorManager.getINSTANCE().getTitle());
        }
        LinearLayout llHeaders = mainView.findViewById(R.id.llHeaders);

        fillerLayout = mainView.findViewById(R.id.backgroundOverlay);
        // Tapping the dimmed overlay hides the sheet the same way as the close button.
        fillerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        mainLayoutQR = mainView.findViewById(R.id.mainLayoutQR);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) mainLayoutQR.getLayoutParams();
        // Without a title, the header row is hidden and the content gets a fixed height; the
        // subtitle is considered only when a title is present.
        if (TextUtils.isEmpty(titleText)) {
            llHeaders.setVisibility(View.GONE);
            rParams.height = (int) context.getResources().getDimension(R.dimen.bottom_dialog_content_height);
        } else {
            tvTitle.setText(titleText);
            if (TextUtils.isEmpty(subText)) {
                tvSubtitle.setVisibility(View.GONE);
            } else {
                tvSubtitle.setText(subText);
            }
        }

        setAnimations();
        show();
    }

    /**
     * Makes the sheet visible, slides it in and fades in the overlay; setAnimations must already
     * have run.
     */
    public void show() {
        mainLayoutQR.setVisibility(View.VISIBLE);
        mainLayoutQR.startAnimation(mainViewInAnimation);
        fillerLayout.startAnimation(fillerLayoutInAnimation);
    }

    /**
     * Only starts the exit animations; the actual teardown waits for mainViewOutAnimation to end.
     */
    public void hide() {
        mainLayoutQR.startAnimation(mainViewOutAnimation);
        fillerLayout.startAnimation(fillerLayoutOutAnimation);
    }

    /**
     * Sets isFinished before anything else so a pending timeout will not also report; vibrates for
     * 200 ms when the service exists, then passes the value to the callback and hides.
     */
    public void handleResultPlay(String result) {
        isFinished = true;
        Vibrator v = (Vibrator) myContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(200);
        }

        if (finishCallback != null) {
            finishCallback.callback(result);
        }
        hide();
    }

    /**
     * Maps isFrontCamera to a legacy camera index using the same searches as the constructor.
     */
    private int getCameraId() {
        if (!isFrontCamera) {
            return findBackFacingCamera();
        }
        return findFrontFacingCamera();
    }

    /**
     * Returns the first index whose facing is front, or -1 when none matches, including on a
     * device reporting zero cameras.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return cameraId;
    }

    /**
     * Infers an index from the camera2 id count alone: 1 when more than one id is listed,
     * otherwise 0, and also 0 on any exception; facing is never inspected.
     */
    private int getFrontCameraId() {
        try {
            CameraManager manager = (CameraManager) myContext.getSystemService(Context.CAMERA_SERVICE);

            if (manager != null && manager.getCameraIdList().length > 1) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the first back-facing index, or -1 when none matches.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return cameraId;
    }

    /**
     * Calls Camera.open for every front-facing index; cam holds the result of the last successful
     * open, or null if none opened, and open failures are logged.
     */
    private Camera getFrontFacingCamera() {
        Camera cam = null;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {

            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    /**
     * Releases only mCamera, without stopping its preview; mPreview is left as is.
     */
    private void releaseCameraAndPreview() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the preview and detaches any frame callback before releasing; resetting to null makes
     * repeated calls do nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            // stop preview before releasing the camera
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);

            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Must run before show or hide, which start the animation fields loaded here.
     */
    private void setAnimations() {
        mainViewInAnimation = AnimationUtils.loadAnimation(myContext, R.anim.slide_in_from_bottom);
        fillerLayoutInAnimation = AnimationUtils.loadAnimation(myContext, R.anim.fade_in);
        // The main view leaves with a fade-out rather than a reverse slide.
        mainViewOutAnimation = AnimationUtils.loadAnimation(myContext, R.anim.fade_out);
        fillerLayoutOutAnimation = AnimationUtils.loadAnimation(myContext, R.anim.fade_out);

        // All four animations run 200 ms with no start delay, so the sheet and the overlay move
        // together.
        mainViewInAnimation.setStartOffset(0);
        mainViewInAnimation.setDuration(200);
        fillerLayoutInAnimation.setStartOffset(0);
        fillerLayoutInAnimation.setDuration(200);
        mainViewOutAnimation.setStartOffset(0);
        mainViewOutAnimation.setDuration(200);
        fillerLayoutOutAnimation.setStartOffset(0);
        fillerLayoutOutAnimation.setDuration(200);

        mainViewInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The end of this animation is the single teardown point for the legacy camera and the
        // view; the CameraSource is stopped separately in surfaceDestroyed.
        mainViewOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                releaseCamera();
                mainLayoutQR.setVisibility(View.GONE);
                // Detaches the sheet from the decor view, so the dialog cannot be shown again
                // afterwards.
                container.removeView(mainView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Exits accelerate away and entries decelerate into place.
        fillerLayoutOutAnimation.setInterpolator(new AccelerateInterpolator());
        fillerLayoutInAnimation.setInterpolator(new DecelerateInterpolator());
        mainViewOutAnimation.setInterpolator(new AccelerateInterpolator());
        mainViewInAnimation.setInterpolator(new DecelerateInterpolator());
    }
}
