package com.Renrivo.android.slitte.keyboard;

/**
 * Single callback. Height and browser scroll range always arrive together.
 */
public interface KeyboardHeightObserver {
    /**
     * Called when the keyboard height has changed.
     *
     * @param keyboardHeight   height of the keyboard
     * @param totalScrollRange scroll range of the browser
     */
    void onKeyboardHeightChanged(int keyboardHeight, int totalScrollRange);

}
