/*
 * Asks the app to open an external page for a site. Colour, colour mode, tapp URL, title,
 * push-check flag, login flag (true by default), parameter and custom domain pass through
 * unchanged, and nothing happens without a site id.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class AdvancedExternalLinkCall extends BaseChaynsCall {

    private String color;
    @JSONRequired
    private String siteId;
    private String param;
    private String title;
    private int colorMode;
    private String customDomain;
    private String tappIdUrl;
    private boolean login = true;
    private boolean noPushCheck;

    @Override
    public void call(BaseCallsInterface bci) {
     if (this.siteId != null) {
         bci.getCallInterface().openExternalUrl(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param, customDomain);
     }
    }

}
