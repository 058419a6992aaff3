/*
 * Declares what a page host must offer to the call factories. It has a registry of value callbacks
 * keyed by ChaynsWebViewCallback, and stored settings for image upload, the watchdog, NFC
 * recognition and Facebook permissions. It also has entry points for Bluetooth scans, live
 * location, the floating action button and error listeners. Factories such as ChaynsAudioFactory
 * and ChaynsBleDevicesFactory hold one instance and reach the Android Activity through
 * getActivity. ChaynsAudioFactory stores a SPEECH_TO_TEXT callback in the registry before it
 * starts the recognizer activity for a result.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IChaynsWebView extends ICallsWebview {
	/**
	 * Lets a host ask for the margin the floating action button needs; the single method returns
	 * an int whose unit the interface does not fix.
	 */
	interface CallBridge {
	    int getFABMargin();
	}

	/**
	 * Has one method with no arguments and no result, so an implementer must read any values it
	 * needs on its own.
	 */
	interface AdContainerListener {
	    void recalculateFABMargin();
	}

	/**
	 * The five methods here share one key, a ChaynsWebViewCallback type: setCallback stores a
	 * callback under a type, getCallback reads it back, hasCallback and removeCallback test and
	 * drop it, and removeCallbacks takes no key at all.
	 */
	IValueCallback getCallback(ChaynsWebViewCallback type);
	void setCallback(ChaynsWebViewCallback type, IValueCallback callback);
	void removeCallback(ChaynsWebViewCallback type);
	boolean hasCallback(ChaynsWebViewCallback type);
	void removeCallbacks();

	UploadImageCall.Options getImageOptions();

	void setImageOptions(UploadImageCall.Options imageOptions);

	String getFileUploadServerUrl();

	void setFileUploadServerUrl(String fileUploadServerUrl);

	WatchdogCall.WatchDogOptions getWatchDogOptions();

	void setWatchDog(WatchdogCall.WatchDogOptions watchDogOptions);

	boolean isChoosePicture();

	void setIsChoosePicture(boolean isChoosePicture);

	boolean isChaynsWebsite();

	void setIsChaynsWebsite(boolean isChaynsWebsite);

	/**
	 * Both take a Callback of a string-keyed map; setActionCallback also takes an ActionTypes
	 * value for the kind of action the callback is meant for.
	 */
	void setTappActionCallback(Callback<Map<String, Object>> tappActionCallback);

	void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type);

	boolean isChaynsWeb();

	boolean checkAccessTokenChange();

	ArrayList<String> getFBPermissions();

	void setFBPermissions(ArrayList<String> FBPermissions);

	int getNFCRecognitionInterval();

	void setNFCRecognitionInterval(int NFCRecognitionInterval);

	boolean getNFCRecognitionVibrate();

	void setNFCRecognitionVibrate(boolean NFCRecognitionVibrate);

	String getNFCSilentDisconnectCallback();

	void setNFCSilentDisconnectCallback(String NFCSilentDisconnectCallback);

	CallbackManager getFacebookCallbackManager();

	boolean isGPSScanning();

	Tab getTab();

	void injectChaynsCodeAPI();

	int getBackgroundColor();

	void setBackgroundColor(int color);

	void setOverScrollMode(int overScrollMode);

	int getOverScrollMode();

	/**
	 * The Activity the factories use as their Context. ChaynsAudioFactory starts the stream
	 * service and the recognizer activity through it. ChaynsBleDevicesFactory hands it to service
	 * handlers and sub-factories.
	 */
	Activity getActivity();

	//Fragment Tags
	Object getTag();

	BaseFragmentActivity.IActivityResult getActivityResult();

	/**
	 * Varargs, so a caller may pass no url at all, which arrives as an empty array.
	 */
	void tappVisibilityChanged(String... urls);
	/**
	 * types is a boxed Integer and so may be null; the result comes back through the callback, not
	 * as a return value.
	 */
	void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer types);

	void enableBluetoothScan(boolean enable);

	/**
	 * scanDuration and brandID are objects and may be null, while onlyKnown is a plain boolean
	 * that must always be given.
	 */
	void startBlePersonSearch(boolean onlyKnown,
							  Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback,
							  Integer scanDuration,
							  String brandID);

	void startLiveGeoLocation();

	void stopLiveGeoLocation();

	void initNewURLTabCaptionButton(String caption, Callback<Void> callback);

	/**
	 * The listeners are keyed by the string id that addErrorListener takes, and the getter returns
	 * them as a HashMap.
	 */
	HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener();

	void addErrorListener(String id, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> callback);

	/**
	 * size and progressLength are plain ints, so callers must pass a number even when they have
	 * none; the strings and the callback are references and may be null.
	 */
	void showFabButton(String text,
					   int size,
					   String icon,
					   String tappID,
					   String color,
					   UpdateFloatingActionButtonCall.Progress progress,
					   UpdateFloatingActionButtonCall.FAB_POSITION position,
					   int progressLength,
					   ICallback callback,
					   String count);
	/**
	 * Takes nothing and returns nothing, so it cannot report whether a button was shown.
	 */
	void hideFabButton();

	void enabledFTLGame(boolean enable);

	void setDOMReady();

	void setKeepScreenOn(boolean b);

	boolean isFTLRegistered();

	void setTobitLoginExtraParams(String params);
}
