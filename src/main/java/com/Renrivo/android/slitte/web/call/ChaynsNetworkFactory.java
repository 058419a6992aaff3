/*
 * Reports the device's network state to the web page, either on request or through a stored
 * listener. getNetworkInfo reads the current Android connection through NetworkUtils and turns it
 * into a numeric type plus a connected flag. registerNetworkChange stores the page's callback on
 * the web view under NETWORK_LISTENER, and each RegisterNetworkListenerResponse delivered there is
 * converted into the same NetworkInfo form.
 */
package com.Renrivo.android.slitte.web.call;

import android.net.NetworkInfo;

import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsNetworkFactory implements NetworkFactory {
    private IChaynsWebView webView;

    public ChaynsNetworkFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public RegisterNetworkListenerCall.NetworkInfo getNetworkInfo() {
        // A null result is handled below rather than treated as an error.
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(SlitteApp.Companion.getAppContext());
        RegisterNetworkListenerCall.NetworkInfo returnValue;

        if (networkInfo != null) {
            // Type and subtype are combined into one NETWORK_TYPE, and only its numeric value is
            // sent.
            returnValue = new RegisterNetworkListenerCall.NetworkInfo(NetworkUtils.getType(networkInfo.getType(),
                    networkInfo.getSubtype()).getValue(), networkInfo.isConnected());
        } else {
            // With no network info, the page gets NO_NETWORK and not connected.
            returnValue = new RegisterNetworkListenerCall.NetworkInfo(NetworkUtils.NETWORK_TYPE.NO_NETWORK.getValue(), false);
        }

        return returnValue;
    }

    @Override
    public void registerNetworkChange(final Callback<RegisterNetworkListenerCall.NetworkInfo> callback) {
        // The page is only told about changes that something else delivers to the web view under
        // this key.
        this.webView.setCallback(ChaynsWebViewCallback.NETWORK_LISTENER, new IValueCallback<RegisterNetworkListenerResponse>() {
            @Override
            public void callback(RegisterNetworkListenerResponse response) {
                if (response != null) {
                    callback.callback(new RegisterNetworkListenerCall.NetworkInfo(response.getType().getValue(), response.isConnected()));
                } else {
                    // A null response is passed on as null instead of being dropped.
                    callback.callback(null);
                }
            }
        });
    }

    public static class RegisterNetworkListenerResponse {

        /**
         * This keeps 0 when the constructor gets a null type, because the int is copied only from
         * a non-null enum.
         */
        private int type = 0;
        private boolean isConnected;

        /**
         * Being transient keeps the enum out of Java serialization, so the serialized form carries
         * only the int type and isConnected.
         */
        private transient NetworkUtils.NETWORK_TYPE mType;

        public RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE type, boolean isConnected) {
            this.mType = type;
            if (this.mType != null) {
                this.type = type.getValue();
            }
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }

        public NetworkUtils.NETWORK_TYPE getType() {
            return mType;
        }
    }
}
