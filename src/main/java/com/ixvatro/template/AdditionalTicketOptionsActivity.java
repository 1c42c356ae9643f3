/*
 * Lets the user edit each option of the ticket that ticketingManager is about to purchase and
 * keeps the backend's verdict up to date. onCreate builds the list with an optional backend header
 * view and a footer for verification text, then verifies once. Tapping a row calls editOption,
 * which offers a date picker, a time picker or the backend's choices. Every change stores the
 * value on the option, tells ticketingManager, refreshes the adapter and verifies again. The
 * verification result alone enables OK and fills the footer with the fare or the failure reason.
 */
package com.ixvatro.template;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Edits the options of the ticket about to be purchased (ticketingManager.getTicketAboutToPurchase):
 * a date or time picker, or a list of the backend's choices, per option. OK is enabled once the
 * backend has verified the options and returns RESULT_OK; the caller then puts the ticket in the
 * cart (extra key_shopping_cart) or buys it at once. Cancel resets the options. This is the
 * activity twin of TabbedTicketingActivity's options page.
 */
public class AdditionalTicketOptionsActivity extends TicketingBaseActivity {

	/**
	 * Boolean extra; when true, OK is labelled as adding to the cart instead of purchasing.
	 */
	public static final String INTENT_EXTRA_SHOPPING_CART = "key_shopping_cart";

	private Ticket ticket;
	private TicketOptionsAdapter adapter;
	private Button okButton;
	private TextView verificationInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_ticket_options_body);
		ticket = ticketingManager.getTicketAboutToPurchase();

		((TextView) findViewById(R.id.title)).setText(ticket.getName() + " - " + getString(R.string.options));

		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(getIntent().getBooleanExtra(INTENT_EXTRA_SHOPPING_CART, false) ? R.string.ticketing_add_to_cart : R.string.ticket_purchase);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the result code is returned; the chosen values already live on the ticket's
				// options.
				setResult(RESULT_OK);
				finish();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets each option before RESULT_CANCELED, so a cancelled edit leaves no
				// half-chosen values on the ticket.
				for (TicketOption to : ticket.getTicketOptions()) {
					to.reset();
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// With the bar hidden, neither button is shown, so neither OK nor the option reset can be
		// triggered from here.
		if (!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		ListView listView = (ListView) findViewById(R.id.container);
		View backendView = ticketingManager.createTicketOptionsView(this, ticket, new AdditionalTicketOptionCallback() {
		});
		if (backendView != null) {
			// Passing false makes the header unselectable, but it still counts in list positions;
			// the click handler below subtracts it.
			listView.addHeaderView(backendView, null, false);
		}
		verificationInfo = new TextView(this);
		listView.addFooterView(verificationInfo, null, false);
		adapter = new TicketOptionsAdapter(this, ticket);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with a backend header, tapping position 1 gives index 0. The footer
				// sits at headers plus count, so its index equals getCount() and is rejected.
				int index = position - ((ListView) parent).getHeaderViewsCount();
				if (index >= 0 && index < adapter.getCount()) {
					editOption(index);
				}
			}
		});
		// Verifies at once, so OK starts enabled or disabled to match the options as they are.
		verifyOptions();
	}

	/** Opens the input matching the option's type. */
	protected void editOption(final int index) {
		final TicketOption to = ticket.getTicketOptions().get(index);
		// The pickers start from now unless the option already holds a Date.
		final Calendar cal = Calendar.getInstance();
		if (to.selectedData instanceof Date) {
			cal.setTime((Date) to.selectedData);
		}
		// A validDateFrom option whose value is "fieldDateYearMonthDay" does not get this picker;
		// it falls through to the backend choices in the last branch.
		if (to.type.equals("validDateFrom") && !"fieldDateYearMonthDay".equals(to.value)) {
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Only the date changes; the time of day already in cal is kept.
					cal.set(year, month, day);
					ticket.setValidFrom(cal.getTime());
					optionChanged(to, cal.getTime());
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
		} else if (to.type.equals("time")) {
			// Opens in 24-hour mode and changes only hour and minute, keeping the date in cal.
			// Both pickers also move the ticket's valid-from date.
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					ticket.setValidFrom(cal.getTime());
					optionChanged(to, cal.getTime());
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
		} else {
			// The listener may be called off the UI thread, so both results are posted with
			// runOnUiThread before showing a dialog or a toast.
			ticketingManager.loadDataForTicketOption(getApplicationContext(), index, new GenericCollectionLoaderListener() {
				@Override
				public void onCollectionLoadingFinished(final Collection<?> result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showChoices(to, index, result);
						}
					});
				}

				@Override
				public void onCollectionLoadingFailed(Exception e, final String error, int errorCode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AdditionalTicketOptionsActivity.this, error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}, null);
		}
	}

	private void showChoices(final TicketOption to, int index, Collection<?> result) {
		final List<String> items = new ArrayList<String>();
		for (Object o : result) {
			items.add(String.valueOf(o));
		}
		new AlertDialog.Builder(this).setTitle(to.titleResId)
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes both the chosen string and its position, since the items were
						// built by String.valueOf of each result in order.
						to.dataSelected(items.get(which), which);
						ticketingManager.updateTicketOptions(ticket);
						adapter.notifyDataSetChanged();
						verifyOptions();
					}
				}).show();
	}

	/**
	 * Takes the same steps as a list choice: store the value, update the manager, redraw, verify.
	 */
	private void optionChanged(TicketOption to, Date date) {
		to.selectedData = date;
		ticketingManager.updateTicketOptions(ticket);
		adapter.notifyDataSetChanged();
		verifyOptions();
	}

	/** Only the OK button follows the verification result; a failure shows its reason. */
	protected void verifyOptions() {
		ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onProgress(long progress, long total) {
			}

			@Override
			public void onFinished(final boolean successful, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Example: a failed verification with an empty or null message disables OK
						// and shows the dynamic fare hint string.
						okButton.setEnabled(successful);
						verificationInfo.setText(successful ? ticket.getFormattedFare()
								: (message != null && message.length() > 0 ? message : getString(R.string.dynamic_fare_calculation_hint)));
					}
				});
			}
		});
	}
}
