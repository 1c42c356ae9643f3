/*
 * Keeps the full list as strings and lets the adapter show only the items that contain the search
 * box text, ignoring case. The filter reruns after each edit and after setData. A click reports
 * the item and its index in the full list, not in the filtered one.
 */
package com.ixvatro.common.ui.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings with a search box above it that filters the list.
 */
public class SearchableListView extends LinearLayout {

	public interface SearchableListViewListener {
		void onListItemClicked(String item, int index);
	}

	private final EditText searchBox;
	private final ArrayAdapter<String> adapter;
	/**
	 * All items as strings, in setData order; the adapter holds the filtered subset.
	 */
	private final List<String> data = new ArrayList<String>();
	private SearchableListViewListener listener;

	public SearchableListView(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		searchBox = new EditText(activity);
		searchBox.setSingleLine(true);
		addView(searchBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(activity);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// indexOf finds the first equal string, so duplicates report the first index: with
				// data "A", "B", "A" and the term "a", a click on the second shown "A" gives 0.
				String item = adapter.getItem(position);
				if (listener != null)
					listener.onListItemClicked(item, data.indexOf(item));
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filter();
			}
		});
	}

	/**
	 * @param data the list items; each is shown by its toString()
	 */
	public void setData(List<?> data) {
		this.data.clear();
		for (Object o : data)
			this.data.add(String.valueOf(o));
		filter();
	}

	public void setListener(SearchableListViewListener listener) {
		this.listener = listener;
	}

	public void hideSearchBox() {
		searchBox.setVisibility(GONE);
	}

	private void filter() {
		// The term is trimmed and lower-cased, so a blank box shows every item; with "ba", "Bahn"
		// and "Sbahn" stay and "Bus" goes.
		String term = searchBox.getText().toString().trim().toLowerCase();
		adapter.clear();
		for (String item : data) {
			if (item.toLowerCase().contains(term))
				adapter.add(item);
		}
	}
}
