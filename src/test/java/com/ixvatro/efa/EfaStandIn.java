package com.ixvatro.efa;

import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Points the app's configuration at the stand-in server and waits for requests. */
public final class EfaStandIn {

	private EfaStandIn() {
	}

	public static String start() {
		String base = StandInServer.start().baseUrl();
		ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		AppConfig config = new AppConfig() {
		};
		config.EfaConfigs.get("Efa1").BaseUrl = base;
		config.MobileCommunity_Disruptions_BaseUrl = base;
		AppConfig.init(config);
		GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		return base;
	}

	/** The day the tests of this JVM started on: a test running past midnight keeps its day. */
	private static final Calendar DAY = Calendar.getInstance();

	/** Today at hh:mm. */
	public static long today(int hour, int minute) {
		Calendar c = (Calendar) DAY.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** A listener that counts down on the answer and fails the wait on an abort. */
	public static final class Wait implements IHttpListener {
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile boolean aborted;

		@Override
		public void onAborted(HttpRequest request) {
			aborted = true;
			done.countDown();
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onResponseReceived(HttpRequest request) {
			done.countDown();
		}

		public void await() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			assertTrue("request aborted", !aborted);
		}

		public boolean awaitAbort() throws InterruptedException {
			assertTrue("no answer", done.await(60, TimeUnit.SECONDS));
			return aborted;
		}
	}
}
