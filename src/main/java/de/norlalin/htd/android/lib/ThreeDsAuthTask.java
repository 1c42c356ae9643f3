package de.norlalin.htd.android.lib;

import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.Element;

import de.norlalin.htd.android.lib.s3d.HttpConnection;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.XmlParser;

/**
 * Validates credit card.
 */
class ThreeDsAuthTask extends AsyncTask<String, Object, String> {
    final DirectPaymentCardFragment owner;

    ThreeDsAuthTask(DirectPaymentCardFragment owner) {
        this.owner = owner;
    }

    /**
     * Posts http query to given url.
     */
    protected String performRequest(String... urls) {
        Log.e("DirektKaufKKDaten", "### do request...");
        String data = HttpConnection.post(urls[0], urls[1]);
        Log.e("DirektKaufKKDaten", "### request done...");
        return data;
    }

    /**
     * Checks the response for errors; if the card is authorized, continues with the payment.
     */
    protected void handleResponse(String data) {
        Log.e("DirektKaufKKDaten", "### " + data);
        // add timeout error if data is empty
        if (!StringUtils2.isNotEmpty(data)) {
            data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" +
                    AppController.getContext().getString(R.string.msg_Timeout) +
                    "</error></mserviceResponse>";
        }
        Element el = XmlParser.parseXml(data);
        // read error attribute of message tag
        String errorCode = el.getAttribute("error");
        if (StringUtils2.isNotEmpty(errorCode)) {
            // if the response is not correct, present it to the user
            owner.showErrorDialog(errorCode, "Fehler beim Versuch die Autorisierung durchzuführen.");
        } else {
            Element node = (Element) el.getElementsByTagName("processes").item(0);
            node = (Element) node.getElementsByTagName("process").item(0);
            node = (Element) node.getElementsByTagName("direktPaymentResponse").item(0);
            owner.paymentResult = new DirectPaymentResponse(node);
            // check response, otherwise present error to user
            if (owner.paymentResult.getResponseCode() == 3) {
                owner.payWithoutAuthentication();
            } else {
                owner.showErrorDialog(errorCode, "Nicht authorisiert!");
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return performRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
