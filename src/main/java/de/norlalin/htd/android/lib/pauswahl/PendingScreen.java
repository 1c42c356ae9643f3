/*
 * Adds nothing to PriceLevelSelectFragment and inherits all of its behaviour.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

public class PendingScreen extends PriceLevelSelectFragment implements AdapterView.OnItemClickListener {

}
