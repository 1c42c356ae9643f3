/*
 * Runs the delayed search posted by afterTextChanged: text of three or more characters queries the
 * server, and shorter text during a search restores the local list.
 */
package de.norlalin.htd.android.lib;

class SearchRunnable implements Runnable
{
	final RegionSelectFragment parent;
	final String query;

	SearchRunnable(RegionSelectFragment regionselectfragment, String s)
	{
		parent = regionselectfragment;
		query = s;
	}

	@Override
	public void run()
	{
		if (query.length() > 2)
			parent.requestList(query);
		else
		if (query.length() < 3 && parent.fetching)
		{
			parent.refreshList(query);
			parent.fetching = false;
		}
	}
}
