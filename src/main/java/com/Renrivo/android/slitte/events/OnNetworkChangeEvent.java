/*
 * Wraps a ChaynsNetworkFactory.RegisterNetworkListenerResponse, stored as given and returned
 * unchanged by getResponse.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;

public class OnNetworkChangeEvent {
	private ChaynsNetworkFactory.RegisterNetworkListenerResponse mResponse;

	public OnNetworkChangeEvent(ChaynsNetworkFactory.RegisterNetworkListenerResponse response) {
		this.mResponse = response;
	}

	public ChaynsNetworkFactory.RegisterNetworkListenerResponse getResponse() {
		return mResponse;
	}
}
