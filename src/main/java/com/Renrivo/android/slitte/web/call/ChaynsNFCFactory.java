/*
 * Connects the web view's NFC calls to device checks, event-bus messages and web-view callback
 * slots. Enabling and disabling are posted as OnNFCEvent. Card recognition, person-id scans and
 * RFID scans each store a callback in their own slot, and disabling clears all three slots and the
 * silent-disconnect function. The person-id and RFID scans clear each other's slot, so after
 * either call at most one of those two is registered.
 */
package com.Renrivo.android.slitte.web.call;

import android.nfc.NfcAdapter;

import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsNFCFactory implements NFCFactory {

    private IChaynsWebView webView;

    public ChaynsNFCFactory(IChaynsWebView chaynsWebView) {
        this.webView = chaynsWebView;
    }

    @Override
    public boolean isNFCAvailable() {
        return StaticMethods.isNFCCompatible(SlitteApp.Companion.getAppContext());
    }

    @Override
    public boolean isNFCEnabled() {
        // Reports enabled only when the device supports NFC and a default adapter exists and is
        // switched on; a missing adapter counts as disabled.
        if(isNFCAvailable()) {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(webView.getActivity());
            if(nfcAdapter != null && nfcAdapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void enableNFC() {
        // Enabling only posts the event; no callback is set here, so recognition and scans still
        // need their own register calls.
        EventBus.getInstance().post(new OnNFCEvent(true));
    }

    @Override
    public void disableNFC() {
        EventBus.getInstance().post(new OnNFCEvent(false));
        webView.setNFCSilentDisconnectCallback(null);
        webView.removeCallback(ChaynsWebViewCallback.NFC_RECOGNITION);
        webView.removeCallback(ChaynsWebViewCallback.NFC_PERSONID);
        webView.removeCallback(ChaynsWebViewCallback.NFC_RFID);
    }

    @Override
    public void registerNFCRecognition(int interval, boolean vibrate, String silentDisconnectJsFn, final Callback<NFCScanCardRecognitionCall.NFCRecognitionModel> callback) {

        // Clearing the NDEF push message is wrapped so that any failure is only printed and
        // recognition setup continues.
        try {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(webView.getActivity());
            if (nfcAdapter != null) {
                nfcAdapter.setNdefPushMessage(null, webView.getActivity());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Interval, vibration flag and silent-disconnect function are stored on the web view
        // before the callback. The callback wraps each event's RFID and connection state into the
        // model, or passes null when the event is null.
        webView.setNFCRecognitionInterval(interval);
        webView.setNFCRecognitionVibrate(vibrate);
        webView.setNFCSilentDisconnectCallback(silentDisconnectJsFn);
        webView.setCallback(ChaynsWebViewCallback.NFC_RECOGNITION, new IValueCallback<OnNFCCardRecognitionEvent>() {
            @Override
            public void callback(OnNFCCardRecognitionEvent event) {
                if (event != null) {
                    callback.callback(new NFCScanCardRecognitionCall.NFCRecognitionModel(event.getRfid(), event.isConnected()));
                } else {
                    callback.callback(null);
                }
            }
        });
    }

    @Override
    public void scanNFCPersonId(final Callback<String> callback) {
        webView.setCallback(ChaynsWebViewCallback.NFC_PERSONID, new IValueCallback<String>() {
            @Override
            public void callback(String value) {
                callback.callback(value);
            }
        });
        // Removing the RFID slot means a pending RFID scan is replaced by this person-id scan.
        webView.removeCallback(ChaynsWebViewCallback.NFC_RFID);
    }

    @Override
    public void scanNFCRfid(final Callback<String> callback, int[] nfcTechFilter) {
        webView.setCallback(ChaynsWebViewCallback.NFC_RFID, new IValueCallback<String>() {
            @Override
            public void callback(String value) {
                callback.callback(value);
            }
        });
        webView.removeCallback(ChaynsWebViewCallback.NFC_PERSONID);
    }
}
