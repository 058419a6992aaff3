package com.Renrivo.android.sdk.account.models.response;

/**
 * The StatusCode an account server answers with
 */
public enum AccountResponseStatusTypes
{
	/**
	 * getValue gives the StatusCode number: 0 for success, 1 for error.
	 */
	Success(0),
	Error(1);

	private int m_value;

	AccountResponseStatusTypes(int _value)
	{
		m_value = _value;
	}

	public int getValue()
	{
		return m_value;
	}

	public boolean isSuccess()
	{
		return this == Success;
	}
}
