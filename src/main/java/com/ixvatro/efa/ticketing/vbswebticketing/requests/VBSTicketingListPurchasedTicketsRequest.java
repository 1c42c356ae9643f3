/*
 * Sends a customer's email and password as a form POST to a fixed customer-center URL and turns
 * the XML reply into one success or failure callback. start() builds the body and passes this
 * object as the listener of an HttpPostRequest, which later calls onResponseReceived or onAborted.
 * The response text goes through a fresh SAX handler that keeps the last ErrorCode, ErrorText and
 * RedirectURL values. An error code of 0 reports the redirect URL through onSuccess. Any other
 * code, an abort, an unreadable body or malformed XML reports through onFailure. Both callbacks
 * are skipped when the listener is null.
 */
package com.ixvatro.efa.ticketing.vbswebticketing.requests;

import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBSTicketingListPurchasedTicketsRequest implements IHttpListener {
	
	public static final int ERROR_PARAMETER_MISSING=2;
	/**
	 * Compared with the parsed ErrorCode. The handler's field also starts at 0, so a reply with no
	 * ErrorCode element takes the success path.
	 */
	public static final int ERROR_OK=0;
	
	private final String LOG_TAG="VBSTicketingListPurchasedTicketsRequest";
	
	public static final String URL_CUSTOMERCENTER = "https://www.transit-shop.example/shop/customerCenter.php";
	
	/**
	 * onFailure gets the server's code, the HTTP request's return code (abort or read failure), or
	 * -4 for unparsable XML.
	 */
	public interface VBSTicketingListTicketsListener {
		public void onSuccess(String redirectUrl);
		public void onFailure(int errorCode,String errorText);
	}
	
	private final VBSTicketingListTicketsListener listener;
	private final String email;
	private final String password;

	public VBSTicketingListPurchasedTicketsRequest(String email,String password,
			VBSTicketingListTicketsListener listener) {
			super();
			this.email = email;
			this.password = password;
			this.listener = listener;
	}

	/**
	 * Builds "Kunde=<email>&Passwort=<password>" with URL-encoded values; a
	 * null field is left out, and both null gives "".
	 */
	private String getPostData() {
		String res = "";
		if (email != null) {
			res += "Kunde=";
			res += encode(email);
			res += "&";
		}
		if (password != null) {
			res += "Passwort=";
			res += encode(password);
			res += "&";
		}
		
		if (res.endsWith("&")) {
			res = res.substring(0, res.length()-1);
		}
		
		return res;
	}

	private static String encode(String value) {
		// Every Java platform must support UTF-8, so the fallback that returns the raw value is
		// not expected to run.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	@Override
	public void onAborted(HttpRequest source) {
		if (listener!=null) {
			listener.onFailure(source.getReturnCode(),"Login failed! Request aborted!");
		}
	}

	@Override
	public void onContentUpdate(HttpRequest source) {
		// nothing to do
	}
	@Override
	public void onResponseReceived(HttpRequest source) {
		
		// A new handler per response keeps values from an earlier reply from leaking into this
		// one.
		VBSTicketingListPurchasedResponseHandler handler = new VBSTicketingListPurchasedResponseHandler();
		try {
			// An IOException here is reported to the listener as a failure.
			String response = source.getResponseAsString();
			MDVLogger.d(LOG_TAG, "parsing response " +response);
			android.util.Xml.parse(response, handler);
			
			// Checks only the error code. A success can carry a null redirect URL if the reply had
			// no RedirectURL element.
			if (handler.getErrorCode()==ERROR_OK) {
				if (listener!=null) {
					listener.onSuccess(handler.getRedirectUrl());
				}
			}
			else {
				if (listener!=null) {
					listener.onFailure(handler.getErrorCode(),handler.getErrorText());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (listener!=null) {
				listener.onFailure(source.getReturnCode(),"Login failed! Response could not be read!");
			}
		} catch (SAXException e) {
			e.printStackTrace();
			
			if (listener!=null) {
				// A fixed -4 separates XML parse failures from server and HTTP codes.
				listener.onFailure(-4, "Parsing error!");
			}
		}
	}
	
	public void start() {
		// the post data contains the password, so it is not logged
		MDVLogger.d(LOG_TAG,"Postdata: (omitted)");
		// The request calls back into this object, so the result arrives through
		// onResponseReceived or onAborted, not from start().
		HttpPostRequest request = new HttpPostRequest(URL_CUSTOMERCENTER,getPostData(),this);
		request.start();

	}
	
	class VBSTicketingListPurchasedResponseHandler extends DefaultHandler {
		private int errorCode;
		private String errorText;
		private String redirectUrl;
		
		/**
		 * Holds the text read since the last start tag. startElement resets it and endElement
		 * reads it.
		 */
		private String currentText = "";
	
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one element's text over several calls, so the text is appended rather
			// than replaced.
			currentText += new String(ch,start,length);
		}
	
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName.equalsIgnoreCase("ErrorCode")) {
				// For example, "<ErrorCode>3</ErrorCode>" sets errorCode to 3.
				errorCode = Integer.parseInt(currentText);
			}
			else if (qName.equalsIgnoreCase("ErrorText")) {
				errorText = currentText;
			}
			else if (qName.equalsIgnoreCase("RedirectURL")) {
				//Appending mobile site &___store=mobil parameter
				redirectUrl = currentText + "&___store=mobil"; 
			}
		}
	
		public int getErrorCode() {
			return errorCode;
		}
	
		public String getErrorText() {
			return errorText;
		}
		
		
		
		public String getRedirectUrl() {
			return redirectUrl;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
	        currentText = "";  // Reset the character buffer
		}
	}
}
