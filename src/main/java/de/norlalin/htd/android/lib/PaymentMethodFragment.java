package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This Fragments provides a list of available payment methods.
 * <p>
 * The actual payment selection is via {@link android.widget.AdapterView.OnItemClickListener}
 * <ul>
 * <li>position 0  Mobile payment (not yet implemented)</li>
 * <li>position 1  Credit card payment</li>
 * </ul>
 */
public class PaymentMethodFragment extends BaseFragment implements AdapterView.OnItemClickListener{
  /**
   * @return the name of this screen.
   */
  @Override
  protected String getLogTag() {
    return "DirektKaufAuswahl";
  }

  /**
   * Create a list of supported payment methods.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View ret = inflater.inflate(R.layout.frag_list, container, false);

    // Row order is fixed: onItemClick reads position 0 as mobile payment and 1 as credit card.
    List<HashMap<String, Object>> menuItems = new ArrayList();
    // create an entry for mobile payment
    HashMap<String, Object> item = new HashMap<String, Object>();
    item.put("icon", R.drawable.ic_eintrag);
    item.put("title", getResources().getString(R.string.pay_mobile));
    menuItems.add(item);
    // add another entry for credit card payment
    item = new HashMap<>();
    item.put("icon", R.drawable.ic_eintrag);
    item.put("title", getResources().getString(R.string.pay_credicard_3d));
    menuItems.add(item);

    // finally create the list
    ListView listView = (ListView)ret.findViewById(R.id.main_listview);
    // Both title and icon are bound, unlike the text-only menu rows.
    SimpleAdapter adapter = new SimpleAdapter(getActivity(),menuItems,R.layout.menu_row,new String[] {"title","icon"},new int[] {R.id.txt_title,R.id.img_user});
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    return ret;
  }

  /**
   * handle selection in this list via {@link android.widget.AdapterView.OnItemClickListener}
   */
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Positions are hard-coded, so reordering the rows in onCreateView means updating these cases
    // too.
    switch (position) {
      case 0:
        // not yet implemented
        Toast.makeText(getActivity(),"not yet implemented",Toast.LENGTH_LONG).show();
        break;
      case     1:
        // select payment via credit card
        ((HTDActivity)getActivity()).navigateTo(R.string.pay_credicard_3d);
        break;

    }

  }
}
