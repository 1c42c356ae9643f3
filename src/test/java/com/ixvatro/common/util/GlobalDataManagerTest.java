package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.CommonStandIn;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalDataManagerTest {

	@Test
	public void keepsValuesAndRefreshesReports() throws Exception {
		StandInServer server = CommonStandIn.start();
		try {
			// the community server: one report for the user named in the request
			server.handle("/common-test/community/showReports/", exchange -> {
				Matcher user = Pattern.compile("\"UserId\"\\s*:\\s*\"([^\"]*)\"").matcher(StandInServer.body(exchange));
				String content = user.find() ? "DELAYED for " + user.group(1) : "no user";
				StandInServer.send(exchange, 200, "application/json", "{\"Code\":0,\"Reports\":[{\"Id\":1,\"Content\":\"" + content + "\"}]}");
			});
		} catch (IllegalArgumentException alreadyRegistered) {
		}
		ProfileManager.getInstance(RuntimeEnvironment.getApplication()).setMobileCommunityID("user-7");
		AppConfig config = new AppConfig() {
		};
		config.MobileCommunity_Disruptions_BaseUrl = server.baseUrl() + "/common-test/community";
		AppConfig.init(config);

		GlobalDataManager data = GlobalDataManager.getInstance();
		data.saveGlobalValue("GlobalDataManagerTest", 5);
		assertTrue(data.hasGlobalValue("GlobalDataManagerTest"));
		assertEquals(5, data.removeGlobalValue("GlobalDataManagerTest"));
		assertFalse(data.hasGlobalValue("GlobalDataManagerTest"));

		final BlockingQueue<HttpRequest> responses = new ArrayBlockingQueue<HttpRequest>(2);
		data.refreshReports(new IHttpListener() {
			public void onAborted(HttpRequest request) {
			}

			public void onContentUpdate(HttpRequest request) {
			}

			public void onResponseReceived(HttpRequest request) {
				responses.add(request);
			}
		});

		// the listener hears the reports answer, and the reports are kept
		assertTrue(responses.poll(10, TimeUnit.SECONDS) instanceof HttpPostRequest);
		@SuppressWarnings("unchecked")
		List<Report> reports = (List<Report>) data.getGlobalValue("Reports");
		assertEquals("DELAYED for user-7", reports.get(0).getContent());
	}
}
