package com.Renrivo.android.slitte.events;

/**
 * Keyboard shown or hidden, carries the keyboard height
 */
public class OnShowKeyboardEvent {


    private int mValue;

    public int getValue() {
        return mValue;
    }

    public OnShowKeyboardEvent(int value) {
        mValue = value;
    }

    public boolean isShowing() {
        // Values up to 200 count as hidden: 150 gives false, 201 gives true.
        return mValue > 200 ;
    }

    public int getBottomMargin() {
    	return mValue;
    }
}
