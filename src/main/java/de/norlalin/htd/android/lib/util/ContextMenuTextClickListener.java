/*
 * Forwards a tap on a context menu row that was built from plain strings to the dialog's
 * contextMenuListener. The row index is passed as both position and id, and the row's text goes
 * along with it.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

final class ContextMenuTextClickListener implements AdapterView.OnItemClickListener
{

	final String[] itemTexts;
	final HtdDialog dialog;

	ContextMenuTextClickListener(HtdDialog dialog, String[] itemTexts)
	{
		this.dialog = dialog;
		this.itemTexts = itemTexts;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		dialog.contextMenuListener.onDialogResult(dialog, position, position, itemTexts[position]);
	}

}
