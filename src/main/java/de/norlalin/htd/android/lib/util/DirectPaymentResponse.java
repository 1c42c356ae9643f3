/*
 * Reads the outcome of a direct payment request from an XML node: a numeric response code,
 * response data and a payment reference. They default to 0 and empty strings when the node or an
 * element is missing.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectPaymentResponse
{
	private int		responseCode;
	private String	responseData;
	private String	paymentRef;

	public DirectPaymentResponse( Node xmlNode )
	{
		responseCode = 0;
		responseData = "";
		paymentRef = "";

		if( xmlNode != null )
		{
			NodeList list = xmlNode.getChildNodes();
			for( int i = 0; i < list.getLength(); i++ )
			{
				Node subnode = list.item( i );
				Log.d( "DirektPaymentResponse", "Found node " + subnode.getNodeName() );

				if( subnode.getNodeName().compareTo( "responseCode" ) == 0 )
				{
					// interpret the String as an integer number
					responseCode = Integer.parseInt( "0".concat( TextUtil.getNodeText( subnode ) ) );
				}
				else if( subnode.getNodeName().compareTo( "responseData" ) == 0 )
				{
					responseData = TextUtil.getNodeText( subnode );
				}
				else if( subnode.getNodeName().compareTo( "paymentRef" ) == 0 )
				{
					paymentRef = TextUtil.getNodeText( subnode );

				}
			}
		}
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getPaymentRef()
	{
		return paymentRef;
	}
}
