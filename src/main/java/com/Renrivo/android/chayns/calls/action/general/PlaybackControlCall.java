/*
 * Starts or stops the radio stream to match play, acting only when the current state differs.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class PlaybackControlCall extends BaseChaynsCall {

    @JSONRequired
    private boolean play;

    public PlaybackControlCall() {}

    @Override
    public void call(BaseCallsInterface bci) {
        // Each branch checks isPlayingRadioStream first, so repeating a request changes nothing;
        // for example, play=true while the stream is already playing does nothing.
        if (!this.play && bci.getCallInterface().isPlayingRadioStream()) {
            bci.getCallInterface().stopRadioStream();
        }
        if (this.play && !bci.getCallInterface().isPlayingRadioStream()) {
            bci.getCallInterface().startRadioStream();
        }
    }
}
