package com.ixvatro.MdvCompanion.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Westend -> Nordfriedhof (U1, then tram 17) as the trip's map and navigation draw its means of transport. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSaxXml.class, TripPagesTest.ShadowMapSurface.class }, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripColoursAndIconsTest extends PageTestBase {

    /** Plans the trip for tomorrow (not a past trip for navigation) and opens the first result's details and map. */
    private MapSurfaceView planAndOpenDetails() throws InterruptedException {
        GlobalDataManager data = GlobalDataManager.getInstance();
        Odv origin = new Odv(), destination = new Odv();
        origin.setAsStop("Westend", "1005");
        destination.setAsStop("Nordfriedhof", "1003");
        data.saveGlobalValue("Origin", origin);
        data.saveGlobalValue("Destination", destination);
        data.saveGlobalValue("DateTime", EfaStandIn.today(7, 55) + 86400000L);
        data.removeGlobalValue("Trips");
        open("Sidebar.Trips");
        for (int i = 0; i < 200 && data.getGlobalValue("Trips") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        ((LinearLayout) activity.findViewById(R.id.content_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        for (int i = 0; i < 200 && map.getMapConfiguration() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page zooms the map to the trip
        return map;
    }

    /** How many pixels of this colour the bitmap has. */
    private static int count(Bitmap shot, int colour) {
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getPixel(x, y) == colour) n++;
            }
        }
        return n;
    }

    @Test
    public void theTripMapDrawsTheU1AndTheTramInTheirOwnColours() throws InterruptedException {
        MapSurfaceView map = planAndOpenDetails();
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (RotatableLayer layer : map.getLayers()) layer.drawLayer(canvas);
        int subway = activity.getResources().getColor(R.color.mot2), tram = activity.getResources().getColor(R.color.mot4);
        assertTrue(subway != tram && count(shot, subway) > 100 && count(shot, tram) > 100); // each leg's line
    }

    @Test
    public void navigationsHeaderShowsTheMeansOfTransportsIcon() throws InterruptedException {
        HERMESService service = Robolectric.buildService(HERMESService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HERMESService.class), service.onBind(new Intent()));
        planAndOpenDetails();
        shadowOf(activity).clickMenuItem(R.id.menu_start_navigation);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup step = activity.findViewById(R.id.current_trip_event);
        for (int i = 0; i < 200 && step.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View icon = activity.findViewById(R.id.event_header).findViewById(R.id.event_icon);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        assertTrue(icon.isShown() && icon.getHeight() > 0 && at[1] + icon.getHeight() <= root.getHeight());
        // the U1's icon is drawn: its centre differs from the header's background beside it
        int centre = shot.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
        assertTrue(Color.alpha(centre) == 255 && centre != shot.getPixel(root.getWidth() - 1, at[1] + icon.getHeight() / 2));
    }
}
