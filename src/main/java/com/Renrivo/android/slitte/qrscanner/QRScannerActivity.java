/*
 * Runs a barcode and QR scanner screen that returns the first new code it detects to its caller as
 * an activity result. onCreate reads the calling intent's extras to set up the title, subtitle,
 * bottom margin, the one-time location request and the preview views. onStart slides the dialog
 * in. onResume builds a front or back camera source, whose detections go to handleDetections, and
 * schedules the optional auto-close. onPause stops the camera and finishes, so each scan lasts one
 * foreground period. A pinch listener turns finger distance into camera zoom, and a broadcast with
 * the finish action closes the screen with an empty result.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.FontManager;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.utils.Utils;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.barcode.Barcode;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.Timer;
import java.util.TimerTask;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Tag passed to every logger call in this class.
     */
    private static final String TAG = QRScannerActivity.class.getName();

    //Intent Extra
    public static final String INTENT_EXTRA_AUTO_CLOSE = "INTENT_EXTRA_AUTO_CLOSE";
    /**
     * Only the presence of this extra is checked, so any value selects the front camera.
     */
    public static final String INTENT_EXTRA_FRONT_CAMERA = "INTENT_EXTRA_FRONT_CAMERA";
    /**
     * Int extra read by getCodeType: 1 means barcode, 2 means all, and 0 or any other number means
     * QR; parseQrCodeType produces these numbers from a CodeType.
     */
    public static final String INTENT_EXTRA_CODE_TYPE = "INTENT_EXTRA_CODE_TYPE";
    /**
     * Int array handed unchanged, together with the code type, to the camera source builder; when
     * it is absent the builder gets null.
     */
    public static final String INTENT_EXTRA_CODE_FORMATS = "INTENT_EXTRA_CODE_FORMATS";
    public static final String INTENT_EXTRA_CCANIMATION = "INTENT_EXTRA_CCANIMATION";
    public static final String INTENT_EXTRA_DIALOG_TITLE = "INTENT_EXTRA_DIALOG_TITLE";
    public static final String INTENT_EXTRA_DIALOG_SUBTITLE = "INTENT_EXTRA_DIALOG_SUBTITLE";
    /**
     * Presence alone starts the one-time location request and lets the result carry the location.
     */
    public static final String INTENT_EXTRA_GEOLOCATION = "INTENT_EXTRA_GEOLOCATION";
    /**
     * Presence marks permissions as missing, which keeps the camera from starting, shows the
     * permission panel and makes the flash button do nothing.
     */
    public static final String NO_PERMISSIONS = "NO_PERMISSIONS";
    /**
     * Without this extra the root layout gets a bottom margin equal to the bottom navigation
     * height.
     */
    public static final String NO_BOTTOM_NAV = "NO_BOTTOM_NAV";
    /**
     * Result bundle key for the scanned raw value; it holds an empty string when the broadcast
     * closes the screen and null when the auto-close timer does.
     */
    public static String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
    /**
     * Result bundle key for the serialized GeoLocation, which is added only when location was
     * requested and a fix arrived before the result was set.
     */
    public static String INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE";
    /**
     * Passed as the result code in both setResult calls in this class.
     */
    public static int REQUEST_IMAGE_CAPTURE = 44812;
    /**
     * Action of the broadcast that closes a running scanner with an empty result; the receiver is
     * registered in onCreate and unregistered in onDestroy.
     */
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";
    private View fillerLayout;
    private LinearLayout mainLayoutQR;
    private Animation mainViewInAnimation;
    private Animation fillerLayoutInAnimation;
    private Animation mainViewOutAnimation;
    private Animation fillerLayoutOutAnimation;
    private CameraSourcePreview mPreview;
    private FrameLayout.LayoutParams previewLayoutParams;
    /**
     * Created in onCreate and cancelled in onPause; onResume schedules at most one auto-close task
     * on it.
     */
    private Timer mAutoCloseTimer = null;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean withDialogTitle;
    private boolean withDialogSubTitle;
    /**
     * Display width in pixels, set in configureDialogStyle; it scales pinch distance to zoom steps
     * and positions the resized preview.
     */
    private int screenWidth;
    private boolean withGeoLocation;
    private boolean noPermissions;
    /**
     * Filled asynchronously by the first location fix and stays null until one arrives.
     */
    private RequestGeoLocationCall.GeoLocation geoLocation;

    /**
     * Sets an absolute zoom level measured from the level at gesture start, so the zoom follows
     * the current finger distance instead of adding up small per-event changes.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // All four fields are set together in onScaleBegin and cleared together in onScaleEnd;
        // null means no gesture is running or no camera source existed when it began.
        private Integer zoomStartOffset = null;
        private Float zoomFactor = null;
        private Float onePercentPixels = null;
        private Float startSpan = null;

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // getCurrentZoom and getZoomFactor return null without a camera source, so a pinch
            // without a camera changes nothing.
            if (zoomStartOffset == null || zoomFactor == null || onePercentPixels == null
                    || startSpan == null) {
                return super.onScale(detector);
            }

            // Example: a width of 1080 gives 5.4 px per percent and a maximum zoom of 60 gives a
            // factor of 0.6; spreading the fingers by 54 px is 10 percent, times 0.6 is 6, so the
            // zoom becomes the start level plus 6. Pinching in gives a negative delta.
            final float spanDelta = detector.getCurrentSpan() - startSpan;
            final float zoomDelta = spanDelta / onePercentPixels;
            final float adjustedZoomDelta = zoomFactor * zoomDelta;
            final int finalZoomLevel = zoomStartOffset + Math.round(adjustedZoomDelta);

            // The level is not clamped here and goes straight to the camera source.
            QRScannerActivity.this.setZoom(finalZoomLevel);
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            zoomStartOffset = QRScannerActivity.this.getCurrentZoom();
            zoomFactor = QRScannerActivity.this.getZoomFactor();
            // Dividing the width by 200 makes finger travel of half the screen width count as 100
            // percent, which maps to the maximum zoom.
            onePercentPixels = QRScannerActivity.this.screenWidth / 200f;
            startSpan = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // Clearing the fields turns any later onScale call into a no-op until the next gesture
            // begins.
            zoomStartOffset = null;
            zoomFactor = null;
            onePercentPixels = null;
            startSpan = null;
            super.onScaleEnd(detector);
        }
    };

    public ScaleGestureDetector.SimpleOnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }

    // view related items
    private CameraSource mCameraSource = null;
    /**
     * Raw value of the last code passed on; handleDetections compares each new code against it to
     * drop repeats.
     */
    private String mLastDetectedBarcodeValue = "";
    /**
     * Changes only when the camera source reports that switching the flash succeeded.
     */
    private boolean mIsFlashActive;

    private BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, an empty action or any other action is ignored.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                if (!intent.getAction().equals(BROADCAST_FINISH_ACTIVITY)) return;
                // Ends the screen with an empty result string, then sets a fade-out transition.
                setScanResult(null);
                overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate to set the transition used for entering this activity.
        overridePendingTransition(R.anim.no_anim, R.anim.fade_out);

        super.onCreate(savedInstanceState);

        // Must exist before onResume, which schedules the auto-close task on it.
        mAutoCloseTimer = new Timer();

        // The detector receives touch events through the listener set on mainLayoutQR in
        // configureDialogStyle.
        scaleGestureDetector = new ScaleGestureDetector(this, this.getScaleGestureListener());
        //Finish when new Intent is received to handle only one result
        registerReceiver(finishActivityReceiver, new IntentFilter(BROADCAST_FINISH_ACTIVITY));

        // The layout must be set first because the configure methods below look up their views in
        // it.
        setContentView(R.layout.qrscanner_activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fillerLayout = findViewById(R.id.backgroundOverlay);

        // Order matters: configureDialogStyle assigns mainLayoutQR and mPreview and reads
        // noPermissions from the intent, which onStart and onResume depend on, and setAnimations
        // must run before show is called in onStart.
        configureDialogStyle();
        configureBtnClose();
        configureFlashBtn();
        setAnimations();
    }

    /**
     * Marks the permissions as missing and shows the no-permissions hint.
     */
    private void showNoPermissionsDialog() {
        // Set before the panel appears so that onResume, onPause and the flash button skip the
        // camera.
        noPermissions = true;

        TextView tvNoPermissions = findViewById(R.id.tvNoPermissions);
        tvNoPermissions.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the show animation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Relies on mainLayoutQR and the animations that onCreate prepared.
        show();
    }

    /**
     * Initiate camera source to interact with the camera and sets AutoCloseTimer when
     * available.
     */
    @Override
    public void onResume() {
        super.onResume();
        // only start the camera source if permissions are granted
        if (!noPermissions) {
            // Both creation paths build a camera source, register handleDetections and start the
            // preview.
            boolean useFrontCamera = shouldUseFrontCamera();
            if (useFrontCamera) {
                createCameraSourceFront();
            } else {
                createCameraSourceBack();
            }
            // A fresh auto-close task is scheduled on each resume while the camera is used.
            setAutoCloseTimer();
        }
    }

    /**
     * Cancels the auto close timer, stops the CameraSource and finishes the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending auto-close so it cannot set a result after the pause.
        resetAutoCloseTimer();
        // only stop the camera source if permissions are granted
        if (!noPermissions) {
            stopCameraSource();
        }
        // Leaving the foreground in any way ends the scanner.
        finish();
    }

    /**
     * Stops currently running CameraSource.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the exception is caught and printed.
            unregisterReceiver(finishActivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the preview and any camera source still present after onPause.
        stopCameraSource();
    }

    public void show() {
        // The layout is made visible before its animation so the slide-in can be seen.
        mainLayoutQR.setVisibility(View.VISIBLE);
        mainLayoutQR.startAnimation(mainViewInAnimation);
        fillerLayout.startAnimation(fillerLayoutInAnimation);
    }

    public void hide() {
        // When the slide-out ends, its listener hides both views and finishes without setting a
        // result.
        mainLayoutQR.startAnimation(mainViewOutAnimation);
        fillerLayout.startAnimation(fillerLayoutOutAnimation);
    }

    private void configureDialogStyle() {
        Intent callingIntent = getIntent();
        String title = null;
        String subtitle = null;
        if (callingIntent != null) {
            // Only the presence of the extra is checked.
            if (callingIntent.hasExtra(NO_PERMISSIONS)) {
                noPermissions = true;
            }
            if (callingIntent.hasExtra(INTENT_EXTRA_DIALOG_TITLE))
                title = callingIntent.getStringExtra(INTENT_EXTRA_DIALOG_TITLE);
            if (callingIntent.hasExtra(INTENT_EXTRA_DIALOG_SUBTITLE))
                subtitle = callingIntent.getStringExtra(INTENT_EXTRA_DIALOG_SUBTITLE);
            if (!callingIntent.hasExtra(NO_BOTTOM_NAV)) {
                RelativeLayout rlRoot = findViewById(R.id.rlRoot);
                // Pushes the dialog above the bottom navigation by setting the root's bottom
                // margin to that height.
                RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) rlRoot.getLayoutParams();
                rootParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_navigation_height);
                rlRoot.requestLayout();
            }
            if (callingIntent.hasExtra(INTENT_EXTRA_GEOLOCATION)) {
                withGeoLocation = true;

                /*
                * Start GeoLocation Request
                */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(SlitteActivity.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        int googlePlayServiceAvailable = googleApiAvailability.isGooglePlayServicesAvailable(this);
                        if (googlePlayServiceAvailable == ConnectionResult.SUCCESS) {
                            if (SlitteApp.Companion.isGoogleApiClientConnected()) {
                                // The callback keeps the first fix as latitude, longitude and
                                // speed, stores longitude and latitude as strings in preferences,
                                // then stops live updates so later fixes do not replace it.
                                GPSManager.INSTANCE.startLiveLocationData(firstLocation -> {
                                    geoLocation = new RequestGeoLocationCall.GeoLocation(firstLocation.getLatitude(), firstLocation.getLongitude(), firstLocation.getSpeed());
                                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(firstLocation.getLongitude()));
                                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(firstLocation.getLatitude()));
                                    GPSManager.INSTANCE.stopLiveLocationData();
                                });
                            }
                        }
                    }
                }
            }
        }

        // Title and subtitle share the font named by FontManager.
        Typeface tf = Typeface.createFromAsset(getAssets(), FontManager.getFontName());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTypeface(tf);
        // The title color from ColorManager is applied only outside the chayns app.
        if (!SlitteApp.Companion.isChaynsApp())
            tvTitle.setTextColor(ColorManager.getINSTANCE().getTitle());

        /**
         * Hides the dialog onClick, when pressed outside the dialog
         */
        fillerLayout.setOnClickListener(view -> hide());

        /**
         * Forwards touch events to the pinch-to-zoom detector
         */
        mainLayoutQR = findViewById(R.id.mainLayoutQR);
        // Returning the detector's result tells the view whether the touch event was consumed.
        mainLayoutQR.setOnTouchListener((v, event) -> scaleGestureDetector.onTouchEvent(event));

        LinearLayout llHeaders = findViewById(R.id.llHeaders);

        // withDialogTitle and withDialogSubTitle become true only for non-empty text; when both
        // stay false the header container is hidden.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
            withDialogTitle = true;
        }

        TextView tvSubtitle = findViewById(R.id.tvSubtitle);
        tvSubtitle.setTypeface(tf);

        if (TextUtils.isEmpty(subtitle)) {
            tvSubtitle.setVisibility(View.GONE);
        } else {
            tvSubtitle.setText(subtitle);
            withDialogSubTitle = true;
        }

        if (!withDialogTitle && !withDialogSubTitle) {
            llHeaders.setVisibility(View.GONE);
        }

        LinearLayout llNoPermission = findViewById(R.id.llNoPermission);

        //Stop if the layout has no permission view
        if (llNoPermission == null) return;

        // noPermissions here reflects the intent extra read above.
        llNoPermission.setVisibility(noPermissions ? View.VISIBLE : View.GONE);

        FrameLayout cameraPreviewHolder = findViewById(R.id.cameraPreviewHolder);
        mPreview = new CameraSourcePreview(this);

        Point screenSize = new Point();
        // getSize fills the display size in pixels; only the width is stored in a field.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        int screenHeight = screenSize.y;
        screenWidth = screenSize.x;

        // Starts as a 300 dp square; updatePreviewMargin replaces the size once the camera reports
        // its aspect ratio.
        int previewSize = Utils.dpToPx(300);

        previewLayoutParams = new FrameLayout.LayoutParams(previewSize, previewSize);
        cameraPreviewHolder.addView(mPreview, previewLayoutParams);
    }

    private void setAnimations() {
        mainViewInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        fillerLayoutInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        mainViewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        fillerLayoutOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // All four animations start at once and last 200 ms.
        mainViewInAnimation.setStartOffset(0);
        mainViewInAnimation.setDuration(200);

        fillerLayoutInAnimation.setStartOffset(0);
        fillerLayoutInAnimation.setDuration(200);

        mainViewOutAnimation.setStartOffset(0);
        mainViewOutAnimation.setDuration(200);

        fillerLayoutOutAnimation.setStartOffset(0);
        fillerLayoutOutAnimation.setDuration(200);
        // Only the main slide-out gets a listener, so closing waits for it; the filler fade lasts
        // as long, so both end together.
        mainViewOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainLayoutQR.setAnimation(null);
                mainLayoutQR.setVisibility(View.GONE);
                fillerLayout.setAnimation(null);
                fillerLayout.setVisibility(View.GONE);
                finish();
                // Sets no_anim for both directions of the closing transition.
                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Entering views decelerate and leaving views accelerate.
        fillerLayoutOutAnimation.setInterpolator(new AccelerateInterpolator());
        fillerLayoutInAnimation.setInterpolator(new DecelerateInterpolator());

        mainViewOutAnimation.setInterpolator(new AccelerateInterpolator());
        mainViewInAnimation.setInterpolator(new DecelerateInterpolator());
    }

    private void configureBtnClose() {
        Button btGoSettings = findViewById(R.id.btGoSettings);
        // Opens the system app-details settings page for this package, where the user can grant
        // the missing permissions.
        btGoSettings.setOnClickListener(view -> {
            //start system app settings activity
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(uri);
            startActivity(intent);
        });

        int defaultColorScheme = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();
        // Button color: outside the chayns app it is the ColorManager dialog button color; inside
        // it, it is that color computed in light mode from the site view's color while a site view
        // is visible, and the app's default scheme color otherwise. Color.parseColor throws
        // IllegalArgumentException for an unparsable string.
        int colorScheme = SlitteApp.Companion.isChaynsApp() ?
                (SlitteActivity.getInstance().isChaynsSiteViewVisible() ?
                        new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT).getDialogButtonBackgroundActive()
                        : SlitteApp.Companion.getDefaultColorSchemeColor())
                : defaultColorScheme;

        btGoSettings.setBackgroundResource(R.drawable.rounded_corner);
        // The cast requires rounded_corner to inflate to a GradientDrawable; setColor then fills
        // it with the chosen color.
        GradientDrawable gradientDrawable = (GradientDrawable) btGoSettings.getBackground();
        gradientDrawable.setColor(colorScheme);

    }

    private void configureFlashBtn() {
        int defaultColorScheme = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();
        // Same color choice as configureBtnClose, captured once and used to tint the bolt while
        // the flash is on.
        int colorScheme = SlitteApp.Companion.isChaynsApp() ?
                (SlitteActivity.getInstance().isChaynsSiteViewVisible() ?
                        new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT).getDialogButtonBackgroundActive()
                        : SlitteApp.Companion.getDefaultColorSchemeColor())
                : defaultColorScheme;

        Button btnFlash = findViewById(R.id.btnFlash);
        // The bolt icon is drawn to a bitmap and used as the button background, tinted inactive
        // and shown at half opacity.
        Bitmap iconAsBitmap = SlitteActivity.getInstance().iconAsBitmap("fa-bolt", false, false, Iconify.FAIconStyle.SOLID);
        final Drawable boltDrawable = new BitmapDrawable(getResources(), iconAsBitmap);
        // mutate gives the drawable its own state, so changing its color filter does not affect
        // other drawables that share that state.
        boltDrawable.mutate();
        boltDrawable.setColorFilter(ContextCompat.getColor(this, R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
        btnFlash.setBackground(boltDrawable);
        btnFlash.setAlpha(0.5f);

        btnFlash.setOnClickListener(view -> {
            try {
                // Without permissions there is no camera source to switch.
                if (noPermissions) return;

                // The state flips only when the camera source reports success; without flash
                // support or after a failed switch it stays as it was.
                if (mCameraSource != null && mCameraSource.isFlashSupported()) {
                    if (mIsFlashActive) {
                        // flash is on currently so we can turn it off
                        if (mCameraSource.deactivateFlash()) {
                            mIsFlashActive = false;
                        }
                    } else {
                        //flash is off currently so we can turn it on
                        if (mCameraSource.activateFlash()) {
                            mIsFlashActive = true;
                        }
                    }
                }

                // The tint is recomputed from mIsFlashActive after every tap: the scheme color
                // when on, the inactive color when off.
                if (mIsFlashActive) {
                    boltDrawable.mutate();
                    boltDrawable.setColorFilter(colorScheme, PorterDuff.Mode.SRC_ATOP);
                    btnFlash.setBackground(boltDrawable);
                } else {
                    boltDrawable.mutate();
                    boltDrawable.setColorFilter(ContextCompat.getColor(this, R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
                    btnFlash.setBackground(boltDrawable);
                }

            } catch (Exception e) {
                // Exceptions from the camera source are logged and not rethrown, so the button
                // keeps its last state.
                Log.e(TAG, e, "Failed to toggle flash");
            }

        });
    }

    private void updatePreviewMargin(float ratio) {
        // Example: screen width 1080, preview width 900 and ratio 1.5 give a correction of 450 and
        // a top margin of 810 minus 450, which is 360; the preview becomes 900 by 1350 and is
        // shifted up by 360 px.
        int correction = (int) (mPreview.getWidth() / 2.0f);
        int topMargin = (int) ((screenWidth * ratio) / 2.0f) - correction;
        previewLayoutParams = new FrameLayout.LayoutParams(mPreview.getWidth(), (int) (mPreview.getWidth() * ratio));
        previewLayoutParams.topMargin = -(topMargin);

        mPreview.setLayoutParams(previewLayoutParams);
    }

    /**
     * Schedules closing the activity without result after the delay passed in the calling intent.
     */
    private void setAutoCloseTimer() {
        //make sure timer is available
        if (mAutoCloseTimer == null) return;
        //make sure intent is available
        Intent callingIntent = getIntent();
        if (callingIntent == null) return;
        //make sure some viable data was passed
        int autoClose = callingIntent.getIntExtra(INTENT_EXTRA_AUTO_CLOSE, -1);
        // A missing extra reads as -1; zero or a negative value means no auto-close. The delay is
        // in milliseconds, so 5000 closes the screen after five seconds.
        if (autoClose <= 0) return;

        TimerTask mAutoCloseTask = new TimerTask() {
            @Override
            public void run() {
                // The result value is explicitly null here, while setScanResult turns null into an
                // empty string; run executes on the Timer's own background thread.
                Bundle b = new Bundle();
                b.putString(INTENT_QR_CODE_RESULT, null);

                Intent returnIntent = new Intent();
                returnIntent.putExtras(b);
                setResult(REQUEST_IMAGE_CAPTURE, returnIntent);
                finish();
            }
        };

        // One-shot task: it runs once after the delay unless onPause cancels it first.
        mAutoCloseTimer.schedule(mAutoCloseTask, autoClose);
    }

    private void resetAutoCloseTimer() {
        //make sure timer is available
        if (mAutoCloseTimer == null) return;

        // cancel drops any pending task, and purge removes cancelled tasks from the timer's queue.
        mAutoCloseTimer.cancel();
        mAutoCloseTimer.purge();
    }

    /**
     * @return true if the received intent has a flag that indicates that the front camera should
     * be used.
     */

    private boolean shouldUseFrontCamera() {
        boolean useFrontCamera = false;
        //make sure calling intent is available
        Intent callingIntent = getIntent();
        // Without an intent the back camera is used.
        if (callingIntent == null) return useFrontCamera;

        //check if flag is set
        if (callingIntent.hasExtra(INTENT_EXTRA_FRONT_CAMERA)) {
            useFrontCamera = true;
        }

        return useFrontCamera;
    }

    private QRScanCall.CodeType getCodeType() {
        //make sure calling intent is available
        Intent callingIntent = getIntent();
        // A missing intent or a missing extra falls back to the default defined in
        // QRScannerSlidingDialog.
        if (callingIntent == null)
            return QRScannerSlidingDialog.codeTypeDefault;
        if (!callingIntent.hasExtra(INTENT_EXTRA_CODE_TYPE))
            return QRScannerSlidingDialog.codeTypeDefault;
        int type = callingIntent.getIntExtra(INTENT_EXTRA_CODE_TYPE, 0);
        switch (type) {
            case 1:
                return QRScanCall.CodeType.BARCODE;
            case 2:
                return QRScanCall.CodeType.ALL;
            // The default label sits just above case 0, so unknown numbers fall through to QR.
            default:
            case 0:
                return QRScanCall.CodeType.QR;
        }
    }

    private int[] getCodeFormats() {
        //make sure calling intent is available
        Intent callingIntent = getIntent();
        if (callingIntent == null)
            return null;
        if (!callingIntent.hasExtra(INTENT_EXTRA_CODE_FORMATS))
            return null;
        // May still return null if the extra holds no int array.
        return callingIntent.getIntArrayExtra(INTENT_EXTRA_CODE_FORMATS);
    }

    /**
     * Finish current activity and pass result back to calling activity.
     *
     * @param value barcode value that was detected by the scanner, null is passed on as an empty
     *              string.
     */
    private void setScanResult(@Nullable String value) {

        if (value == null) {
            value = "";
        }

        // The value is logged at verbose level after null has been turned into an empty string.
        Log.v(TAG, "Set ActivityResult", new LogData().add("rawResult", value));

        Bundle b = new Bundle();
        b.putString(INTENT_QR_CODE_RESULT, value);
        // Location is attached only when it was requested and a fix arrived; otherwise the bundle
        // holds only the code.
        if (withGeoLocation && geoLocation != null) {
            b.putSerializable(INTENT_QR_GEO_RESULT, geoLocation);
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtras(b);
        // Uses the same result code as the auto-close path.
        setResult(REQUEST_IMAGE_CAPTURE, returnIntent);
        finish();
    }

    private void createCameraSourceFront() {
        // Front path: facing 1, continuous-video focus mode, 30 fps requested, and code type and
        // formats taken from the intent.
        mCameraSource = new CameraSource.Builder(this)
                .setFacing(1)
                .setFocusMode("continuous-video")
                .setRequestedFps(30.0f)
                .setCodeType(getCodeType(), getCodeFormats())
                .build();

        // Every detection from this source is passed to handleDetections.
        mCameraSource.setBarcodeScannerCallback(this::handleDetections);

        startCameraSource();
    }

    private void createCameraSourceBack() {
        // Back path: facing 0 and 30 fps with no focus mode set; autofocus movement is only
        // logged.
        mCameraSource = new CameraSource.Builder(this)
                .setFacing(0)
                .setRequestedFps(30.0f)
                .setCodeType(getCodeType(), getCodeFormats())
                .build();

        mCameraSource.setBarcodeScannerCallback(this::handleDetections);

        mCameraSource.setAutoFocusMoveCallback(autoFocus -> Log.d(TAG, "AutoFocus -> " + autoFocus));

        startCameraSource();
    }

    /**
     * Starts the camera source preview, if the camera source exists.
     */
    private void startCameraSource() {
        // The callback receives the frame aspect ratio, which updatePreviewMargin uses to resize
        // and shift the preview.
        if (mCameraSource == null) return;

        Log.d(TAG, "Starting camera1");
        mPreview.start(mCameraSource, ratio -> updatePreviewMargin((float) ratio), false);
    }

    /**
     * Stops the camera.
     */
    private void stopCameraSource() {
        Log.d(TAG, "Stopping camera preview");
        // The preview is stopped even when no camera source exists.
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        // With the source set to null, the zoom getters return null and the flash button does
        // nothing until a new source is built.
        mCameraSource = null;
    }

    /**
     * Passes a newly detected barcode value as result and finishes the activity.
     *
     * @param barcode Barcode object that was detected by the scanner.
     */
    private void handleDetections(Barcode barcode) {

        try {
            // do only process same code once in a row
            if (barcode.getRawValue().equals(mLastDetectedBarcodeValue)) {
                return;
            }

            // reset detected barcode value after timeout
            new Handler().postDelayed(() -> {
                if (barcode.getRawValue().equals(mLastDetectedBarcodeValue)) {
                    mLastDetectedBarcodeValue = "";
                }
            }, 1000);

            // Stored before setScanResult so repeats arriving before the activity closes are
            // dropped.
            mLastDetectedBarcodeValue = barcode.getRawValue();
            setScanResult(barcode.getRawValue());

            Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()));
        } catch (Exception e) {
            Log.d(TAG, e, "Failed to handle result");
        }
    }

    /**
     * Return current zoom level
     */
    private Integer getCurrentZoom() {
        if (mCameraSource == null) return null;
        // A camera source that reports no zoom is treated as level 0.
        Integer zoomLevel = mCameraSource.getZoom();
        if (zoomLevel == null) zoomLevel = 0;
        return zoomLevel;
    }

    /**
     * Return zoom factor
     */
    private Float getZoomFactor() {
        if (mCameraSource == null) return null;
        Integer maxZoomLevel = mCameraSource.getMaxZoom();
        if (maxZoomLevel == null) {
            return 0f;
        }
        // A maximum zoom of 0 is treated as 1, giving a factor of 0.01; a null maximum gives 0, so
        // a pinch keeps the start level.
        if (maxZoomLevel == 0) maxZoomLevel = 1;
        return (float) maxZoomLevel / 100f;
    }

    /**
     * Sets the camera zoom level
     */
    private void setZoom(int zoom) {
        if (mCameraSource == null) return;
        mCameraSource.setZoom(zoom);
    }

    /**
     * Reverses getCodeType's mapping: ALL gives 2, BARCODE gives 1, and QR or any other value,
     * null included, gives 0.
     */
    public static int parseQrCodeType(QRScanCall.CodeType type) {
        if (type == QRScanCall.CodeType.ALL) {
            return 2;
        }
        if (type == QRScanCall.CodeType.BARCODE) {
            return 1;
        }
        return 0;
    }
}
