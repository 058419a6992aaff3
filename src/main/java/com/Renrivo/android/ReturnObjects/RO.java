package com.Renrivo.android.ReturnObjects;

/**
 * Result of an operation: code 0 is success, any other code an error with its message; object is the value.
 */
public class RO<T> {

    public final boolean ok;
    public final int code;
    public final String message;
    private final T object;

    public RO(int code, String message, T object) {
        // ok depends on code alone: 0 is success whatever the message or object.
        this.ok = code == 0;
        this.code = code;
        this.message = message;
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}
