package com.Renrivo.android.slidernine;

/**
 * Answer of a permission request: true when granted.
 */
public interface ICallback {
    /**
     * SliderNineActivity calls it once per request, and answers false when the request is
     * cancelled.
     */
    void callback(boolean result);
}
