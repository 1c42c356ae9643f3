/*
 * Binds TicketProduct favorites to list rows and reuses row views through a ViewHolder kept in
 * each view's tag. Each row looks up its tariff record to append the tariff name to the title. The
 * favorite's name is split on '#' into title and subtitle. The favorite's type picks the icon and
 * decides whether the three-line layout or the single large text is shown.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter {

	Context context;
	int activeKvp;

	public FavoritesAdapter(Context context,
			List objects, int resource) {

		super(context, resource, objects);

		this.context = context;
		// Read with a default of -1, but getView does not use it.
		this.activeKvp = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder = null;

		// A new row is inflated and its views looked up only when there is no recycled view.
		// Otherwise the cached holder is reused.
		if (convertView == null) {

			holder = new ViewHolder(this);
			final LayoutInflater mInflater = LayoutInflater.from(context);

			convertView = mInflater.inflate(R.layout.favoriten_listitem, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.text1);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.text1a);
			holder.detailView = (TextView) convertView.findViewById(R.id.text2);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.largeTextView = (TextView) convertView.findViewById(R.id.text_large);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TicketProduct tproduct = (TicketProduct) getItem(position);

		// This database lookup runs every time a row is bound.
		KvpRecord kvp = TicketDatabaseHelper.getInstance(getContext()).getTarif(
				tproduct.getIdKvp());

		// For example, "Day#Zone A" gives the title "Day" and the subtitle "Zone A". A name
		// without '#' leaves the subtitle empty.
		String[] name = tproduct.getName().split("#");
		String title = name[0];

		holder.titleView.setText(name[0] + " - " + kvp.getName());
		holder.subtitleView.setText(name.length > 1 ? name[1] : "");
		// For example, the description "a#b" is shown as "a, b".
		holder.detailView.setText(tproduct.getDescription().replaceAll("#", ", "));
		holder.largeTextView.setText(title);

		// Types 1 and 2 show the three text lines and type 4 shows only the large title. Any other
		// type keeps the visibility left over from a recycled row.
		switch (tproduct.getType()) {
			case 1:
				holder.icon.setImageResource(R.drawable.ic_ticket_new);
				holder.titleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.detailView.setVisibility(View.VISIBLE);
				holder.largeTextView.setVisibility(View.GONE);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.ic_verbindungen);
				holder.titleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.detailView.setVisibility(View.VISIBLE);
				holder.largeTextView.setVisibility(View.GONE);
				break;

			case 4:
				holder.icon.setImageResource(R.drawable.ic_haltestelle);
				holder.titleView.setVisibility(View.GONE);
				holder.subtitleView.setVisibility(View.GONE);
				holder.detailView.setVisibility(View.GONE);
				holder.largeTextView.setVisibility(View.VISIBLE);
				break;

		}

		return convertView;
	}

}
