/*
 * Builds Android dialogs from shared layouts: message and confirm boxes, PIN entry, change and
 * save forms, a terms acceptance form, a date and time picker, progress spinners and list-based
 * context menus. Each static factory creates an HtdDialog through createLayoutDialog, and most
 * text variants then pass through createTextDialogWithOptions, which picks a layout by text length
 * and wires the buttons. Button clicks come back to the instance's onClick, which turns the
 * pressed view into BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL for the stored
 * OnClickListener and then dismisses when autoDismiss is set. Checkbox state is copied into fields
 * by onCheckedChanged and read back through getters, and context menu rows reach
 * contextMenuListener through the two item click listeners. Some factories show the dialog before
 * returning it; the date picker and context menu factories return it unshown.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.config.ThemeManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * Dialog-Klasse mit eigenen Layouts fuer Meldungen, PIN-Eingabe, AGB,
 * Datumsauswahl und Kontextmenues.
 */

@SuppressWarnings("boxing")
public class HtdDialog extends Dialog implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

	private Button okButton;
	private Button cancelButton;
	private Button neutralButton;
	private EditText firstPinField, secondPinField, thirdPinField;
	/**
	 * Receives the button results from onClick. It stays null when a factory is given no listener,
	 * and then onClick only dismisses.
	 */
	private OnClickListener resultListener;
	private CheckBox furtherCheckBox;
	/**
	 * Package-visible so ContextMenuIdClickListener and ContextMenuTextClickListener can deliver
	 * row taps through it. The context menu factories assign it after wiring the list.
	 */
	DialogResultCallback contextMenuListener;
	private CheckBox agbCheckBox;
	/**
	 * Copies the state of furtherCheckBox and is updated by onCheckedChanged. It stays false until
	 * the box is ticked.
	 */
	private boolean furtherChecked = false;
	private boolean agbChecked = false;
	/**
	 * When true, onClick dismisses after notifying resultListener. A caller can set it to false to
	 * keep the dialog open, for instance while validating input, and must then dismiss the dialog
	 * itself.
	 */
	public boolean autoDismiss = true;
	/**
	 * Date callback, set only by createDatePickDialog. The same callback is also handed to
	 * DateTimeConfirmListener.
	 */
	private DateSelectedCallback dateListener;

	public HtdDialog(Context context)
	{
		super(context);
		autoDismiss = true;
	}

	/**
	 * Returns null when HTDActivity.isStandalone is false, because createProgressDialog builds a
	 * dialog only in that mode. Otherwise the returned dialog is already showing.
	 */
	public static Dialog createWorkingDialog(Context context)
	{
		return createProgressDialog(context, context.getString(R.string.msg_Working));
	}

	public static Dialog createUpdatingDialog(Context context)
	{
		return createProgressDialog(context, context.getString(R.string.msg_Updating));
	}

	/**
	 * Shows the message right away with the info icon, going through createDialogFromResource and
	 * then showMessageDialog.
	 */
	public static Dialog createDialogFromResources(final Context context, int titleId, int msgId, int okButtonTextId, OnClickListener okButtonListener,
			boolean showCancelButton)
	{
		String msgString = context.getString(msgId);
		return createDialogFromResource(context, titleId, msgString, R.drawable.ic_dialog_info, okButtonTextId, okButtonListener, showCancelButton);
	}

	/**
	 * Resolves the title id, then delegates to showMessageDialog, so the returned dialog is
	 * already showing.
	 */
	public static Dialog createDialogFromResource(final Context context, int titleId, String msgString, int msgImageId, int okButtonTextId,
			OnClickListener okButtonListener, boolean showCancelButton)
	{
		Dialog dialog = showMessageDialog(context, context.getString(titleId), msgString, msgImageId, okButtonTextId, okButtonListener, showCancelButton);
		return dialog;
	}

	public static Dialog createDialogWithIcon(final Context context, int titleId, String msgString, int okButtonTextId, OnClickListener okButtonListener,
			boolean showCancelButton)
	{
		return createDialogFromResource(context, titleId, msgString, R.drawable.ic_dialog_info, okButtonTextId, okButtonListener, showCancelButton);
	}

	/**
	 * Builds an OK/Cancel message dialog and shows it before returning. showCancelButton only
	 * decides whether the back key and outside taps can cancel, because the cancel button is made
	 * visible below in any case.
	 */
	public static HtdDialog createOkCancelDialog(Context context, int titleId, int msgId, int cancelButtonTextId, OnClickListener clickListener,
			boolean showCancelButton)
	{
		HtdDialog dialog;

		String bodyString = context.getString(msgId);
		dialog = createTextDialog(context, context.getString(titleId), bodyString, R.drawable.ic_dialog_info, R.string.polish_command_ok, -1,
				clickListener, showCancelButton);
		// dialog_button2 is the same view that createTextDialogWithOptions stored as cancelButton.
		// A click on it therefore maps to BUTTON_NEGATIVE, even if it was hidden there.
		Button b = (Button) dialog.findViewById(R.id.dialog_button2);
		b.setText(R.string.polish_command_cancel);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(dialog);
		dialog.show();
		return dialog;
	}

	/**
	 * @param context
	 * @param clickListener
	 *            Wird beim Klick auf einen Button gerufen; die eingegebene PIN holt man ueber getSecondPinField()
	 */
	public static HtdDialog createPinEntryDialog(Context context, OnClickListener clickListener, boolean showCancelButton)
	{
		HtdDialog dialog;

		String bodyString = context.getString(R.string.pin_expl);
		dialog = createTextDialog(context, context.getString(R.string.enter_pin_dialog_title), bodyString, -1, R.string.polish_command_ok, -1,
				clickListener, showCancelButton);
		// Only the second of the three edit fields is used here, so getFirstPinField and
		// getThirdPinField return null for this dialog.
		dialog.secondPinField = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_2);
		dialog.secondPinField.setVisibility(View.VISIBLE);
		dialog.secondPinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		dialog.secondPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.secondPinField.setHint(R.string.lbl_PIN);
		// The PIN is capped at six characters. setMaxInputLength replaces any filters the field
		// already had.
		setMaxInputLength(dialog.secondPinField, 6);
		dialog.show();
		return dialog;
	}

	/**
	 * Does not go through createTextDialog. Only the OK button is looked up, and it is always
	 * wired to onClick, so a click dismisses even when the listener is null. The listener reads
	 * getAgbChecked to learn whether the terms were accepted.
	 */
	public static HtdDialog createAgbDialog(Context context, AgbEntry agbEntry, OnClickListener clickListener)
	{
		HtdDialog dialog = null;
		dialog = new HtdDialog(context);
		dialog.setTitle(context.getString(R.string.menu_AGB));
		dialog.setContentView(R.layout.htd_dialog_confirm_agb);
		android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// A value of 0.1 keeps the dimming behind the dialog light; createLayoutDialog uses the
		// same value.
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);
		((TextView) dialog.findViewById(R.id.htd_dialog_text_1)).setText(agbEntry.getText());
		TextView urlView = (TextView) dialog.findViewById(R.id.htd_dialog_text_url);
		urlView.setText(agbEntry.getUrl());
		urlView.setOnClickListener(new AgbUrlClickListener(agbEntry, context));

		dialog.agbCheckBox = (CheckBox) dialog.findViewById(R.id.htd_dialog_chk_accept_agb);
		dialog.agbCheckBox.setOnCheckedChangeListener(dialog);
		applyCheckBoxPadding(context, dialog.agbCheckBox);
		dialog.okButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.okButton.setOnClickListener(dialog);
		if (clickListener != null)
		{
			dialog.resultListener = clickListener;
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Unspezifischer Dialog, um den man sich selber kuemmern muss.
	 * 
	 * @param context
	 * @param titleString
	 *            Titel, ohne Titel wird keine Titelleiste angezeigt
	 * @param contentViewResId
	 *            Layout des Dialogs
	 */
	private static HtdDialog createLayoutDialog(Context context, String titleString, int contentViewResId)
	{
		HtdDialog dialog = new HtdDialog(context);
		if (StringUtils2.isNotEmpty(titleString))
		{
			dialog.setTitle(titleString);
		}
		else
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dialog.setContentView(contentViewResId);
		android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	/**
	 * Unseren allgemeinen Textdialog erzeugen.
	 * 
	 * @param context
	 *            Context
	 * @param titleString
	 *            z.B. "Fehler"
	 * @param bodyString
	 *            z.B. eine Artikelbeschreibung
	 * @param imageId
	 *            Bild, oder -1
	 * @param okTextId
	 *            Ok, Mist oder -1
	 * @param clickListener
	 *            Listener, der beim Klick auf die sichtbaren Buttons aufgerufen wird
	 * @param showOkCancelButton
	 *            false: Dialog ist nicht abbrechbar und hat keinen Abbrechen-Button.
	 * @return HtdDialog kann noch mit zusaetzlichen Clicklistenern versehen oder in seinen anderen Varianten getuned werden.
	 */
	private static HtdDialog createTextDialog(Context context, String titleString, CharSequence bodyString, int imageId, int okTextId, int cancelTextId,
			OnClickListener clickListener, boolean showOkCancelButton)
	{
		return createTextDialogWithOptions(context, titleString, bodyString, imageId, okTextId, cancelTextId, clickListener, showOkCancelButton, null, 0);

	}

	/**
	 * Picks the layout by text length: above 256 characters the scrolling layout is used, and from
	 * 800 characters on the small icon is hidden. For example, 300 characters gives the scroll
	 * layout with the icon, and 900 gives the scroll layout without it. When showSettingsKey is
	 * non-empty and the stored preference under it is true, the method returns null and nothing is
	 * shown, so callers must check for null.
	 */
	private static HtdDialog createTextDialogWithOptions(Context context, String titleString, CharSequence bodyString, int imageId, int okTextId,
			int cancelTextId, OnClickListener clickListener, boolean showOkCancelButton, String showSettingsKey, int bigImage)
	{
		HtdDialog dialog = null;

		if (bodyString.length() > 256)
		{
			dialog = createLayoutDialog(context, titleString, R.layout.htd_dialog_blue_scroll);
		}
		else
		{
			dialog = createLayoutDialog(context, titleString, R.layout.htd_dialog_blue);
		}

		// With showOkCancelButton false, the dialog cannot be cancelled by the back key or by an
		// outside tap, which matches the cancel button being hidden below.
		dialog.setCancelable(showOkCancelButton);
		dialog.setCanceledOnTouchOutside(showOkCancelButton);
		TextView bodyTextView = (TextView) dialog.findViewById(R.id.htd_dialog_text_1);
		bodyTextView.setText(bodyString);

		ImageView iv = (ImageView) dialog.findViewById(R.id.htd_dialog_image);
		// A bigImage of 0, which createTextDialog passes, leaves the large image untouched.
		if (bigImage > 0)
		{
			ImageView ivBig = (ImageView) dialog.findViewById(R.id.htd_dialog_largeimage);
			ivBig.setImageResource(bigImage);
			ivBig.setVisibility(View.VISIBLE);
		}
		if (imageId <= 0 || bodyString.length() >= 800)
		{
			iv.setVisibility(View.GONE);
		}
		else
		{
			iv.setImageResource(imageId);
			iv.setVisibility(View.VISIBLE);
		}

		dialog.okButton = (Button) dialog.findViewById(R.id.dialog_button1);
		if (okTextId > 0)
		{
			dialog.okButton.setVisibility(View.VISIBLE);
			dialog.okButton.setText(okTextId);
		}
		else
		{
			dialog.okButton.setVisibility(View.GONE);
		}

		// Resolves the cancel text. It is hidden when cancelling is disabled; otherwise a missing
		// text id falls back to the default cancel string. For example, true with -1 yields
		// polish_command_cancel.
		if (!showOkCancelButton)
		{
			cancelTextId = -1;
		}
		else
		{
			if (cancelTextId <= 0)
			{
				cancelTextId = R.string.polish_command_cancel;
			}

		}
		dialog.cancelButton = (Button) dialog.findViewById(R.id.dialog_button2);
		if (cancelTextId > 0)
		{
			dialog.cancelButton.setVisibility(View.VISIBLE);
			dialog.cancelButton.setText(cancelTextId);
		}
		else
		{
			dialog.cancelButton.setVisibility(View.GONE);
		}

		// Buttons are wired only when a listener exists. Without one, clicking them does nothing
		// unless a factory wires them afterwards.
		if (clickListener != null)
		{
			dialog.resultListener = clickListener;

			if (dialog.okButton.getVisibility() == View.VISIBLE)
			{
				dialog.okButton.setOnClickListener(dialog);
			}

			if (dialog.cancelButton.getVisibility() == View.VISIBLE)
			{
				dialog.cancelButton.setOnClickListener(dialog);
			}
		}

		// The preference is read only after the dialog has been built. The checkbox set up here
		// reports its state through isFurtherUnchecked.
		if (StringUtils2.isNotEmpty(showSettingsKey))
		{
			if (GlobalUtil.getHtdPreferences(context).getBoolean(showSettingsKey, false))
			{
				return null;
			}

			dialog.furtherCheckBox = (CheckBox) dialog.findViewById(R.id.htd_dialog_chk_ShowFuthermore);
			dialog.furtherCheckBox.setVisibility(View.VISIBLE);
			dialog.furtherCheckBox.setOnCheckedChangeListener(dialog);
			applyCheckBoxPadding(context, dialog.furtherCheckBox);
		}

		return dialog;
	}

	/**
	 * Returns the dialog unshown. In showDate, indexes 0 to 2 stand for year, month and day; in
	 * showTime, indexes 0 and 1 stand for hour and minute, and index 2 only counts toward keeping
	 * the picker visible. A null array hides that picker, an array whose length is not 3 keeps it
	 * fully visible, and an all-false array hides it.
	 */
	public static HtdDialog createDatePickDialog(Context context, String titleString, String messageString, boolean[] showDate, boolean[] showTime,
			Calendar defaultDate, Calendar defaultMaxDate, boolean showReset, DateSelectedCallback callback)
	{
		HtdDialog dialog = null;

		dialog = createLayoutDialog(context, titleString, R.layout.htd_dialog_datepick);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.htd_dialog_msg);
		DatePicker dp = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepick_htd1);
		tp.setIs24HourView(true);
		// A null default falls back to the current date and time, so the pickers start on concrete
		// values.
		if (defaultDate == null)
		{
			defaultDate = Calendar.getInstance();
		}
		dp.updateDate(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(defaultDate.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(defaultDate.get(Calendar.MINUTE));
		// Set only when at least one date field is requested; it enables the per-field hiding
		// below.
		boolean doAndroidWorkaroundDate = false;
		if (messageString != null && messageString.length() != 0)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(messageString);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}

		if (showDate == null)
		{
			dp.setVisibility(View.GONE);
		}
		else if (showDate.length == 3)
		{
			if (showDate[0] || showDate[1] || showDate[2])
			{
				doAndroidWorkaroundDate = true;
			}
			else
			{
				dp.setVisibility(View.GONE);
			}
		}

		// Einzelne Datumsfelder per Reflection ausblenden
		if (doAndroidWorkaroundDate)
		{
			// Hides the year, month or day part by reading DatePicker's private fields by name,
			// matching both the Picker and the Spinner field names. If no name matches, every part
			// stays visible. If reflection throws one of the caught exceptions, the picker is left
			// as it was.
			try
			{
				try
				{
					Field[] datePickerDialogFields = dp.getClass().getDeclaredFields();
					for (Field datePickerDialogField : datePickerDialogFields)
					{
						if (datePickerDialogField.getName().equals("mYearPicker") || datePickerDialogField.getName().equals("mYearSpinner"))
						{
							if (!showDate[0])
							{
								datePickerDialogField.setAccessible(true);
								Object dayPicker = new Object();
								dayPicker = datePickerDialogField.get(dp);
								((View) dayPicker).setVisibility(View.GONE);
							}
						}
						else if (datePickerDialogField.getName().equals("mMonthPicker") || datePickerDialogField.getName().equals("mMonthSpinner"))
						{
							if (!showDate[1])
							{
								datePickerDialogField.setAccessible(true);
								Object dayPicker = new Object();
								dayPicker = datePickerDialogField.get(dp);
								((View) dayPicker).setVisibility(View.GONE);
							}
						}
						else if (datePickerDialogField.getName().equals("mDayPicker") || datePickerDialogField.getName().equals("mDaySpinner"))
						{
							if (!showDate[2])
							{
								datePickerDialogField.setAccessible(true);
								Object dayPicker = new Object();
								dayPicker = datePickerDialogField.get(dp);
								((View) dayPicker).setVisibility(View.GONE);
							}

						}

					}
				}
				catch (SecurityException ex)
				{
				}
			}
			catch (IllegalArgumentException ex)
			{
			}
			catch (IllegalAccessException ex)
			{
			}
		}
		if (showTime == null)
		{
			tp.setVisibility(View.GONE);
		}
		else if (showTime.length == 3)
		{
			if (showTime[0] || showTime[1] || showTime[2])
			{
				// Einzelne Zeitfelder per Reflection ausblenden
				try
				{
					try
					{
						Field[] timePickerDialogFields = tp.getClass().getDeclaredFields();
						for (Field timePickerDialogField : timePickerDialogFields)
						{
							if (timePickerDialogField.getName().equals("mHourPicker"))
							{
								if (!showTime[0])
								{
									timePickerDialogField.setAccessible(true);
									Object hourPicker = new Object();
									hourPicker = timePickerDialogField.get(tp);
									((View) hourPicker).setVisibility(View.GONE);
								}
							}
							else if (timePickerDialogField.getName().equals("mMinutePicker"))
							{
								if (!showTime[1])
								{
									timePickerDialogField.setAccessible(true);
									Object minutePicker = new Object();
									minutePicker = timePickerDialogField.get(tp);
									((View) minutePicker).setVisibility(View.GONE);
								}
							}
						}
					}
					catch (SecurityException ex)
					{
					}
				}
				catch (IllegalArgumentException ex)
				{
				}
				catch (IllegalAccessException ex)
				{
				}
			}
			else
			{
				tp.setVisibility(View.GONE);
			}
		}

		// OK is wired to a DateTimeConfirmListener that holds the dialog and the callback. The
		// reset button appears only when showReset is true.
		dialog.okButton = (Button) dialog.findViewById(R.id.dialog_button1);
		dialog.okButton.setOnClickListener(new DateTimeConfirmListener(dialog, callback));

		dialog.cancelButton = (Button) dialog.findViewById(R.id.dialog_button2);
		dialog.cancelButton.setVisibility(showReset ? View.VISIBLE : View.GONE);
		dialog.cancelButton.setOnClickListener(new DateTimeResetListener(dialog));

		dialog.dateListener = callback;
		return dialog;
	}

	/**
	 * Copies the label ids into an int array and passes all options as 0. Each Integer is unboxed,
	 * so a null element throws a NullPointerException.
	 */
	public static HtdDialog createContextMenuFromVectors(Context context, Vector<Integer> labelIds, Vector<Integer> labelOptions, String title, final DialogResultCallback callback)
	{
		int[] icons = new int[labelIds.size()];
		int[] options = new int[labelIds.size()];
		int i = 0;
		for (Integer labelId : labelIds)
		{
			icons[i] = labelId;
			options[i] = 0;
			i++;
		}
		return createContextMenuFromIds(context, icons, options, title, callback);
	}

	/**
	 * Builds a menu with no title bar whose rows show context.getText for each id. Tapping a row
	 * reports its index and its id through ContextMenuIdClickListener. The dialog is returned
	 * unshown.
	 */
	public static HtdDialog createContextMenuFromIds(Context context, int[] labelIds, int[] options, String title, final DialogResultCallback callback)
	{
		HtdDialog dialog;

		// A null title removes the window title bar; the title text instead goes into the info
		// view above the list.
		dialog = createLayoutDialog(context, null, R.layout.htd_dialog_contextmenu);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (StringUtils2.isNotEmpty(title))
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}

		ListView lv = (ListView) dialog.findViewById(R.id.lv_contextmenu);
		ThemeManager.setWhiteBackground(context, lv);

		ArrayList<HashMap<String, CharSequence>> items = new ArrayList<HashMap<String, CharSequence>>();

		for (int i = 0; i < labelIds.length; ++i)
		{
			HashMap<String, CharSequence> map = new HashMap<String, CharSequence>();
			map.put("title", context.getText(labelIds[i]));
			items.add(map);
		}
		ListAdapter adapter = new SimpleAdapter(context, items, R.layout.item_contextmenu, new String[]
		{ "title" }, new int[]
		{ R.id.txt_title });

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ContextMenuIdClickListener(dialog, labelIds));
		dialog.contextMenuListener = callback;
		return dialog;

	}

	/**
	 * Works like createContextMenuFromIds, but the rows show the given strings and the window
	 * title is the fixed text Auswahl. Tapping a row reports its index and its label through
	 * ContextMenuTextClickListener.
	 */
	public static HtdDialog createContextMenuFromStrings(Context context, String[] labels, int[] options, String title, final DialogResultCallback callback)
	{
		HtdDialog dialog;

		String txt = "Auswahl";
		dialog = createLayoutDialog(context, txt, R.layout.htd_dialog_contextmenu);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.contextmenu_info);
		if (title != null && title.length() != 0)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}

		ListView lv = (ListView) dialog.findViewById(R.id.lv_contextmenu);
		ThemeManager.setWhiteBackground(context, lv);

		ArrayList<HashMap<String, CharSequence>> items = new ArrayList<HashMap<String, CharSequence>>();

		for (String label : labels)
		{
			HashMap<String, CharSequence> map = new HashMap<String, CharSequence>();
			map.put("title", label);
			items.add(map);
		}
		ListAdapter adapter = new SimpleAdapter(context, items, R.layout.item_contextmenu, new String[]
		{ "title" }, new int[]
		{ R.id.txt_title });

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ContextMenuTextClickListener(dialog, labels));
		dialog.contextMenuListener = callback;
		return dialog;

	}

	/**
	 * Adds 10dp to the existing left padding. For example, density 1.5 gives 10*1.5+0.5 = 15.5,
	 * which the cast turns into 15 px. The +0.5 rounds to the nearest pixel, and because the value
	 * is added, calling this twice on one box doubles the offset.
	 */
	private static void applyCheckBoxPadding(Context context, CheckBox checkBox)
	{
		// convert the DP into pixel
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixel = (int) (10 * scale + 0.5f);

		checkBox.setPadding(pixel + checkBox.getPaddingLeft(), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
	}

	/**
	 * A dialog is created and shown only in standalone mode. Otherwise null is returned, and that
	 * null reaches the callers of createWorkingDialog and createUpdatingDialog.
	 */
	private static Dialog createProgressDialog(Context context, String message)
	{
		Dialog dialog = null;

		if (HTDActivity.isStandalone)
		{
			String title = context.getString(R.string.msg_BitteWarten);
			dialog = HtdDialog.createLayoutDialog(context, title, R.layout.htd_progress_dialog_blue);
			dialog.setCancelable(false);

			TextView messageView = (TextView) dialog.findViewById(R.id.htd_progress_dialog_text);
			messageView.setText(message);

			final ImageView img = (ImageView) dialog.findViewById(R.id.htd_progress_dialog_image);
			Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.htd_progress_dialog_animation);
			img.startAnimation(mAnimation);
			dialog.show();
		}

		return dialog;
	}

	/**
	 * Replaces all filters on the view with one length filter.
	 */
	private static void setMaxInputLength(TextView tv, int maxLength)
	{
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		tv.setFilters(filterArray);
	}

	/**
	 * Passes no custom cancel text, so the default cancel label applies when showOkCancelButton is
	 * true. The dialog is shown before it is returned.
	 */
	public static Dialog showMessageDialog(Context context, String titleString, String msgString, int imageId, int okTextId,
			OnClickListener okButtonClickListener, boolean showOkCancelButton)
	{

		Dialog dialog = createTextDialog(context, titleString, msgString, imageId, okTextId, -1, okButtonClickListener, showOkCancelButton);
		dialog.show();
		return dialog;
	}

	/**
	 * May return null: when the preference under showSettingsKey is already true, nothing is
	 * shown.
	 */
	public static Dialog showMessageDialogOnce(Context context, String titleString, String msgString, int imageId, int okTextId,
			OnClickListener okButtonClickListener, boolean showOkCancelButton, String showSettingsKey)
	{
		Dialog dialog = createMessageDialog(context, titleString, msgString, imageId, okTextId, okButtonClickListener, showOkCancelButton, showSettingsKey, 0);
		return dialog;
	}

	/**
	 * Shows the dialog only if one was built; a null result is passed through as is.
	 */
	public static Dialog createMessageDialog(Context context, String titleString, String msgString, int imageId, int okTextId,
			OnClickListener okButtonClickListener, boolean showOkCancelButton, String showSettingsKey, int bigImage)
	{
		Dialog dialog = createTextDialogWithOptions(context, titleString, msgString, imageId, okTextId, -1, okButtonClickListener, showOkCancelButton,
				showSettingsKey, bigImage);
		if (dialog != null)
		{
			dialog.show();
		}
		return dialog;
	}

	/**
	 * showOkButton reaches createTextDialog as the cancel flag and so controls only
	 * cancellability, because the cancel button is made visible and wired below in any case.
	 * Fields one to three take the old PIN, the new PIN and its repetition; each is masked and
	 * capped at six characters.
	 */
	public static HtdDialog createPinChangeDialog(Context context, OnClickListener clickListener, boolean showOkButton)
	{
		HtdDialog dialog;
		String bodyString = context.getString(R.string.hint_PIN_aendern);
		String titleString = context.getString(R.string.menu_PinAendern);
		dialog = createTextDialog(context, titleString, bodyString, -1, R.string.polish_command_ok, -1, clickListener, showOkButton);
		dialog.firstPinField = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_1);
		dialog.firstPinField.setVisibility(View.VISIBLE);
		dialog.firstPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.firstPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.firstPinField.setHint(R.string.lbl_AltePIN);
		setMaxInputLength(dialog.firstPinField, 6);
		dialog.secondPinField = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_2);
		dialog.secondPinField.setVisibility(View.VISIBLE);
		dialog.secondPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.secondPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.secondPinField.setHint(R.string.lbl_NeuePIN);
		setMaxInputLength(dialog.secondPinField, 6);
		dialog.thirdPinField = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_3);
		dialog.thirdPinField.setVisibility(View.VISIBLE);
		dialog.thirdPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.thirdPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.thirdPinField.setHint(R.string.lbl_NeuePIN2);
		setMaxInputLength(dialog.thirdPinField, 6);

		Button b = (Button) dialog.findViewById(R.id.dialog_button2);
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.polish_command_cancel);
		b.setOnClickListener(dialog);
		dialog.show();
		return dialog;
	}

	/**
	 * Uses only the first field, so getSecondPinField and getThirdPinField return null for this
	 * dialog.
	 */
	public static HtdDialog createPinSaveDialog(Context context, OnClickListener clickListener, boolean showOkButton)
	{
		HtdDialog dialog;
		String bodyString = context.getString(R.string.hint_PIN_speichern);
		String titleString = context.getString(R.string.menu_PinSpeichern);
		dialog = createTextDialog(context, titleString, bodyString, -1, R.string.polish_command_ok, -1, clickListener, showOkButton);
		dialog.firstPinField = (EditText) dialog.findViewById(R.id.htd_dialog_edittext_1);
		dialog.firstPinField.setVisibility(View.VISIBLE);

		dialog.firstPinField.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.firstPinField.setTransformationMethod(new PasswordTransformationMethod());
		dialog.firstPinField.setHint(R.string.lbl_PIN);
		setMaxInputLength(dialog.firstPinField, 6);

		dialog.show();
		return dialog;

	}

	/**
	 * Runs only when the meta boolean showDialogTextBeforeBuyFromInfo is true. It is then skipped
	 * through showMessageDialogOnce once the preference DO_NOT_SHOW_VBA_SOFORT is true. The
	 * configured prefix and the favourites hint are joined by a newline only when the prefix is
	 * non-empty.
	 */
	public static void showFavoritesInfo(Context context)
	{
		MetaDataReader metaDataReader = new MetaDataReader(context);
		boolean showDialogTextBeforeBuyFromInfo = metaDataReader.getMetaBoolean("showDialogTextBeforeBuyFromInfo");
		if (showDialogTextBeforeBuyFromInfo)
		{
			String favsString = ConfigManager.getInstance(context).getTextBeforeBuyFromInfo();
			if (favsString.length() != 0)
			{
				favsString += "\n";
			}
			favsString += context.getString(R.string.hint_favoriten);
			HtdDialog.showMessageDialogOnce(context, context.getString(R.string.title_Informations), favsString, R.drawable.ic_dialog_info,
					R.string.polish_command_ok, new NoShowVbaClickListener(context), false,
					"DO_NOT_SHOW_VBA_SOFORT");
		}
	}

	/**
	 * A plain confirmation without PIN fields, shown right away.
	 */
	public static HtdDialog createPinSaveExitDialog(Context context, OnClickListener clickListener, boolean showOkButton)
	{
		HtdDialog dialog;
		String bodyString = context.getString(R.string.msg_PinSpeichernBeenden);
		String titleString = context.getString(R.string.menu_PinSpeichern);
		dialog = createTextDialog(context, titleString, bodyString, -1, R.string.polish_command_ok, -1, clickListener, showOkButton);
		dialog.show();
		return dialog;

	}

	/**
	 * Null unless the dialog came from createPinChangeDialog or createPinSaveDialog.
	 */
	public EditText getFirstPinField()
	{
		return firstPinField;
	}

	/**
	 * Null unless the dialog came from createPinEntryDialog or createPinChangeDialog.
	 */
	public EditText getSecondPinField()
	{
		return secondPinField;
	}

	/**
	 * Null unless the dialog came from createPinChangeDialog.
	 */
	public EditText getThirdPinField()
	{
		return thirdPinField;
	}

	/**
	 * True while the show-again checkbox is unticked, and also for dialogs that have no such box.
	 */
	public boolean isFurtherUnchecked()
	{
		return (!furtherChecked);
	}

	/**
	 * False until the AGB checkbox is ticked, and it stays false for dialogs without that box.
	 */
	public boolean getAgbChecked()
	{
		return agbChecked;
	}

	/**
	 * Re-reads both boxes on any change instead of using isChecked, so one handler serves
	 * whichever box fired.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (furtherCheckBox != null)
		{
			furtherChecked = furtherCheckBox.isChecked();
		}
		if (agbCheckBox != null)
		{
			agbChecked = agbCheckBox.isChecked();
		}
	}

	/**
	 * Matches the clicked view against the buttons by identity; a view that matches none of them
	 * triggers no callback. The callback runs before dismissal, while the dialog is still showing,
	 * and dismissal is skipped when autoDismiss is false.
	 */
	@Override
	public void onClick(View v)
	{
		if (resultListener != null)
		{
			if (v == okButton)
			{
				resultListener.onClick(this, BUTTON_POSITIVE);
			}
			else if (v == cancelButton)
			{
				resultListener.onClick(this, BUTTON_NEGATIVE);
			}
			else if (v == neutralButton)
			{
				resultListener.onClick(this, BUTTON_NEUTRAL);
			}

		}
		if (autoDismiss)
		{
			dismiss();
		}
	}
}
