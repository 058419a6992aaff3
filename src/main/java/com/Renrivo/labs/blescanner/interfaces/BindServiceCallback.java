/*
 * Reports a bind result: the bound BleService and whether binding is new, or the failing component
 * and cause.
 */
package com.Renrivo.labs.blescanner.interfaces;

import android.content.ComponentName;

import com.Renrivo.labs.blescanner.BleService;

public interface BindServiceCallback {
    void onBindFinished(BleService bleService, boolean isBoundNew);
    void onError(ComponentName componentName, Exception e);
}
