package com.ixvatro.MdvCompanion.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.ixvatro.MdvCompanion.AppStartTest;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.util.GlobalDataManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** The page tests: the app started as the launcher starts it, against the stand-in server. */
public abstract class PageTestBase {

    protected Companion4Activity activity;

    @BeforeClass
    public static void server() {
        AppStartTest.startServer();
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    protected MdvFragment open(String labelKey) {
        return open(labelKey, null);
    }

    /** Opens the sidebar item of this label (and, when given, of this page class) as a user does. */
    protected MdvFragment open(String labelKey, Class<?> page) {
        ListView sidebar = activity.findViewById(R.id.left_sidebar);
        SidebarAdapter adapter = (SidebarAdapter) sidebar.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SidebarMenuItem && labelKey.equals(((SidebarMenuItem) adapter.getItem(i)).getLabelKey())
                    && (page == null || page.isInstance(((SidebarMenuItem) adapter.getItem(i)).getFragment()))) {
                sidebar.performItemClick(null, i, i);
                activity.sidebarToggle.onDrawerClosed(sidebar);
                ShadowLooper.idleMainLooper();
                return activity.getCurrentFragment();
            }
        }
        throw new AssertionError(labelKey);
    }

    /** Hands the app a GPS position, as the platform's location manager does. */
    protected static void feed(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        GlobalDataManager.getInstance().getFineListener().onLocationChanged(here);
    }

    /** The map's layers drawn on a picture of the map's size, as its drawing thread draws them. */
    protected static Bitmap drawn(MapSurfaceView map) {
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        for (RotatableLayer layer : map.getLayers()) layer.drawLayer(new Canvas(screen));
        return screen;
    }

    /** Taps the middle of the view where it lies on its window, as a finger does: whatever lies on top there gets the tap. */
    public static void tap(View v) {
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Taps the view's place x, y (from its top left) on its window, as a finger does. */
    protected static void tap(View v, float inX, float inY) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        float x = at[0] + inX, y = at[1] + inY;
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && x < window.getWidth() && y < window.getHeight());
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The texts of a view and its children, a line each. */
    public static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
