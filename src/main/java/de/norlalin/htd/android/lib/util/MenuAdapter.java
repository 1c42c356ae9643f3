/*
 * List adapter that shows one string per row in the menu_row layout, with a title and a hidden
 * icon. allItems keeps the list given to the constructor, while getCount, getItem and getView read
 * items, so whatever is assigned to items decides what the list shows. getFilter hands this
 * adapter to a MenuFilter.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;
import java.util.Locale;

public class MenuAdapter extends ArrayAdapter
{
	private final Context context;

	List items;
	final List allItems;
	
	Locale locale = Locale.getDefault();

	private final int rowLayoutId;
	
	public String getStringAt(int i) {
		return (String) items.get(i);
	}

	/**
	 * A null items list shows as an empty list instead of throwing.
	 */
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	public Filter getFilter() {
		return new MenuFilter(this);
	}

	public Object getItem(int i) {
		return getStringAt(i);
	}

	public MenuAdapter(Context context, List items, int rowLayoutId) {
		super(context, R.layout.menu_row, items);
		this.context = context;
		this.allItems = items;
		this.rowLayoutId = rowLayoutId;
		this.items = this.allItems;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Recycled rows carry their ViewHolder in the tag, so the child views are looked up only
		// when a row is first inflated.
		if (view == null) {

			viewHolder = new ViewHolder(this);

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.menu_row, null);
			viewHolder.title = (TextView) view.findViewById(R.id.txt_title);
			viewHolder.icon = (ImageView) view.findViewById(R.id.img_user);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		String data = getStringAt(position);

		viewHolder.title.setText(data);
		viewHolder.icon.setVisibility(View.GONE);

		return view;
	}
}
