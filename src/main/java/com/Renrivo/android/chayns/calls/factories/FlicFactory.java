package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with flic buttons
 */
public interface FlicFactory {


	/**
	 * This call will return a list of all paired flic buttons depending on the show type
	 *
	 * @param callback the callback with the paired flic buttons list
	 */
	void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback);

	/**
	 * This call will open the pairing flic buttons window and notify when a button is paired depending on the show in modal paremetr
	 * (Does always return immediately, the result callback will be after when the button is paired or not)
	 *
	 * @param actionId          the id of the action the button should be paired for
	 * @param identifier        the button id of the flic button
	 * @param overrideBehaviour the behaviour used if the button is already paired
	 * @param clickType         the click type the action is assigned to
	 * @param pairingButtonCall the callback with the paired information. pairingButtonResult can be null if it fails
	 */
	void pairFlicButton(Integer actionId, String identifier, Integer overrideBehaviour, Integer clickType, Callback<PairFlicCall.PairResult> pairingButtonCall);

	/**
	 * This call will open the unpairing flic buttons window  for the requested button.
	 *
	 * @param actionId            the id of the action the button was paired for
	 * @param identifier          the button id of the flic button
	 * @param clickType           the click type the action is assigned to
	 * @param unpairingButtonCall the callback with the unpaired information. result can be null if it fails
	 */
	void unpairFlicButton(Integer actionId, String identifier, Integer clickType, Callback<PairFlicCall.UnpairResult> unpairingButtonCall);

}
