/*
 * Sends a lock command to the call interface as a flat list of request fields instead of nested
 * objects. Every result is sent to the JavaScript callback using
 * BleLockActionCall.BleLockActionResult. call() passes the callback object first and then 17
 * request fields.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BleLockActionCallV2 extends BaseChaynsCall {
	@JSONRequired private String callback;
	/**
	 * Primitive fields read as 0 or false when the request leaves them out, so the receiver cannot
	 * tell "left out" from zero or false. The Boolean and Integer fields stay null and can be told
	 * apart.
	 */
	private int lockType;
	private boolean setUnlockKey;
	private int multiSearchType;
	private String lockId;
	private String requestBody;
	private boolean qa;
	private Boolean getCardList;
	private Boolean startCardPairing;
	private UpdateCard updateCard;
	private Integer deleteCardIndex;
	private Boolean deleteAllCards;
	private String lockName;
	private boolean unlock;
	private boolean disconnect;
	private Boolean autoUnlockOnLowBattery;
	private boolean getStatus;
	private Boolean getOpenLockHistory;


	@Override public void call(final BaseCallsInterface requestHandler) {
		All callInterface = requestHandler.getCallInterface();
		Callback<BleLockActionCall.BleLockActionResult> _callbackObject = new Callback<BleLockActionCall.BleLockActionResult>() {
			@Override public void callback(BleLockActionCall.BleLockActionResult actionResult) {
				injectJavascript(requestHandler, callback, actionResult);
			}
		};
		// Arguments are matched by position and follow a different order from the field
		// declarations. Swapping two booleans such as unlock and disconnect would still compile
		// and silently send the wrong command.
		callInterface.sendBleLockActionV2(
				_callbackObject,
				lockType,
				multiSearchType,
				lockId,
				lockName,
				setUnlockKey,
				unlock,
				disconnect,
				requestBody,
				autoUnlockOnLowBattery,
				getStatus,
				qa,
				getCardList,
				startCardPairing,
				updateCard,
				deleteCardIndex,
				deleteAllCards,
				getOpenLockHistory
		);
	}

	/**
	 * Index and new name for a card update. Both are wrappers, so either may be null if the
	 * request leaves it out.
	 */
	public static class UpdateCard {
		private Integer index;
		private String name;

		public Integer getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}
	}
}
