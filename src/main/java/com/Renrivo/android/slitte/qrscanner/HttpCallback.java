package com.Renrivo.android.slitte.qrscanner;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Answer of the chayns-code check request.
 */
public interface HttpCallback {
    void onResponse(@NonNull Response response);

    /**
     * Called instead of onResponse when the call fails with an I/O error.
     */
    void onFailure(@NonNull Call call, @NonNull IOException e);
}
