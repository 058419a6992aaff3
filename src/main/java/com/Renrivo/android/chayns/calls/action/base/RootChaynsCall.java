package com.Renrivo.android.chayns.calls.action.base;

/**
 * Value is never assigned here, so it stays null unless set reflectively.
 */
public class RootChaynsCall<T> {

    private T value;

    public T getValue() {
        return value;
    }
}
