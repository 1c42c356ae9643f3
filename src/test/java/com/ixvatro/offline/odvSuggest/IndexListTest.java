/*
 * Runs the offline stop search over the shipped data and records each match as "place, name", or
 * the word "error" when the search reports a failure. search() builds an IndexList for a data
 * directory, fills it in the background, sets the filter text and waits up to 20 seconds. Either
 * the finished callback or the error callback releases the latch, so a test ends on whichever
 * comes first.
 */
package com.ixvatro.offline.odvSuggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline stop search as OfflineOdvSuggestFragment runs it. */
@RunWith(RobolectricTestRunner.class)
public class IndexListTest {

	private final CountDownLatch done = new CountDownLatch(1);
	private final ArrayList<String> found = new ArrayList<String>();

	private final OdvSuggestListener listener = new OdvSuggestListener() {
		public void onOdvSuggestNewMatch(String searchText, Odv match) {
			// Matches are kept in callback order, so the expected list checks their order too.
			found.add(match.getPlaceName() + ", " + match.getName());
		}

		public void onOdvSuggestFinished() {
			done.countDown();
		}

		public void onOdvSuggestError(String searchText, String errorMessage) {
			found.add("error");
			done.countDown();
		}
	};

	private void search(String dataDir, String text) throws InterruptedException {
		IndexList index = new IndexList(RuntimeEnvironment.getApplication(), dataDir, listener);
		// The filter is set without waiting for the fill; only the finished or error callback
		// releases the latch.
		index.fillInBackground();
		index.setFilterText(text);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void stopsByNamePrefix() throws Exception {
		search("offline/", "m");
		assertEquals(Arrays.asList("Neustadt, Marktplatz", "Neustadt, Mühlweg"), found);
	}

	@Test
	public void missingDataIsReported() throws Exception {
		// Cleared first, so that the data set loaded by another test is not at hand for this
		// search.
		DataManager.getInstance().clearData(true);
		search("nowhere/", "m");
		assertEquals(Arrays.asList("error"), found);
	}
}
