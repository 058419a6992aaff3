/*
 * Request body shared by the account calls. It holds the access token and location person ID as
 * protected fields, so subclasses can write them into their JSON.
 */
package com.Renrivo.android.sdk.account.models.request;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

public class AccountDataRequest extends BaseJSONModel
{
	protected String TobitAccessToken;
	protected String LocationPersonID;
	
	public AccountDataRequest(String _TobitAccessToken, String _LocationPersonID)
	{
		super();
		
		this.TobitAccessToken = _TobitAccessToken;
		this.LocationPersonID = _LocationPersonID;
	}
}
