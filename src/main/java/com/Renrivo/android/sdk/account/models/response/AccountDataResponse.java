/*
 * Adds the account data found under the Data key to the common status fields.
 */
package com.Renrivo.android.sdk.account.models.response;

import com.Renrivo.android.sdk.account.models.AccountData;

import org.json.JSONObject;

public class AccountDataResponse extends AccountResponseBase
{
	private AccountData Data;
	
	public AccountDataResponse(JSONObject _json) throws Exception
	{
		super(_json);
		
		// getJSONObject throws when Data is missing or not an object, even if the status already
		// parsed as an error, so the constructor fails.
		Data = new AccountData(_json.getJSONObject("Data"));
	}
	
	public AccountData getData()
	{
		return Data;
	}
}
