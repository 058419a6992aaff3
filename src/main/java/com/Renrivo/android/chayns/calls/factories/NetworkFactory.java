package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with the network state
 */
public interface NetworkFactory {

	RegisterNetworkListenerCall.NetworkInfo getNetworkInfo();

	/**
	 * getNetworkInfo gives the current state once. This callback reports later changes.
	 */
	void registerNetworkChange(Callback<RegisterNetworkListenerCall.NetworkInfo> callback);
}
