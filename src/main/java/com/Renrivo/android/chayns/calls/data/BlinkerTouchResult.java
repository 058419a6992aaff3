/*
 * Pairs an enabled flag with an android.graphics.Point touch position. The Point is stored as
 * passed in, and its x and y fields stay mutable.
 */
package com.Renrivo.android.chayns.calls.data;

import android.graphics.Point;

public class BlinkerTouchResult {
    private boolean enabled;
    private Point touchPoint;

    public BlinkerTouchResult(boolean enabled, Point touchPoint){
        this.enabled = enabled;
        this.touchPoint = touchPoint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Point getTouchPoint() {
        return touchPoint;
    }
}
