/*
 * Configures the radio stream: sets or clears its URL, optionally sets background playback, then
 * shows or hides the stream button.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class PlaybackURLCall extends BaseChaynsCall {

    @JSONRequired
    private boolean defaultStream;

    @JSONRequired
    private boolean visible;

    private String url;
    private Boolean background;

    public PlaybackURLCall() {}

    @Override
    public void call(BaseCallsInterface bci) {
        // A URL is used only when it is non-null, starts with http and defaultStream is false; in
        // every other case null is passed, so for example defaultStream=true clears any url given.
        if (this.url != null && (this.url.startsWith("http") || this.url.startsWith("https")) && !this.defaultStream) {
            bci.getCallInterface().setRadioStreamUrl(this.url);
        } else {
            bci.getCallInterface().setRadioStreamUrl(null);
        }

        // background is a Boolean, so when it is unset setRadioStreamBackgroundPlaying is not
        // called.
        if (this.background != null) {
            bci.getCallInterface().setRadioStreamBackgroundPlaying(this.background);
        }

        if (this.visible) {
            bci.getCallInterface().showRadioStreamButton();
        } else {
            bci.getCallInterface().hideRadioStreamButton();
        }
    }

}
