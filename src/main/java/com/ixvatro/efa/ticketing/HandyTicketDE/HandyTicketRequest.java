/*
 * Builds a mserviceRequest XML envelope for the HandyTicket backend, posts it Base64-encoded, and
 * turns the XML reply into a success or an abort for the caller's listener. Subclasses supply the
 * response handler and fill the data element. start calls generateRequest, which rebuilds the
 * tree, and posts it with this object as the HTTP listener. Each HTTP callback is forwarded to
 * this request's own listener with this object as the argument, after the return code and error
 * text have been stored here.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.HandyTicketDEDefaultHandler;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class HandyTicketRequest extends HttpPostRequest implements IHttpListener {
	/**
	 * Written as a number into the scode type attribute; any value above NONE also lets
	 * setAuthentication send the password as scode content.
	 */
	public final static int AUTHENTIFICATION_TYPE_NONE = 0;
	public final static int AUTHENTIFICATION_TYPE_PLAIN = 1;
	public final static int AUTHENTIFICATION_TYPE_MD5 = 2;
	
	public static final int ERROR_AUTHENTIFICATION_FAILED = 999;
	
	/**
	 * Shared by every request; setAuthentication copies it into the process lang attribute, so a
	 * change affects every request authenticated afterwards.
	 */
	public static String currentLanguage = "en";

	protected HandyTicketDESettings settings;
	
	private XmlElement alias;
	private XmlElement ident;
	private XmlElement scode;
	private XmlElement data = null;
	private XmlElement root = null;
	private XmlElement process = null;
	/**
	 * Used for every element, the responseEncoding attribute, the XML string and the bytes that
	 * start Base64-encodes.
	 */
	private String encoding = "ISO-8859-2";
	
	/**
	 * Holds the failure text from an HTTP error description, the localized parse-failure text or
	 * the handler's error.
	 */
	String error = null;
	
	public abstract HandyTicketDEDefaultHandler getResponseHandler();
	
	public HandyTicketRequest(HandyTicketDESettings aSettings) {
		this.settings = aSettings;
	}
	
	public HandyTicketRequest(HandyTicketDESettings aSettings, IHttpListener listener) {
		this.settings = aSettings;
		setHttpListener(listener);
	}
	
	@SuppressLint("SimpleDateFormat")
	public XmlElement generateRequest() {
		// Each call makes a new tree and replaces root, process, ident, alias, scode and data, so
		// content set on an earlier tree is not carried over.
		root = new XmlElement("mserviceRequest",this.encoding);		
		root.setAttribute("responseEncoding", this.encoding);
		root.setAttribute("version", settings.getVersion());
		
		XmlElement ele = new XmlElement("portal", encoding);
		root.addChild(ele);
		ele.setAttribute("version", settings.getPortalVersion());
		ele.setAttribute("name", "handyPortal");
		
		// The no-argument formatter uses the default locale's pattern, so the triggerTime format
		// depends on the device locale.
		SimpleDateFormat dt = new SimpleDateFormat();
		String currDate = dt.format(new Date (DateTimeHelper.now())); 
		ele.setAttribute("triggerTime",  currDate);
	
		ele = new XmlElement("processes",encoding);
		root.addChild(ele);
	
		process = new XmlElement("process",encoding);
		ident = new XmlElement("ident",encoding);
		alias = new XmlElement("alias",encoding);
		ident.addChild(alias);
		scode = new XmlElement("scode",encoding);
		ident.addChild(scode);
	
		process.addChild(ident);
	
		data = new XmlElement("data",encoding);
		process.addChild(data);
		
		ele.addChild(process);
		
		return root;
	}	
	
	protected XmlElement getData() {
		return data;
	}
	
	public String getError() {
		return error;
	}
	
	protected XmlElement getRoot() {
		return root;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		if (getHttpListener() != null) {
			
			// Only a non-null description replaces error; otherwise the earlier text is kept.
			MDVHttpRequestError requestError = request.getError(request.getReturnCode());
			if (requestError != null) {
				if (requestError.getDescription() != null)
					error = requestError.getDescription();
			}
			this.setReturnCode(request.getReturnCode());
			getHttpListener().onAborted(this);
		}			
	}


	@Override
	public void onContentUpdate(HttpRequest request) {
		if (getHttpListener() != null) {
			getHttpListener().onContentUpdate(this);
		}	
	}


	@Override
	public void onResponseReceived(HttpRequest request) {
		HandyTicketDEDefaultHandler handler = getResponseHandler();
		try {
			// Decoded as ISO-8859-2, the same charset the envelope asks for in responseEncoding.
			String responseData = request.getResponseAsString("ISO-8859-2");
			
			MDVLogger.d("HandyTicketDE", "Parsing response: " + responseData);
			// The handler is filled even when no listener is set; a handler error code other than
			// -1 is treated below as a backend error.
			Xml.parse(responseData, handler);
		}
		catch (Exception ex) {
			error = I18n.get("Error_Parsing.Description");			
			// -4 marks a reply that could not be read or parsed, apart from any code the backend
			// returns.
			this.setReturnCode(-4);
			if (getHttpListener() != null) {
				getHttpListener().onAborted(this);
			}	
			// the listener has already been told about the failure
			return;
		}
		if (getHttpListener() != null) {
			// Example: a handler code of 999 becomes this request's return code and its text goes
			// into error before onAborted; -1 leads to onResponseReceived.
			if (handler.getErrorCode() != -1) {
				this.setReturnCode(handler.getErrorCode());
				error = handler.getError();
				getHttpListener().onAborted(this);								
			}
			else {
				getHttpListener().onResponseReceived(this);																
			}
		}	
	}


	protected void setAuthentication (String aAlias, int aAuthType, String aPassword, String aProductCode) {
		// process is null until generateRequest has run, so a call before that changes nothing.
		if (process != null){
			alias.setContent(aAlias);
			
			scode.setAttribute("type", "" + aAuthType);
			// With type 0 or a null password, scode gets only its type attribute and no content.
			if ((aAuthType > AUTHENTIFICATION_TYPE_NONE) && (aPassword != null)){
				scode.setContent(aPassword);
			}
			
			process.setAttribute("act", aProductCode);
			process.setAttribute("id", "proc01");
			process.setAttribute("lang", HandyTicketRequest.currentLanguage);			
		}
	}


	@Override
	public void start() {
		// Posting only happens when the debugging flag is true; otherwise a verbose log line is
		// all that runs. Passing this as listener routes the HTTP callbacks into the three methods
		// above.
		String requestXml = XmlElement.getXmlString(generateRequest(), encoding);
		if (HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY) {

			// the payload may contain credentials, so it is not logged
			MDVLogger.d("HandyTicketDE", "Posting request");
			// The body is sent Base64-encoded without line breaks, using the envelope's declared
			// charset for getBytes.
			HttpPostRequest.request(AppConfig.getInstance().HandyTicketDEBaseURL, Base64.encode(requestXml.getBytes(Charset.forName(encoding)), Base64.NO_WRAP), null, this);
		}
		else {
			MDVLogger.v("HandyTicketDE", "Would fire request");
		}
	}
}
