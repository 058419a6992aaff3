/*
 * Opens a code scanner through the host call interface and returns the scan result to a JavaScript
 * callback. call maps the integer fields cameraType and codeType onto the CameraType and CodeType
 * enums, then forwards them with the remaining options to scanQRCode. Each QRScanCallResponse
 * delivered to the Callback is injected under callback, with status and result type stored as
 * plain ints. Nothing happens when callback is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class QRScanCall extends BaseChaynsCall {


    /**
     * Responses store these by ordinal, so SCAN is 0 and TYPE is 1, and reordering the constants
     * changes the codes sent.
     */
    public static enum ResultType {
        SCAN,
        TYPE,
    }

    /**
     * The codes come from declaration order, as the trailing comments show, so inserting a
     * constant shifts every later code.
     */
    public static enum ResultStatus {
        RESULT,             //0
        CANCEL,             //1
        TIMEOUT,            //2
        BACK,               //3
        FAILED,             //4
        ALREADY_OPENED,     //5
        PERMISSION_NOT_GRANTED //6
    }

    /**
     * codeFormats is an int array forwarded unchanged to scanQRCode, and this class never maps it
     * onto BarcodeFormat.
     */
    public static enum BarcodeFormat {
        CODE_128,
        CODE_39,
        CODE_93,
        CODABAR,
        EAN_13,
        EAN_8,
        ITF,
        UPC_A,
        UPC_E,
        QR_CODE,
        AZTEC,
        DATA_MATRIX,
        PDF417;
    }

    public static enum CameraType {
        AUTO,
        BACK,
        FRONT;
    }

    public static enum CodeType {
        QR,
        BARCODE,
        ALL;
    }

    /**
     * Set to -1 by the constructor and passed to scanQRCode unchanged.
     */
    private int timeout;
    private boolean cancel;
    /**
     * Both toggles start as true, so they stay on unless something sets them to false.
     */
    private boolean enableFlashToggle = true;
    private boolean enableCameraSwitch = true;
    private String dialogTitle;
    private String dialogSubtitle;
    private boolean ccAnimation;
    private int cameraType; // 0 = automatisch, 1 = Rückkamera, 2 = Frontkamera
    private boolean geoLocation;
    private boolean showInput;
    private String searchFieldHint;
    private int codeType; // 0 = QR, 1 = Barcode, 2 = beides
    private int[] codeFormats;

    @JSONRequired
    private String callback;

    public QRScanCall() {
        this.timeout = -1;
        this.enableFlashToggle = true;
        this.enableCameraSwitch = true;
    }


    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (this.callback != null) {
            CameraType cType = CameraType.AUTO;
            // Any value other than 1 or 2, including the default 0 and negatives, falls back to
            // AUTO; for example, cameraType 5 gives AUTO.
            switch (this.cameraType) {
                case 1:
                    cType = CameraType.BACK;
                    break;
                case 2:
                    cType = CameraType.FRONT;
                    break;
                default:
                    cType = CameraType.AUTO;
            }
            CodeType codeType = CodeType.QR;
            // Same fallback: 1 gives BARCODE, 2 gives ALL, and any other number gives QR.
            switch (this.codeType) {
                case 1:
                    codeType = CodeType.BARCODE;
                    break;
                case 2:
                    codeType = CodeType.ALL;
                    break;
                default:
                    codeType = CodeType.QR;
            }

            _requestHandler.getCallInterface().scanQRCode(cType,
                    new Callback<QRScanCallResponse>() {
                        @Override
                        public void callback(QRScanCallResponse _response) {
                            injectJavascript(_requestHandler, callback, _response);
                        }
                    },
                    this.timeout,
                    this.cancel,
                    this.enableFlashToggle,
                    this.enableCameraSwitch,
                    this.dialogTitle,
                    this.dialogSubtitle,
                    this.ccAnimation,
                    this.geoLocation,
                    this.showInput,
                    this.searchFieldHint,
                    codeType,
                    this.codeFormats);
        }
    }

    public static class QRScanCallResponse{
        private String qrCode;
        private RequestGeoLocationCall.GeoLocation geoLocation;
        private int status;
        /**
         * Starts as SCAN's ordinal 0, so the three-argument constructor reports a scan; the
         * four-argument constructor or setResultType can change it, for example to TYPE's 1.
         */
        private int resultType = ResultType.SCAN.ordinal();

        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int status) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.status = status;
        }

        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int status, ResultType resultType) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.status = status;
            this.resultType = resultType.ordinal();
        }

        /**
         * resultType must not be null, since ordinal() is called on it.
         */
        public void setResultType(final ResultType resultType) {
            this.resultType = resultType.ordinal();
        }

        public String getQrCode() {
            return qrCode;
        }
    }

}
