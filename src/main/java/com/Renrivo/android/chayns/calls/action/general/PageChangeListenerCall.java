/*
 * Registers a page change listener with the host call interface and passes each change back to a
 * JavaScript callback. call hands the active flag and the three type lists to pageChangeListener
 * together with a Callback. Every PageChangeListenerResponse that arrives is given to
 * injectJavascript under the stored callback name. Nothing is registered when callback is null.
 * ChangeType lists integer codes for kinds of change, and PageChangeCallbackObject carries the
 * details of one change inside a response.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.io.Serializable;
import java.util.ArrayList;

public class PageChangeListenerCall extends BaseChaynsCall {
    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Without a callback name there is nowhere to deliver results, so pageChangeListener is
        // not called at all.
        if (this.callback != null) {
            _requestHandler.getCallInterface().pageChangeListener(
                    this.active,
                    this.types,
                    this.addTypes,
                    this.removeTypes,
                    new Callback<PageChangeListenerResponse>() {
                        // Runs each time the call interface invokes it, and each run injects only
                        // the response it was given.
                        @Override
                        public void callback(PageChangeListenerResponse _response) {
                            injectJavascript(_requestHandler, callback, _response);
                        }
                    });
        }
    }

    /**
     * types, addTypes and removeTypes are forwarded unchanged, and nothing in this class fills or
     * checks them, so any of them may be null.
     */
    private ArrayList<Integer> types;
    private ArrayList<Integer> addTypes;
    private ArrayList<Integer> removeTypes;
    /**
     * Starts as true, so active is passed as true unless something sets it to false.
     */
    private boolean active = true;

    @JSONRequired
    private String callback;

    public PageChangeListenerCall() {}

    /**
     * Each constant carries an explicit code from 0 to 3, and getValue returns that code instead
     * of relying on declaration order.
     */
    public enum ChangeType {
        SELECTED_TYPES(0),
        TAPP_CHANGE(1),
        PUSH_NOTIFICATION(2),
        TOKEN_CHANGE(3);

        private int value;

        ChangeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class PageChangeListenerResponse {
        private int type;
        private String typeName;
        private PageChangeCallbackObject value;
        public PageChangeListenerResponse(int type, String typeName, PageChangeCallbackObject value) {
            this.type = type;
            this.typeName = typeName;
            this.value = value;
        }
    }

    /**
     * Implements Serializable so it can go where Java serialization is required; the constructor
     * stores the types list reference as given, without copying it.
     */
    public static class PageChangeCallbackObject implements Serializable {
        private ArrayList<Integer> types;
        private Integer tappId;
        private String urlParam;
        private Integer locationId;
        private String tappAction;
        private String url;
        private String accessToken;

        public PageChangeCallbackObject(ArrayList<Integer> types,
                                        Integer tappId,
                                        String urlParam,
                                        Integer locationId,
                                        String tappAction,
                                        String url,
                                        String accessToken) {
            this.tappId = 0;
            this.locationId = 0;
            this.types = types;
            this.tappId = tappId;
            this.urlParam = urlParam;
            this.locationId = locationId;
            this.tappAction = tappAction;
            this.url = url;
            this.accessToken = accessToken;
        }

        public ArrayList<Integer> getTypes() {
            return this.types;
        }

        /**
         * Unboxes tappId, so the object must be built with a non-null tappId or this getter throws
         * NullPointerException; getLocationId has the same rule for locationId.
         */
        public int getTappId() {
            return this.tappId;
        }

        public String getUrlParam() {
            return this.urlParam;
        }

        public int getLocationId() {
            return this.locationId;
        }

        public String getTappAction() {
            return this.tappAction;
        }

        public String getUrl() { return this.url; }

        public String getAccessToken() { return this.accessToken; }

    }
}
