/*
 * Animation that grows or shrinks a view's layout height between 0 and a target height, requesting
 * a new layout on every frame.
 */
package com.Renrivo.android.slitte.nlevellist;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnim extends Animation {

    private final int targetHeight;
    private final View view;

    private final boolean down;

    public DropDownAnim(View view, int targetHeight, boolean down) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.down = down;
    }

    /**
     * Height scales linearly with interpolated time: with target 200 at time 0.25, down gives 50
     * and up gives 150. Visibility is set on every frame, so when collapsing, the view is GONE
     * from the first frame on.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        if (down) {
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = targetHeight - (int) (targetHeight * interpolatedTime);
        }

        view.getLayoutParams().height = newHeight;
        view.requestLayout();
        view.setVisibility(down ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the animation framework that the view's bounds change while this runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
