package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

public class HttpsRequestSender {
	/**
	 * Posts the request to the server. I/O errors are retried; if they
	 * persist, a timeout error response is returned instead.
	 * 
	 * @param request
	 *            - the request whose XML is sent to the server
	 */
	public static Element sendRequest(MserviceRequest request) {
		int invokationCount = 0;
		Element ret = null;

		final String errTimeoutMsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<mserviceResponse error=\"1\">"
				+ "<error>"
				+ AppController
						.getContext()
						.getString(R.string.msg_Timeout)
				+ "</error>" + "</mserviceResponse>";

		do {
			try {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 45000);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httppost;
				httpClient
						.getParams()
						.setParameter("http.useragent",
								System.getProperty("http.agent"));
				httppost = new HttpPost(AppController.getServerUrl());

				StringEntity strEntity = new StringEntity(
						request.getRequestXml(), "UTF-8");
				httppost.setEntity(strEntity);

				HttpResponse response = httpClient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {

					// retrieve response data
					String responseData = EntityUtils.toString(resEntity);

					Log.i("HttpsConnection", "responseData: " + responseData);

					if (responseData.length() == 0) {
						Log.i("HttpsConnection",
								"no response Data - change to default: "
										+ responseData);
						responseData = errTimeoutMsg;
					}

					ret = XmlParser.parseXml(responseData);

					// everything went fine? Then get out!
					invokationCount = 27;
				} else {
					Log.i("HttpsConnection",
							"no response entity - change to default");
					ret = XmlParser.parseXml(errTimeoutMsg);
					invokationCount = 27;
				}
			} catch (IOException ex) {
				Log.e("HttpsConnection", ex.toString());
				ex.printStackTrace();

				invokationCount++;
				if (invokationCount >= 2) // fall back to the timeout response
					ret = XmlParser.parseXml(errTimeoutMsg);
			} catch (Exception ex) {
				for (int i = 0; i < ex.getStackTrace().length; i++) {
					Log.e("#", ex.getStackTrace()[i].toString());
				}
				Log.e("", "Nay, did not work");

				ret = XmlParser.parseXml(errTimeoutMsg);

				break;
			}
		} while (invokationCount < 3);

		return ret;
	}

	/**
	 * check, whether the configured server URL is the main ticket server
	 * 
	 * @return true if the server URL starts with the main server's address
	 */
	public static boolean isMainServer() {
		String pfx = "https://www.ticketserver.example";
		String serverUrl = AppController.getServerUrl();
		
		return serverUrl.startsWith(pfx);
	}
}
