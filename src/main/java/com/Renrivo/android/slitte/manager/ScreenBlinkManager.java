/*
 * Runs a full-screen blink effect on the activity's vBlinker view. startScreenBlinker stores the
 * pattern, iteration count and color, then on the UI thread shows the view and starts an
 * AnimationSet built by updateBlinkAnimationTimes. Each set fades in and out using four
 * consecutive pattern values, taken from a working copy of the pattern. The listener rebuilds and
 * restarts the set after every run until the count is used up. endAnimation then hides the view
 * and reports false to the stored callback; syncEnded guards mEnded and syncBlinkerCallback guards
 * the callback.
 */
package com.Renrivo.android.slitte.manager;

import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ScreenBlinkManager {

	private static final String TAG = ScreenBlinkManager.class.getSimpleName();
	private final SlitteActivity slitteActivity;

	private AnimationSet blinkAnimation;

	/**
	 * The full pattern as given (or the default); it is only read, and it is copied into
	 * mBlinkPatternStack whenever that copy runs dry.
	 */
	private ArrayList<Integer> mBlinkPattern = new ArrayList<>();
	/**
	 * Working copy consumed from the front, four values per cycle by dequeueBlinkAnimationTime.
	 */
	private ArrayList<Integer> mBlinkPatternStack = new ArrayList<>();

	/**
	 * Start offset of the next fade-in, taken from the fourth value of the previous cycle; 0 for
	 * the first cycle.
	 */
	private int mBlinkInDelay = 0;
	/**
	 * Remaining cycles including the running one; ignored while mInfiniteBlink is set.
	 */
	private int mBlinkCount = 0;

	private int mBackgroundColor = Color.WHITE;

	private boolean mInfiniteBlink = false;
	private boolean mEnded = false;

	private final Object syncEnded = new Object();
	private final Object syncBlinkerCallback = new Object();

	private Callback blinkerCallback = null;

	private final View vBlinker;

	public ScreenBlinkManager(SlitteActivity slitteActivity) {
		this.slitteActivity = slitteActivity;
		this.vBlinker = this.slitteActivity.findViewById(R.id.vBlinker);
		// Starts as ended, so isAnimationActive is false and endAnimation(false) does nothing
		// until a blink has been started.
		this.mEnded = true;

		setBackgroundColor();

		blinkAnimation = new AnimationSet(false);
	}


	private Animation.AnimationListener mBlinkAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				blinkAnimation.reset();

				// Example with iterations 3: startScreenBlinker starts run one; its end lowers the
				// count to 2 and restarts, the next end lowers it to 1 and restarts, and the third
				// end ends the blink, giving three runs. In infinite mode the count is not
				// touched.
				if (mInfiniteBlink || mBlinkCount > 1) {
					if (mBlinkCount > 1) {
						mBlinkCount--;
					}

					// Needed before restarting because updateBlinkAnimationTimes replaces
					// blinkAnimation with a new set holding the next four pattern values; the
					// reset above only touched the finished set.
					updateBlinkAnimationTimes();

					vBlinker.startAnimation(blinkAnimation);

				} else {
					endAnimation(false);
				}

			} catch (Exception e) {
				Log.e(TAG, e, "error in onAnimationEnd");
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * blink false forces a stop; iterations of 0 or less blink until stopped; a null or empty
	 * pattern falls back to 500,0,500,0; an empty or unparsable color falls back to the
	 * mode-dependent default.
	 */
	public void startScreenBlinker(boolean blink, ArrayList<Integer> blinkPattern, int iterations, String backgroundColor, Callback<Object> blinkerCallback) {

		synchronized (syncBlinkerCallback) {
			this.blinkerCallback = blinkerCallback;
		}

		if (!blink) {

			SlitteActivity.runOnUI(() -> {
				try {
					endAnimation(true);
				} catch (Exception e) {
					Log.e(TAG, e, "endAnimation failed");
				}
			});
			return;
		}

		this.mBlinkPattern = blinkPattern;
		this.mBlinkInDelay = 0;
		this.mBlinkCount = iterations;

		this.mInfiniteBlink = iterations <= 0;

		if (backgroundColor != null && backgroundColor.length() > 0) {

			try {
				this.mBackgroundColor = Color.parseColor(backgroundColor);
			} catch (Exception e) {
				Log.w(TAG, "screenBlinking, color cannot be parsed, using default color");
				this.mBackgroundColor = getDefaultBackgroundColor();
			}
		} else {
			this.mBackgroundColor = getDefaultBackgroundColor();
		}

		if (this.mBlinkPattern == null || this.mBlinkPattern.isEmpty()) {
			// Default cycle: 500 ms fade-in, 0 hold (turned into 1 ms), 500 ms fade-out, 0 pause
			// (also 1 ms).
			this.mBlinkPattern = new ArrayList<>(Arrays.asList(500, 0, 500, 0));
		}

		// Separate copy, so dequeuing never shrinks the pattern list the caller passed in.
		this.mBlinkPatternStack = new ArrayList<>(this.mBlinkPattern);

		SlitteActivity.runOnUI(() -> {
			// Reports true to the callback passed in, before the first animation starts.
			blinkerCallback.callback(new BlinkerTouchResult(true, null));

			setBackgroundColor();

			vBlinker.setVisibility(View.VISIBLE);
			vBlinker.setZ(101.0F);

			updateBlinkAnimationTimes();

			// Cleared under the same lock endAnimation uses to set it, so the flag and the view
			// state change together.
			synchronized (syncEnded) {
				mEnded = false;
				vBlinker.startAnimation(blinkAnimation);
			}
		});
	}

	private int getDefaultBackgroundColor() {
		return ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK ? Color.WHITE : Color.BLACK;
	}

	private void setBackgroundColor() {
		vBlinker.setBackgroundColor(mBackgroundColor);
	}

	/**
	 * Takes exactly four values per call and wraps around the pattern. With pattern [100,200,300],
	 * cycle one gets 100,200,300,100 and cycle two gets 200,300,100,200. Any exception is only
	 * printed, and the previous set stays in place.
	 */
	private void updateBlinkAnimationTimes() {
		try {

			int start = dequeueBlinkAnimationTime();
			int onWait = dequeueBlinkAnimationTime();
			int end = dequeueBlinkAnimationTime();
			int offWait = dequeueBlinkAnimationTime();

			blinkAnimation = new AnimationSet(false);

			Animation startAnimation = new AlphaAnimation(0, 1);
			startAnimation.setStartOffset(mBlinkInDelay);
			startAnimation.setDuration(start);
			startAnimation.setInterpolator(new DecelerateInterpolator());
			blinkAnimation.addAnimation(startAnimation);

			Animation endAnimation = new AlphaAnimation(1, 0);
			// Fade-out starts after the fade-in's offset, duration and hold; e.g. 0 + 500 + 1
			// gives 501 ms.
			endAnimation.setStartOffset(startAnimation.getStartOffset() + startAnimation.getDuration() + onWait);
			endAnimation.setDuration(end);
			endAnimation.setInterpolator(new AccelerateInterpolator());
			blinkAnimation.addAnimation(endAnimation);

			// The pause is not a trailing gap in this set; it becomes the fade-in offset of the
			// next set.
			this.mBlinkInDelay = offWait;

			if (mBlinkAnimationListener != null) {
				blinkAnimation.setAnimationListener(mBlinkAnimationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int dequeueBlinkAnimationTime() {
		if (this.mBlinkPattern == null || this.mBlinkPattern.isEmpty()) {
			// Returns 500 ms per value when no pattern is held at all.
			return 500;
		}

		if (this.mBlinkPatternStack.isEmpty()) {
			this.mBlinkPatternStack = new ArrayList<>(this.mBlinkPattern);
		}

		int ret = this.mBlinkPatternStack.remove(0);
		// A zero entry is turned into 1 ms.
		return ret == 0 ? 1 : ret;
	}


	public boolean isAnimationActive() {
		return !this.mEnded;
	}

	/**
	 * With force false it returns at once when already ended, so a natural end cannot report
	 * twice. force true runs the teardown even when already ended.
	 */
	public void endAnimation(boolean force) {

		if (this.mEnded && !force) {
			return;
		}

		try {
			synchronized (syncEnded) {
				this.mEnded = true;
				this.mBlinkCount = 0;
				this.mInfiniteBlink = false;

				// Detaches the listener so this set's end no longer drives the restart loop in
				// onAnimationEnd.
				this.blinkAnimation.setAnimationListener(null);

				vBlinker.clearAnimation();
				vBlinker.setVisibility(View.GONE);
			}

			synchronized (syncBlinkerCallback) {
				if (this.blinkerCallback != null) {
					BlinkerTouchResult blinkerTouchResult = new BlinkerTouchResult(false, null);

					try {
						this.blinkerCallback.callback(blinkerTouchResult);
						// Cleared only after a successful call, so each stored callback gets false
						// once; if the call throws, the callback stays stored.
						this.blinkerCallback = null;
					} catch (Exception e) {
						Log.e(TAG, e, "failed to callback in endAnimation");
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e, "failed to end blinker animation");
		}
	}
}
