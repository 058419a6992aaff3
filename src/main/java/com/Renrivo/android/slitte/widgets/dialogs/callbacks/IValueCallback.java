package com.Renrivo.android.slitte.widgets.dialogs.callbacks;

/**
 * Hands one value of type T back to the caller.
 */
public interface IValueCallback<T> {
    void callback(T value);
}
