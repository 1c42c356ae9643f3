/*
 * Looks up per-line icon settings in the app configuration's CustomLineIcons list and builds
 * CustomLineIconView badges from them. Matching compares the line name ignoring case, and the
 * first matching entry in list order wins.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;

import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

public class CustomLineIconHelper
{
	public static CustomLineIconView getCustomLineIcon(Line line, Context aContext)
	{
		CustomLineIconView customLineIconView = new CustomLineIconView(aContext);

		// Uses the line's name as the lookup key, so it behaves like the String overload.
		customLineIconView.setIconInformation(getCustomLineIconInformation(line.getName()));

		return customLineIconView;
	}

	public static CustomLineIconView getCustomLineIcon(String line, Context aContext)
	{
		CustomLineIconView customLineIconView = new CustomLineIconView(aContext);

		customLineIconView.setIconInformation(getCustomLineIconInformation(line));

		return customLineIconView;
	}

	/**
	 * Returns null when no configured entry matches; a lookup for "s1" finds an entry named "S1",
	 * but "S 1" finds nothing.
	 */
	public static CustomLineIconInformation getCustomLineIconInformation(String lineName)
	{
		CustomLineIconInformation lineIconReturned = null;

		for(CustomLineIconInformation lineIcon : AppConfig.getInstance().CustomLineIcons)
		{
			if(lineIcon.lineName.equalsIgnoreCase(lineName))
			{
				lineIconReturned = lineIcon;
				break;
			}
		}

		return lineIconReturned;
	}

	public static boolean hasCustomLineIconInformation(String lineName)
	{
		boolean hasCustomLineIconInformation = false;

		for(CustomLineIconInformation lineIcon : AppConfig.getInstance().CustomLineIcons)
		{
			if(lineIcon.lineName.equalsIgnoreCase(lineName))
			{
				hasCustomLineIconInformation = true;
				break;
			}
		}

		return hasCustomLineIconInformation;
	}
}
