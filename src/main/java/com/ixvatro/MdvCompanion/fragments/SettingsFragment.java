package com.ixvatro.MdvCompanion.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Arrays;

/**
 * The trip settings page (4.x): route type, maximum number of changes and real-time data. The
 * choices go into the current journey-planner preferences, which the trip pages show as changed
 * settings, and are kept when the page is left.
 */
public class SettingsFragment extends MdvFragment {

    public static final String TAB_TAG = "settings";

    public SettingsFragment() {
        super();
        sectionTag = TAB_TAG;
    }

    public SettingsFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            setLowerPage(getArguments().getBoolean("LowerPage", false));
        }
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        final String[] routeTypes = getResources().getStringArray(R.array.settings_route_type_values);
        Spinner routeType = new Spinner(getContext());
        routeType.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.settings_route_type_labels)));
        int selected = Arrays.asList(routeTypes).indexOf(prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType));
        routeType.setSelection(Math.max(selected, 0));
        routeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putString("routeType", routeTypes[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addRow(root, R.string.settings_route_type, routeType);

        final String[] changes = { "0", "1", "2", "3", "4", "5" };
        Spinner maxChanges = new Spinner(getContext());
        maxChanges.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, changes));
        maxChanges.setSelection(Math.max(Arrays.asList(changes).indexOf(prefs.getString("maxChanges", "5")), 0));
        maxChanges.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putString("maxChanges", changes[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addRow(root, R.string.settings_max_changes, maxChanges);

        Switch realtime = new Switch(getContext());
        realtime.setChecked(prefs.getInt("useRealtime", AppConfig.getInstance().Settings_DefaultUseRealtime ? 1 : 0) == 1);
        realtime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putInt("useRealtime", isChecked ? 1 : 0).apply();
            }
        });
        addRow(root, R.string.settings_use_realtime, realtime);
        return root;
    }

    private void addRow(LinearLayout root, int label, View input) {
        TextView text = new TextView(getContext());
        text.setText(label);
        root.addView(text);
        root.addView(input);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfileManager.getInstance().commitCurrentPreferences();
    }
}
