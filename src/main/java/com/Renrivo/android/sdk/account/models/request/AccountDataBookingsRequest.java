/*
 * Request for a page of account bookings: the access token and location person ID from
 * AccountDataRequest plus a paging offset.
 */
package com.Renrivo.android.sdk.account.models.request;

import org.json.JSONObject;

public class AccountDataBookingsRequest extends AccountDataRequest
{
	private int Offset;
	
	public AccountDataBookingsRequest(String _TobitAccessToken, String _LocationPersonID, int _Offset)
	{
		super(_TobitAccessToken, _LocationPersonID);
		
		Offset = _Offset;
	}
	
	@Override
	public JSONObject toJson() throws Exception
	{
		// Starts from the base model's JSON, then puts both identity keys, replacing any values
		// already stored under those names.
		JSONObject jsonObject = super.toJson();
		
		jsonObject.put("TobitAccessToken", this.TobitAccessToken);
		jsonObject.put("LocationPersonID", this.LocationPersonID);
		
		return jsonObject;
	}
}
