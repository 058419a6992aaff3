package com.Renrivo.android.sdk.account.interfaces;

import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.sdk.account.models.response.AccountDataBookingsResponse;

/**
 * Receives the answers of {@link com.Renrivo.android.sdk.account.network.AccountNet}
 */
public interface AccountDataInterface
{
	/**
	 * Called with the parsed answer; bookings arrive separately through onAccountBookings.
	 */
	void onAccountData(AccountData _accountData);

	void onAccountBookings(AccountDataBookingsResponse _response);
}
