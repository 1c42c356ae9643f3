package com.ixvatro.common.http;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ShadowSaxXml;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class HttpRequestTest {
	private static String base;

	/** Answers with an XML element that tells what the server received. */
	@BeforeClass
	public static void startServer() {
		// Missing headers are echoed as the string "null" by String.valueOf. The catch lets the
		// registration pass when the echo path already exists on the running server.
		StandInServer server = StandInServer.start();
		base = server.baseUrl();
		AppConfig.init(new AppConfig() {
		});
		try {
			server.handle("/common-test/echo", exchange -> {
				String body = StandInServer.body(exchange);
				XmlElement echo = new XmlElement("echo", "UTF-8")
						.setAttribute("method", exchange.getRequestMethod())
						.setAttribute("uri", exchange.getRequestURI().toString())
						.setAttribute("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))
						.setAttribute("x", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")))
						.setAttribute("body", body);
				StandInServer.send(exchange, 200, "text/xml", XmlElement.getXmlString(echo, "UTF-8"));
			});
		} catch (IllegalArgumentException alreadyRegistered) {
		}
	}

	/** Collects what a listener hears: the parsed answer, or the return code of an abort. */
	static class Listener implements IHttpListener {
		/**
		 * The queue holds at most four results; add throws once it is full.
		 */
		final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(4);

		public void onAborted(HttpRequest request) {
			results.add(request.getReturnCode());
		}

		public void onContentUpdate(HttpRequest request) {
		}

		public void onResponseReceived(HttpRequest request) {
			results.add(XmlElement.fromXmlString(request.getInputStream()));
		}

		/**
		 * Returns null after ten seconds without a result, which then fails the cast or the
		 * assertion.
		 */
		Object next() throws InterruptedException {
			return results.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void getRunsTheConfiguredRequest() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("stop", "42");
		HttpGetRequest request = new HttpGetRequest(params);
		request.setBaseUrl(base + "/common-test/echo");
		request.addHeader("X-Test", "yes");
		request.setBasicAuthUser("a");
		request.setBasicAuthPassword("b");
		Listener listener = new Listener();
		request.setHttpListener(listener);

		request.start();

		XmlElement echo = (XmlElement) listener.next();
		assertEquals("GET", echo.getAttributes().get("method"));
		// The parameter map is appended to the base URL as a path segment, giving "/stop=42", not
		// a query string.
		assertEquals("/common-test/echo/stop=42", echo.getAttributes().get("uri"));
		assertEquals("yes", echo.getAttributes().get("x"));
		// The Authorization header must match a fixed value that depends only on the user "a" and
		// the password "b" set above.
		assertEquals("Basic YTpi", echo.getAttributes().get("auth"));
		assertEquals(0, request.getReturnCode());
	}

	@Test
	public void postSendsItsBody() throws Exception {
		Listener listener = new Listener();
		HttpPostRequest.request(base + "/common-test/echo", "{\"a\":1}".getBytes("UTF-8"), "application/json", listener);

		XmlElement echo = (XmlElement) listener.next();
		assertEquals("POST", echo.getAttributes().get("method"));
		assertEquals("{\"a\":1}", echo.getAttributes().get("body"));
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		Listener listener = new Listener();
		// Nothing is registered at this path, so the server answers 404. With one retry, run()
		// delivers that code to onAborted on the test thread.
		HttpGetRequest notFound = new HttpGetRequest(base + "/common-test/missing", listener);
		notFound.setMaxRetries(1);
		notFound.run();
		assertEquals(404, listener.next());
		assertEquals(I18n.get("Error_Http4xx.Header"), notFound.getError(404).getHeader());

		// Port 1 on the loopback address refuses the connection, which the request reports as
		// ERROR_NO_NETWORK_AVAILABLE.
		HttpGetRequest refused = new HttpGetRequest("http://127.0.0.1:1/", listener);
		refused.setMaxRetries(1);
		refused.run();
		assertEquals(HttpRequest.ERROR_NO_NETWORK_AVAILABLE, listener.next());
	}
}
