/*
 * Asks the host call interface to play the promotion named by id and returns each reported status
 * to a JavaScript callback. call forwards id, prepare, loop and isVideo to playPromotion, and each
 * PlayPromotionRetValue it receives is injected under callback. PLAY_TYPE and ERROR_TYPE define
 * fixed integer codes, and PlayPromotionError holds the details of a failed play.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class PlayPromotionCall extends BaseChaynsCall {

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // callback is not checked here, so playPromotion runs even when no callback name was
        // given.
        _requestHandler.getCallInterface().playPromotion(this.id, this.prepare, this.loop, this.isVideo, new Callback<PlayPromotionRetValue>() {

            @Override
            public void callback(PlayPromotionRetValue value) {
                injectJavascript(_requestHandler, callback, value);
            }
        });
    }

    public static class PlayPromotionError {
        private String url = null;
        private Integer type = null;
        private String description = null;

        public PlayPromotionError(String url, Integer type, String errorDescription) {
            description = errorDescription;
            this.url = url;
            this.type = type;
        }
    }

    public static class PlayPromotionRetValue {
        private Integer status = null;
        private String id = null;
        private PlayPromotionError error = null;

        /**
         * Builds a plain status report, so error stays null.
         */
        public PlayPromotionRetValue(String id, Integer status) {
            this.id = id;
            this.status = status;
        }

        /**
         * Builds a failure report: url, type and description go into a new PlayPromotionError in
         * that order.
         */
        public PlayPromotionRetValue(String id, Integer status, String url, Integer type, String description) {
            this.id = id;
            this.status = status;
            this.error = new PlayPromotionError(url, type, description);
        }
    }

    /**
     * The codes are explicit and do not start at zero: PLAY_ERROR is -1 and the others run from 1
     * to 4.
     */
    public enum PLAY_TYPE {
        PLAY_ERROR(-1),
        PLAY_START(1),
        PLAY_END(2),
        PLAY_PREBUFFERED(3),
        PLAY_LOOP_END(4);

        private int value;

        PLAY_TYPE(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Explicit codes 1 to 7 come back from getValue, so reordering the constants does not change
     * them.
     */
    public enum ERROR_TYPE {
        IMAGE_MISSING(1),
        VIDEO_MISSING(2),
        MISSING_MEDIA(3),
        PLAYER_STOPPED_UNEXPECTED(4),
        PREBUFFER_FAILED(5),
        MISSING(6),
        NO_CONTENT(7);

        private int value;

        ERROR_TYPE(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    @JSONRequired
    private String id;

    /**
     * Primitive booleans default to false, so an unset prepare, loop or isVideo is passed as
     * false.
     */
    @JSONOptionalRequired
    private boolean prepare;

    @JSONOptionalRequired
    private boolean loop;

    @JSONOptionalRequired
    private boolean isVideo;

    @JSONOptionalRequired
    private String callback;

    public PlayPromotionCall() {}
}
