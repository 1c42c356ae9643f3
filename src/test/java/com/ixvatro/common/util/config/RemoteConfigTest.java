/*
 * Runs AppConfig against a server started by StandInServer. setUp registers two handlers: a
 * configuration XML describing a second EFA entry, a network plan and an imprint, and a document
 * path whose answer names the requested path. The test initializes AppConfig and checks the static
 * HttpRequest settings. It then loads the remote configuration, waiting on a latch for the
 * response. RemoteNetworkplanManager and RemoteImprintManager then download the plan and the
 * imprint and store them, and the test polls until both are stored. Last, it deletes the plan from
 * the device.
 */
package com.ixvatro.common.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.RemoteImprint;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ShadowSaxXml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInServer;

/** AppConfig set up, the remote configuration loaded into it, its network plans and imprints stored on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class RemoteConfigTest {
	/**
	 * An empty subclass, so the instance carries only what AppConfig itself sets up.
	 */
	static class TestConfig extends AppConfig {
	}

	/**
	 * Static and read by the config handler each time it serves a request, so a handler registered
	 * by an earlier setUp still builds its URLs from the latest base.
	 */
	private static String base;

	@Before
	public void setUp() {
		StandInServer server = StandInServer.start();
		base = server.baseUrl();
		try {
			// a remote configuration naming documents that this server also serves
			server.handle("/common-test/config.xml", exchange -> StandInServer.send(exchange, 200, "text/xml",
					"<config><efaConfig><key>Efa2</key><label>Second</label><baseURL>" + base + "/efa2/</baseURL>"
					+ "<requiresBasicHTTPAuthentication>false</requiresBasicHTTPAuthentication></efaConfig>"
					+ "<networkPlan><key>net</key><label>Network</label><url>" + base + "/common-test/doc/net</url>"
					+ "<download>AUTO</download><i18n><language>de</language><label>Netz</label></i18n></networkPlan>"
					+ "<imprint><key>imp</key><url>" + base + "/common-test/doc/imp</url>"
					+ "<i18n><language>de</language><label>Impressum</label></i18n></imprint></config>"));
			// Every path under /common-test/doc/ answers with "document " plus the request path,
			// so the content of each stored file shows which URL was fetched.
			server.handle("/common-test/doc/", exchange -> StandInServer.send(exchange, 200, "application/octet-stream",
					("document " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8)));
		} catch (IllegalArgumentException alreadyRegistered) {
		}
		ProfileManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Checks the condition, then sleeps 50 ms and idles the main looper, for up to 200 rounds or
	 * about ten seconds. The final assertTrue fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void initResolvesTheEncodingAndLoadsTheRemoteConfig() throws Exception {
		AppConfig config = new TestConfig();
		config.EfaConfigs.get("Efa1").BaseUrl = base + "/efa/";
		AppConfig.init(config);
		// init is expected to copy the Efa1 entry's XML encoding and base URL into HttpRequest's
		// static fields; for this config the encoding is ISO-8859-1.
		assertEquals(android.util.Xml.Encoding.ISO_8859_1, HttpRequest.XML_ENCODING);
		assertEquals(base + "/efa/", HttpRequest.BASE_URL);

		final CountDownLatch loaded = new CountDownLatch(1);
		// Set after init and before loadRemoteConfig; the latch opens on the first received
		// response.
		config.httpListener = new IHttpListener() {
			public void onAborted(HttpRequest request) {
			}

			public void onContentUpdate(HttpRequest request) {
			}

			public void onResponseReceived(HttpRequest request) {
				loaded.countDown();
			}
		};
		config.loadRemoteConfig(base + "/common-test/config.xml");
		assertTrue(loaded.await(10, TimeUnit.SECONDS));

		// Efa2 exists only because the remote configuration added it, so its base URL must be the
		// one from the XML.
		assertEquals(base + "/efa2/", AppConfig.getInstance().EfaConfigs.get("Efa2").BaseUrl);
		NetworkPlan plan = AppConfig.getInstance().NetworkPlans.get(0);
		assertEquals("Netz", plan.i18n.get("de").label);
		RemoteImprint imprint = AppConfig.getInstance().RemoteImprints.get(0);
		assertEquals("Impressum", imprint.i18n.get("de").label);

		// network plans and imprints are stored and read back
		final RemoteNetworkplanManager plans = new RemoteNetworkplanManager(RuntimeEnvironment.getApplication());
		plans.updateNetworkPlans(AppConfig.getInstance().NetworkPlans);
		final RemoteImprintManager imprints = new RemoteImprintManager(RuntimeEnvironment.getApplication());
		imprints.updateRemoteImprints(AppConfig.getInstance().RemoteImprints);
		// Storing finishes later than these calls, so the loop waits until each manager reports
		// exactly one stored entry.
		waitFor(() -> plans.loadStoredNetworkPlans().size() == 1 && imprints.loadStoredRemoteImprints().size() == 1);

		ArrayList<NetworkPlan> stored = plans.loadStoredNetworkPlans();
		assertTrue(stored.get(0).isDownloaded());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Files are named by key and type in the app's files directory: "net.pdf" for the plan and
		// "imp.html" for the imprint.
		assertEquals("document /common-test/doc/net", new String(Files.readAllBytes(new File(files, "net.pdf").toPath()), StandardCharsets.UTF_8));
		assertEquals("document /common-test/doc/imp", new String(Files.readAllBytes(new File(files, "imp.html").toPath()), StandardCharsets.UTF_8));

		// Deleting keeps the plan in the stored list but clears its downloaded flag and removes
		// net.pdf.
		plans.deleteNetworkPlanFromDevice(stored.get(0));
		assertTrue(!plans.loadStoredNetworkPlans().get(0).isDownloaded() && !new File(files, "net.pdf").exists());
	}
}
