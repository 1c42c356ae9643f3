/*
 * Location-input step for the destination of a ticket purchase, built on LocationInputBase.
 * createFragment restores the selection from the "currTicket" argument and takes the first entry
 * of JourneyRequestHelper.getStartCandidates() as the destination. It copies that entry into the
 * selection's to-point and returns the next ParamSelector step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.LocationInputBase;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;

public class InputZielFragment extends LocationInputBase {

  @Override
  protected String getLogTag() {
    return "InputZiel";
  }

  @Override
  public void prepareLayout() {
    
    super.initForTicketPurchase(
        getString(R.string.title_Ziel),
        1,
        null
        );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View v = super.onCreateView(inflater, container, savedInstanceState);
    
    // Runs after the base class's onCreateView has returned the view.
    removeMatchingEntry();
    
    return(v);
  }

  @Override
  protected Fragment createFragment() {
    
    Bundle args = getArguments(); 
    String currTicket = null;
    if(args != null) {
      currTicket = args.getString("currTicket");
    }
    if(currTicket != null) {
      Ticket2 sel = AppController.getSelection();
      sel.deserialize(currTicket);     
    }
    
    // initialize selection with first result of last request
    LocationRecord firstPl = (LocationRecord) JourneyRequestHelper.getStartCandidates().elementAt(0);
    // The candidate list must hold at least one entry; the selection reads the record back through
    // getDestination() so both hold the same one.
    JourneyRequestHelper.setDestination(firstPl);
    AppController.getSelection().setToPoint(JourneyRequestHelper.getDestination());
    
    return(ParamSelector.fromArguments(null, this));
  }
}
