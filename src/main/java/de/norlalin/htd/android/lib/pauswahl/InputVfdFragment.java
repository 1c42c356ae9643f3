/*
 * Date and time picker step that sets the validity start of the ticket being bought. The mode from
 * the "keyInputVfdType" argument is read in onStart, before onResume configures the views. Mode 1
 * shows the date only, mode 2 the time only, and any other value, including the default 3, shows
 * both. OK writes the chosen moment into slot 6 of the shared selection and opens the next
 * ParamSelector step; the second button resets the date to today.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;

import java.util.Calendar;

public class InputVfdFragment extends BaseFragment implements
    View.OnClickListener {

  /**
   * Starts as the moment the fragment object is created; the date picker shows its date until OK
   * or the today button changes it.
   */
  private Calendar  selectedDate  = Calendar.getInstance();
  private int       pickerMode    = 3;

  private Button    okBtn         = null;
  private Button    todayBtn      = null;
  private DatePicker  dp        = null;
  private TimePicker  tp        = null;

  private void updateDatePicker() {
    dp.updateDate(selectedDate.get(Calendar.YEAR),
        selectedDate.get(Calendar.MONTH),
        selectedDate.get(Calendar.DAY_OF_MONTH));
  }
    
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.i("InputVfd", "onActivityCreated");
  }

  @Override
  public void onClick(View v) {
    if(v == okBtn) {
      // Focus is cleared first so a value still being typed into a picker field is committed
      // before the getters read it.
      dp.clearFocus();
      tp.clearFocus();
      selectedDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
      selectedDate.set(Calendar.MONTH, dp.getMonth());
      selectedDate.set(Calendar.YEAR,  dp.getYear());
      selectedDate.set(Calendar.HOUR_OF_DAY,  tp.getCurrentHour());
      selectedDate.set(Calendar.MINUTE,  tp.getCurrentMinute());

      Ticket2 sel = AppController.getSelection();
      // Slot 6 holds the moment as milliseconds since the epoch.
      sel.values[6] = selectedDate.getTime().getTime();
      sel.filled[6] = true;
      
      showFragment(ParamSelector.fromArguments(null, this));
    }
    else if(v == todayBtn) {
      // Only the date picker is reset; the time picker keeps its current value.
      selectedDate = Calendar.getInstance();
      updateDatePicker();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("InputVfd", "onCreate()");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.frag_datetimepicker, container, false);  
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    setActionBarTitle(getString(R.string.msg_GueltigAb));

    dp = (DatePicker) findView(R.id.datepick_htd1);
    tp = (TimePicker) findView(R.id.timepick_htd1);

    // The pickers are looked up just above in onResume, so dp exists before updateDatePicker runs.
    updateDatePicker();

    okBtn = (Button) findView(R.id.dialog_button1);
    okBtn.setOnClickListener(this);
    todayBtn = (Button) findView(R.id.dialog_button2);
    todayBtn.setOnClickListener(this);

    // mode 2: time only
    dp.setVisibility((pickerMode == 2) ? View.GONE : View.VISIBLE);

    // mode 1: date only
    if(pickerMode == 1) {
      dp.requestFocus();
      tp.setVisibility(View.GONE);
      todayBtn.setText(R.string.lbl_heute);
    }
    else {
      tp.requestFocus();
      tp.setVisibility(View.VISIBLE);
      tp.setIs24HourView(true);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    pickerMode = getArguments().getInt("keyInputVfdType", 3);
  }

  @Override
  protected String getLogTag() {
    return "InputVfd";
  }
}
