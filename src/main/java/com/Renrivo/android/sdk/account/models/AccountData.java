/*
 * Snapshot of a person's account as the service returns it: money amounts as doubles, card, alias
 * and bank details as strings, an e-ticket count, and boolean flags that turn payment features on
 * or off. The JSON given to the constructor goes straight to BaseJSONModel. The class has no
 * setters, so its values stay as the base class leaves them.
 */
package com.Renrivo.android.sdk.account.models;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

import org.json.JSONObject;

public class AccountData extends BaseJSONModel
{
	private String PersonID;
	
	/**
	 * Amounts are doubles, so sums built from them can carry binary rounding error; round them for
	 * display instead of comparing exactly.
	 */
	private double AvailableAmount;
	private String CardType;
	
	private double StackAmount;
	private double StackDiscountAmount;
	private double AccountBalance;
	
	private double DiscountPercent;
	private String Alias;
	private double Overdraft;
	
	private int eTickets;
	
	/**
	 * If nothing assigns these flags, Java leaves them false, just as it leaves the double fields
	 * above at 0.0 and the strings null.
	 */
	private boolean HasRFID;
	private boolean DisableBanktransfer;
	private boolean HasBankAccount;
	private boolean HasBookings;
	private String BankName;
	
	private boolean PayByAppUsed;
	private boolean EnableCollectFromOtherCards;
	private boolean DisableCouponCode;
	private boolean DisableBankData;
	private boolean DisableTransfer;
	private boolean HasCreditCard;
	
	
	public AccountData(JSONObject _json) throws Exception
	{
		super(_json);
	}

	public String getPersonID()
	{
		return PersonID;
	}

	public double getAvailableAmount()
	{
		return AvailableAmount;
	}

	public String getCardType()
	{
		return CardType;
	}

	public double getStackAmount()
	{
		return StackAmount;
	}

	public double getStackDiscountAmount()
	{
		return StackDiscountAmount;
	}

	public double getAccountBalance()
	{
		return AccountBalance;
	}

	public double getDiscountPercent()
	{
		return DiscountPercent;
	}

	public String getAlias()
	{
		return Alias;
	}

	public double getOverdraft()
	{
		return Overdraft;
	}

	public int geteTickets()
	{
		return eTickets;
	}

	public boolean isHasRFID()
	{
		return HasRFID;
	}

	public boolean isDisableBanktransfer()
	{
		return DisableBanktransfer;
	}

	public boolean isHasBankAccount()
	{
		return HasBankAccount;
	}

	public boolean isHasBookings()
	{
		return HasBookings;
	}

	public String getBankName()
	{
		return BankName;
	}

	public boolean isPayByAppUsed()
	{
		return PayByAppUsed;
	}

	public boolean isEnableCollectFromOtherCards()
	{
		return EnableCollectFromOtherCards;
	}

	public boolean isDisableCouponCode()
	{
		return DisableCouponCode;
	}

	public boolean isDisableBankData()
	{
		return DisableBankData;
	}

	public boolean isDisableTransfer()
	{
		return DisableTransfer;
	}

	public boolean isHasCreditCard()
	{
		return HasCreditCard;
	}
}
