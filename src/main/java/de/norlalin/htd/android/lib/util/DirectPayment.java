/*
 * One direct payment option read from JSON: its name as key, a limit, fees, a message and extra
 * data, all kept as strings. fromJson never throws a JSONException; any missing field yields an
 * empty instance, which isValid rejects.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectPayment
{
	private String	m_Key		= "";
	private String	m_Limit		= "";
	private String	m_fee_perc	= "";
	private String	m_fee_abs	= "";
	private String	m_msg		= "";
	private String	m_data		= "";

	public static DirectPayment fromJson( JSONObject jsonObject )
	{
		DirectPayment dp;
		try
		{
			dp = new DirectPayment();

			dp.m_Key = jsonObject.getString( "name" );
			dp.m_Limit = jsonObject.getString( "limit" );
			dp.m_fee_perc = jsonObject.getString( "feePerc" );
			dp.m_fee_abs = jsonObject.getString( "feeAbs" );
			dp.m_msg = jsonObject.getString( "msg" );
			dp.m_data = jsonObject.getString( "data" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			dp = new DirectPayment();
		}

		return dp;
	}
	
	public String getKey()
	{
		return m_Key;		
	}

	/**
	 * Strictly below the limit parsed by NumberUtil.parsePrice, so an amount equal to the limit is
	 * refused.
	 */
	public boolean isWithinLimit( int amount )
	{
		return amount < NumberUtil.parsePrice( m_Limit );
	}
	
	public boolean isValid()
	{
		return StringUtils2.isNotEmpty( m_Key );
	}
		
	@Override
	public String toString()
	{
		return "DirectPayment [m_Key=" + m_Key + ", m_Limit=" + m_Limit + ", m_fee_perc=" + m_fee_perc + ", m_fee_abs=" + m_fee_abs + ", m_msg=" + m_msg + ", m_data=" + m_data + "]";
	}
}
