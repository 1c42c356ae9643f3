/*
 * Settings screen for route-search options: vehicle types, route type, maximum transfers, walking
 * speed, result layout, mobility restrictions and a default town. onCreateView reads the stored
 * values from the shared preferences into fields and registers this fragment as listener on every
 * control. onActivityCreated then hides sections according to manifest meta-data flags and pushes
 * the field values into the widgets through the update helpers. Click, seek-bar and key handlers
 * change only the fields and redraw the affected widgets, and most of them also copy the town text
 * into defaultTown. Preferences are written only when the dialog callback receives the positive
 * button and calls saveSettings.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.GlobalUtil;
/**
 * The AppConfigFragment.
 * Here the user can configure the special options of the app.
 * Mostly this is the VBA part.
 */
public class AppConfigFragment extends BaseFragment implements
        DialogInterface.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

     // -- user interface elements --
     private EditText townInput = null;
     /**
      * The nine type buttons and bikeButton map in this order to vehicleTypes indices 0 to 9, both
      * in updateVehicleImages and in onClick.
      */
     private ImageButton typeButton1 = null, typeButton2 = null,
           typeButton3 = null, typeButton4 = null, typeButton5 = null,
           typeButton6 = null, typeButton7 = null, typeButton8 = null,
           typeButton9 = null, bikeButton = null;
     private Button routeTypeButton = null;
     private TextView maxTransfersLabel = null;
     private SeekBar maxTransfersBar = null;
     private TextView walkingLabel = null;
     private SeekBar walkingBar = null;
     private CheckBox noStepsCheck = null, smallStepCheck = null,
           noStairsCheck = null, noEscalatorCheck = null, lowFloorCheck = null;
     private Button defaultButton = null, knotButton = null;

     // -- settings --
     private boolean[] vehicleTypes = null, mobilityRestrictions = null;
     /**
      * Holds the town text as last copied by saveDefaultTown, not the live EditText content.
      */
     private String defaultTown = "";
     /**
      * routeOption is cycled through 1 to 3 by the route button; walkSpeed has labels for 0 to 3;
      * layoutOption 1 selects the default layout and any other value the knot layout; maxTransfers
      * mirrors the seek bar's progress.
      */
     private int routeOption = 1, maxTransfers = 5, walkSpeed = 2,
           layoutOption = 1;
     /**
      * saveSettings reads the preferences through this application context rather than the
      * activity; it stays null until onCreateView has run, and then saving only logs an error.
      */
     private Context appContext = null;
     private View mobilityLayout = null;

    /**
     * Joins the flags with commas and no spaces, e.g. {true, false, true} gives "true,false,true",
     * the same form as the default lists that GlobalUtil.getBooleanList is given in the load
     * methods; an empty array gives an empty string.
     */
    private String flagsToString(final boolean[] flags) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < flags.length; i++) {
            sb.append(flags[i]);
            if (i < flags.length - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Writes every setting in one editor so they are stored together; the default town key starts
     * with ACTIVE_KVP padded by NumberUtil.padWithZeros to width 5, so each KVP keeps its own town
     * while the other keys are shared.
     */
    private void saveSettings() {
        // -- save settings ---

        if (this.appContext == null) {
            Log.e(getLogTag(), "NO CONTEXT. AppConfig was not saved");
        } else {

            final SharedPreferences sp = GlobalUtil.getHtdPreferences(this.appContext);
            final int activeKvp = sp.getInt("ACTIVE_KVP", 0);
            final SharedPreferences.Editor editor = sp.edit();

            editor.putString(NumberUtil.padWithZeros(activeKvp, 5) + "_DEFAULT_LOC", this.defaultTown);
            editor.putInt("VBA_SELECTED_ROUTE_TYPE", this.routeOption);
            editor.putInt("VBA_MAX_UMSTIEGE", this.maxTransfers);
            editor.putInt("VBA_GEH_GESCHWINDIGKEIT", this.walkSpeed);
            editor.putInt("_DEFAULT_VBA_LAYOUT", this.layoutOption);
            editor.putString("VBA_SELECTED_VEHICLE_TYPE", this.flagsToString(this.vehicleTypes));
            editor.putString("VBA_MOBILITAETSEINSCHR", this.flagsToString(this.mobilityRestrictions));

            // commit writes synchronously, so the values are stored by the time the log line
            // appears.
            editor.commit();
            Log.d(getLogTag(), "AppConfig gespeichert");
        }
    }

    /**
     * Each button shows its normal drawable when its flag is true and the "_dis" variant when
     * false; the array must have at least ten entries, as the default list in loadVehicleTypes
     * has.
     */
    private void updateVehicleImages(final boolean[] vehicleTypes) {
        this.typeButton1.setImageDrawable((vehicleTypes[0])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_01)
                : getResources().getDrawable(R.drawable.btn_fz_typ_01_dis));
        this.typeButton2.setImageDrawable((vehicleTypes[1])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_02)
                : getResources().getDrawable(R.drawable.btn_fz_typ_02_dis));
        this.typeButton3.setImageDrawable((vehicleTypes[2])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_03)
                : getResources().getDrawable(R.drawable.btn_fz_typ_03_dis));
        this.typeButton4.setImageDrawable((vehicleTypes[3])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_04)
                : getResources().getDrawable(R.drawable.btn_fz_typ_04_dis));
        this.typeButton5.setImageDrawable((vehicleTypes[4])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_10)
                : getResources().getDrawable(R.drawable.btn_fz_typ_10_dis));
        this.typeButton6.setImageDrawable((vehicleTypes[5])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_11)
                : getResources().getDrawable(R.drawable.btn_fz_typ_11_dis));
        // client 6108 uses its own icon for this vehicle type
        if (Counters.kvpId == 6108) {
            this.typeButton7.setImageDrawable((vehicleTypes[6])
                    ? getResources().getDrawable(R.drawable.btn_fz_typ_19_vbb)
                    : getResources().getDrawable(R.drawable.btn_fz_typ_19_vbb_dis));
        } else {
            this.typeButton7.setImageDrawable((vehicleTypes[6])
                    ? getResources().getDrawable(R.drawable.btn_fz_typ_19)
                    : getResources().getDrawable(R.drawable.btn_fz_typ_19_dis));
        }
        this.typeButton8.setImageDrawable((vehicleTypes[7])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_50)
                : getResources().getDrawable(R.drawable.btn_fz_typ_50_dis));
        this.typeButton9.setImageDrawable((vehicleTypes[8])
                ? getResources().getDrawable(R.drawable.btn_fz_typ_51)
                : getResources().getDrawable(R.drawable.btn_fz_typ_51_dis));
        this.bikeButton.setImageDrawable((vehicleTypes[9])
                ? getResources().getDrawable(R.drawable.fahrrad_m)
                : getResources().getDrawable(R.drawable.fahrrad_m_dis));
    }

    /**
     * Default is nine enabled vehicle types and the bike flag (index 9) off.
     */
    private boolean[] loadVehicleTypes() {
        return GlobalUtil.getBooleanList(getActivity(),
                "VBA_SELECTED_VEHICLE_TYPE",
                "true,true,true,true,true,true,true,true,true,false");
    }

    /**
     * Five flags, all off by default, in the order the checkboxes use in updateMobilityChecks and
     * onClick.
     */
    private boolean[] loadMobilityRestrictions() {
        return GlobalUtil.getBooleanList(getActivity(), "VBA_MOBILITAETSEINSCHR", "false,false,false,false,false");
    }

    /**
     * Builds "<route option label>: <route name>", e.g. routeOption 2 gives the label followed by
     * the opt_vba_routeKurz text; a stored value outside 1 to 3 returns before setText.
     */
    private void updateRouteLabel() {
        String routeLabel = this.getText(R.string.opt_vba_routeOption) + ": ";

        switch (this.routeOption) {
        case 1:
            routeLabel += this.getText(R.string.opt_vba_routeSchnell);
            break;
        case 2:
            routeLabel += this.getText(R.string.opt_vba_routeKurz);
            break;
        case 3:
            routeLabel += this.getText(R.string.opt_vba_routeMinUmstiege);
            break;
        default:
            // unknown route type: keep the current label
            return;
        }

        this.routeTypeButton.setText(routeLabel);
    }

    /**
     * If the bar's progress differs from maxTransfers, setProgress triggers onProgressChanged,
     * which reads the same value back and calls this again; the second round changes nothing, so
     * it stops there.
     */
    private void updateMaxTransfersLabel() {
       this.maxTransfersBar.setProgress(this.maxTransfers);
       this.maxTransfersLabel.setText(this.getText(R.string.opt_vba_maxAnzUmstiege) + ": " + this.maxTransfers);
    }

    /**
     * walkSpeed 3 gives the label followed by the opt_vba_gehOptionSchnell text; a value outside 0
     * to 3 leaves only "<label>: ".
     */
    private void updateWalkSpeedLabel() {
        String walkStr = this.getText(R.string.opt_vba_gehOptionen) + ": ";
        this.walkingBar.setProgress(this.walkSpeed);

        switch (this.walkSpeed) {
        case 0:
            walkStr += this.getText(R.string.opt_vba_gehOptionSehrlangsam);
            break;
        case 1:
            walkStr += this.getText(R.string.opt_vba_gehOptionLangsam);
            break;
        case 2:
            walkStr += this.getText(R.string.opt_vba_gehOptionNormal);
            break;
        case 3:
            walkStr += this.getText(R.string.opt_vba_gehOptionSchnell);
            break;
        }

        this.walkingLabel.setText(walkStr);
    }

    /**
     * The button of the active layout is disabled to mark it as selected: 1 disables the default
     * button, any other value disables the knot button.
     */
    private void updateLayoutButtons() {
        if (this.layoutOption == 1) {
            this.defaultButton.setEnabled(false);
            this.knotButton.setEnabled(true);
        } else {
            this.defaultButton.setEnabled(true);
            this.knotButton.setEnabled(false);
        }
    }

    /**
     * Array index order: 0 no step, 1 small step, 2 no stairs, 3 no escalator, 4 low floor.
     */
    private void updateMobilityChecks() {
        this.noStepsCheck.setChecked(this.mobilityRestrictions[0]);
        this.smallStepCheck.setChecked(this.mobilityRestrictions[1]);
        this.noStairsCheck.setChecked(this.mobilityRestrictions[2]);
        this.noEscalatorCheck.setChecked(this.mobilityRestrictions[3]);
        this.lowFloorCheck.setChecked(this.mobilityRestrictions[4]);
    }

    /**
     * Only copies the text into the field; it reaches the preferences only when saveSettings runs.
     */
    private void saveDefaultTown() {
        this.defaultTown = this.townInput.getText().toString();
        Log.d(getLogTag(), "Default town saved");
    }

    @Override
    protected String getLogTag() {
        return "AppConfig";
    }

    /**
     * Runs after onCreateView, so every widget field is already bound and the settings are loaded.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // --- init content ----
        final MetaDataReader mdr = new MetaDataReader(this.getActivity());
        // Hiding a section only changes visibility; its values are still kept in the fields and
        // written by saveSettings.
        if (mdr.getMetaBoolean("dontShowMaxUmstiege")) {
            this.maxTransfersBar.setVisibility(View.GONE);
            this.maxTransfersLabel.setVisibility(View.GONE);
        }

        if (mdr.getMetaBoolean("dontShowMobilEinschraenkungen")) {
            this.mobilityLayout.setVisibility(View.GONE);
        }
        // Pushes each loaded field into its widget so the screen starts out matching the stored
        // preferences.
        this.updateLayoutButtons();
        this.updateRouteLabel();
        this.updateMaxTransfersLabel();
        this.updateWalkSpeedLabel();
        this.updateMobilityChecks();
        this.updateVehicleImages(this.vehicleTypes);
    }

    /**
     * Callback of the save question dialog: only the positive button stores the fields; any other
     * button only logs, and the unsaved edits are dropped once onCreateView reloads the
     * preferences.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.saveSettings();
        } else {
            Log.d(getLogTag(), "AppConfig verlassen");
        }
    }

    /**
     * Dispatches by comparing the clicked view with the bound fields; every branch ends by copying
     * the town text.
     */
    @Override
    public void onClick(final View v) {

        if (v == this.routeTypeButton) {
            // Cycles 1 to 2, 2 to 3, and 3 back to 1.
            this.routeOption = (this.routeOption == 3) ? 1 : this.routeOption + 1;
            this.updateRouteLabel();
        } else if (v == this.defaultButton) {
            this.layoutOption = 1;
            this.updateLayoutButtons();
        } else if (v == this.knotButton) {
            this.layoutOption = 2;
            this.updateLayoutButtons();
        } else if (v instanceof ImageButton) {
            if (v == this.typeButton1) {
                this.vehicleTypes[0] = (!this.vehicleTypes[0]) ? true : false;
            } else if (v == this.typeButton2) {
                this.vehicleTypes[1] = (!this.vehicleTypes[1]) ? true : false;
            } else if (v == this.typeButton3) {
                this.vehicleTypes[2] = (!this.vehicleTypes[2]) ? true : false;
            } else if (v == this.typeButton4) {
                this.vehicleTypes[3] = (!this.vehicleTypes[3]) ? true : false;
            } else if (v == this.typeButton5) {
                this.vehicleTypes[4] = (!this.vehicleTypes[4]) ? true : false;
            } else if (v == this.typeButton6) {
                this.vehicleTypes[5] = (!this.vehicleTypes[5]) ? true : false;
            } else if (v == this.typeButton7) {
                this.vehicleTypes[6] = (!this.vehicleTypes[6]) ? true : false;
            } else if (v == this.typeButton8) {
                this.vehicleTypes[7] = (!this.vehicleTypes[7]) ? true : false;
            } else if (v == this.typeButton9) {
                this.vehicleTypes[8] = (!this.vehicleTypes[8]) ? true : false;
            } else if (v == this.bikeButton) {
                this.vehicleTypes[9] = (!this.vehicleTypes[9]) ? true : false;
            }

            this.updateVehicleImages(this.vehicleTypes);
        } else if (v == this.noStepsCheck || v == this.smallStepCheck
                || v == this.noStairsCheck || v == this.noEscalatorCheck
                || v == this.lowFloorCheck) {
            // A CheckBox has already toggled its checked state when its click listener runs, so
            // all five states are simply read back into the array.
            this.mobilityRestrictions[0] = this.noStepsCheck.isChecked();
            this.mobilityRestrictions[1] = this.smallStepCheck.isChecked();
            this.mobilityRestrictions[2] = this.noStairsCheck.isChecked();
            this.mobilityRestrictions[3] = this.noEscalatorCheck.isChecked();
            this.mobilityRestrictions[4] = this.lowFloorCheck.isChecked();
        }

        this.saveDefaultTown();
    }

    /**
     * Loads every setting into the fields before binding the widgets; onActivityCreated depends on
     * both being done.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.screen_app_cfg, container, false);

        // Both arrays come from the comma-separated preference strings that saveSettings writes.
        this.vehicleTypes = this.loadVehicleTypes();
        this.mobilityRestrictions = this.loadMobilityRestrictions();

        this.appContext = this.getActivity().getApplicationContext();
        final SharedPreferences sp = GlobalUtil.getHtdPreferences(this.getActivity());
        final int activeKvp = sp.getInt("ACTIVE_KVP", 0);
        // The defaults here match the field initialisers, so a first start and a fresh fragment
        // show the same values.
        this.layoutOption = sp.getInt("_DEFAULT_VBA_LAYOUT", 1);
        this.routeOption = sp.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
        this.maxTransfers = sp.getInt("VBA_MAX_UMSTIEGE", 5);
        this.walkSpeed = sp.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
        this.defaultTown = sp.getString(NumberUtil.padWithZeros(activeKvp, 5) + "_DEFAULT_LOC", "");

        this.defaultButton = (Button) view.findViewById(R.id.btn_vba_default);
        this.defaultButton.setOnClickListener(this);
        this.knotButton = (Button) view.findViewById(R.id.btn_vba_knoten);
        this.knotButton.setOnClickListener(this);
        this.routeTypeButton = (Button) view.findViewById(R.id.btn_route_type);
        this.routeTypeButton.setOnClickListener(this);
        this.maxTransfersLabel = (TextView) view.findViewById(R.id.tvMaxUmstiege);
        this.maxTransfersBar = (SeekBar) view.findViewById(R.id.sbAnzUmstiege);
        this.maxTransfersBar.setOnSeekBarChangeListener(this);
        this.walkingLabel = (TextView) view.findViewById(R.id.tvGehOptionen);
        this.walkingBar = (SeekBar) view.findViewById(R.id.sbGehOptionen);
        this.walkingBar.setOnSeekBarChangeListener(this);

        // Kept only to hide the mobility section in onActivityCreated.
        this.mobilityLayout = (LinearLayout) view.findViewById(R.id.mobilEinschraenkung);

        this.noStepsCheck = (CheckBox) view.findViewById(R.id.chkKeineStufe);
        this.smallStepCheck = (CheckBox) view.findViewById(R.id.chkKleineStufe);
        this.noStairsCheck = (CheckBox) view.findViewById(R.id.chkKeineTreppe);
        this.noEscalatorCheck = (CheckBox) view.findViewById(R.id.chkKeineRollTreppe);
        this.lowFloorCheck = (CheckBox) view.findViewById(R.id.chkNiederflur);
        this.noStepsCheck.setOnClickListener(this);
        this.smallStepCheck.setOnClickListener(this);
        this.noStairsCheck.setOnClickListener(this);
        this.noEscalatorCheck.setOnClickListener(this);
        this.lowFloorCheck.setOnClickListener(this);
        // Each vehicle button gets a click listener to toggle its flag and a long-click listener
        // to show the type name as a toast.
        this.typeButton1 = (ImageButton) view.findViewById(R.id.btn_fz01);
        this.typeButton1.setOnClickListener(this);
        this.typeButton1.setOnLongClickListener(this);
        this.typeButton2 = (ImageButton) view.findViewById(R.id.btn_fz02);
        this.typeButton2.setOnClickListener(this);
        this.typeButton2.setOnLongClickListener(this);
        this.typeButton3 = (ImageButton) view.findViewById(R.id.btn_fz03);
        this.typeButton3.setOnClickListener(this);
        this.typeButton3.setOnLongClickListener(this);
        this.typeButton4 = (ImageButton) view.findViewById(R.id.btn_fz04);
        this.typeButton4.setOnClickListener(this);
        this.typeButton4.setOnLongClickListener(this);
        this.typeButton5 = (ImageButton) view.findViewById(R.id.btn_fz10);
        this.typeButton5.setOnClickListener(this);
        this.typeButton5.setOnLongClickListener(this);
        this.typeButton6 = (ImageButton) view.findViewById(R.id.btn_fz11);
        this.typeButton6.setOnClickListener(this);
        this.typeButton6.setOnLongClickListener(this);
        this.typeButton7 = (ImageButton) view.findViewById(R.id.btn_fz19);
        this.typeButton7.setOnClickListener(this);
        this.typeButton7.setOnLongClickListener(this);
        this.typeButton8 = (ImageButton) view.findViewById(R.id.btn_fz50);
        this.typeButton8.setOnClickListener(this);
        this.typeButton8.setOnLongClickListener(this);
        this.typeButton9 = (ImageButton) view.findViewById(R.id.btn_fz51);
        this.typeButton9.setOnClickListener(this);
        this.typeButton9.setOnLongClickListener(this);
        this.bikeButton = (ImageButton) view.findViewById(R.id.btn_fahrrad);
        this.bikeButton.setOnClickListener(this);
        this.bikeButton.setOnLongClickListener(this);

        // -- default town
        this.townInput = (EditText) view.findViewById(R.id.inputDefaultTown);
        this.townInput.setOnKeyListener(this);

        return view;
    }

    /**
     * Back, Enter and Menu copy the town text; the method always returns false, so the EditText
     * and the system still process the key as usual.
     */
    @Override
    public boolean onKey(final View arg0, final int keyCode, final KeyEvent arg2) {

        boolean keyWasHandled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MENU:
            this.saveDefaultTown();
            break;

        default:
            break;
        }

        return keyWasHandled;
    }

    /**
     * Returning true consumes the long press, so the button's click toggle does not also run.
     */
    @Override
    public boolean onLongClick(final View view) {

        if (view instanceof ImageButton) {
            if (view == this.typeButton1) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_01),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton2) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_02),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton3) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_03),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton4) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_04),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton5) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_10),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton6) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_11),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton7) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_19),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton8) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_50),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.typeButton9) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fz_51),
                        Toast.LENGTH_LONG).show();
            } else if (view == this.bikeButton) {
                Toast.makeText(
                        this.getActivity(),
                        this.getText(R.string.opt_vba_fahrradmitnahme),
                        Toast.LENGTH_LONG).show();
            }
        }

        this.saveDefaultTown();

        return true;
    }

    /**
     * Every pause of this screen asks whether to save; the fields keep the user's edits until the
     * dialog answer arrives.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.showInfo(getString(R.string.ask_save_settings), true);
    }

    /**
     * Runs both for user drags and for setProgress calls from the update helpers; the value is
     * read from the bar, which equals progress.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {

        if (seekBar == this.maxTransfersBar) {
            this.maxTransfers = seekBar.getProgress();
            this.updateMaxTransfersLabel();
        } else if (seekBar == this.walkingBar) {
            this.walkSpeed = seekBar.getProgress();
            this.updateWalkSpeedLabel();
        }

        this.saveDefaultTown();
    }

    /**
     * Refills the town input from the stored preference each time the screen resumes, and hides
     * the tvDefaultTown view when no town is stored for the active KVP.
     */
    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences sp = GlobalUtil.getHtdPreferences(this.getActivity());
        final int activeKvp = sp.getInt("ACTIVE_KVP", 0);
        final String defaultTownStr = sp.getString(NumberUtil.padWithZeros(activeKvp, 5) + "_DEFAULT_LOC", "");

        this.townInput.setText(defaultTownStr);
        this.findView(R.id.tvDefaultTown).setVisibility(defaultTownStr.length() == 0 ? View.GONE: View.VISIBLE);
        this.setActionBarTitle(this.getString(R.string.menu_Einstellungen));
        this.updateLayoutButtons();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        this.saveDefaultTown();
    }

    /**
     * Repeats the progress handling once the drag ends, so the field holds the final position even
     * if the last change event was missed.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (seekBar == this.maxTransfersBar) {
            this.maxTransfers = seekBar.getProgress();
            this.updateMaxTransfersLabel();
        } else if (seekBar == this.walkingBar) {
            this.walkSpeed = seekBar.getProgress();
            this.updateWalkSpeedLabel();
        }

        saveDefaultTown();

    }

}
