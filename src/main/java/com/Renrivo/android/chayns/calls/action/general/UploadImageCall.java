package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class UploadImageCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private Options options;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Without options a default Options is passed, with max width and height 0, so the
        // interface never receives null options.
        bci.getCallInterface().takePictureAndUpload(options != null ? options : new Options(), new Callback<String>() {
            @Override
            public void callback(String url) {
                // The page gets the url exactly as the interface reports it.
                injectJavascript(bci, UploadImageCall.this.callback, url);
            }
        });
    }

    public static class Options {
        private int maxWidth;
        private int maxHeight;

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }
    }
}
