/*
 * Runs a foreground service that shows a draggable floating QR bubble and a close target as two
 * overlay windows drawn above other apps. onCreate inflates both views, adds them to the
 * WindowManager, slides the bubble in from the bottom centre, and posts an ongoing notification. A
 * drag moves the bubble through the shared bubbleParams. The close area slides up once the finger
 * travels far enough. The bubble snaps into the close button when it comes near, and on release it
 * either ends the service or snaps to the left or right edge. A short tap opens the scanner
 * through SlitteActivity. Bound clients get the service instance through LocalBinder and call the
 * public methods to recolour, swap or hide the bubble.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.github.penfeizhou.animation.apng.APNGDrawable;

/**
 * Suppresses the lint warning raised because the touch listeners return from onTouch without ever
 * calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class QrBubbleService extends Service {

    /**
     * Floating bubble view, attached as its own overlay window positioned by bubbleParams.
     */
    private View mQrBubbleView;
    private WindowManager mWindowManager;
    /**
     * Full-screen overlay that holds rlClose; it stays attached for the service's lifetime and is
     * only toggled between VISIBLE and GONE.
     */
    private View mQrCloseView;
    private ImageView qrHeadImage;
    /**
     * Pixel values read from dimension resources in onCreate; bottomMargin also sets where the
     * bubble starts its entry animation.
     */
    private int bottomMargin;
    private int bubbleWidth;

    private int bubbleHeight;
    private ImageView closeButtonX;
    private ImageView closeButtonBorder;
    /**
     * Mutable position shared by the drag handler and every animator; after each write it takes
     * effect only once it is pushed through mWindowManager.updateViewLayout.
     */
    private WindowManager.LayoutParams bubbleParams;
    private RelativeLayout rlClose;
    /**
     * X position the finger released at, before snapping; animateBubbleToEdge uses it as its start
     * value.
     */
    private int currentX;

    /**
     * Top-left of the close area in screen pixels, computed once in onCreate; the bubble is pulled
     * to this point plus half its own size.
     */
    private Point magnetPoint;

    private WindowManager.LayoutParams closeViewParams;
    /**
     * Set when a close-area slide starts and cleared only when a hide ends or a gesture resets it;
     * while it is true, animateCloseShowHide ignores calls, so repeated MOVE events do not restart
     * the slide-in.
     */
    private boolean showCloseAnimationStarted;
    /**
     * Stops the snap animators from being restarted on every MOVE event while the bubble stays
     * inside the magnet zone.
     */
    private boolean magnetAnimationStarted;

    /**
     * Lets a client in the same process reach this service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public QrBubbleService getServerInstance() {
            return QrBubbleService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A single binder instance is returned to every client that binds.
     */
    IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Dimensions come back in pixels as floats and are truncated by the int cast.
        bottomMargin = (int) getResources().getDimension(R.dimen.qrscanner_bubble_close_bottom_margin);
        bubbleWidth = (int) getResources().getDimension(R.dimen.qrscanner_bubble_width);
        bubbleHeight = (int) getResources().getDimension(R.dimen.qrscanner_bubble_height);

        magnetPoint = new Point();

        // Inflated without a parent because each view becomes the root of its own window.
        mQrBubbleView = LayoutInflater.from(this).inflate(R.layout.bubble_qr_head, null);

        mQrCloseView = LayoutInflater.from(this).inflate(R.layout.bubble_qr_close_layout, null);

        // Both overlay types need the draw-over-other-apps permission; API 26 and above only
        // accepts TYPE_APPLICATION_OVERLAY for this purpose.
        int LAYOUT_FLAG;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // WRAP_CONTENT sizes the window to the bubble; FLAG_NOT_FOCUSABLE leaves key input with
        // the app underneath while the bubble still gets touches.
        bubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The close window covers the whole screen, so it sits over everything while it is
        // VISIBLE.
        closeViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|START gravity, x and y are offsets from the top-left corner, which the edge
        // snapping (x = 0 or screen width) relies on.
        bubbleParams.gravity = Gravity.TOP | Gravity.START;

        //Initially the bubble is placed near the top-right corner
        bubbleParams.x = SlitteApp.Companion.getScreenWidth() - 50;
        bubbleParams.y = 300;

        // Anchored at the bottom centre and lifted 400 px; the Toast window animation plays when
        // this window appears or disappears.
        closeViewParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        closeViewParams.y = 400;
        closeViewParams.windowAnimations = android.R.style.Animation_Toast;

        //add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Both views must be attached before animateBubbleShow runs, because updateViewLayout
        // throws for a view that is not attached.
        mWindowManager.addView(mQrBubbleView, bubbleParams);
        mWindowManager.addView(mQrCloseView, closeViewParams);

        // bubbleParams.x and y were set above and serve as this animation's end points.
        animateBubbleShow();

        // The close area stays hidden until a drag moves far enough.
        mQrCloseView.setVisibility(View.GONE);

        rlClose = mQrCloseView.findViewById(R.id.rlClose);
        // The cast assumes rlClose sits inside a RelativeLayout; margins written to this params
        // object place it at the magnet point.
        RelativeLayout.LayoutParams desiredHomeRLParams = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();

        // Centres rlClose horizontally, e.g. screen width 1080 and rlClose width 200 give 540 -
        // 100 = 440.
        magnetPoint.x = (int)((float) SlitteApp.Companion.getScreenWidth() / 2f - ((float) desiredHomeRLParams.width) / 2f);
        // For example, screen height 1920 with a 300 px margin gives magnetPoint.y = 1620.
        magnetPoint.y = (int)((float) SlitteApp.Companion.getScreenHeight() - getResources().getDimension(R.dimen.qrscanner_bubble_close_bottom_margin));

        desiredHomeRLParams.topMargin = magnetPoint.y;
        desiredHomeRLParams.leftMargin = magnetPoint.x;

        closeButtonBorder = mQrCloseView.findViewById(R.id.btnClose);
        // Tapping the close button stops this service and also asks the activity to stop it.
        closeButtonBorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelf();
                SlitteActivity.getInstance().stopQrHeadService();
            }
        });
        // Touches that no child consumes reach this listener; it hides the close overlay and
        // returns false, leaving the event unconsumed.
        mQrCloseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mQrCloseView.setVisibility(View.GONE);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.slide_out_to_bottom);
                mQrCloseView.startAnimation(fadeOutAnim);
                return false;
            }
        });
        closeButtonX = mQrCloseView.findViewById(R.id.btnCloseX);

        // Per-gesture state lives in fields of this anonymous listener, so it persists from DOWN
        // through MOVE to UP.
        qrHeadImage = mQrBubbleView.findViewById(R.id.ivBubbleQr);
        qrHeadImage.setOnTouchListener(new View.OnTouchListener() {

            // True once the bubble has been snapped into the close button; the next move out of
            // the zone then animates from the magnet point back to the finger.
            private boolean isSucked;
            // Window position and raw screen touch point at DOWN; while dragging, the position is
            // the initial position plus the raw finger delta.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            // View-local touch point at DOWN, used for the 5 px drag threshold and the tap check.
            private float initialCoverMotionX;
            private float initialCoverMotionY;
            // Stays ACTION_DOWN until a MOVE passes the 5 px threshold, so on UP it still equals
            // DOWN only for a gesture that never started a drag.
            private int lastAction;
            private int lastX = 0;
            private int lastY = 0;

            // Size of the zone around the close button in which the bubble snaps in.
            private float magnetWidth = getResources().getDimension(R.dimen.qrscanner_bubble_magnet_width);
            private float magnetHeight = getResources().getDimension(R.dimen.qrscanner_bubble_magnet_height);
            // 35 dp converted to pixels, e.g. density 3 gives 105 px.
            private float paddingPixel = 35f * Resources.getSystem().getDisplayMetrics().density;
            // Limits haptic feedback to once per entry into the magnet zone; it is reset when the
            // bubble leaves.
            private boolean hasVibrated;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getX and getY are relative to the bubble view, unlike getRawX and getRawY used
                // for the window position.
                float currentTouchedXPos = event.getX();
                float currentTouchedYPos = event.getY();
                float diffCurrentMotionX = currentTouchedXPos - initialCoverMotionX;
                float diffCurrentMotionY = currentTouchedYPos - initialCoverMotionY;

                float coverConditionX = SlitteApp.Companion.getScreenWidth() - bubbleWidth - (bottomMargin * 2) - (paddingPixel * 3);
                float coverConditionY = SlitteApp.Companion.getScreenHeight() - bottomMargin - bubbleHeight + (paddingPixel * 3);

                int topY = (locateView(closeButtonX)).top;

                // maximum finger movement that still counts as a tap
                float MIN_DISTANCE = 2;

                switch (event.getAction()) {
                    // Records the starting window position and touch points for the whole gesture.
                    case MotionEvent.ACTION_DOWN:
                        initialX = bubbleParams.x;
                        initialY = bubbleParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        initialCoverMotionX = currentTouchedXPos;
                        initialCoverMotionY = currentTouchedYPos;

                        lastAction = event.getAction();
                        hasVibrated = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, the bubble is compared against the close button's current
                        // screen rectangle.
                        Rect intersectRect = locateView(closeButtonBorder);


                        // Clearing both flags lets the next gesture replay the snap and the
                        // close-area slide.
                        magnetAnimationStarted = false;
                        showCloseAnimationStarted = false;

                        // Centre of the close button; bottom + (top - bottom)/2 equals top +
                        // height/2, e.g. rect 440,1620 to 640,1820 gives a centre of (540, 1720).
                        float tempLocationXCover = (intersectRect.left + (float) (intersectRect.right - intersectRect.left) / 2f);
                        float tempLocationYCover = (intersectRect.bottom + (float) (intersectRect.top - intersectRect.bottom) / 2f);

                        // Measured from the bubble's top-left corner, e.g. a bubble at (500, 1600)
                        // against the centre (540, 1720) gives 40 and 120.
                        float distanceCoverX = (Math.abs(bubbleParams.x - (int) tempLocationXCover));
                        float distanceCoverY = (Math.abs(bubbleParams.y - (int) tempLocationYCover));

                        // Within 300 px on both axes, the release counts as a drop on the close
                        // button and ends the service.
                        if (distanceCoverX < 300 && distanceCoverY < 300) {
                            stopSelf();
                            SlitteActivity.getInstance().stopQrHeadService();
                        } else {

                            // Snaps to whichever half the finger was released in, e.g. on a 1080
                            // px screen, release at 700 > 540 sets x = 1080, while release at 300
                            // sets x = 0.
                            currentX = initialX + (int) (event.getRawX() - initialTouchX);
                            int maxX = (int) ((float) SlitteApp.Companion.getScreenWidth() / 2f);
                            if (currentX > maxX) {
                                bubbleParams.x = SlitteApp.Companion.getScreenWidth();
                            } else {
                                bubbleParams.x = 0;
                            }
                            // Vertical position simply follows the finger, with no snapping.
                            bubbleParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                            // bubbleParams.x already holds the edge target, and currentX is the
                            // start value.
                            animateBubbleToEdge();
                            animateCloseShowHide(false);
                            // A tap needs under 2 px of movement on both axes and no MOVE past the
                            // 5 px threshold; it opens the scanner while the bubble still snaps to
                            // the edge.
                            if (Math.abs(currentTouchedXPos - initialCoverMotionX) < MIN_DISTANCE &&
                                    Math.abs(currentTouchedYPos - initialCoverMotionY) < MIN_DISTANCE &&
                                    lastAction == MotionEvent.ACTION_DOWN) {
                                SlitteActivity.getInstance().openHiddenQrScanner();
                            }
                        }
                        lastAction = event.getAction();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is not pushed here; the animators started below apply
                        // it through updateViewLayout.
                        bubbleParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        bubbleParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        // Once the finger passes 5 px from the DOWN point, the gesture stops
                        // counting as a tap and the close area is shown; repeats are swallowed by
                        // the showCloseAnimationStarted guard.
                        if (mQrCloseView != null && (Math.abs(diffCurrentMotionX) > 5f || Math.abs(diffCurrentMotionY) > 5f)) {
                            lastAction = event.getAction();
                            mQrCloseView.setVisibility(View.VISIBLE);
                            animateCloseShowHide(true);
                        }

                        // The close button's rectangle is read on every move because it may still
                        // be sliding in.
                        Rect intersectRect_Move = locateView(closeButtonBorder);

                        float tempLocationXCover_Move = (intersectRect_Move.left + (float) (intersectRect_Move.right - intersectRect_Move.left) / 2.0f);
                        float tempLocationYCover_Move = (intersectRect_Move.bottom + (float) (intersectRect_Move.top - intersectRect_Move.bottom) / 2.0f);
                        // top - bottom is negative, so negating half of it puts the pivot at the
                        // vertical centre and the 1.3x scale grows evenly.
                        closeButtonBorder.setPivotY((float) (intersectRect_Move.top - intersectRect_Move.bottom) / 2.0f * (-1));
                        float distanceCoverX_Move = (Math.abs(bubbleParams.x - (int) tempLocationXCover_Move));
                        float distanceCoverY_Move = (Math.abs(bubbleParams.y - (int) tempLocationYCover_Move));


                        // The bubble is inside the magnet zone when both offsets are below the
                        // magnet width and height.
                        if (distanceCoverX_Move < magnetWidth && distanceCoverY_Move < magnetHeight) {
                            if (!magnetAnimationStarted) {

                                //set y value = magnet y + heightBubble/2
                                ValueAnimator valueYAnimator = ValueAnimator.ofInt(bubbleParams.y, (int) ((magnetPoint.y + bubbleHeight / 2.0f)));

                                valueYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        // Each frame is pushed only while the view is still
                                        // attached, because updateViewLayout throws once onDestroy
                                        // has removed it.
                                        bubbleParams.y = (Integer) valueAnimator.getAnimatedValue();
                                        if (mQrBubbleView != null && mQrBubbleView.getParent() != null) {
                                            mWindowManager.updateViewLayout(mQrBubbleView, bubbleParams);
                                        }
                                    }
                                });
                                // On start, marks the snap as running, enlarges the close button
                                // and fires haptic feedback once per entry.
                                valueYAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        magnetAnimationStarted = true;
                                        isSucked = true;
                                        closeButtonBorder.setScaleX(1.3f);
                                        closeButtonBorder.setScaleY(1.3f);
                                        if (!hasVibrated) {
                                            // A failure in haptic feedback is only printed;
                                            // hasVibrated then stays false, so the next snap tries
                                            // again.
                                            try {
                                                closeButtonBorder.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                                hasVibrated = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                    }

                                });
                                valueYAnimator.setInterpolator(new DecelerateInterpolator());
                                valueYAnimator.setDuration(200);
                                valueYAnimator.start();

                                // Horizontal snap target is magnetPoint.x plus half the bubble
                                // width, animated in parallel with y.
                                ValueAnimator valueXAnimator = ValueAnimator.ofInt(bubbleParams.x, (int) ((magnetPoint.x + bubbleWidth / 2.0f)));

                                valueXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        bubbleParams.x = (Integer) valueAnimator.getAnimatedValue();
                                        if (mQrBubbleView != null && mQrBubbleView.getParent() != null) {
                                            mWindowManager.updateViewLayout(mQrBubbleView, bubbleParams);
                                        }
                                    }
                                });
                                valueXAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        magnetAnimationStarted = true;
                                    }

                                });
                                valueXAnimator.setInterpolator(new DecelerateInterpolator());
                                valueXAnimator.setDuration(200);
                                valueXAnimator.start();

                            }
                        } else {
                            float startFromX, startFromY;
                            // After a snap, the window sits at the magnet point, so the animation
                            // runs from there back to the finger. Otherwise start and end are
                            // equal, and the animator simply applies the finger position.
                            if (isSucked) {
                                startFromX = (magnetPoint.x + (float) bubbleWidth / 2f);
                                startFromY = (magnetPoint.y + (float) bubbleHeight / 2f);
                            } else {
                                startFromX = bubbleParams.x;
                                startFromY = bubbleParams.y;
                                magnetAnimationStarted = false;
                            }
                            ValueAnimator valueYAnimator = ValueAnimator.ofInt((int) startFromY, bubbleParams.y);


                            valueYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    bubbleParams.y = (Integer) valueAnimator.getAnimatedValue();
                                    if (mQrBubbleView != null && mQrBubbleView.getParent() != null) {
                                        mWindowManager.updateViewLayout(mQrBubbleView, bubbleParams);
                                    }
                                }
                            });
                            // Starting the return clears isSucked; when it ends, the button scale
                            // and haptic flag are reset only if no new snap has set isSucked again
                            // in the meantime.
                            valueYAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    isSucked = false;
                                }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    if (!isSucked) {
                                        hasVibrated = false;
                                        closeButtonBorder.setScaleX(1f);
                                        closeButtonBorder.setScaleY(1f);
                                    }
                                }

                            });
                            valueYAnimator.setInterpolator(new DecelerateInterpolator());
                            valueYAnimator.setDuration(200);
                            valueYAnimator.start();


                            ValueAnimator valueXAnimator = ValueAnimator.ofInt((int) startFromX, bubbleParams.x);


                            valueXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    bubbleParams.x = (Integer) valueAnimator.getAnimatedValue();
                                    if (mQrBubbleView != null && mQrBubbleView.getParent() != null) {
                                        mWindowManager.updateViewLayout(mQrBubbleView, bubbleParams);
                                    }
                                }
                            });

                            valueXAnimator.setInterpolator(new DecelerateInterpolator());
                            valueXAnimator.setDuration(200);
                            valueXAnimator.start();
                        }
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    // Touches outside the window do not change the bubble.
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    // A cancelled gesture snaps to the nearest edge like a release, but it never
                    // dismisses, never opens the scanner and leaves y unchanged.
                    case MotionEvent.ACTION_CANCEL:
                        showCloseAnimationStarted = false;

                        currentX = initialX + (int) (event.getRawX() - initialTouchX);
                        int maxX = (int) (SlitteApp.Companion.getScreenWidth() / 2f);
                        if (currentX > maxX) {
                            bubbleParams.x = SlitteApp.Companion.getScreenWidth();
                        } else {
                            bubbleParams.x = 0;
                        }

                        animateBubbleToEdge();
                        animateCloseShowHide(false);
                        break;
                }
                Log.d("magnetAnimationStarted", "magnetAnimationStarted: " + magnetAnimationStarted);
                // Consuming every event, DOWN included, is what keeps the following MOVE and UP
                // events coming to this listener.
                return true;
            }
        });

        // Any exception during notification setup is only printed, and startForeground is then
        // skipped.
        NotificationChannel notificationChannel = null;
        try {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup notificationChannelGroup = null;
            // The channel group is created only above API 26, so on API 26 itself the channel is
            // created without a group.
            if (Build.VERSION.SDK_INT > 26) {
                notificationChannelGroup = new NotificationChannelGroup("group_bubble", getString(R.string.bubble_qr_scanner_channel_name));
                if (notificationManager != null) {
                    notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                }
            }
            // The channel id from resources must be the same for the builder and the channel so
            // the notification is posted to this channel.
            String NOTIFICATION_CHANNEL_ID = getString(R.string.bubble_qr_scanner_channel_id);
            String CHANNEL_NAME = getString(R.string.bubble_qr_scanner_channel_name);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and above, the channel's LOW importance governs the notification; the
                // PRIORITY_HIGH set on the builder applies only to older versions.
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, importance);
                if (notificationChannelGroup != null) {
                    notificationChannel.setGroup(notificationChannelGroup.getId());
                }
                //Check if notificationManager exists in this device or not.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } else {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            }

            // Tapping the notification opens SlitteActivity.
            final int REQUEST_CODE = 2085;
            Intent backToAppIntent = new Intent(this, SlitteActivity.class);
            PendingIntent pending = PendingIntent.getActivity(this, REQUEST_CODE, backToAppIntent, 0);

            // setOngoing keeps the notification from being swiped away while the service runs in
            // the foreground.
            Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.push_chayns).setContentTitle(getString(R.string.bubble_qr_scanner_channel_name)).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE).setContentIntent(pending).build();
            startForeground(2, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the values that are given: nulls keep the current position, and a width or
     * height applies only when positive, so MATCH_PARENT and WRAP_CONTENT cannot be set here. The
     * view's layout params must be WindowManager.LayoutParams, which holds for views added through
     * mWindowManager.
     */
    public void updateViewLayout(View view, Integer posX, Integer posY, Integer width, Integer height) {

        if (view != null) {
            final WindowManager.LayoutParams viewParams = (WindowManager.LayoutParams) view.getLayoutParams();

            if (posX != null) {
                viewParams.x = posX;
            }
            if (posY != null) {
                viewParams.y = posY;
            }
            if (width != null && width > 0) {
                viewParams.width = width;
            }
            if (height != null && height > 0) {
                viewParams.height = height;
            }

            // Throws if the view is not attached to the window manager.
            mWindowManager.updateViewLayout(view, viewParams);
        }
    }

    /**
     * Slides the bubble into place: x runs from the screen centre to bubbleParams.x over 850 ms,
     * and y rises from near the bottom over 500 ms. When the x animation ends, the home screen is
     * launched 100 ms later so the bubble is left floating over it.
     */
    public void animateBubbleShow() {
        if (mQrBubbleView == null) {
            return;
        }

        mQrBubbleView.setVisibility(View.VISIBLE);

        // For example, height 1920, bottomMargin 300 and bubble height 120 give a start y of 1920
        // - 600 + 60 = 1380.
        float bubbleStartY = ((float) SlitteApp.Companion.getScreenHeight() - ((float) bottomMargin * 2) + (float) bubbleHeight / 2f);

        ValueAnimator valueXAnimator = ValueAnimator.ofFloat((int) ((float) SlitteApp.Companion.getScreenWidth() / 2f), bubbleParams.x);

        valueXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float centerX = (float) valueAnimator.getAnimatedValue();
                // Passing null for y leaves the vertical position to the parallel y animator.
                updateViewLayout(mQrBubbleView, (int) centerX, null, null, null);
            }
        });


        valueXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Created in an animator callback, which runs on the thread that started the
                // animation, so the delayed home intent is posted to that thread's looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent a = new Intent();
                        a.setAction(Intent.ACTION_MAIN);
                        a.addCategory(Intent.CATEGORY_HOME);
                        SlitteActivity.getInstance().startActivity(a);
                    }
                }, 100);
            }
        });

        valueXAnimator.setInterpolator(new DecelerateInterpolator());
        valueXAnimator.setDuration(850);
        valueXAnimator.start();


        ValueAnimator valueYAnimator = ValueAnimator.ofFloat(bubbleStartY, bubbleParams.y);

        valueYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float centerY = (float) valueAnimator.getAnimatedValue();

                updateViewLayout(mQrBubbleView, null, (int) centerY, null, null);
            }
        });

        valueYAnimator.setInterpolator(new DecelerateInterpolator());
        valueYAnimator.setDuration(500);

        valueYAnimator.start();

    }

    /**
     * Slides rlClose between 700 px below its place (hidden) and 0 (shown) over 300 ms. After a
     * show, the guard flag stays set, so later calls do nothing until UP, CANCEL or
     * hideCloseRunnable clears it first.
     */
    private void animateCloseShowHide(boolean visible) {
        if (showCloseAnimationStarted) {
            return;
        }
        float from = 0;
        float to = 700;
        if (visible) {
            from = 700;
            to = 0;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float yTrans = (float) valueAnimator.getAnimatedValue();
                rlClose.setTranslationY(yTrans);
            }
        });
        final boolean finalVisible = visible;
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!finalVisible) {
                    // Only the hide path reaches here, so the overlay always becomes GONE and the
                    // guard is released.
                    mQrCloseView.setVisibility(finalVisible ? View.VISIBLE : View.GONE);
                    showCloseAnimationStarted = false;
                }

            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                showCloseAnimationStarted = true;

            }
        });
        valueAnimator.start();
    }

    /**
     * Animates x from the release point currentX to the edge already stored in bubbleParams.x over
     * 300 ms, e.g. from 700 to 1080.
     */
    private void animateBubbleToEdge() {

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(currentX, bubbleParams.x);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(300);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float xValue = (float) animation.getAnimatedValue();

                // Rounds the animated float to the nearest pixel before pushing it to the window.
                bubbleParams.x = Math.round(xValue);
                mWindowManager.updateViewLayout(mQrBubbleView, bubbleParams);
            }
        });
        alphaAnimator.start();

    }

    /**
     * Slides the close area away, subject to the same guard as every other call.
     */
    public void onBackPressed() {
        animateCloseShowHide(false);
    }

    /**
     * Always hides the close area; the bubble is shown when the flag is true and hidden otherwise.
     */
    public void hideShowQrBubble(boolean backButtonPressed) {
        if (mQrCloseView != null)
            mQrCloseView.setVisibility(View.GONE);
        if (mQrBubbleView != null) {
            if (backButtonPressed) {
                mQrBubbleView.setVisibility(View.VISIBLE);
            } else {
                mQrBubbleView.setVisibility(View.GONE);
            }
        }
    }

    private final Handler hideCloseHandler = new Handler();
    /**
     * Clears the guard flag before hiding so that animateCloseShowHide does not ignore the call
     * even after a show.
     */
    private Runnable hideCloseRunnable = new Runnable() {
        @Override
        public void run() {
            showCloseAnimationStarted = false;
            animateCloseShowHide(false);
        }
    };

    /**
     * Forwards the flag unchanged, so true shows the close area and false hides it.
     */
    private void hideCloseButton(boolean visible) {
        animateCloseShowHide(visible);
    }

    /**
     * Screen-space rectangle of a view; null gives an empty rectangle, and a view not yet laid out
     * has width and height 0, so its rectangle collapses to a point.
     */
    private Rect locateView(View v) {
        Rect loc = new Rect();
        int[] location = new int[2];
        if (v == null) {
            return loc;
        }
        v.getLocationOnScreen(location);
        loc.left = location[0];
        loc.top = location[1];
        loc.right = loc.left + v.getWidth();
        loc.bottom = loc.top + v.getHeight();
        return loc;
    }

    /**
     * Posts to the main looper so callers on any thread can recolour the bubble. True tints the
     * rounded QR icon with the status-bar colour at 30% opacity; false tints it red at full
     * opacity. SRC_ATOP keeps the icon's shape and replaces its colour.
     */
    public void colorRoundedQR(boolean color, final Activity activity) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                float alpha = 0.3f;
                int coloring = ContextCompat.getColor(activity, R.color.chayn_app_statusbar_color);

                if (!color) {
                    coloring = ContextCompat.getColor(activity, R.color.badge_red);
                    alpha = 1f;
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.qr_icon_rounded);

                drawable.mutate(); // keep the color filter off the shared drawable state

                drawable.setColorFilter(coloring, PorterDuff.Mode.SRC_ATOP);

                qrHeadImage.setAlpha(alpha);
                qrHeadImage.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Swaps in an animated PNG, and does nothing if the bubble image is not set up yet.
     */
    public void animateRoundedQr(APNGDrawable drawable) {
        if (qrHeadImage != null) {
            qrHeadImage.setImageDrawable(drawable);
        }
    }

    /**
     * Detaches both overlay windows that onCreate added, so they do not stay on screen after the
     * service stops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mQrBubbleView != null) {
            mWindowManager.removeView(mQrBubbleView);
        }

        if (mQrCloseView != null) {
            mWindowManager.removeView(mQrCloseView);
        }

    }
}
