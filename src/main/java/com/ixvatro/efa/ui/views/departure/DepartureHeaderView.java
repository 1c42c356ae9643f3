/*
 * A header row that inflates a layout with a label, a status icon and a CompassButton, and
 * forwards origin, target, bearing and distance to that button. setOrigin stores the departure
 * point and lets an optional customiser from AppConfig refresh the view. setDistance writes the
 * formatted distance and a spoken description onto the button. setHeader then builds this view's
 * content description from the label and the button, so the distance must be set first for it to
 * be included. setState swaps the status icon through a Handler.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.text.DecimalFormat;

public class DepartureHeaderView extends LinearLayout {
	private TextView label = null;
	private ImageView statusIcon;
	private CompassButton mapButton = null;
	/**
	 * Bound to the Looper of the thread that constructs the view, so setState's work runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private Odv departurePoint;
	/**
	 * Distance in metres as last passed to setDistance; a negative value blanks the button text.
	 */
	private int distance;
	private DepartureHeaderViewCustomiser customiser;

	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public int getDistance() {
		return distance;
	}

	public DepartureHeaderView(Context context) {
		super(context);

		init(R.layout.departure_list_header);
	}

	public CompassButton getMapButton() {
		return mapButton;
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}

	public Odv getTarget() {
		return mapButton != null ? mapButton.getTarget() : null;
	}

	private void init(int layoutID) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly to this
		// LinearLayout.
		inflater.inflate(layoutID, this);

		statusIcon = (ImageView) this.findViewById(R.id.status_image);
		label = (TextView) this.findViewById(R.id.departure_list_header_label);
		mapButton = (CompassButton) this.findViewById(R.id.departure_list_header_icon);
	}

	protected boolean isMinimized;

	public void setBearing(float bearing) {
		if (mapButton != null)
			mapButton.setBearing(bearing);
	}

	/**
	 * Expects metres. Miles are used when either the I18n unit equals "ft" exactly or the app unit
	 * equals "ft" ignoring case.
	 */
	public void setDistance(int dist) {
		this.distance = dist;
		if (dist < 0) {
			mapButton.setText("");
		} else {
			String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;
			if ((lengthUnit != null && lengthUnit.equals("ft")) || "ft".equalsIgnoreCase(AppConfig.getInstance().App_UnitOfLength)) {
				// convert e.g. 1600m to feet and miles.
				double miles = (dist * 3.2808399) / 5280.0;
				// Example: 1600 m gives 5249.34 ft, divided by 5280 is 0.994, shown as "0.99mi".
				// Anything under 0.01 mi, such as 10 m, is shown as "0.01mi".
				if (miles < 0.01)
					miles = 0.01;
				DecimalFormat df = new DecimalFormat("0.00");
				mapButton.setText("" + df.format(miles) + "mi");
				mapButton.setContentDescription("" + df.format(miles) + " miles");
			} else {
				// The template holds <distance> and <lengthunit> placeholders, which are filled
				// with the number and the localised unit.
				String text = I18n.get("CompassButtonDistanceTemplate");
				if (dist < 1000) {
					text = text.replace("<distance>", "" + dist);
					text = text.replace("<lengthunit>", I18n.get("Meters"));
					mapButton.setContentDescription("" + dist + " " + I18n.get("TalkBack.Meters"));
				} else {
					// Truncates, not rounds. 2450 m gives km 2 and dkm 4, shown as "2,4". 12450 m
					// gives "12" because one decimal is added only below 10 km.
					int km = dist / 1000;
					int dkm = (dist - km * 1000) / 100;
					String s = "" + km;
					if (km < 10)
						s += "," + dkm;
					text = text.replace("<distance>", s);
					text = text.replace("<lengthunit>", I18n.get("Kilometers"));
					mapButton.setContentDescription(s + " " + I18n.get("TalkBack.Kilometers"));
				}
				mapButton.setText(text);
			}
		}
	}

	public void setHeader(String text) {
		// The description built next reads the button's content description, which setDistance has
		// set.
		label.setText(text);
		createContentDescription();
		postInvalidate();
	}

	/**
	 * The same listener serves both the whole header and the map button.
	 */
	public void setListener(View.OnClickListener listener) {
		if (mapButton != null)
			mapButton.setOnClickListener(listener);

		this.setOnClickListener(listener);
	}

	public void setMapButton(CompassButton mapButton) {
		this.mapButton = mapButton;
	}

	public void setOrigin(Odv origin) {
		this.departurePoint = origin;

		// Re-read from AppConfig on every call. When it is null, no customisation runs.
		customiser = AppConfig.getInstance().DepartureHeaderView_Customizer;
		if (customiser != null) {
			customiser.setDepartureHeaderView(this);
			customiser.refreshView();
		}

		if (mapButton != null)
			mapButton.setCurrent(origin);
	}

	public void setState(final boolean isClosed) {
		// Posting lets callers on other threads change the icon; the change runs later on the
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isClosed) {
					statusIcon.setImageResource(R.drawable.minimized);
					postInvalidate();
				} else {
					statusIcon.setImageResource(R.drawable.maximized);
					postInvalidate();
				}

			}
		});
	}

	public void setStatusIcon(ImageView statusIcon) {
		this.statusIcon = statusIcon;
	}

	public void setTarget(Odv loc) {

		if (mapButton != null)
			mapButton.setTarget(loc);

	}

	/**
	 * Produces "label. button description. ". The button part is included only while the button is
	 * visible.
	 */
	private void createContentDescription() {
		StringBuilder sb = new StringBuilder();
		if (label != null) {
			sb.append(label.getText());
			sb.append(". ");
		}
		if (mapButton != null && mapButton.getVisibility() == View.VISIBLE) {
			sb.append(mapButton.getContentDescription());
			sb.append(". ");
		}
		setContentDescription(sb.toString());
	}


}
