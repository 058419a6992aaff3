/*
 * Callback that receives the result code and Intent returned by a screen recording start request.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Intent;

public interface ScreenRecordRequestStartCallback {
    void onResult(int resultCode, Intent data);
}
