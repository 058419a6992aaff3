/*
 * Parses a bookings page on top of the common status fields: a last-page flag and two lists of
 * AccountBooking, one under Bookings and one under Stack. Each list element is built from its own
 * JSON object.
 */
package com.Renrivo.android.sdk.account.models.response;

import com.Renrivo.android.sdk.account.models.AccountBooking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountDataBookingsResponse extends AccountResponseBase
{
	private boolean IsLastOffset;
	private ArrayList<AccountBooking> Bookings;
	private ArrayList<AccountBooking> Stack;
	
	public AccountDataBookingsResponse(JSONObject _json) throws Exception
	{
		super(_json);

		// A missing key leaves the flag false; getBoolean throws if the value is not a boolean.
		if(_json.has("IsLastOffset"))
		{
			IsLastOffset = _json.getBoolean("IsLastOffset");
		}
		
		// A missing key, a JSON null and an empty array all leave the list null rather than empty,
		// so callers of getBookings and getStack must check for null.
		if(_json.has("Bookings") && !_json.isNull("Bookings"))
		{
			JSONArray jsonArray = _json.getJSONArray("Bookings");
			
			if(jsonArray.length() > 0)
			{
				Bookings = new ArrayList<AccountBooking>();
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					// If building any one booking throws, the exception leaves the constructor, so
					// the whole response is lost rather than partly filled.
					AccountBooking ab = new AccountBooking(jsonArray.getJSONObject(i));
					Bookings.add(ab);
				}
			}
		}
		
		if(_json.has("Stack") && !_json.isNull("Stack"))
		{
			JSONArray jsonArray = _json.getJSONArray("Stack");

			if(jsonArray.length() > 0)
			{
				Stack = new ArrayList<AccountBooking>();
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					AccountBooking ab = new AccountBooking(jsonArray.getJSONObject(i));
					Stack.add(ab);
				}
			}
		}
	}
	
	public boolean getLastOffset()
	{
		return IsLastOffset;
	}
	
	public ArrayList<AccountBooking> getBookings()
	{
		return Bookings;
	}
	
	public ArrayList<AccountBooking> getStack()
	{
		return Stack;
	}
}
