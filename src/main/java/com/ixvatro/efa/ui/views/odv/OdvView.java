/*
 * Inflates the given layout into itself and binds an Odv to the name, place and star views looked
 * up by id, so the layout must contain odv_name, odv_place and odv_favorite. setOdv decides which
 * of them are visible; the star tap and the long press are forwarded to the ToggleFavoriteListener
 * and are ignored while none is set.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

/**
 * A row showing a place (name and town). For a FavoriteOdv a star shows whether it is pinned;
 * tapping the star toggles it through the ToggleFavoriteListener.
 */
public class OdvView extends LinearLayout {

	public interface ToggleFavoriteListener {
		void onLongPressed(OdvView source);

		/**
		 * @param isFavorite the state before the toggle
		 */
		void onStateToggled(OdvView source, boolean isFavorite);
	}

	private final TextView name;
	private final TextView place;
	private final ImageView favorite;
	private Odv odv;
	private ToggleFavoriteListener toggleFavoriteListener;

	public OdvView(Context context, int layoutRes) {
		super(context);
		LayoutInflater.from(context).inflate(layoutRes, this, true);
		name = (TextView) findViewById(R.id.odv_name);
		place = (TextView) findViewById(R.id.odv_place);
		favorite = (ImageView) findViewById(R.id.odv_favorite);
		favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a FavoriteOdv can be toggled; its pinned state is passed as it is before
				// the toggle, and this view does not swap the star image itself, so the old image
				// stays until setOdv runs again.
				if (toggleFavoriteListener != null && odv instanceof FavoriteOdv)
					toggleFavoriteListener.onStateToggled(OdvView.this, ((FavoriteOdv) odv).isPinned());
			}
		});
	}

	public Odv getOdv() {
		return odv;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
		name.setText(odv.getName());
		String placeName = odv.getPlaceName();
		place.setText(placeName);
		// A missing or empty town hides its line, leaving the name alone in the row.
		place.setVisibility(placeName == null || placeName.length() == 0 ? GONE : VISIBLE);
		if (odv instanceof FavoriteOdv) {
			favorite.setVisibility(VISIBLE);
			favorite.setImageResource(((FavoriteOdv) odv).isPinned() ? R.drawable.star_filled : R.drawable.star_empty);
		} else {
			favorite.setVisibility(GONE);
		}
	}

	public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	@Override
	public boolean performLongClick() {
		if (toggleFavoriteListener != null)
			toggleFavoriteListener.onLongPressed(this);
		// The listener is told first; the normal long-click handling still runs and its result is
		// returned.
		return super.performLongClick();
	}
}
