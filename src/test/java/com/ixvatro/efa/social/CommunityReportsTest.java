/*
 * Exercises the community report messages over real HTTP posts. A test registers users, creates a
 * report, reads it back as another user, rates it and reports abuse. Each step goes through post,
 * which sends the message JSON, blocks on a latch until the listener fires and returns whatever
 * the message class's parser produced.
 */
package com.ixvatro.efa.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;
import com.ixvatro.efa.social.disruptions.messages.ReportAbuseMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Community reports posted as the app does (HttpPostRequest and the message classes). */
@RunWith(RobolectricTestRunner.class)
public class CommunityReportsTest {

	/**
	 * Lets post take a lambda that throws checked exceptions; each message class's parseResponse
	 * fits this shape.
	 */
	private interface Parser {
		Object parse(InputStream in) throws Exception;
	}

	/**
	 * Each test sets this from EfaStandIn.start() before its first post.
	 */
	private String base;

	/** Posts the body to base + path and returns what the parser made of the answer. */
	private Object post(String path, JSONObject body, final Parser parser) throws Exception {
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The listener stores either the parsed object or the exception it caught. On abort, the
		// latch is released while result stays null, so the caller's cast gets null, or fails if
		// an exception was stored.
		HttpPostRequest.request(base + path, body.toString().getBytes(), null, new IHttpListener() {
			public void onAborted(HttpRequest request) {
				done.countDown();
			}

			public void onContentUpdate(HttpRequest request) {
			}

			public void onResponseReceived(HttpRequest request) {
				try {
					result[0] = parser.parse(request.getInputStream());
				} catch (Exception e) {
					result[0] = e;
				}
				done.countDown();
			}
		});
		// await returns false after 20 seconds, so a missing answer fails here and does not hang
		// the test.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result[0];
	}

	private ArrayList<Report> reports(String user) throws Exception {
		GetReportsResponse response = (GetReportsResponse) post("/showReports/", GetReportsMessage.createJson(user, true),
				in -> GetReportsMessage.parseResponse(in));
		assertEquals(0, response.getErrorCode());
		return response.getReportList();
	}

	/**
	 * Returns the raw error code so the test can compare a first rating with a repeated one.
	 */
	private int rate(String user, int report) throws Exception {
		return ((CreateRatingResponse) post("/createRating/",
				CreateRatingMessage.createJson(1.0f, "", report, user, true), in -> CreateRatingMessage.parseResponse(in))).getErrorCode();
	}

	@Test
	public void reportRateAndReportAbuse() throws Exception {
		base = EfaStandIn.start();
		// nanoTime gives fresh user names on each run, and other is derived from user, so the two
		// always differ.
		String user = "user-" + System.nanoTime(), other = user + "-2";
		for (String u : new String[] {user, other}) {
			assertEquals(0, ((RegisterUserIdResponse) post("/registerUserId",
					RegisterUserIdMessage.createJson(u), in -> RegisterUserIdMessage.parseResponse(in))).getErrorCode());
		}
		ArrayList<Reference> references = new ArrayList<Reference>();
		references.add(new Reference(CreateReportMessage.LINE, "{\"name\":\"U1\"}"));
		CreateReportResponse created =
				(CreateReportResponse) post("/createReport/",
						CreateReportMessage.createJson("CANCELED", references, user, false), in -> CreateReportMessage.parseResponse(in));
		assertEquals(0, created.getErrorCode());

		Report seen = null;
		// Looks up the new report by id in the other user's list; if it is not found, seen stays
		// null and the next line throws.
		for (Report r : reports(other)) {
			if (r.getId() == created.getReportId()) {
				seen = r;
			}
		}
		assertEquals("CANCELED", seen.getContent());
		assertEquals(references, seen.getReferencesList());

		// The first rating by other succeeds; the same user rating the same report again gets code
		// 23.
		assertEquals(0, rate(other, created.getReportId()));
		assertEquals(23, rate(other, created.getReportId()));
		// After other reports abuse, the report drops out of other's list only, and the author's
		// list has the count other saw before.
		int before = reports(other).size();
		assertEquals(0, ((ReportAbuseResponse) post("/reportAbuse/",
				ReportAbuseMessage.createJson(other, created.getReportId()), in -> ReportAbuseMessage.parseResponse(in))).getErrorCode());
		assertEquals(before - 1, reports(other).size());
		assertEquals(before, reports(user).size());
	}

	@Test
	public void unknownUserIsRefused() throws Exception {
		base = EfaStandIn.start();
		GetReportsResponse response = (GetReportsResponse) post("/showReports/", GetReportsMessage.createJson("nobody", false),
				in -> GetReportsMessage.parseResponse(in));
		// A user that was never registered gets error code 14 instead of a report list.
		assertEquals(14, response.getErrorCode());
	}
}
