package de.norlalin.htd.android.lib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/***
 * Adapter that can hide the first item in the drop-down list.
 */
class HiddenFirstItemAdapter extends ArrayAdapter {
  final ChangePersonalDataFragment fragment;
  final boolean hideFirst;

  HiddenFirstItemAdapter(ChangePersonalDataFragment fragment, Context context, int resource, String[] objects,
                         boolean hideFirst) {
    super(context, resource, objects);
    this.fragment = fragment;
    this.hideFirst = hideFirst;
  }

  /**
   * Position 0 gets a zero-height view with visibility GONE, which keeps the adapter positions
   * intact while hiding the entry from the drop-down.
   */
  @Override
  public View getDropDownView(int position, View convertView,
                              @NonNull ViewGroup parent) {
    View v;

    // when the list of items is displayed the first item is hidden
    if (hideFirst && position == 0) {
      TextView tv = new TextView(getContext());
      tv.setMaxHeight(0);
      tv.setVisibility(View.GONE);
      v = tv;
    } else {
      // for all the other items - keep rendering them the same way
      v = super.getDropDownView(position, null, parent);
    }

    parent.setVerticalScrollBarEnabled(false);
    return v;
  }

}
