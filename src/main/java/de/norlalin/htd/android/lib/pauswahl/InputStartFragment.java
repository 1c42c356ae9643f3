/*
 * Location-input step for the start point of a ticket purchase, built on LocationInputBase.
 * createFragment restores the selection from the "currTicket" argument and takes the first
 * candidate from JourneyRequestHelper.getStartCandidates() as the start. It copies that start into
 * the selection's from-point and returns the next ParamSelector step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.LocationInputBase;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;

public class InputStartFragment extends LocationInputBase {

  @Override
  protected String getLogTag() {
    return "InputStart";
  }

  @Override
  public void prepareLayout() {
    
    super.initForTicketPurchase(
        getString(R.string.title_Start),
        1,
        null
        );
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
    // The candidate list must hold at least one entry, since elementAt(0) has no empty case; the
    // selection is fed from getStart() so both hold the same record.
    JourneyRequestHelper.setStart(firstPl);
    AppController.getSelection().setFromPoint(JourneyRequestHelper.getStart());

    return(ParamSelector.fromArguments(null, this));
  }
}
