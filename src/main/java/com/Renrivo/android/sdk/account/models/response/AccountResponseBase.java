/*
 * Parses the status header that every account reply shares: a message, a numeric status code
 * mapped onto AccountResponseStatusTypes, and exception text.
 */
package com.Renrivo.android.sdk.account.models.response;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

import org.json.JSONObject;

public class AccountResponseBase extends BaseJSONModel
{
	private String StatusMessage;
	private AccountResponseStatusTypes StatusCode = AccountResponseStatusTypes.Error;
	private String ExceptionText;
	
	public AccountResponseBase(JSONObject _json) throws Exception
	{
		super();
		
		// These keys are required: getString and getInt throw JSONException when a key is missing,
		// which fails the whole response.
		StatusMessage = _json.getString("StatusMessage");
		
		int tempStatusCode = _json.getInt("StatusCode");
		
		// Linear search over the enum constants by getValue(). A code that matches no constant
		// leaves the Error default set on the field.
		for(int i = 0; i < AccountResponseStatusTypes.values().length; i++)
		{
			if(tempStatusCode == AccountResponseStatusTypes.values()[i].getValue())
			{
				StatusCode = AccountResponseStatusTypes.values()[i];
				break;
			}
		}
		
		ExceptionText = _json.getString("ExceptionText");
	}

	public AccountResponseStatusTypes getStatusCode()
	{
		return StatusCode;
	}
}
