// Stand-in for the FABProgressCircle the app was built with (jorgecastilloprz FABProgressCircle with a
// determinate progress mode): the served 1.01 has only show/hide/beginFinalAnimation and needs the old
// support-v4. A frame around the FAB that draws an arc: spinning while indeterminate, else the
// progress, animated over the progress duration.
package com.github.jorgecastilloprz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class FABProgressCircle extends FrameLayout {

    private static final int MAX_PROGRESS = 100;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean shown;
    private boolean indeterminate = true;
    private int indeterminateDuration = 2000;
    private int progressDuration;
    private float progress;
    private float rotation;
    private ValueAnimator animator;

    public FABProgressCircle(Context context) {
        this(context, null);
    }

    public FABProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        arcPaint.setStyle(Paint.Style.STROKE);
        // The arc width and color are fixed here, while the library reads them from its arcWidth
        // and arcColor attributes.
        arcPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.WHITE);
    }

    public void show() {
        shown = true;
        if (indeterminate) spin();
        invalidate();
    }

    public void hide() {
        shown = false;
        if (animator != null) animator.cancel();
        invalidate();
    }

    /**
     * Only fills the arc to 100, while the library's beginFinalAnimation also plays its completion
     * animation with the final icon.
     */
    public void beginFinalAnimation() {
        indeterminate = false;
        setProgress(MAX_PROGRESS);
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (shown && indeterminate) spin();
    }

    public void setIndeterminateProgressDuration(int duration) {
        if (duration > 0) indeterminateDuration = duration;
        if (shown && indeterminate) spin();
    }

    public void setProgressDuration(int duration) {
        progressDuration = Math.max(0, duration);
    }

    /**
     * Moves the arc to progress (0-100), over the progress duration.
     */
    public void setProgress(int progress) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(this.progress, Math.max(0, Math.min(MAX_PROGRESS, progress)));
        animator.setDuration(progressDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            this.progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void spin() {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(indeterminateDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            rotation = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!shown) return;
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            canvas.drawArc(arcBounds, rotation - 90, 90, false, arcPaint);
        } else {
            canvas.drawArc(arcBounds, -90, 360 * progress / MAX_PROGRESS, false, arcPaint);
        }
    }
}
