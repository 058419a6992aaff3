package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;

import standin.flic.FlicButtons;

/**
 * Pairs and unpairs Flic buttons for the page
 */
public class ChaynsFlicFactory implements FlicFactory {

	/**
	 * Error code sent to the page when pairing finds no button.
	 */
	private static final int NO_FLIC_DEVICE_FOUND = -408;

	private final IChaynsWebView webView;

	public ChaynsFlicFactory(IChaynsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback) {
		// Copied into a new list, so the result does not share the paired collection.
		callback.callback(new ListFlicCall.ListFlicResult(new ArrayList<>(FlicButtons.getInstance().getPairedButtons())));
	}

	@Override
	public void pairFlicButton(Integer actionId, String identifier, Integer overrideBehaviour, Integer clickType, Callback<PairFlicCall.PairResult> callback) {
		String buttonId = FlicButtons.getInstance().pair(identifier);
		if (buttonId != null) {
			callback.callback(new PairFlicCall.PairResult(true, actionId, buttonId, null, null, null));
		} else {
			// On failure the requested identifier is returned in place of a button id.
			callback.callback(new PairFlicCall.PairResult(false, actionId, identifier, null, NO_FLIC_DEVICE_FOUND, "no flic button found"));
		}
	}

	@Override
	public void unpairFlicButton(Integer actionId, String identifier, Integer clickType, Callback<PairFlicCall.UnpairResult> callback) {
		boolean deleted = FlicButtons.getInstance().unpair(identifier);
		// deleted tells whether unpair removed a button; the identifier is echoed back.
		callback.callback(new PairFlicCall.UnpairResult(deleted, identifier));
	}
}
