/*
 * Map toolbar view that inflates its layout and wires optional buttons to a ToolbarActionListener.
 * The buttons are for current position, map type, POI selection and a handle that collapses the
 * toolbar container. Buttons that are missing from the layout are skipped. The POI button appears
 * only once setPoiCategories supplies a non-empty list, and it opens a selection dialog that
 * reports back through onOdvTypeSelectionChanged. That callback turns the visible categories into
 * a colon-joined drawing-class string for the listener and saves the indices of hidden categories
 * as an app preference.
 */
package com.ixvatro.common.map.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.dialog.POICategorySelectionDialog;

import java.util.List;
import java.util.TreeSet;

public class MapToolbar extends FrameLayout implements POICategorySelectionDialog.OdvTypeSelectionChangedListener {

	public interface ToolbarActionListener {
        /**
         * Returns the checked state the toggle button should show after the click.
         */
        public boolean onMapToolbarCurrentPositionClicked(boolean checked);
		void onMapToolbarMapTypeClicked();
        void onMapToolbarPoiDrawingClassesChanged(String drawingClasses, boolean showRBLinesHidPoints);
	}
	
	/**
	 * Compared against a category's drawing classes joined with trailing colons, so only a
	 * category whose classes are exactly ["22"] matches.
	 */
	private static final String DRAWCLASS_STOP = "22:";
	
	private ToolbarActionListener listener = null;

    private List<POICategory> poiCategories = null;
    private ImageButton mapToolbarHandle;

    /**
     * Starts true, so the first handle click hides the container.
     */
    boolean isOpen = true;
	
	public ToolbarActionListener getListener() {
		return listener;
	}
	public void setListener(ToolbarActionListener listener) {
		this.listener = listener;
	}

    public List<POICategory> getPoiCategories() {
        return poiCategories;
    }

    public MapToolbar(Context context) {
		super(context);
        init(R.layout.map_toolbar);
       }

    public MapToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.map_toolbar);
    }

    public MapToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.map_toolbar);
    }

    protected void init(int layoutID) {
        // Clearing first keeps a repeated init from stacking a second inflated layout.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        // Current Position Toggle Button
        View rotationButton = findViewById(R.id.map_toolbar_rotation_button);
        if (rotationButton != null) {
            if (rotationButton instanceof ToggleButton) {
                rotationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton)v;
                        if (listener != null) {
                            // The listener's answer overrides the toggle. A click that checks the
                            // button stays unchecked if the listener returns false. With no
                            // listener, the button keeps the state the click gave it.
                            boolean setState = listener.onMapToolbarCurrentPositionClicked(tb.isChecked());
                            tb.setChecked(setState);
                        }
                    }
                });
            } else if (rotationButton instanceof ImageButton){
                rotationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The plain image button always reports true, and its return value is
                            // ignored.
                            listener.onMapToolbarCurrentPositionClicked(true);
                        }
                    }
                });
            }
        }

        // Show Map Type Button - Ensure we have MapTypes set in config... Else hide button...
        int resID = getResources().getIdentifier("map_toolbar_map_type_button", "id", getContext().getPackageName());
        // getIdentifier returns 0 when no such id exists, so this button is optional in the
        // layout.
        if (resID > 0 ) {
            ImageButton mapTypeButton = (ImageButton) findViewById(resID);
            if (mapTypeButton != null) {
                // The button is shown only when Map_MapTypes has a length above 1; otherwise it is
                // hidden.
                if (AppConfig.getInstance().Map_MapTypes != null && AppConfig.getInstance().Map_MapTypes.length() > 1) {
                    mapTypeButton.setVisibility(VISIBLE);
                    mapTypeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onMapToolbarMapTypeClicked();
                            }
                        }
                    });
                } else {
                    mapTypeButton.setVisibility(GONE);
                }
            }
        }
		
		// Select POIs Button
        initPoiCategories();

        resID = getResources().getIdentifier("map_toolbar_handle", "id", getContext().getPackageName());
        if (resID > 0 ) {
            // The handle is optional; without it, toggleMapControlsVisibility is never reached.
            mapToolbarHandle = (ImageButton) findViewById(resID);
            if (mapToolbarHandle != null) {

                mapToolbarHandle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMapControlsVisibility();
                    }
                });
            }

        }

    }
	
	/**
	 * Safe to call again: visibility is recomputed, and setOnClickListener replaces any earlier
	 * handler. The dialog reads the current poiCategories field when clicked.
	 */
	protected void initPoiCategories() {
        int resID = getResources().getIdentifier("map_toolbar_select_pois", "id", getContext().getPackageName());
        if (resID > 0 ) {
            ImageButton selectPoisButton = (ImageButton) findViewById(resID);
            if (selectPoisButton != null) {
                if (poiCategories != null && poiCategories.size() > 0) {
                    selectPoisButton.setVisibility(VISIBLE);
                    selectPoisButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            POICategorySelectionDialog dlg = new POICategorySelectionDialog(getContext(), MapToolbar.this, poiCategories);
                            dlg.show();
                        }
                    });
                } else {
                    selectPoisButton.setVisibility(GONE);
                }
            }
        }
	}

    @Override
    public void onOdvTypeSelectionChanged() {
        // Without a listener, nothing is computed and no preference is written.
        if (listener != null) {
            StringBuilder profileString = new StringBuilder();
            boolean showRBLinesHidPoints = true;
            TreeSet<String> drawingClasses = new TreeSet<String>();
                // what's removed from the TreeSet will be NOT displayed
            String globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
            // POIHierarchies is the fallback only when POIDrawClasses is null. If both are null,
            // the set stays empty and the listener receives "".
            if (globalDrawingClasses == null) globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIHierarchies;
            if (globalDrawingClasses != null) {
                // Duplicate classes collapse in the TreeSet, and the output is in string order,
                // not config order.
                for (String part : globalDrawingClasses.split(":")) {
                    drawingClasses.add(part);
                }
            }
            if (poiCategories != null) {
                for (POICategory poiCategory : poiCategories) {
                    StringBuilder sb = new StringBuilder();
                    for(String drawingClass : poiCategory.getDrawingClasses()) {
                        sb.append(drawingClass).append(":");
                    }

                    // If several categories match, the last one in the list decides the flag.
                    if (sb.toString().equals(DRAWCLASS_STOP)) {
                        showRBLinesHidPoints = poiCategory.isVisible();
                    }

                    if(!poiCategory.isVisible()) {
                        // Example: global "5:22:100" with category index 3 holding ["22"] hidden.
                        // The set becomes {100, 5}, the listener gets "100:5:" with false, and "3"
                        // is saved.
                        drawingClasses.removeAll( poiCategory.getDrawingClasses() );
                        profileString.append(poiCategory.getIndex()).append(" ");
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            for (String drawingClass : drawingClasses) {
                sb.append(drawingClass).append(":");
            }
            // The string ends with a colon; an empty set gives "".
            listener.onMapToolbarPoiDrawingClassesChanged(sb.toString(), showRBLinesHidPoints);

            // Hidden indices are saved space-separated and trimmed, for example "3 7".
            ProfileManager.getInstance().setAppPreference("Map.POICategoriesSelection.HiddenCategories", profileString.toString().trim());
        }

    }

    public void setPoiCategories(List<POICategory> poiCategories) {
		this.poiCategories = poiCategories;
		// Re-runs the POI button setup so its visibility matches the new list.
		initPoiCategories();
	}

    private void toggleMapControlsVisibility() {

        // Assumes the layout defines map_toolbar_container.
        LinearLayout container = (LinearLayout)findViewById(R.id.map_toolbar_container);

        if (isOpen) {
            container.setVisibility(GONE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_out_normal);
        } else {
            container.setVisibility(VISIBLE);
            mapToolbarHandle.setImageResource(R.drawable.map_toolbar_button_handle_in_normal);
        }

        // Flips isOpen so the next click does the opposite.
        isOpen = !isOpen ? true : false;
    }

}
