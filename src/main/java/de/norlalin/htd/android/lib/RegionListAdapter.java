/*
 * Draws the rows of a region list for entries and groups, reusing row views through a
 * RegionViewHolder kept as each view's tag. The active region id is read once from the HTD
 * preferences when the adapter is built, so a new adapter is needed before a changed active region
 * shows. Entry rows mark the active region with their own icon and text style, and they show an
 * info button when the entry has extra text. Group rows show an arrow instead.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;

import java.util.List;

public class RegionListAdapter extends ArrayAdapter
{
	private final String tag = "RegionsauswahlListImpl";
	/**
	 * -1 when no region is stored, so it matches no entry whose id is 0 or more.
	 */
	int activeRegionId;
	/**
	 * ItemInfoClickListener also reads this to build its dialog.
	 */
	Context context;

	public RegionListAdapter(Context context, List items, int resource)
	{
		super(context, resource, items);
		this.context = context;

		SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		activeRegionId = prefs.getInt("ACTIVE_KVP", -1);	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;

		final RegionViewHolder regionhHolder;
		// The first call for a row inflates it and caches its child views in a holder; later calls
		// reuse convertView and the holder from its tag.
		if (convertView == null)
		{
			regionhHolder = new RegionViewHolder(this);

			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.regions_row, null);

			regionhHolder.titleView = (TextView) view.findViewById(R.id.txt_title);
			regionhHolder.userImage = (ImageView) view.findViewById(R.id.img_user);
			regionhHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
			regionhHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			regionhHolder.arrow.setVisibility(View.GONE);

			regionhHolder.infoButton = (ImageButton) view.findViewById(R.id.info_btn);
			regionhHolder.infoButton.setVisibility(View.GONE);

			view.setTag(regionhHolder);
		}
		else
		{
			view = convertView;
			regionhHolder = (RegionViewHolder) convertView.getTag();

			// A recycled view may still carry the drawable, arrow or info button of the row it
			// showed before, so they are reset before the current item is applied.
			regionhHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			regionhHolder.arrow.setVisibility(View.GONE);
			regionhHolder.infoButton.setVisibility(View.GONE);
		}

		Object current = getItem(position);
		if (current instanceof TicketEntry)
		{
			final TicketEntry entry = (TicketEntry) current;
			regionhHolder.titleView.setText(entry.getTitle());

			regionhHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			regionhHolder.arrow.setVisibility(View.GONE);
			regionhHolder.infoButton.setVisibility(View.GONE);

			try
			{
				// getCount() serves as the entry's region id. Only ids of 0 or more get the active
				// or inactive styling: with activeRegionId 3, an entry with id 3 gets
				// ic_region_ext and itemSelectedText, and one with id 5 gets ic_region_no and
				// itemText.
				int keyID = entry.getCount();

				if (keyID >= 0)
				{
					if (activeRegionId==keyID)
					{
						regionhHolder.userImage.setImageResource(R.drawable.ic_region_ext);
						regionhHolder.titleView.setTextAppearance(getContext(), R.style.itemSelectedText);
					}
					else
					{
						regionhHolder.titleView.setTextAppearance(getContext(), R.style.itemText);
						regionhHolder.userImage.setImageResource(R.drawable.ic_region_no);
					}
				}

				// Only entries with non-empty extra text get the info button; tapping it shows
				// that text in a dialog.
				if (entry != null && entry.getExtra() != null && !entry.getExtra().isEmpty())
				{
					regionhHolder.infoButton.setVisibility(View.VISIBLE);
					// A new listener is bound on every call, so a recycled button always opens the
					// text of the entry now shown.
					regionhHolder.infoButton.setOnClickListener(new ItemInfoClickListener(this,entry));
				}
				else
					regionhHolder.infoButton.setVisibility(View.GONE);

			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (current instanceof TicketGroup)
		{
			TicketGroup listEntry = (TicketGroup) current;
			regionhHolder.titleView.setText(listEntry.getGroupName());

			// Groups always use the inactive icon, whatever the active region is.
			regionhHolder.userImage.setImageResource(R.drawable.ic_region_no);

			if (regionhHolder.infoButton.getVisibility() == View.GONE)
				regionhHolder.arrow.setVisibility(View.VISIBLE);
			else
				regionhHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);

		}

		return view;
	}

}
