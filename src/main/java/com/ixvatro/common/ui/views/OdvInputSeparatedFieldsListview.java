/*
 * Lays out, top to bottom, two single-line edit fields, a search button and a result list. The
 * button hands the trimmed field texts to the listener under SEARCH_TERM_PLACE and
 * SEARCH_TERM_NAME, and a result click hands over its shown string and position. setData fills the
 * list; without a listener both clicks are ignored.
 */
package com.ixvatro.common.ui.views;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvatro.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search for a place: separate fields for the town ("place") and the name ("name"), a search
 * button, and the list of results.
 */
public class OdvInputSeparatedFieldsListview extends LinearLayout {

	public interface OdvInputListViewListener {
		void onOdvInputListItemClicked(View view, String item, int position);

		void onOdvInputSearchButtonClicked(View view, Map<String, String> searchTerms);
	}

	public static final String SEARCH_TERM_PLACE = "place";
	public static final String SEARCH_TERM_NAME = "name";

	private final EditText place;
	private final EditText name;
	private final ArrayAdapter<String> adapter;
	private OdvInputListViewListener listener;

	public OdvInputSeparatedFieldsListview(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		LinearLayout searchBox = new LinearLayout(activity);
		searchBox.setOrientation(VERTICAL);
		place = new EditText(activity);
		place.setSingleLine(true);
		place.setHint(R.string.odv_input_place);
		searchBox.addView(place);
		name = new EditText(activity);
		name.setSingleLine(true);
		name.setHint(R.string.odv_input_name);
		searchBox.addView(name);
		Button search = new Button(activity);
		search.setText(R.string.odv_input_search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null)
					return;
				// A new map is built on each click; both keys are always present, with an empty
				// string for a blank field.
				Map<String, String> terms = new HashMap<String, String>();
				terms.put(SEARCH_TERM_PLACE, place.getText().toString().trim());
				terms.put(SEARCH_TERM_NAME, name.getText().toString().trim());
				listener.onOdvInputSearchButtonClicked(OdvInputSeparatedFieldsListview.this, terms);
			}
		});
		searchBox.addView(search);
		addView(searchBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(activity);
		// The adapter starts on its own empty list, and setData replaces its content.
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item passed on is the adapter's string at the clicked position, not the
				// object given to setData.
				if (listener != null)
					listener.onOdvInputListItemClicked(view, adapter.getItem(position), position);
			}
		});
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * @param data the results; each is shown by its toString()
	 */
	public void setData(List<?> data) {
		// Earlier results are cleared first; each item becomes a string through String.valueOf, so
		// a null entry shows as "null".
		adapter.clear();
		for (Object o : data)
			adapter.add(String.valueOf(o));
	}

	public void setListener(OdvInputListViewListener listener) {
		this.listener = listener;
	}
}
