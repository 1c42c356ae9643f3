/*
 * Dismisses the dialog on any button click and does nothing else.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class FavoritesDismissListener implements DialogInterface.OnClickListener {
    final de.norlalin.htd.android.lib.FavoritesFragment outer;

    FavoritesDismissListener(de.norlalin.htd.android.lib.FavoritesFragment outer) {
        this.outer = outer;

    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        dialog.dismiss();

    }
}
