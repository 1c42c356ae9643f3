/*
 * Renders the detail row for one trip event into a LinearLayout that was already inflated. init
 * resolves the child views by resource name once, and displayContent then rebinds them for each
 * event. displayContent empties and hides every section, then runs at most one branch chosen by
 * the event's action and by its predecessor and successor. That branch fills the title, the
 * platform and the mot, sign, note, report, date, booking and instruction sections through the
 * private helpers. Afterwards, sections that gained children are made visible and an optional
 * custom realtime view is appended. The expand or collapse state of the instruction row is kept in
 * showingMotInstructions, which outlives a rebind, and clicks go to clickListener.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.ui.views.CustomLineIconHelper;
import com.ixvatro.common.ui.views.CustomLineIconView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Detail variant of TripEventContentView. context, layout and clickListener are not declared here
 * and come from the base class. init must run before displayContent, because every view field used
 * there is looked up in init.
 */
public class TripEventDetailView extends TripEventContentView {

	private LinearLayout contentLayout;
	private LinearLayout mainGroup;
	private ImageView actionIcon;
	protected TextView titleText;
	protected TextView platformText;
	protected FlowLayout motDescriptionLayout;
	protected LinearLayout signDescriptionLayout;
	private LinearLayout noteLayout;
	private LinearLayout reportLayout;
	private LinearLayout anotherDayLayout;
	private LinearLayout bookingLayout;
	private LinearLayout motInstructionsLayout;

	/**
	 * Both are created anew on each bind that shows a line name as text. Each field holds only the
	 * most recently created view.
	 */
	protected TextView motText;
	protected TextView destinationText;
	/**
	 * Whether the child-event instructions are expanded. The click handlers of the instruction row
	 * flip it, and setMotInstructionsTitle reads it to pick the less or more arrow when the row is
	 * rebuilt, so the state survives a rebind.
	 */
	public boolean showingMotInstructions = false;
	/**
	 * Optional extra view appended to contentLayout after the sections. It is set by the
	 * customizer or by standartRealTime in the exit, enter-vehicle and before-destination
	 * branches.
	 */
	private View customView;

	@Override
	public void init(LinearLayout l, Context c) {
		super.init(l, c);
		// Each id is resolved by name at runtime. getIdentifier returns 0 for an unknown name, so
		// a layout that lacks an id leaves the matching field null instead of failing here.
		int resID = l.getResources().getIdentifier("content_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.contentLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("main_group_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.mainGroup = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("action", "id",
				c.getPackageName());
		if (resID > 0)
			this.actionIcon = (ImageView) l.findViewById(resID);

		resID = l.getResources().getIdentifier("location_text", "id",
				c.getPackageName());
		if (resID > 0)
			this.titleText = (TextView) l.findViewById(resID);

		resID = l.getResources().getIdentifier("platform_text", "id",
				c.getPackageName());
		if (resID > 0)
			this.platformText = (TextView) l.findViewById(resID);

		resID = l.getResources().getIdentifier("mot_description_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.motDescriptionLayout = (FlowLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("sign_description_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.signDescriptionLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("note_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.noteLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("report_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.reportLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("another_day_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.anotherDayLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("booking_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.bookingLayout = (LinearLayout) l.findViewById(resID);

		resID = l.getResources().getIdentifier("mot_instruction_layout", "id",
				c.getPackageName());
		if (resID > 0)
			this.motInstructionsLayout = (LinearLayout) l.findViewById(resID);
	}

	@Override
	public void displayContent(TripEvent tripEvent) {
		// Children that the previous bind added to contentLayout, such as its custom view, are
		// dropped before anything new is added.
		contentLayout.removeAllViews();
		customView = null;
		final TripEvent e = tripEvent;
		boolean showNoteInline = false;
		LayoutInflater li = LayoutInflater.from(context);

		ArrayList<Note> notes = Note.getNotes(tripEvent.getNotes(),
				Note.MINIMUM_ALERT_PRIORITY);
		// Inline note text is used only when exactly one note reaches the minimum alert priority
		// and the configuration does not force the more-information option. With no notes or with
		// two or more, addNotes shows the generic hint instead.
		if (notes != null) {
			if (notes.size() == 1) {
				Note note = notes.get(0);
				if (!AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option) {
					showNoteInline = true;
				}
			}
		}

		if (contentLayout != null) {
			// clearSection skips null sections, so a layout without one of these ids still binds.
			clearSection(motDescriptionLayout);
			clearSection(signDescriptionLayout);
			clearSection(noteLayout);
			clearSection(reportLayout);
			clearSection(anotherDayLayout);
			clearSection(bookingLayout);
			clearSection(motInstructionsLayout);

			// The branches are tested in this order and only the first match runs. An event that
			// fits several tests is rendered by the earliest one, for example a walk that opens
			// the trip.
			if (isFirstEvent(tripEvent)
					&& (tripEvent.getAction() == TripEvent.Action.WALK)) {
				// A walk that opens the trip is titled with its predecessor's location, the place
				// the walk starts from.
				titleText.setText(tripEvent.getPredecessor().getLocation()
						.getFullNameWithoutPlatform());

				if (Note.hasNotes(tripEvent.getNotes(),
						Note.MINIMUM_ALERT_PRIORITY)) {
					addNotes(tripEvent, showNoteInline);
				}
				if (tripEvent.hasChildEvents()) {
					setMotInstructionsTitle(tripEvent);
				}

			} else if ((tripEvent.isTurnInstruction())
					&& (tripEvent.getAction() != TripEvent.Action.WALK_ARRIVE)) {
				// Turn instructions, except WALK_ARRIVE, get a composed sentence as title and a
				// list of the signs to follow.
				setTurnInstructionText(tripEvent);
				setSignDescription(tripEvent);
			} else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP
					|| tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_END
					|| tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_START) {
				// Pass-through stops render as a compact row 35dp high, with a title that fills
				// the row, is centred vertically and uses the secondary text size.
				if (mainGroup != null) {
					mainGroup
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									UIHelper.convertDpToPixelAsInt(35,
											context)));
				}
				titleText.setText(tripEvent.getLocationText());

				LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) titleText
						.getLayoutParams();
				newParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
				newParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				newParams.gravity = Gravity.CENTER_VERTICAL;
				titleText.setLayoutParams(newParams);
				titleText.setGravity(Gravity.CENTER_VERTICAL);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			} else if (isWalkAfterPT(tripEvent) || isWalkAfterWalk(tripEvent)) {
				// For a walk after a ride or after another walk, title and platform describe where
				// the walk starts, which is the predecessor's location.
				titleText.setText(tripEvent.getPredecessor().getLocation()
						.getFullNameWithoutPlatform());
				// The platform is shown only when it is non-empty. Otherwise it is set to GONE, so
				// a platform from an earlier bind is not left visible.
				if (tripEvent.getPredecessor().getLocation().getPlatformString() != null
						&& !tripEvent.getPredecessor().getLocation()
								.getPlatformString().isEmpty()) {
					platformText.setText(tripEvent.getPredecessor()
							.getLocation().getPlatformString());
					platformText.setVisibility(View.VISIBLE);
				} else {
					platformText.setVisibility(View.GONE);
				}

				if (Note.hasNotes(tripEvent.getNotes(),
						Note.MINIMUM_ALERT_PRIORITY)) {
					addNotes(tripEvent, showNoteInline);
				}
				// With child events the row becomes the expandable footpath summary. Without them
				// only a positive duration adds a row, so a zero-length walk shows no instruction
				// row.
				if (tripEvent.hasChildEvents()) {
					setMotInstructionsTitle(tripEvent);
				} else {
					if (tripEvent.getDuration() > 0) {
						setWalkDurationTitle(tripEvent);
					}
				}
			} else if (tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE) {
				titleText.setText(tripEvent.getLocation()
						.getFullNameWithoutPlatform());

				if (tripEvent.getLocation().getPlatformString() != null
						&& !tripEvent.getLocation().getPlatformString()
								.isEmpty()) {
					platformText
							.setText(tripEvent.getLocation().getPlatformString());
					platformText.setVisibility(View.VISIBLE);
				} else {
					platformText.setVisibility(View.GONE);
				}
				// A configured customizer may supply a realtime view for the exit. Without a
				// customizer, no custom view is shown for exits.
				if (AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
					customView = AppConfig.getInstance().TripEvents_DetailCustomizer
							.customRealtimeView(tripEvent, this.context);
				}
			} else if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) {

				setConnectionInfo97Details(tripEvent);

				if (Note.hasNotes(tripEvent.getNotes(),
						Note.MINIMUM_ALERT_PRIORITY)) {
					addNotes(tripEvent, showNoteInline);
				}

			} else if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98) {
				titleText.setText(tripEvent.getLocation()
						.getFullNameWithoutPlatform());
				// The description comes from an optional string resource. When the app defines
				// none, platformText is left untouched.
				int resID = context.getResources().getIdentifier(
						"Connection_info_98_description", "string",
						context.getPackageName());
				if (resID > 0) {
					platformText.setText(resID);
					platformText.setVisibility(View.VISIBLE);
				}

				if (Note.hasNotes(tripEvent.getNotes(),
						Note.MINIMUM_ALERT_PRIORITY)) {
					addNotes(tripEvent, showNoteInline);
				}

			} else if (tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
				titleText.setText(tripEvent.getLocation()
						.getFullNameWithoutPlatform());
				if (tripEvent.getLocation().getPlatformString() != null
						&& !tripEvent.getLocation().getPlatformString()
								.isEmpty()) {
					platformText
							.setText(tripEvent.getLocation().getPlatformString());
					platformText.setVisibility(View.VISIBLE);
				} else {
					platformText.setVisibility(View.GONE);
				}

				// Line badges are 25dp high, the same height setConnectionInfo97Details uses.
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						UIHelper
								.convertDpToPixelAsInt(25, context));

				// A custom line icon replaces the bold text label when the helper has one for this
				// line name. The line name becomes its content description, so screen readers
				// still announce the line.
				if (CustomLineIconHelper.hasCustomLineIconInformation(tripEvent
						.getLineName())) {
					CustomLineIconView view = CustomLineIconHelper
							.getCustomLineIcon(tripEvent.getLineName(), context);
					view.setContentDescription(tripEvent.getLineName());
					view.setPadding(
							0,
							UIHelper
									.convertDpToPixelAsInt(5, context),
							UIHelper
									.convertDpToPixelAsInt(3, context),
							0);
					motDescriptionLayout.addView(view, lp);
				} else {
					motText = new TextView(context);
					motText.setPadding(
							0,
							UIHelper
									.convertDpToPixelAsInt(5, context),
							UIHelper
									.convertDpToPixelAsInt(8, context),
							0);
					motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					motText.setText(tripEvent.getDisplayLineName());
					motText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
					motDescriptionLayout.addView(motText);
				}

				// No direction line is added for IT events or when the event has no towards text.
				if (!tripEvent.isITEvent() && tripEvent.getTowardsText() != null) {
					destinationText = new TextView(context);
					destinationText.setPadding(
							0,
							UIHelper
									.convertDpToPixelAsInt(5, context),
							0, 0);
					String towardsText = I18n.get("towards") + " "
							+ tripEvent.getTowardsText();
					destinationText.setText(towardsText);
					destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
					motDescriptionLayout.addView(destinationText);
				}

				if (Note.hasNotes(tripEvent.getNotes(),
						Note.MINIMUM_ALERT_PRIORITY)) {
					addNotes(tripEvent, showNoteInline);
				}

				// Reports are added only when the list exists and holds at least one entry.
				if (tripEvent.getReports() != null) {
					if (tripEvent.getReports().size() > 0) {
						addReports(tripEvent);
					}
				}

				// The comparison date is the requested trip time stored globally under DateTime,
				// or the current time when none is stored. Both times are formatted with the same
				// dateformat, so only the day matters. A departure after midnight for a search
				// made the evening before therefore counts as another day.
				Long requestedTime = (Long) GlobalDataManager.getInstance()
						.getGlobalValue("DateTime");
				if (requestedTime == null || requestedTime <= 0) {
					requestedTime = System.currentTimeMillis();
				}
				String requestedDate = DateTimeHelper.getDateString(
						requestedTime, context.getString(R.string.dateformat),
						false);
				String eventDate = DateTimeHelper.getDateString(
						tripEvent.getTime(),
						context.getString(R.string.dateformat), false);
				// Negative event times are skipped. For a different day, a warning icon and the
				// event date in red are shown.
				if (tripEvent.getTime() >= 0
						&& !requestedDate.equals(eventDate)) {
					anotherDayLayout.setPadding(0, 40, 0, 40);
					ImageView warningImg = new ImageView(context);

					// The app's own different_date_warning drawable is used when it exists, and
					// the library's realtime_notify otherwise.
					int resID = context.getResources().getIdentifier(
							"different_date_warning", "drawable",
							context.getPackageName());
					if (resID > 0) {
						warningImg.setImageResource(resID);
					} else {
						warningImg.setImageResource(R.drawable.realtime_notify);
					}
					warningImg.setPadding(0, 0, 20, 0);
					anotherDayLayout.addView(warningImg);
					// different date warning
					String dateString = new SimpleDateFormat("dd.MM.yyyy")
							.format(new Date(tripEvent.getTime()));
					TextView dateText = new TextView(context);
					dateText.setText(dateString);
					dateText.setTextColor(Color.RED);
					anotherDayLayout.addView(dateText);
				}

				// The booking section is tried when the event has booking info, or when
				// call-booking links are enabled and the event has notes. addBookingInfo may still
				// add nothing if no note passes isCallBookingNote.
				if (tripEvent.getBookingInfo() != null
						|| (AppConfig.getInstance().TripEvents_ShowCallBookingLink == true && tripEvent
								.getNotes() != null)) {
					addBookingInfo(tripEvent, li);
				}
				// The customizer takes precedence. The built-in planned-time view is used only
				// when the display type equals Standard, ignoring case.
				if (AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
					customView = AppConfig.getInstance().TripEvents_DetailCustomizer
							.customRealtimeView(tripEvent, this.context);
				} else {
					if ("Standard"
							.equalsIgnoreCase(AppConfig.getInstance().TripEvents_DisplayType)) {
						customView = standartRealTime(tripEvent);
					}
				}

				// The stops row is built last, after the line, note, report, date and booking
				// content.
				setPassedStopInformation(tripEvent);

			} else if (isWalkBeforeReachDestination(tripEvent)
					|| isPTBeforeReachDestination(tripEvent)) {
				// Events just before the destination reuse the predecessor's location for title
				// and platform.
				titleText.setText(tripEvent.getPredecessor().getLocation()
						.getFullNameWithoutPlatform());
				if (tripEvent.getPredecessor().getLocation()
						.getPlatformString() != null
						&& !tripEvent.getPredecessor().getLocation()
								.getPlatformString().isEmpty()) {
					platformText.setText(tripEvent.getPredecessor()
							.getLocation().getPlatformString());
					platformText.setVisibility(View.VISIBLE);
				} else {
					platformText.setVisibility(View.GONE);
				}

				// For a ride, the realtime view describes the predecessor, which is the ride leg,
				// not the arrival event itself.
				if (isPTBeforeReachDestination(tripEvent)) {
					if (AppConfig.getInstance().TripEvents_DetailCustomizer != null) {
						customView = AppConfig.getInstance().TripEvents_DetailCustomizer
								.customRealtimeView(tripEvent.getPredecessor(),
										this.context);
					} else {
						if ("Standard"
								.equalsIgnoreCase(AppConfig.getInstance().TripEvents_DisplayType)) {
							customView = standartRealTime(tripEvent
									.getPredecessor());
						}
					}
				}
			}

			// Sections are only ever switched to VISIBLE here, and only when they gained children.
			// Each section is emptied and hidden at the start of the bind.
			if (motDescriptionLayout != null) {
				if (motDescriptionLayout.getChildCount() > 0)
					motDescriptionLayout.setVisibility(View.VISIBLE);
			}

			if (signDescriptionLayout != null) {

			}

			if (noteLayout != null) {
				if (noteLayout.getChildCount() > 0)
					noteLayout.setVisibility(View.VISIBLE);
			}

			if (reportLayout != null) {
				if (reportLayout.getChildCount() > 0)
					reportLayout.setVisibility(View.VISIBLE);
			}

			if (anotherDayLayout != null) {
				if (anotherDayLayout.getChildCount() > 0)
					anotherDayLayout.setVisibility(View.VISIBLE);
			}

			if (bookingLayout != null) {
				if (bookingLayout.getChildCount() > 0)
					bookingLayout.setVisibility(View.VISIBLE);
			}

			// The custom view is reset at the start of the bind, so only a view set by a branch
			// above for this event is added.
			if (customView != null) {
				contentLayout.addView(customView);
			}

			if (motInstructionsLayout != null) {
				if (motInstructionsLayout.getChildCount() > 0)
					motInstructionsLayout.setVisibility(View.VISIBLE);
			}

			// Navigation icons apply only to turn instructions and are set only when a bitmap is
			// found.
			if (actionIcon != null && tripEvent.isTurnInstruction()) {
				Bitmap actionBitmap = getNavigationIcon(tripEvent);
				if (actionBitmap != null) {
					actionIcon.setImageBitmap(actionBitmap);
					actionIcon.setVisibility(View.VISIBLE);
				}
			}

			// The listener is replaced on each bind and captures e. A REACHED_DESTINATION row
			// reports its predecessor, so the click refers to the leg that arrives there.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						if (e.getAction() == TripEvent.Action.REACHED_DESTINATION) {
							clickListener.eventDetailClicked(e.getPredecessor());
						} else {
							clickListener.eventDetailClicked(e);
						}
					}
				}
			});

		}
	}

	/**
	 * Empties a section and hides it. A null section is ignored, so layout ids that are not there
	 * are tolerated.
	 */
	private void clearSection(ViewGroup section) {
		if (section != null) {
			section.removeAllViews();
			section.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills bookingLayout with up to two buttons built from the trip_detail_booking_button layout.
	 * One opens the booking link; the other, for the first note that passes isCallBookingNote,
	 * dials the number taken from that note's header and comes with the note's description.
	 */
	private void addBookingInfo(TripEvent tripEvent, LayoutInflater li) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (tripEvent.getBookingInfo() != null) {
			int resID = context.getResources().getIdentifier(
					"trip_detail_booking_button", "layout",
					context.getPackageName());
			if (resID > 0) {
				final TripEvent tripEventBookingInfo = tripEvent;
				// The view is inflated with bookingLayout as parent but not attached, so the
				// params passed to addView below decide its size.
				View bookingLinkLayout = li.inflate(resID, bookingLayout,
						false);

				TextView bookingTextView = null;

				resID = context.getResources().getIdentifier(
						"booking_button_title", "id", context.getPackageName());
				if (resID > 0) {
					bookingTextView = (TextView) bookingLinkLayout
							.findViewById(resID);
				}
				bookingTextView.setText(I18n.get("BookingRequired"));
				bookingTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_VIEW on the booking URL lets the system choose the app that
						// handles it.
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(tripEventBookingInfo.getBookingInfo()
										.getBookingLink()));
						context.startActivity(myIntent);
					}
				});
				bookingLayout.addView(bookingLinkLayout, params);
			}

		}

		if (AppConfig.getInstance().TripEvents_ShowCallBookingLink == true
				&& tripEvent.getNotes() != null) {
			// Only the first matching note is used. The return below ends the scan after one dial
			// button has been added.
			for (int i = 0; i < tripEvent.getNotes().size(); i++) {
				if (isCallBookingNote(tripEvent.getNotes().get(i))) {
					// The number starts right after the four characters of Tel. in the note
					// header.
					int index = tripEvent.getNotes().get(i).getHeader()
							.indexOf("Tel.");
					String note = tripEvent.getNotes().get(i).getHeader()
							.substring(index + 4);
					String phoneNr = "";
					// Digits, slashes and spaces are kept, brackets and colons are skipped, and
					// any other character ends the number. For example, the rest " (0123) 456/789,
					// Mo-Fr" yields " 0123 456/789".
					for (int x = 0; x < note.length(); x++) {
						if (Character.isDigit(note.charAt(x))
								|| note.charAt(x) == '/'
								|| note.charAt(x) == ' ') {
							phoneNr = phoneNr + note.charAt(x);
						} else if (note.charAt(x) == '('
								|| note.charAt(x) == ')'
								|| note.charAt(x) == ':') {
							continue;
						} else {
							break;
						}
					}
					final String phoneNrButton = phoneNr;
					// When a link button was already added, a 5dp top margin separates the dial
					// button from it.
					if (bookingLayout.getChildCount() > 0) {
						params.setMargins(0,
								UIHelper
										.convertDpToPixelAsInt(5, context),
								0, 0);
					}

					View layout = null;

					int resID = context.getResources().getIdentifier(
							"trip_detail_booking_button", "layout",
							context.getPackageName());
					if (resID > 0) {
						layout = li.inflate(resID, bookingLayout, false);
					}

					TextView bookingTextView = null;

					resID = context.getResources().getIdentifier(
							"booking_button_title", "id", context.getPackageName());
					if (resID > 0) {
						bookingTextView = (TextView) layout.findViewById(resID);
					}
					bookingTextView.setText(I18n.get("BookingRequiredPhone"));
					bookingTextView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// ACTION_DIAL opens the dialer with the number filled in. It
									// does not place the call itself.
									Intent call = new Intent(
											Intent.ACTION_DIAL);
									call.setData(Uri.parse("tel:"
											+ phoneNrButton));
									context.startActivity(call);
								}
							});
					// The note description goes to index 0, above any link button, and the dial
					// button is appended last.
					bookingLayout.addView(
							generateNoteDescriptionView(tripEvent.getNotes()
									.get(i)), 0);
					bookingLayout.addView(layout, params);
					return;
				}
			}
		}
	}

	/**
	 * Builds the report section from an optional community_disruption icon and a text of at most
	 * two lines that ends in an ellipsis.
	 */
	private void addReports(TripEvent tripEvent) {
		ImageView reportIcon = new ImageView(context);
		reportIcon.setPadding(0, 0,
				UIHelper
						.convertDpToPixelAsInt(5, context),
				0);
		Bitmap b = ImageHelper.getBitmap(context, "community_disruption");
		if (b != null) {
			reportIcon.setImageBitmap(b);
			reportLayout.addView(reportIcon);
		}
		TextView reportText = new TextView(context);
		reportText.setEllipsize(TextUtils.TruncateAt.END);
		reportText.setMaxLines(2);
		reportText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

		String hintsText = I18n.get("CommunityReportsAvailableWarning");
		// When the event ranks a most important report, its description replaces the generic
		// warning. Its first referenced note, if any, follows on a second line, which still fits
		// the two-line limit.
		Report worst = tripEvent.getMostImportantReport();
		if (worst != null) {
			hintsText = worst.getViewDescription();
			if (worst.getReferencedNotes().size() != 0) {
				hintsText += "\n" + worst.getReferencedNotes().get(0);
			}
		}
		reportText.setText(hintsText);
		reportLayout.addView(reportText);
		reportLayout.setPadding(
				0,
				UIHelper
						.convertDpToPixelAsInt(5, context),
				0,
				UIHelper
						.convertDpToPixelAsInt(5, context));
	}

	/**
	 * Fills the note section with a priority icon and one text view. Any customizer text colour
	 * applies, and 5dp padding is set above and below.
	 */
	private void addNotes(TripEvent tripEvent, boolean showNoteInline) {
		// Nothing is added here when a single inline note is a call-booking note and call-booking
		// links are enabled. In the enter-vehicle branch, addBookingInfo shows such a note
		// together with its dial button.
		if (showNoteInline
				&& (AppConfig.getInstance().TripEvents_ShowCallBookingLink == true && isCallBookingNote(tripEvent
						.getNotes().get(0)) == true)) {

		} else {
			// The background colour comes from an optional app colour resource. Without it, the
			// section keeps its current background.
			int resID = layout.getResources().getIdentifier(
					"trip_note_layout_background", "color",
					context.getPackageName());
			if (resID > 0) {
				noteLayout.setBackgroundColor(context.getResources().getColor(
						resID));
			}
			Bitmap b = null;
			// The icon is looked up from specific to generic. A note with priority HIGH tries
			// network_disruption_high first, then network_disruption, then realtime_notify.
			Note n = Note.getMostImportantNote(tripEvent.getNotes());
			if (n != null && n.getPriority() != null)
				b = ImageHelper.getBitmap(context, "network_disruption_"
						+ n.getPriority().toLowerCase());
			if (b == null) {
				b = ImageHelper.getBitmap(context, "network_disruption");
				if (b == null) {
					b = ImageHelper.getBitmap(context, "realtime_notify");
				}
			}
			ImageView noteIcon = new ImageView(context);
			noteIcon.setPadding(0, 0,
					UIHelper
							.convertDpToPixelAsInt(5, context),
					0);
			noteIcon.setImageBitmap(b);
			noteLayout.addView(noteIcon);

			TextView noteText = new TextView(context);
			// A noteTextColor of 0 in the customizer means the default text colour is kept.
			if (AppConfig.getInstance().TripEvents_DetailCustomizer != null
					&& AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor != 0) {
				noteText.setTextColor(AppConfig.getInstance().TripEvents_DetailCustomizer.noteTextColor);
			}
			noteText.setEllipsize(TextUtils.TruncateAt.END);
			noteText.setMaxLines(2);
			noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

			String hintsText = I18n.get("HintsAvailableWarning");
			// Inline mode shows the header of the most important note, or of the first note when
			// none is ranked. Html.fromHtml flattens the markup, the result is trimmed, and then a
			// fixed list of literal strings is replaced.
			if (showNoteInline) {
				Note note = n != null ? n : tripEvent.getNotes().get(0);
				hintsText = Html.fromHtml(note.getHeader()).toString().trim()
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")
						.replaceAll("//", "").replaceAll("&szlig;", "\u00ef\u00bf\u00bd").replaceAll("<p>", "");
			} else {
				// Otherwise the generic hint text is centred vertically beside the icon.
				noteLayout.setGravity(Gravity.CENTER_VERTICAL);
			}
			noteText.setText(hintsText);
			noteLayout.addView(noteText);
			noteLayout.setPadding(
					0,
					UIHelper
							.convertDpToPixelAsInt(5, context),
					0,
					UIHelper
							.convertDpToPixelAsInt(5, context));
		}
	}

	/**
	 * The contains test makes any text with Tel. count. The two patterns add matches only where
	 * another character stands in place of the dot, because the unescaped dot matches any
	 * character. The test reads getText, while addBookingInfo cuts the number out of getHeader.
	 */
	private boolean isCallBookingNote(Note note) {
		return note.getText().matches(".*Tel. 0.*/.*")
				|| note.getText().matches(".*Tel. \\(0.*\\).*")
				|| note.getText().contains("Tel.");
	}

	/**
	 * Builds a horizontal icon-and-text row for one note. It uses the same icon fallback and
	 * header clean-up as addNotes, but has no two-line limit and no custom colour. addBookingInfo
	 * places this row above the dial button.
	 */
	private View generateNoteDescriptionView(@NonNull Note n) {
		LinearLayout noteTextLayout = new LinearLayout(context);
		noteTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap b = null;
		if (n.getPriority() != null) {
			b = ImageHelper.getBitmap(context, "network_disruption_"
					+ n.getPriority().toLowerCase());
		}
		if (b == null) {
			b = ImageHelper.getBitmap(context, "network_disruption");
			if (b == null) {
				b = ImageHelper.getBitmap(context, "realtime_notify");
			}
		}
		ImageView noteIcon = new ImageView(context);
		noteIcon.setPadding(0, 0,
				UIHelper
						.convertDpToPixelAsInt(5, context),
				0);
		noteIcon.setImageBitmap(b);
		noteTextLayout.addView(noteIcon);

		TextView noteText = new TextView(context);
		noteText.setEllipsize(TextUtils.TruncateAt.END);
		noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
		String hintsText = Html.fromHtml(n.getHeader()).toString().trim()
				.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")
				.replaceAll("//", "").replaceAll("&szlig;", "\u00ef\u00bf\u00bd").replaceAll("<p>", "");
		noteText.setText(hintsText);
		noteTextLayout.addView(noteText);
		noteTextLayout.setPadding(
				0,
				UIHelper
						.convertDpToPixelAsInt(5, context),
				0,
				UIHelper
						.convertDpToPixelAsInt(5, context));
		return noteTextLayout;
	}

	/**
	 * Returns null unless the event has a time and planned time (not -1), is realtime-monitored, and
	 * its planned time differs from the actual time. Callers add the view only when it is non-null.
	 */
	private View standartRealTime(TripEvent tripEvent) {
		LinearLayout contentLayout = null;
		if ((tripEvent.getTime() != -1) && (tripEvent.getPlannedTime() != -1) && tripEvent.isRealtimeMonitored()
				&& (tripEvent.getPlannedTime() != tripEvent.getTime())) {
			contentLayout = new LinearLayout(context);
			ImageView realtimeIcon = new ImageView(context);
			realtimeIcon.setImageBitmap(ImageHelper.getBitmap(context,
					"realtime_notify"));
			realtimeIcon.setPadding(
					0,
					0,
					UIHelper
							.convertDpToPixelAsInt(2, context),
					0);
			contentLayout.addView(realtimeIcon);

			TextView realtimeText = new TextView(context);
			realtimeText.setEllipsize(TextUtils.TruncateAt.END);
			realtimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			// Only the planned time is printed, with the app's timeformat. The realtime icon
			// beside it marks that the actual time differs.
			String plannedTime = DateTimeHelper.getTimeString(
					tripEvent.getPlannedTime(), true,
					context.getString(R.string.timeformat));
			String plannedTimeText = I18n.get("PlannedTime");
			plannedTimeText += " " + plannedTime;
			realtimeText.setText(plannedTimeText);
			contentLayout.addView(realtimeText);
		}

		return contentLayout;
	}

	/**
	 * Adds the expandable stops row for a ride that has child events: an arrow, the stop count and
	 * the ride duration. Without child events it adds nothing.
	 */
	protected void setPassedStopInformation(final TripEvent tripEvent) {
		long duration;
		if (tripEvent.hasChildEvents()) {
			ArrayList<TripEvent> childEvents = tripEvent.getChildEvents();

			motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
			final ImageView arrow = new ImageView(context);
			arrow.setPadding(0, 0,
					UIHelper
							.convertDpToPixelAsInt(3, context),
					0);
			int resID = context.getResources().getIdentifier("more_arrow_vec",
					"drawable", context.getPackageName());
			if (resID > 0) {
				arrow.setImageResource(resID);
				motInstructionsLayout.addView(arrow);
			}
			// The duration runs to the successor's time. When the successor is a
			// CONNECTION_INFO_97 event, it runs to the real time of the successor's location
			// instead. Without a successor it is -1, and no duration is appended.
			if (tripEvent.getSuccessor() != null) {
				if (tripEvent.getSuccessor().getAction() == TripEvent.Action.CONNECTION_INFO_97) {
					duration = tripEvent.getSuccessor().getLocation()
							.getRealTime()
							- tripEvent.getTime();
				} else {
					duration = tripEvent.getSuccessor().getTime()
							- tripEvent.getTime();
				}
			} else {
				duration = -1;
			}
			final TextView motInstructionsText = new TextView(context);
			motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			StringBuilder sb2 = new StringBuilder();
			// The count is the number of child events plus one, so three child events read as 4
			// stops.
			sb2.append(childEvents.size() + 1).append(" ")
					.append(context.getResources().getString(R.string.stops))
					.append(",");
			if (duration > 0) {
				sb2.append(" ");
				// The duration format follows the configuration: a numbers-only string, or the
				// DateTimeHelper string, optionally wrapped in parentheses.
				if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
					String durationString = DateTimeHelper
							.getDurationStringJustNumbers(duration);
					sb2.append(durationString);
				} else {
					String durationString = DateTimeHelper.getDurationString(
							duration, false);
					if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
						sb2.append("(" + durationString + ")");
					} else {
						sb2.append(durationString);
					}
				}
			}
			motInstructionsText.setText(sb2.toString());
			motInstructionsLayout.addView(motInstructionsText);
			motInstructionsLayout.setPadding(
					0,
					UIHelper
							.convertDpToPixelAsInt(10, context),
					0,
					UIHelper
							.convertDpToPixelAsInt(10, context));
			// A click toggles the arrow and the shared showingMotInstructions flag, then notifies
			// clickListener, which does the actual expand or collapse.
			motInstructionsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (showingMotInstructions) {
						int resID = context.getResources().getIdentifier(
								"more_arrow_vec", "drawable",
								context.getPackageName());
						arrow.setImageResource(resID);
						showingMotInstructions = false;
					} else {
						int resID = context.getResources().getIdentifier(
								"less_arrow_vec", "drawable",
								context.getPackageName());
						arrow.setImageResource(resID);
						showingMotInstructions = true;
					}

					clickListener.motInstructionsClicked(tripEvent);
				}
			});

		}
	}

	/**
	 * Renders a CONNECTION_INFO_97 event much like a boarding row. It shows the location title, an
	 * optional from-here text from a string resource, a line badge or the long line name, and the
	 * towards text, then the stops row via setPassedStopInformation.
	 */
	protected void setConnectionInfo97Details(TripEvent tripEvent) {
		titleText.setText(tripEvent.getLocation().getFullNameWithoutPlatform());
		int resID = context.getResources()
				.getIdentifier("connection_97_from_here_as", "string",
						context.getPackageName());
		if (resID > 0) {
			platformText.setText(resID);
			platformText.setVisibility(View.VISIBLE);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				UIHelper.convertDpToPixelAsInt(25, context));
		if (CustomLineIconHelper.hasCustomLineIconInformation(tripEvent
				.getLineName())) {
			CustomLineIconView view = CustomLineIconHelper.getCustomLineIcon(
					tripEvent.getLineName(), context);
			view.setPadding(
					0,
					UIHelper
							.convertDpToPixelAsInt(5, context),
					UIHelper.convertDpToPixelAsInt(3,
							context), 0);
			motDescriptionLayout.addView(view, lp);
		} else {
			motText = new TextView(context);
			motText.setPadding(
					0,
					UIHelper
							.convertDpToPixelAsInt(5, context),
					UIHelper.convertDpToPixelAsInt(3,
							context), 0);
			motText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			motText.setText(tripEvent.getLongLineName());
			motText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			motDescriptionLayout.addView(motText);
		}
		if (!tripEvent.isITEvent() && tripEvent.getTowardsText() != null) {
			destinationText = new TextView(context);
			String towardsText = I18n.get("towards") + " "
					+ tripEvent.getTowardsText();
			destinationText.setText(towardsText);
			destinationText.setPadding(
					UIHelper
							.convertDpToPixelAsInt(5, context),
					UIHelper
							.convertDpToPixelAsInt(5, context),
					0, 0);
			destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			motDescriptionLayout.addView(destinationText);
		}

		setPassedStopInformation(tripEvent);

	}

	/**
	 * Builds the title sentence of a turn instruction from getActionName and, when a predecessor
	 * exists, the distance walked since it.
	 */
	private void setTurnInstructionText(TripEvent tripEvent) {
		StringBuilder sb = new StringBuilder();
		if (tripEvent.getPredecessor() == null) {
			sb.append(getActionName(tripEvent.getActionName(),
					tripEvent.getMot(), tripEvent));
			// CUSTOM events get no location suffix, since getActionName returns the location text
			// when the action name is CUSTOM.
			if (tripEvent.getAction() != TripEvent.Action.CUSTOM) {
				sb.append(" ").append(tripEvent.getLocationText());
			}
		} else {
			String template = I18n.get("TripAction.Companion.Template");
			int distance = tripEvent.getPredecessor().getDistance();
			// With a predecessor distance of 250 m, the metric template receives 250 for
			// <Distance>. With App_UnitOfLength set to ft, the Miles template receives 0.16,
			// because 250 m is about 0.155 miles formatted with two decimals.
			if (distance > 0) {
				if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
					template = I18n.get("TripAction.Companion.Template.Miles");
					DecimalFormat df = new DecimalFormat("0.00");
					template = template.replace("<Distance>", ""
							+ df.format(convertMetersToMiles(distance)));
					template = template.replace(
							"<Text>",
							getActionName(tripEvent.getActionName(),
									tripEvent.getMot(), tripEvent));
				} else {
					template = template.replace("<Distance>", "" + distance);
					template = template.replace(
							"<Text>",
							getActionName(tripEvent.getActionName(),
									tripEvent.getMot(), tripEvent));
				}
			} else {
				// Without a positive distance the template is dropped, and the action name alone
				// starts the sentence.
				template = getActionName(tripEvent.getActionName(),
						tripEvent.getMot(), tripEvent);
			}
			sb.append(template);
			if (tripEvent.getAction() != TripEvent.Action.CUSTOM) {
				sb.append(" ").append(tripEvent.getLocationText());
			}
		}
		titleText.setText(sb.toString());
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
	}

	/**
	 * Lists each sign as a follow-direction text, with its icon when the sign has a URL.
	 */
	private void setSignDescription(TripEvent event) {

		if (signDescriptionLayout != null) {
			if (event.getSigns() != null && event.getSigns().size() != 0) {
				for (Sign curSign : event.getSigns()) {
					TextView instructionView = new TextView(context);
					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textParams.weight = 8;
					int padding = UIHelper.convertDpToPixelAsInt(3, context);
					instructionView.setPadding(padding, padding, padding,
							padding);
					instructionView.setLayoutParams(textParams);

					String instructionText = context
							.getString(R.string.sign_follow_direction_template);
					// The sign text is quoted into the template, so a sign reading Exit 3 replaces
					// %text% with "Exit 3".
					instructionText = instructionText.replace("%text%", "\""
							+ curSign.getText() + "\"");

					instructionView.setText(instructionText);
					signDescriptionLayout.addView(instructionView);

					if (curSign.getUrl() != null
							&& curSign.getUrl().length() > 0) {
						// create image
						int dp = UIHelper.convertDpToPixelAsInt(24, context);
						ImageView signIcon = new ImageView(context);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								dp, dp);
						params.gravity = Gravity.CENTER_VERTICAL;
						params.setMargins(0, padding, padding, padding);
						signIcon.setLayoutParams(params);
						signIcon.requestLayout();
						UIHelper.loadBitmapAsynchronously(signIcon,
								curSign.getUrl());

						signDescriptionLayout.addView(signIcon);
					}
				}
				// The section is shown only when at least one sign was listed.
				signDescriptionLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the expandable footpath row. The first row holds the arrow and the distance and
	 * duration summary, and an optional second row gives the wait at an interchange.
	 */
	private void setMotInstructionsTitle(TripEvent tripEvent) {
		final TripEvent mTripEvent = tripEvent;
		motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
		motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout firstRowLayout = new LinearLayout(this.context);
		firstRowLayout.setGravity(Gravity.CENTER_VERTICAL);
		firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);

		final ImageView arrow = new ImageView(context);
		arrow.setPadding(0, 0,
				UIHelper
						.convertDpToPixelAsInt(3, context),
				0);
		int resID = context.getResources().getIdentifier("more_arrow_vec",
				"drawable", context.getPackageName());
		// The arrow follows the current flag, so an expanded row keeps its less arrow after a
		// rebind.
		if (showingMotInstructions) {
			resID = context.getResources().getIdentifier("less_arrow_vec",
					"drawable", context.getPackageName());
		}
		if (resID > 0) {
			arrow.setImageResource(resID);
			firstRowLayout.addView(arrow);
		}

		TextView motInstructionsText = new TextView(context);
		motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
		StringBuilder sb = new StringBuilder();
		String textToShow;

		// Footpath
		StringBuilder sb2 = new StringBuilder();
		sb2.append(I18n.get("Footpath"));
		// With 350 m and a positive duration the text reads Footpath: 350 Meters, then the
		// duration. The comma appears only when both a distance and a duration are shown.
		int distance = tripEvent.getDistance();
		if (distance > 0) {
			if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
				DecimalFormat df = new DecimalFormat("0.00");
				sb2.append(": ")
						.append(df.format(convertMetersToMiles(distance)))
						.append(" ").append(I18n.get("Miles"));
			} else {
				sb2.append(": ").append(distance).append(" ")
						.append(I18n.get("Meters"));
			}
		}
		long duration = tripEvent.getDuration();
		if (duration > 0) {
			if (distance > 0) {
				sb2.append(",");
			}
			sb2.append(" ");
			if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
				String durationString = DateTimeHelper
						.getDurationStringJustNumbers(duration);
				sb2.append(durationString);
			} else {
				String durationString = DateTimeHelper.getDurationString(
						duration, false);
				if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
					sb2.append("(").append(durationString).append(")");
				} else {
					sb2.append(durationString);
				}
			}
		}
		textToShow = sb2.toString();
		motInstructionsText.setText(textToShow);
		firstRowLayout.addView(motInstructionsText);
		motInstructionsLayout.addView(firstRowLayout);

		// The wait is the time between predecessor and successor minus the walk, all in the same
		// unit. A 15-minute gap with a 5-minute walk leaves 10 minutes. The row is added only when
		// the wait is positive.
		if (this.isInterchangeWalk(tripEvent)) {
			TextView waitText = new TextView(context);
			waitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			sb = new StringBuilder();
			sb.append(I18n.get("TripAction.WAIT")).append(": ");
			long waitDuration = tripEvent.getSuccessor().getTime()
					- tripEvent.getPredecessor().getTime()
					- tripEvent.getDuration();
			if (waitDuration > 0) {
				if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
					sb.append("(")
							.append(DateTimeHelper.getDurationString(
									waitDuration, false)).append(")");
				} else {
					sb.append(DateTimeHelper.getDurationString(waitDuration,
							false));
				}
				waitText.setText(sb.toString());
				motInstructionsLayout.addView(waitText);
			}
		}

		motInstructionsLayout.setPadding(
				0,
				UIHelper
						.convertDpToPixelAsInt(10, context),
				0,
				UIHelper
						.convertDpToPixelAsInt(10, context));
		// Same toggle as in setPassedStopInformation: arrow and flag flip, then clickListener is
		// told which event was clicked.
		motInstructionsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showingMotInstructions) {
					int resID = context.getResources().getIdentifier(
							"more_arrow_vec", "drawable",
							context.getPackageName());
					arrow.setImageResource(resID);
					showingMotInstructions = false;
				} else {
					int resID = context.getResources().getIdentifier(
							"less_arrow_vec", "drawable",
							context.getPackageName());
					arrow.setImageResource(resID);
					showingMotInstructions = true;
				}

				clickListener.motInstructionsClicked(mTripEvent);
			}
		});

	}
	
	/**
	 * Plain footpath duration row without arrow or click handling. displayContent calls it only
	 * for walks without child events and with a positive duration.
	 */
	private void setWalkDurationTitle(TripEvent tripEvent) {
		motInstructionsLayout.setGravity(Gravity.CENTER_VERTICAL);
		motInstructionsLayout.setOrientation(LinearLayout.VERTICAL);

		TextView motInstructionsText = new TextView(context);
		motInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
		StringBuilder sb = new StringBuilder();
		String textToShow;

		// Footpath
		StringBuilder sb2 = new StringBuilder();
		sb2.append(I18n.get("Footpath")).append(": ");

		if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
			String duration = DateTimeHelper
					.getDurationStringJustNumbers(tripEvent.getDuration());
			sb2.append(duration);
		} else {
			String duration = DateTimeHelper.getDurationString(
					tripEvent.getDuration(), false);
			if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
				sb2.append("(").append(duration).append(")");
			} else {
				sb2.append(duration);
			}
		}

		textToShow = sb2.toString();
		motInstructionsText.setText(textToShow);
		motInstructionsLayout.addView(motInstructionsText);

		// The same wait row as in setMotInstructionsTitle, added only when the wait is positive.
		if (this.isInterchangeWalk(tripEvent)) {
			TextView waitText = new TextView(context);
			waitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
			sb = new StringBuilder();
			sb.append(I18n.get("TripAction.WAIT")).append(": ");
			long waitDuration = tripEvent.getSuccessor().getTime()
					- tripEvent.getPredecessor().getTime()
					- tripEvent.getDuration();
			if (waitDuration > 0) {
				if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
					sb.append("(")
							.append(DateTimeHelper.getDurationString(
									waitDuration, false)).append(")");
				} else {
					sb.append(DateTimeHelper.getDurationString(waitDuration,
							false));
				}
				waitText.setText(sb.toString());
				motInstructionsLayout.addView(waitText);
			}
		}

		motInstructionsLayout.setPadding(
				0,
				UIHelper
						.convertDpToPixelAsInt(10, context),
				0,
				UIHelper
						.convertDpToPixelAsInt(10, context));
	}

	/**
	 * Resolves the localized action text. The lookup tries TripAction.<mot>.<action>.WithLocation,
	 * which needs a non-empty location name, then TripAction.<mot>.<action>, then
	 * TripAction.<action>.WithLocation. CONNECTION_INFO_98 gets the platform appended, and the
	 * last fallback is TripAction.<action>.
	 */
	protected String getActionName(String action, int mot, TripEvent te) {
		String actionName;
		if (TripEvent.Action.CUSTOM.name().equals(action)) {
			actionName = te.getLocationText();
		} else {
			String key = "TripAction." + mot + "." + action;
			if (I18n.has(key + ".WithLocation")
					&& (te.getLocation() != null)
					&& (te.getLocation().getName() != null)
					&& (te.getLocation().getName().length() > 0)) {
				actionName = I18n.get(key + ".WithLocation");
			} else if (I18n.has(key)) {
				actionName = I18n.get(key);
			} else {
				key = "TripAction." + action;
				if (I18n.has(key + ".WithLocation")
						&& (te.getLocation() != null)
						&& (te.getLocation().getName() != null)
						&& (te.getLocation().getName().length() > 0)) {
					actionName = I18n.get(key + ".WithLocation");
				} else if (key.equals("TripAction.CONNECTION_INFO_98")
						&& (te != null)
						&& (te.getLocation() != null)
						&& (te.getLocation().getPlatformString() != null)) {
					actionName = I18n.get(key) + " "
							+ te.getLocation().getPlatformString();
				} else {
					actionName = I18n.get(key);
				}
			}

			// The first letter is lowercased, so Turn left becomes turn left. Text of a single
			// character is left as it is.
			if (actionName.length() > 1) {
				actionName = actionName.substring(0, 1).toLowerCase()
						+ actionName.substring(1);
			}
		}

		return actionName;

	}

	/**
	 * Converts metres to feet, then to miles. 1609 m gives about 0.9998, shown as 1.00. Results
	 * under 0.01, such as the 0.0062 for 10 m, are raised to 0.01, so a short walk never shows
	 * 0.00 miles.
	 */
	public double convertMetersToMiles(double distance) {
		double miles = distance * 3.2808399 / 5280.0;
		if (miles < 0.01) {
			miles = 0.01;
		}
		return miles;
	}

}
