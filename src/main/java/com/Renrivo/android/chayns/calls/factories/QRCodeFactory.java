package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that is used to work with QR codes
 */
public interface QRCodeFactory {
	/**
	 * This call starts the sliding qr scanner
	 * It initiates the scanning with the barCodeParametersCall
	 *
	 * @param camera       the camera number given from the call
	 * @param callback     the callback with the result string from the scan
	 * @param showGallerySelection whether the selection of an image from the gallery is offered or not
	 * @param showInputSelection whether the manual input of a code is offered or not
	 */
	void slidingScanQRCode(SlidingQRScanCall.CameraType camera, Callback<QRScanCall.QRScanCallResponse> callback, boolean showGallerySelection, boolean showInputSelection);


	/**
	 * This method opens the QR code scanner
	 *
	 * @param codeType        the type of the scan result ( 1 = QR, 2 = Barcode, 3 = All)
	 * @param codeFormats     the allowed barcodes which can be scanned ( 0 = all, 1 = QR, 2 = Aztec, 3 = Datamatrix, 4 = codabar, 5 = aztec, 6 = EAN-13, 7 = EAN-8, 8 = ITF, 9 = PDF417, 10 = UPCA, 11 = UPCE, 12 = EAN-13)
	 */
	void scanQRCode(QRScanCall.CameraType camera, Callback<QRScanCall.QRScanCallResponse> retValIsSet, int timeout, boolean cancel, boolean enableFlashToggle, boolean enableCameraSwitch, String dialogTitle, String dialogSubtitle, boolean ccAnimation, boolean geoLocation, boolean showInput, String searchFieldHint, QRScanCall.CodeType codeType, int[] codeFormats);

	/**
	 * Scan the QR code and replyWith it as a string
	 *
	 * @param callback the callback with the scan result
	 */
	void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String searchFieldHint);

	/**
	 * This method generates a QR code given a string
	 *
	 * @param text     Text from which the QR code will be generated
	 * @param callback the callback with the qr code image
	 */
	void generateQRCode(String text, Callback<String> callback);

	/**
	 * Scan a transparency barcode
	 *
	 * @param camera                 the camera used for the scan (0 = front, 1 = back, 2 = closest to the user)
	 * @param callback               the callback for the transparent barcode response
	 * @param stopScan               whether a running scan should be stopped
	 * @param showHint               whether a hint should be shown in the scanner
	 * @param codeType               the type of the code (1 = QR, 2 = Barcode, 3 = All)
	 * @param exceptedLength         the expected lengths of the code
	 */

	void transparencyBarcodeScan(QRScanCall.CameraType camera, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback, boolean stopScan, boolean showHint, QRScanCall.CodeType codeType, int[] exceptedLength);

	/**
	 * Display a QR code with the event list argument as QR content
	 *
	 * @param text   the text which will be shown as QR code
	 */
	void showQRCode(String text);

	/**
	 * Configuration Function to show a QR Code which contains the personId information
	 */
	void showOPMQRCode();


	/**
	 * This method implements a mechanism to check what kind of QR scanner or Barcode scanner is connected to a device
	 *
	 * @param callback the returned external QR Scanner code
	 */
	void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback);


	/**
	 * This method implements a QR hidden scanner feature that takes an image and scans it
	 *
	 * @param cameraType  the camera used for the hidden scan (AUTO, BACK or FRONT)
	 * @param cb          the callback with the qr scan result
	 */
	void hiddenQRScan(boolean enabled, QRScanCall.CameraType cameraType, Callback<String> cb);

	/**
	 * This method opens the sliding QR scanner
	 *
	 * @param hide    whether the sliding QR scanner should be closed instead of opened
	 */
	void openSlidingQRScanner(boolean hide);

}
