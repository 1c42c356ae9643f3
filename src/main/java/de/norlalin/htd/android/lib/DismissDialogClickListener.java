/*
 * Dismisses the dialog when its button is pressed; the region fragment passes it to HtdDialog when
 * a search finds no regions.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener
{
	final RegionSelectFragment parent;

	DismissDialogClickListener(RegionSelectFragment regionselectfragment)
	{
		parent = regionselectfragment;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.dismiss();
	}
}
