/*
 * Creates a shortcut through one of two host methods, chosen by which optional fields are present.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;

public class CreateShortCutCall extends BaseChaynsCall {

    @JSONRequired
    private String name;

    private String siteId;

    private Integer tappId;

    private String targetUri;

    private String base64Image;

    private String url;

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        All _callback = _requestHandler.getCallInterface();
        // createTappShortcut with name and url is used only when siteId, tappId, targetUri and
        // base64Image are all null. If any one of them is set, the call goes to createShortcut
        // instead, which does not receive url.
        if (siteId == null && tappId == null && targetUri == null && base64Image == null) {
            _callback.createTappShortcut(name, url);
        } else {
            _callback.createShortcut(siteId, tappId, targetUri, name, base64Image);
        }
    }
}
