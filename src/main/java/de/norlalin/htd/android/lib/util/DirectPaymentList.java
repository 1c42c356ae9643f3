/*
 * Collects valid DirectPayment options from a JSON object into a map keyed by their name.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPaymentList
{
	/**
	 * Keyed by DirectPayment.getKey; a later option with the same name replaces the earlier one.
	 */
	HashMap< String, DirectPayment > payments = new HashMap< String, DirectPayment >();

	/**
	 * Expects rootNode[node].item to be an array. If node is absent or null, the list is empty,
	 * and any JSON error discards everything read so far and returns an empty list.
	 */
	public static DirectPaymentList fromJson( JSONObject rootNode, String node )
	{
		DirectPaymentList dpl;
		try
		{
			dpl = new DirectPaymentList();
			
			if( !rootNode.isNull( node ) )
			{
				JSONArray array = rootNode.getJSONObject( node ).getJSONArray( "item" );
				for( int i = 0; i < array.length(); i++ )
				{
					JSONObject obj = array.getJSONObject( i );
					dpl.addPayment( DirectPayment.fromJson( obj ) );
				}
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			dpl = new DirectPaymentList();
		}

		return dpl;
	}

	public DirectPayment getPayment( String key )
	{
		// An unknown key yields a fresh empty payment rather than null, so callers can test
		// isValid without a null check.
		DirectPayment nopay = new DirectPayment();
		return payments.containsKey( key ) ? payments.get( key ) : nopay;
	}
	
	public void addPayment( DirectPayment newpay )
	{
		if( newpay.isValid() )
		{
			Log.d( getClass().getName(), "addDirectPayment: " + newpay.toString() );
			payments.put( newpay.getKey(), newpay );
		}
	}
}
