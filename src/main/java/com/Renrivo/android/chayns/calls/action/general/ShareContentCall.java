package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareContentCall extends BaseChaynsCall {

    @JSONRequired
    private String text;
    private String imageUrl;
    private String sharingApp;

    @Override
    public void call(final BaseCallsInterface bci) {
        // With an image, sharing waits until getShareImagePath supplies a local path. Without one,
        // the text is shared at once.
        if (imageUrl != null) {
            bci.getCallInterface().getShareImagePath(imageUrl, new Callback<String>() {
                @Override
                public void callback(String path) {
                    Intent intent = buildIntent(path);
                    // The flag is true only when no app was named, which is exactly when
                    // buildIntent wrapped the intent in a chooser.
                    bci.getCallInterface().shareContent(intent, sharingApp == null);
                }
            });
        } else {
            bci.getCallInterface().shareContent(buildIntent(), sharingApp == null);
        }
    }

    private Intent buildIntent() {
        return buildIntent(null);
    }

    private Intent buildIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (path != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        // A named package receives the intent directly. Otherwise the intent is wrapped in an
        // untitled chooser.
        if (sharingApp != null) {
            intent.setPackage(sharingApp);
            return intent;
        }
        return Intent.createChooser(intent, null);
    }
}
