package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback without a value, such as signalling that a URL has loaded.
 */
public interface ICallback {
    void callback();
}
