/*
 * Forwards a tap on a context menu row that was built from resource ids to the owning dialog's
 * contextMenuListener, passing the row index and that row's id.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

final class ContextMenuIdClickListener implements AdapterView.OnItemClickListener
{

	final int[] itemIds;
	final HtdDialog dialog;

	ContextMenuIdClickListener(HtdDialog dialog, int[] itemIds)
	{
		this.dialog = dialog;
		this.itemIds = itemIds;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		dialog.contextMenuListener.onDialogResult(dialog, position, itemIds[position], null);
	}

}
