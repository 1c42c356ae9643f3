/*
 * Closes the dialog by cancelling it when its button is pressed; the item info dialog uses it for
 * its OK button.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	final ItemInfoClickListener parent;

	CancelDialogClickListener(ItemInfoClickListener iteminfoclicklistener)
	{
		this.parent = iteminfoclicklistener;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.cancel();
	}
}
