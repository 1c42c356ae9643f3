/*
 * A header bar inflated from a layout resource with two text tabs, an additional-menu tab and a
 * map tab, plus an open/close arrow icon. Tapping a tab paints it in the corporate primary color,
 * paints the other white, and then notifies the optional AdditionalInfoListener. Tapping the
 * header itself notifies that listener too. Callers can also set the highlight directly, reset
 * both tabs to white, swap the arrow image or hide the map tab.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;

public class AdditionalInformationHeader extends RelativeLayout
{
	/**
	 * Callbacks for the two tabs and the header; each is skipped while no listener is set.
	 */
	public interface AdditionalInfoListener
	{
		public void onAdditionalMenuClicked();

		public void onMapMenuClicked();

		public void onHeaderTouched();
	}

	private AdditionalInfoListener listener;
	private TextView additionalMenuText;
	private TextView mapText;
	private ImageView openCloseImg;
	private int unselectedColor = Color.WHITE;
	/**
	 * Field initializers run after the RelativeLayout constructor, so getResources() is available
	 * here and both colors are set before init() uses them.
	 */
	private int selectedColor = getResources().getColor(R.color.corporate_identity_primary_color);

	public AdditionalInformationHeader(Context context)
	{
		super(context);
		init(context);
	}

	public AdditionalInformationHeader(Context context, AttributeSet attrs)
	{

		super(context, attrs);
		init(context);
	}

	public AdditionalInformationHeader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.hermes_basic_additional_header, this, true);

		additionalMenuText = (TextView) findViewById(R.id.information_text);
		additionalMenuText.setTextColor(unselectedColor);
		// mapText is only looked up further down, but this handler reads it at click time, after
		// init() has finished.
		additionalMenuText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				additionalMenuText.setTextColor(selectedColor);
				mapText.setTextColor(unselectedColor);

				if(listener != null)
					listener.onAdditionalMenuClicked();
			}
		});

		openCloseImg = (ImageView) findViewById(R.id.openCloseIcon);

		mapText = (TextView) findViewById(R.id.map_text);
		mapText.setText(I18n.get("MapMap"));
		mapText.setTextColor(unselectedColor);
		mapText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mapText.setTextColor(selectedColor);
				additionalMenuText.setTextColor(unselectedColor);

				if(listener != null)
					listener.onMapMenuClicked();
			}
		});

		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// A header tap is forwarded and re-highlights the additional menu tab only when a
				// listener is set; without one the tap has no visible effect, and the map tab's
				// color is left as it was.
				if(listener != null) {
					listener.onHeaderTouched();
			    additionalMenuText.setTextColor(selectedColor);
				}
			}
		});
	}

	/**
	 * Null text is ignored, leaving the current label in place.
	 */
	public void setAdditionalMenuText(String text)
	{
		if(additionalMenuText != null && text != null)
			additionalMenuText.setText(text);
	}

	public void setMapText(String text)
	{
		if(mapText != null && text != null)
			mapText.setText(text);
	}

	public AdditionalInfoListener getListener()
	{
		return listener;
	}

	public void setListener(AdditionalInfoListener listener)
	{
		this.listener = listener;
	}

	public void resetSelections()
	{
		additionalMenuText.setTextColor(unselectedColor);
		mapText.setTextColor(unselectedColor);
	}

	public void setAdditionalTextSelected(boolean isSelected)
	{
		additionalMenuText.setTextColor(selectedColor);
		mapText.setTextColor(unselectedColor);
	}

	/**
	 * Highlights the map tab and turns the additional menu tab white.
	 */
	public void setMenuTextSelected(boolean isSelected)
	{
		additionalMenuText.setTextColor(unselectedColor);
		mapText.setTextColor(selectedColor);
	}

	public void setArrowImage(int resID) {
		openCloseImg.setImageResource(resID);
	}

	public void hideMapButton() {
		mapText.setVisibility(View.GONE);
	}
}
