/*
 * Holds one account booking read from JSON: its text, price, group, extra text and article count.
 * The raw date string is turned into a Date only when first asked for. addArticleCount lets a
 * caller raise the count after construction, so the object is not read-only.
 */
package com.Renrivo.android.sdk.account.models;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AccountBooking extends BaseJSONModel
{
	private Date m_formatedDate;
	private String Date;
	private String Text;
	private double Price;
	private int GroupID;
	private String ZusatzText;
	private double ArticleCount;
	private String GroupName;
	
	public AccountBooking(JSONObject _json) throws Exception
	{
		super(_json);
	}
	
	public Date getDate()
	{
		// The Date is parsed once and cached. The pattern has no zone part, so the time is read in
		// the device's default time zone. After a ParseException the cache stays null, so the next
		// call parses again.
		if(m_formatedDate == null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			try
			{
				m_formatedDate = dateFormat.parse(Date);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		return m_formatedDate;
	}

	public String getText()
	{
		return Text;
	}
	
	public double getPrice()
	{
		return Price;
	}
	
	public int getGroupID()
	{
		return GroupID;
	}
	
	public String getZusatzText()
	{
		return ZusatzText;
	}
	
	public double getArticleCount()
	{
		return ArticleCount;
	}
	
	public String getGroupName()
	{
		return GroupName;
	}
	
	public void addArticleCount()
	{
		ArticleCount++;
	}
}
