/*
 * Changes the icon of the bottom navigation item given by tappId, but only when a non-empty icon
 * string is supplied.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Call to change the Icon of a bottomNavigationItem.
 */
public class ChangeBottomTabIconCall extends BaseChaynsCall {
	@JSONRequired
	private int tappId;

	@JSONRequired
	private String icon;

	@Override
	public void call(final BaseCallsInterface bci) {
		// TextUtils.isEmpty is true for both null and "", so either one leaves the icon unchanged.
		if (this.icon != null && !TextUtils.isEmpty(this.icon)) {
			bci.getCallInterface().changeBottomMenuItemIcon(this.tappId, this.icon);
		}
	}
}
