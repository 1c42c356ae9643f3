/*
 * Lets the user choose how many of each enabled user type the ticket covers, using up to six
 * seek-bar rows. onActivityCreated keeps only the configured types for parameter 3 whose bit is
 * set in the selection's values[3], and builds one map per kept type with its count and singular
 * and plural labels. updateUserTypeViews binds row i to map i. The seek-bar callbacks write the
 * moved count back into that map and refresh its label. The continue button stores all counts in
 * the selection once at least one is above zero.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class InputUserFragment extends BaseFragment implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
    
  private Button        btn_weiter     = null;
  
  /**
   * Configured type items left after filtering; items whose bit is clear in values[3] are removed
   * in onActivityCreated.
   */
  private List          userTypesSel   = null;
  // ArrayList of HashMaps: e.g. contains num, single, multi
  private ArrayList userUserTypes      = new ArrayList();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) 
  {
    super.onActivityCreated(savedInstanceState);
    
      btn_weiter = (Button) findView(R.id.btn_weiter);
      btn_weiter.setOnClickListener(this);
    
      userUserTypes = new ArrayList();
    
      ConfigManager configManager = AppController.getUtilHelper(getActivity());
      Ticket2 sel = AppController.getSelection();
    
      // getItems(3) gives the configured type items; filtering below removes entries through
      // iter.remove() on the list returned by clone().
      userTypesSel  = (List) configManager.getItems(3).clone();
    
      // values[3] holds one bit per type id: with ids 0, 1 and 2 and values[3] = 5 (binary 101),
      // types 0 and 2 are kept and type 1 is removed.
      long selNr = sel.values[3];
    
      int counts[] = sel.getCounts();
    
      // idx counts every configured item, kept or not, so counts is read by position in the full
      // item list; in the example above counts[0] and counts[2] are used.
      int idx = 0;
      for(Iterator iter = userTypesSel.iterator(); iter.hasNext();) 
      {
        TicketProperties p = (TicketProperties) iter.next();
      
        // Bit p.getId() of values[3] marks a type as enabled.
        if((selNr & (1L << p.getId())) != 0) 
        {
          int count = counts[idx];
          HashMap utInfo = new HashMap();

          // Counts are stored as Integer objects; hasUserCount, onClick and updateUserTypeViews
          // all cast num back to Integer.
          utInfo.put("num", new Integer(count));
          utInfo.put("multi", p.ticketCode);
          utInfo.put("single",  p.getName());
          userUserTypes.add(utInfo);
        } else {
          iter.remove();
        }
      
        idx++;
      }
    
      // When no kept type has a count above zero, the first kept type starts at one; this needs at
      // least one kept type, since get(0) has no empty case.
      if(!hasUserCount()) {
        HashMap firstType = (HashMap) userUserTypes.get(0);
        firstType.put("num", 1);      
        userUserTypes.set(0, firstType);

      }
  }

  /**
   * Returns true at the first map whose num is above zero, so both the continue button and the
   * default in onActivityCreated test for at least one user.
   */
  private boolean hasUserCount() 
  {
    boolean hasCount = false;
    for(int i=0; i < userUserTypes.size(); i++) 
    {
      HashMap utInfo = (HashMap) userUserTypes.get(i);

      int num = 0;
      
      try {
        num       = ((Integer) utInfo.get("num")).intValue();  
      }
      catch (NumberFormatException ex)
      {
        // ignore & proceed 
      }
      
      if(num > 0) {
        hasCount = true;
        break;
      }
    }

    return (hasCount);
  }

  @Override
  public void onClick(View v) {
    if(v.getId() == btn_weiter.getId()) {
      if(hasUserCount()) {
        Ticket2 sel = AppController.getSelection();
        // Counts are gathered in userUserTypes order, one per kept type, and handed to the
        // selection as a Vector of Integer.
        Vector counts = new Vector();
        for(Iterator iter = userUserTypes.iterator(); iter.hasNext();) {
          HashMap utItem = (HashMap) iter.next();
          counts.add(((Integer) utItem.get("num")));
        }
        sel.setCounts(counts);  
        showFragment(ParamSelector.fromArguments(null, InputUserFragment.this));
      } 
      else 
      {        
        Toast.makeText(getActivity(), 
          getActivity().getString(R.string.msg_NutzerEingeben), 
          Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) 
  {
      
     super.onCreateView(inflater, container, savedInstanceState);
  
     Log.i(getLogTag(), "onCreateView()");
       
      View v = inflater.inflate(R.layout.frag_multi_user_2, container, false);
     return v;
  }

  @Override
  protected String getLogTag() 
  {
      return "InputUser";
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress,
      boolean fromUser) {

    TextView tv = null;
    int idx = -1;
    
    // Each seek-bar id maps to its row index and label; row i is bound to userUserTypes entry i in
    // updateUserTypeViews, so idx selects the matching map.
    if (seekBar.getId() == R.id.sbUserType0)
    {
      idx = 0;
      tv = (TextView) findView(R.id.tvUserType0);
    }
    
    if (seekBar.getId() == R.id.sbUserType1)
    {
      tv = (TextView) findView(R.id.tvUserType1);
      idx = 1;
    }
    
    if (seekBar.getId() == R.id.sbUserType2)
    {
      idx = 2;
      tv = (TextView) findView(R.id.tvUserType2);
    }
    
    if (seekBar.getId() == R.id.sbUserType3)
    {
      idx = 3;
      tv = (TextView) findView(R.id.tvUserType3);
    }
    if (seekBar.getId() == R.id.sbUserType4)
    {
      idx = 4;
      tv = (TextView) findView(R.id.tvUserType4);
    }
    
    if (seekBar.getId() == R.id.sbUserType5)
    {
      tv = (TextView) findView(R.id.tvUserType5);
      idx = 5;
    }
    
    HashMap utInfo = (HashMap) userUserTypes.get(idx);
    // The new position becomes the stored count, which onClick later copies into the selection.
    utInfo.put("num", new Integer(progress));
    userUserTypes.set(idx, utInfo);
    
    // The singular label is used only for exactly one: progress 1 shows "1 " plus single, while 0
    // or 3 show the count plus multi.
    tv.setText("" + progress + " " + (progress == 1 ? (String)utInfo.get("single") : (String)utInfo.get("multi")));
    
  }

  @Override
  public void onResume() {
    super.onResume();
    
    Bundle args = getArguments(); 
    String currTicket = null;
    if(args != null) {
      currTicket = args.getString("currTicket");
    }

    if(currTicket != null) {
      Ticket2 sel = AppController.getSelection();
      sel.deserialize(currTicket);     
    }
   
    updateUserTypeViews();
    
    setActionBarTitle(getString(R.string.menu_TicketErwerb));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

    TextView tv = null;
    int idx = -1;
    
    if (seekBar.getId() == R.id.sbUserType0)
    {
      idx = 0;
      tv = (TextView) findView(R.id.tvUserType0);
    }
    
    if (seekBar.getId() == R.id.sbUserType1)
    {
      tv = (TextView) findView(R.id.tvUserType1);
      idx = 1;
    }
    
    if (seekBar.getId() == R.id.sbUserType2)
    {
      idx = 2;
      tv = (TextView) findView(R.id.tvUserType2);
    }
    
    if (seekBar.getId() == R.id.sbUserType3)
    {
      idx = 3;
      tv = (TextView) findView(R.id.tvUserType3);
    }
    if (seekBar.getId() == R.id.sbUserType4)
    {
      idx = 4;
      tv = (TextView) findView(R.id.tvUserType4);
    }
    
    if (seekBar.getId() == R.id.sbUserType5)
    {
      tv = (TextView) findView(R.id.tvUserType5);
      idx = 5;
    }
 
    // Only refreshes the label from the final position; the count itself was already stored by
    // onProgressChanged.
    HashMap utInfo = (HashMap) userUserTypes.get(idx);
    int progress = seekBar.getProgress();
    tv.setText("" + progress + " " + (progress == 1 ? (String)utInfo.get("single") : (String)utInfo.get("multi")));
    
  }

  /**
   * Hides all six rows, then shows one per enabled type; with more than six types, the default
   * branch skips the types beyond the sixth.
   */
  protected void updateUserTypeViews()
  {
      // hide all usertypes 
      findView(R.id.llUserType0).setVisibility(View.GONE);
      findView(R.id.llUserType1).setVisibility(View.GONE);
      findView(R.id.llUserType2).setVisibility(View.GONE);
      findView(R.id.llUserType3).setVisibility(View.GONE);
      findView(R.id.llUserType4).setVisibility(View.GONE);
      findView(R.id.llUserType5).setVisibility(View.GONE);
    
      // Runs from onResume, after onActivityCreated has built userUserTypes, so each row reflects
      // the current counts.
      for(int i=0; i < userUserTypes.size(); i++) 
      {
        HashMap utInfo = (HashMap) userUserTypes.get(i);
    
        int num       = ((Integer) utInfo.get("num")).intValue();
        String multi  = (String)  utInfo.get("multi");
        String single = (String)  utInfo.get("single");
        
        TextView  tv            = null;
        SeekBar   sb            = null;
      
        switch (i)
        {
          case 0:
          {
            findView(R.id.llUserType0).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType0);
            sb = (SeekBar) findView(R.id.sbUserType0);
                
            break;
          }
          case 1:
          {
            findView(R.id.llUserType1).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType1);
            sb = (SeekBar) findView(R.id.sbUserType1);
             
            break;
          }
          case 2:
          {
            findView(R.id.llUserType2).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType2);
            sb = (SeekBar) findView(R.id.sbUserType2);
             
            break;
          }
          case 3:
          {
            findView(R.id.llUserType3).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType3);
            sb = (SeekBar) findView(R.id.sbUserType3);
             
            break;
          }
          case 4:
          {
            findView(R.id.llUserType4).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType4);
            sb = (SeekBar) findView(R.id.sbUserType4);
             
            break;
          }
          case 5:
          {
            findView(R.id.llUserType5).setVisibility(View.VISIBLE);
            tv = (TextView) findView(R.id.tvUserType5);
            sb = (SeekBar) findView(R.id.sbUserType5);
          
            break;
          }
          default: continue; // no row beyond the sixth
        }
      
        tv.setText("" + num + " " + (num == 1 ? single : multi));
        // The listener is attached after setProgress, so on the first binding the initial position
        // is not routed through onProgressChanged.
        sb.setProgress(num);
        sb.setOnSeekBarChangeListener(InputUserFragment.this); 
      }
  }
}
