/*
 * Drives MapBarController through its states as an activity would. A RelativeLayout holds a frame
 * for the OverlayController, and the controller links the bar, that OverlayController and a
 * MapOverlay. The test opens the map halfway, then fully, and long-presses a stop placed at the
 * centre of the overlay's osmdroid map. It expects that stop in the listener's triggerMapOdvDialog
 * and then closes the map. Where the controller's work goes through the main looper, the looper is
 * run before the state is asserted.
 */
package com.ixvatro.common.map.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** The map bar, overlay controller and map overlay as Companion3SidebarActivity builds them. */
@Config(shadows = ShadowSaxXml.class)
@RunWith(RobolectricTestRunner.class)
public class MapBarControllerTest {

	@Test
	public void barOpensTheOverlayHalfwayAndFullyAndClosesIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Done before any map view is created here, so the views find the configured map and the
		// storage for the tile caches.
		MapTestSupport.init(activity);
		RelativeLayout container = new RelativeLayout(activity);
		LinearLayout frame = new LinearLayout(activity);
		container.addView(frame);
		activity.setContentView(container);
		OverlayController overlayController = new OverlayController(activity, frame, container);
		MapBarView bar = new MapBarView(activity);
		MapOverlay overlay = new MapOverlay(activity);
		MapBarController controller = new MapBarController(activity.getWindowManager(), bar, overlayController, overlay);
		// Collects the stops the controller forwards for a context dialog; the other listener
		// callbacks do nothing.
		final List<Odv> dialogs = new ArrayList<Odv>();
		controller.setListener(new MapBarController.MapBarStatusListener() {
			public void onMapMinimized(MapBarController c) {
			}

			public void onMapMaximized(MapBarController c) {
			}

			public void onTooltipClicked(MapBarController c, Odv odv) {
			}

			public void triggerMapOdvDialog(Odv odv) {
				dialogs.add(odv);
			}
		});

		controller.openMapHalfway();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MapBarView.MapStatus.HALF, controller.getMapStatus());
		// Half open hides the bar and puts the overlay first in the overlay controller's view
		// stack.
		assertEquals(View.GONE, bar.getVisibility());
		assertSame(overlay, overlayController.getViewStack().get(0));
		controller.openMapFully();
		assertEquals(MapBarView.MapStatus.FULL, controller.getMapStatus());
		// Once fully open, the overlay's own bar no longer shows the maximise icon.
		assertEquals(View.GONE, overlay.getMapBar().getMaxIcon().getVisibility());

		// a long press on a point of the osmdroid map reaches the bar's context dialog
		MapView osm = overlay.getOsmDroidMapView();
		// Until it is laid out the map view has no size; at 480 x 480 its centre, where the stop
		// is placed, is at screen 240, 240.
		osm.layout(0, 0, 480, 480);
		Odv stop = new Odv();
		stop.setAsStop("Main Station", "1");
		stop.setCoords(osm.getMapCenterOdv().getCoordX(), osm.getMapCenterOdv().getCoordY());
		osm.addPoint(stop, 1);
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN near the stop, with no ACTION_UP, so the touch counts as held.
		osm.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 235, 0));
		// Advancing the looper clock by a second lets the long-press delay run out and the dialog
		// callback fire.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, dialogs.size());
		assertSame(stop, dialogs.get(0));

		// Closing also runs through the looper, so the clock is advanced before the status and the
		// overlay controller are checked.
		controller.closeMap();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(MapBarView.MapStatus.CLOSED, controller.getMapStatus());
		assertFalse(overlayController.isShowing());
	}
}
