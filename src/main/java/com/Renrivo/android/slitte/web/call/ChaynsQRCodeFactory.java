/*
 * Serves the page's QR and barcode calls: it shows and generates codes, starts and stops scans,
 * and reports whether an external scanner is connected. Most scan paths follow one sequence: store
 * the page's callback on the web view under QR_CODE_ADVANCED, build a Bundle of camera extras,
 * then have SlitteActivity register and open its sliding scanner. Scan calls need the web view's
 * activity to be a SlitteActivity and otherwise return without answering. The transparency scan
 * instead drives one shared TransparencyBarcodeScannerDialog on the UI thread.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.PayByAppCardActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsQRCodeFactory implements QRCodeFactory {

    private IChaynsWebView webView;
    /**
     * Fetched once in the constructor, so every transparency scan from this factory stops and
     * restarts the preview on the same dialog object.
     */
    private final TransparencyBarcodeScannerDialog transparencyBarcodeScannerDialog;

    /**
     * Broadcast action that is sent when a scan is cancelled while the sliding scanner is
     * disabled.
     */
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";

    public ChaynsQRCodeFactory(IChaynsWebView webView) {
        this.webView = webView;
        this.transparencyBarcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance();
    }

    @Override
    public void showQRCode(String qrCodeData) {
        // The intent is built with the application context but is started from the web view's
        // activity.
        Intent i = new Intent(SlitteApp.Companion.getAppContext(), BarcodeActivity.class);
        i.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, qrCodeData);
        webView.getActivity().startActivity(i);
    }

    @Override
    public void generateQRCode(String qrCodeData, final Callback<String> callback) {
        // Encodes the data as a 512 by 512 pixel QR image and answers at once with its Base64
        // string.
        callback.callback(BarcodeUtils.createQRCodeBase64(qrCodeData, 512, 512));
    }

    @Override
    public void scanQRCode(QRScanCall.CameraType cameraType, final Callback<QRScanCall.QRScanCallResponse> callback, int timeout, boolean cancel, boolean enableFlashToggle, boolean enableCameraSwitch, String dialogTitle, String dialogSubtitle, boolean ccAnimation, boolean geoLocation, boolean showInput, String searchFieldHint, QRScanCall.CodeType codeType, int[] codeFormats) {

        // A cancel request only closes the active scanner type and never answers the callback.
        if (cancel) {
            if (!SlitteApp.Companion.isEnableSlidingQrScanner()) {
                webView.getActivity().sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
            } else if (webView.getActivity() instanceof SlitteActivity) {
                ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
            }
            return;
        }

        if (SlitteApp.Companion.isEnableSlidingQrScanner()) {
            webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

            // Only the front camera and geolocation flags go into the extras, while the code type
            // and formats are passed directly to openSlidingQRScanner.
            Bundle extras = new Bundle();

            if (cameraType.ordinal() == 2) {
                extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
            }

            if (geoLocation) {
                extras.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
            }

            if (webView.getActivity() instanceof SlitteActivity) {
                ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
                ((SlitteActivity) webView.getActivity()).openSlidingQRScanner(codeType, codeFormats);
            }
        } else {
            if (webView.getActivity() instanceof SlitteActivity && SlitteApp.Companion.isEnableSlidingQrScanner()) {
                ((SlitteActivity) webView.getActivity()).showSlidingQRScanner();
            }

            // The no-argument Handler posts to the calling thread's looper, so this setup runs 200
            // ms later, and the activity is checked again at that point.
            new Handler().postDelayed(() -> {
                if (!(webView.getActivity() instanceof SlitteActivity)) {
                    return;
                }
                webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

                Bundle extras = new Bundle();

                if (cameraType.ordinal() == 2) {
                    extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
                }

                if (geoLocation) {
                    extras.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
                }

                ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
                ((SlitteActivity) webView.getActivity()).openSlidingQRScanner(codeType, codeFormats);

            }, 200);
        }
    }

    @Override
    public void openSlidingQRScanner(boolean hide) {
        // With hide set to true the sliding scanner closes; with false it opens without extras or
        // code filters.
        if (!(webView.getActivity() instanceof SlitteActivity)) {
            return;
        }

        if (hide) {
            ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
        } else {
            ((SlitteActivity) webView.getActivity()).openSlidingQRScanner();
        }
    }

    @Override
    public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean showGallerySelection, boolean showInputSelection) {
        if (!(webView.getActivity() instanceof SlitteActivity)) {
            return;
        }
        webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

        Bundle extras = new Bundle();
        // Compares the enum with FRONT directly and opens the scanner with no code type or format
        // filters, unlike scanQRCode.
        if (cameraType == SlidingQRScanCall.CameraType.FRONT) {
            extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
        }
        ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
        ((SlitteActivity) webView.getActivity()).openSlidingQRScanner();
    }

    @Override
    public void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String searchFieldHint) {
        // the next code the app's scanner detects goes to the page
        webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);
        // The callback is stored even when the activity is not a SlitteActivity, and the scanner
        // is registered with empty extras but not opened.
        if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(new Bundle());
        }
    }

    @Override
    public void transparencyBarcodeScan(QRScanCall.CameraType cameraType, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback, boolean isStopScan, boolean showHint, QRScanCall.CodeType codeType, int[] exceptedLength) {

        // A null callback ends the call before any scanner state changes, and this includes a stop
        // request.
        if (callback == null) {
            return;
        }

        if (webView.getActivity() instanceof SlitteActivity) {

            SlitteActivity activity = (SlitteActivity) webView.getActivity();
            // The dialog work is posted to the UI thread, so this method returns before the
            // preview stops or starts.
            activity.runOnUiThread(() -> {
                // A stop request halts the preview, stashes it with false, and returns without
                // answering the callback.
                if (isStopScan) {
                    transparencyBarcodeScannerDialog.stopCameraPreview();
                    transparencyBarcodeScannerDialog.stashCameraPreview(false);
                    return;
                }

                try {
                    // Stops any running preview before starting a new one. The front flag comes
                    // from the camera type, and the last argument is fixed at false.
                    transparencyBarcodeScannerDialog.stopCameraPreview();
                    transparencyBarcodeScannerDialog.startCameraPreview(activity, callback, codeType, exceptedLength, showHint, cameraType == QRScanCall.CameraType.FRONT, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void hiddenQRScan(boolean enabled, QRScanCall.CameraType cameraType, Callback<String> callback) {
        if (!(webView.getActivity() instanceof SlitteActivity)) {
            return;
        }
        SlitteActivity activity = (SlitteActivity) webView.getActivity();
        // Disabling removes the callback stored under QR_CODE_ADVANCED and then closes the
        // scanner, so no result is forwarded after this.
        if (!enabled) {
            webView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
            activity.closeSlidingQRScanner();
            return;
        }
        // Turns the full scan response into a plain string by passing only getQrCode to the page.
        webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) response -> callback.callback(response.getQrCode()));

        Bundle extras = new Bundle();
        if (cameraType == QRScanCall.CameraType.FRONT) {
            extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
        }
        activity.registerSlidingQRScanner(extras);
        activity.openHiddenQrScanner();
    }

    @Override
    public void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback) {
        // external QR/barcode scanners connect as keyboards
        boolean connected = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // The mask test requires every SOURCE_KEYBOARD bit to be present, and only external
            // devices count. For example, a built-in keyboard is skipped, and one matching
            // external device sets connected to true.
            if (device != null && device.isExternal() && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                connected = true;
            }
        }
        // With no device ids, or with no matching device, the answer is false.
        callback.callback(new GetQrScanConnectionCall.ExternalQRScannerConnectedResponse(connected));
    }

    @Override
    public void showOPMQRCode() {
        // Does nothing, and gives no callback, for a logged-out user or when no activity is
        // attached.
        if (!LoginManager.Companion.getInstance().isLoggedIn()) {
            return;
        }

        if (webView.getActivity() == null) {
            return;
        }
        // Starts PayByAppCardActivity with the INTENT_PBA_CREATE action from the web view's
        // activity, not from the application context used in showQRCode.
        Intent intent = new Intent(webView.getActivity(), PayByAppCardActivity.class);
        intent.setAction("INTENT_PBA_CREATE");
        webView.getActivity().startActivity(intent);
    }
}
