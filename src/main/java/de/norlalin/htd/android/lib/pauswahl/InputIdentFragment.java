/*
 * Collects one free-text identifier for the ticket being bought and stores it in slot 10 of the
 * shared AppController selection, then moves on to the next ParamSelector step. onResume first
 * restores the selection from a serialized "currTicket" argument. It then labels the field with
 * the parameter title ConfigManager gives for slot 10 and the index derived from values[0].
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;

public class InputIdentFragment extends BaseFragment implements
    View.OnClickListener {
    
  private EditText inputIdent = null;
  private Button btn_Weiter = null;

  private boolean hasInput() {
    
    return (inputIdent.getText().length() > 0);  
  }
    
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Views are looked up here, which runs before onResume, so inputIdent exists when onResume
    // sets its hint.
    inputIdent  = (EditText) findView(R.id.inputIdent);
    btn_Weiter  = (Button) findView(R.id.btn_Weiter);
    btn_Weiter.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    
    if (v.getId() == btn_Weiter.getId()) {
      if (hasInput()) {
        Ticket2 sel = AppController.getSelection();
        // Both the text and its filled flag are set, at the same index 10 that onResume uses for
        // the label.
        sel.texts[10] = inputIdent.getText().toString();
        sel.filled[10] = true;
        showFragment(ParamSelector.fromArguments(null, this));
      } else {
          // The error text appends the field's hint, which is the parameter title set in onResume.
          showErrorDialog(getActivity().getString(R.string.msg_FehlendeEingabe) + 
              inputIdent.getHint(), getActivity().getString(R.string.msg_FeldMussWert));
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    super.onCreateView(inflater, container, savedInstanceState);

    Log.i("InputIdent", "onCreateView()");
    View v = inflater.inflate(R.layout.frag_form_with_button, container, false);  
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    Bundle args = getArguments(); 
    String currTicket = null;
    if(args != null) {
      currTicket = args.getString("currTicket");
    }

    // Restoring must come before values[0] is read below, so the label matches the passed ticket.
    if(currTicket != null) {
      Ticket2 sel = AppController.getSelection();
      sel.deserialize(currTicket);     
    }
    
    int iKey = GlobalUtil.lowestSetBitIndex(
        AppController.getSelection().values[0]);

    ConfigManager configManager = ConfigManager.getInstance(getActivity());

    String identLabel = configManager.getParamTitle(iKey, 
      10);

    inputIdent.setHint(identLabel);
    
    Log.v("InputIdent", "onResume");
    setActionBarTitle(getString(R.string.menu_TicketErwerb));
  }

  @Override
  protected String getLogTag() {
    return "InputIdent";
  }
}
