/*
 * Starts a file download through downloadFile with the URL, MIME type, file name and open flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class DownloadFileCall extends BaseChaynsCall {

    @JSONRequired
    private String url;

    @JSONRequired
    private String mimeType;

    @JSONRequired
    private String fileName;

    /**
     * Defaults to false when the JSON omits it.
     */
    private boolean open;

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        // Only url and fileName are checked here, so mimeType may still be null when passed on.
        if (url != null && fileName != null) {
            _requestHandler.getCallInterface().downloadFile(url, mimeType, fileName, open);
        }
    }
}
