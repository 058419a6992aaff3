/*
 * Passes the radio stream settings (fade timing and type, stream URL, volume, reconnect and
 * timeout intervals) to setSettingsRadio in one call, without validating them.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class SetSettingsRadioCall extends BaseChaynsCall {

    @JSONRequired
    private int fadeDurationMs;

    @JSONRequired
    private int fadeType;

    @JSONRequired
    private int fadeRateMs;

    @JSONRequired
    private String streamUrl;

    @JSONRequired
    private float volume;

    @JSONRequired
    private int reconnectTimeMs;

    @JSONRequired
    private int timeoutMs;


    @Override
    public void call(final BaseCallsInterface bci) {

        bci.getCallInterface().setSettingsRadio(fadeDurationMs, fadeType, fadeRateMs, streamUrl, volume, reconnectTimeMs, timeoutMs);
    }

    /**
     * Known fadeType codes, where CROSSFADE is 1. The int fadeType field is passed through without
     * being checked against this enum.
     */
    public enum FADE_TYPE {

        CROSSFADE(1);

        private int value;

        FADE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
