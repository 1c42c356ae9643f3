/*
 * Tests GlobalDataManager against one server. EfaStandIn.start points both the journey planner and
 * the community URLs at that server, and a handler answers the community reports path with one
 * report. The test checks the key-value store first. It then calls refreshNotes, which makes two
 * requests whose answers are awaited through the fragment listener. Last comes refreshReports,
 * which goes to the community server alone. A disruption listener records every note and report
 * announced as new.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class GlobalDataManagerTest {

	@Test
	public void keepsValuesAndRefreshesNotesAndReports() throws Exception {
		// Also sets up ProfileManager, a fresh AppConfig and GlobalDataManager's context, so the
		// singletons used below exist.
		String base = EfaStandIn.start();
		try {
			// the community server: one report on a stop and a line (as the app creates them) for the user named in the request
			StandInServer.start().handle("/common-test/community/showReports/", exchange -> {
				Matcher user = Pattern.compile("\"UserId\"\\s*:\\s*\"([^\"]*)\"").matcher(StandInServer.body(exchange));
				String content = user.find() ? "DELAYED for " + user.group(1) : "no user";
				StandInServer.send(exchange, 200, "application/json", "{\"Code\":0,\"Reports\":[{\"Id\":1,\"Content\":\"" + content
						+ "\",\"References\":[{\"Type\":\"Stop\",\"Data\":\"{\\\"ID\\\":\\\"1001\\\"}\"},"
						+ "{\"Type\":\"Line\",\"Data\":\"{\\\"ID\\\":\\\"msv:01U1:_:H:j26\\\"}\"}]}]}");
			});
		} catch (IllegalArgumentException alreadyRegistered) {
		}
		ProfileManager.getInstance().setMobileCommunityID("user-7");
		// Replaces the community URL that EfaStandIn set with the path the handler serves.
		AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = base + "/common-test/community";

		GlobalDataManager data = GlobalDataManager.getInstance();
		data.saveGlobalValue("GlobalDataManagerTest", 5);
		assertTrue(data.hasGlobalValue("GlobalDataManagerTest"));
		// removeGlobalValue returns the removed value, here the boxed 5, and the key is gone
		// afterwards.
		assertEquals(5, data.removeGlobalValue("GlobalDataManagerTest"));
		assertFalse(data.hasGlobalValue("GlobalDataManagerTest"));

		final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		data.addDisruptionListener(new GlobalDataManager.DisruptionUpdateListener() {
			public void onNewNote(Note note) {
				heard.add(note);
			}

			public void onNewReport(Report report) {
				heard.add(report);
			}
		});
		final BlockingQueue<HttpRequest> responses = new LinkedBlockingQueue<HttpRequest>();
		IHttpListener listener = new IHttpListener() {
			public void onAborted(HttpRequest request) {
			}

			public void onContentUpdate(HttpRequest request) {
			}

			public void onResponseReceived(HttpRequest request) {
				responses.add(request);
			}
		};

		// the notes refresh asks the journey planner for its notes and the community server for its reports
		data.setFragmentHttpListener(listener);
		// One poll for each of the two requests, notes and reports. Each poll waits up to ten
		// seconds and its result is ignored, so a slow request only shows up in the assertions
		// that follow.
		data.refreshNotes();
		responses.poll(10, TimeUnit.SECONDS);
		responses.poll(10, TimeUnit.SECONDS);

		assertEquals(2, data.getNotes().size());
		assertEquals("Aufzug Marktplatz ausser Betrieb", data.getNotes().get(0).getHeader());
		@SuppressWarnings("unchecked")
		List<Report> reports = (List<Report>) data.getGlobalValue("Reports");
		assertEquals("DELAYED for user-7", reports.get(0).getContent());
		Odv stop = new Odv();
		stop.setID("1001");
		// Only the ID is set on this Odv; it matches the "1001" in the report's stop reference, so
		// the same report list comes back.
		assertEquals(reports, data.getReportsForStop(stop));
		// the two valid notes and the report are heard as new
		assertEquals(3, heard.size());

		// the reports refresh asks the community server only
		data.setFragmentHttpListener(null);
		data.refreshReports(listener);
		assertTrue(responses.poll(10, TimeUnit.SECONDS) instanceof HttpPostRequest);
	}
}
