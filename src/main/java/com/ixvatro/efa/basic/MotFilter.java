/*
 * Pairs a filter name and icon name with a list of integer means-of-transport codes. One
 * constructor wraps a single code in a new list, while the other keeps the caller's list as given.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

/**
 * Contains a list of MOTs (Means Of Transport) used for filtering
 */
public class MotFilter
{
	private String iconName = "";
	private ArrayList<Integer> mots;
	private String filterName = "";

	public MotFilter(String filterName, String iconName, int mot)
	{
		this.filterName = filterName;
		this.iconName = iconName;
		mots = new ArrayList<Integer>();
		mots.add(mot);
	}

	public MotFilter(String filterName, String iconName, ArrayList<Integer> mots)
	{
		this.filterName = filterName;
		this.iconName = iconName;
		// The list is stored by reference, not copied, so later changes by the caller also change
		// this filter's codes.
		this.mots = mots;
	}

	public String getIconName()
	{
		return iconName;
	}

	public void setIconName(String iconName)
	{
		this.iconName = iconName;
	}

	public String getFilterName()
	{
		return filterName;
	}

	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}

	public ArrayList<Integer> getMots()
	{
		return mots;
	}

	public void setMots(ArrayList<Integer> mots)
	{
		this.mots = mots;
	}
}
