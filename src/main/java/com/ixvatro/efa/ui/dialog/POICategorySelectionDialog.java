/*
 * Shows a dialog that lists the given POI categories with checkbox icons and lets the user toggle
 * each one's visibility. Rows are added in list order, so the click index maps straight back to
 * poiCategories. A tap changes the row's icon, flips the visible flag on the shared POICategory
 * object itself, and then notifies the optional listener. Callers see the new selection through
 * the objects they passed in, not through a return value.
 */
package com.ixvatro.efa.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class POICategorySelectionDialog {
	private Context context;
	private OdvTypeSelectionChangedListener listener;
	private List<POICategory> poiCategories;
	private List<TextView> listTextViews = new ArrayList<TextView>();

	public interface OdvTypeSelectionChangedListener {
		public void onOdvTypeSelectionChanged();
	}

	public POICategorySelectionDialog(Context context,
			OdvTypeSelectionChangedListener listener,
			List<POICategory> poiCategories) {
		this.context = context;
		this.listener = listener;
		this.poiCategories = poiCategories;
	}

	public void show() {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
				context);
		builder.setTitle(I18n.get("Map.OdvTypeDialog.Title"));
		
		// The subtitle is looked up by name at runtime. getIdentifier returns 0 when no such
		// string exists, and then no subtitle is set.
		int resId = context.getResources().getIdentifier(
				"poi_selection_subtitle", "string", context.getPackageName());
		if (resId > 0) {
			builder.setSubTitle(resId);
		}
		builder.setTitleDrawable(R.drawable.poi_selection_title);

		for (int i=0;i<poiCategories.size();i++) {
			POICategory poiCategory = poiCategories.get(i);
			TextView textView = new TextView(context);
			textView.setText(poiCategory.getName());
			// The icon resource name comes from the category name, so "Parking" looks up
			// "poi_parking".
			Drawable d = new BitmapDrawable(ImageHelper.getBitmap(context, "poi_"+poiCategory.getName().toLowerCase()));
			if (d == null) {
				MDVLogger.e("POICategorySelectionDialog", "Warning icon is null, shouldn't be, for index " + i);
			}
			else {
				textView.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
			}
			
			// The starting icon shows the category's current visibility.
			if (poiCategory.isVisible()) {
				builder.addListItem(textView, R.drawable.check_box_on, true, true);
			}
			else {
				builder.addListItem(textView, R.drawable.check_box_off, true, true);
			}
			
			
			listTextViews.add(textView);
		}
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomDialogDesigner ccd = (CustomDialogDesigner)dialog;
				
				// which is the row index, and it equals the list index because rows were added in
				// list order.
				POICategory poiCategory = poiCategories.get(which);
				// The icon is picked from the state before the toggle below, so it ends up showing
				// the new state.
				if (poiCategory.isVisible()) {
					ccd.updateListItem(which, R.drawable.check_box_off);
				}
				else  {
					ccd.updateListItem(which, R.drawable.check_box_on);
				}
					
				poiCategory.setVisible(!poiCategory.isVisible());
				
				// The qualified form is needed because the local click listener named listener
				// hides the field.
				if (POICategorySelectionDialog.this.listener!=null) {
					POICategorySelectionDialog.this.listener.onOdvTypeSelectionChanged();
				}
			}
		};
		
		builder.setOnClickListener(listener);
		builder.create().show();
	}
}
