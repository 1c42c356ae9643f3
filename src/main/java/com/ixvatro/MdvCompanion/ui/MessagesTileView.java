/*
 * Tile that summarizes today's notes for the user's favourite lines. refreshView reloads the
 * favourites from ProfileManager and filters each line's notes from GlobalDataManager to today,
 * storing them as LineNoteHolder pairs. It then either fills containerLayout with up to two line
 * rows through initMessageDetails or replaces the rows with messageTextView carrying a single
 * status message. The tile refreshes on creation and again each time the sidebar opens.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.tileviews.CompanionTileView;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.filter.AddInfoTimeFilter;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class MessagesTileView extends CompanionTileView {

	private class LineNoteHolder {
		public Line line;
		public ArrayList<Note> notes;

		public LineNoteHolder(Line line, ArrayList<Note> notes) {
			this.line = line;
			this.notes = notes;
		}
	}

	private ArrayList<Line> favouriteLines = null;
	/**
	 * Rebuilt on every refresh: it is cleared, then gets one holder per favourite line in
	 * favourites order, including lines whose filtered list is empty.
	 */
	private ArrayList<LineNoteHolder> lineNoteHolders = null;

	public MessagesTileView(Context context) {
		super(context);
		init();
	}

	public MessagesTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessagesTileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void init() {
		super.init();

		favouriteLines = ProfileManager.getInstance().getFavoriteLines();
		lineNoteHolders = new ArrayList<MessagesTileView.LineNoteHolder>();
		titleText.setText(R.string.tile_view_messages);
		refreshView();
	}

	@Override
	protected void refreshView() {
		// The work is posted to the view's message queue, so it runs later on the UI thread rather
		// than inside the constructor when called from init.
		post(new Runnable() {
			public void run() {
				favouriteLines = ProfileManager.getInstance().getFavoriteLines();
				lineNoteHolders.clear();

				// A failed request takes precedence, so the error header is shown even when
				// favourites exist.
				if (GlobalDataManager.getInstance().isAddInfoRequestFailed()) {
					// messageTextView is reused across states. Removing all views first detaches
					// it, since Android will not add a view that already has a parent.
					containerLayout.removeAllViews();
					messageTextView.setText(I18n.get("Error_Http4xx.Header"));
					containerLayout.addView(messageTextView);
				}
				else if (favouriteLines != null && favouriteLines.size() > 0) {
					boolean noNotesForAnyLine = true;

					AddInfoTimeFilter timeFilter = new AddInfoTimeFilter();
					timeFilter.setTimeFilterType(AddInfoTimeFilter.TimeFilterType.TODAY);

					for(Line line : favouriteLines) {
						ArrayList<Note> notes = (ArrayList<Note>) timeFilter.filterAll(GlobalDataManager.getInstance().getNotesForLine(line));
						LineNoteHolder curLineHolder = new LineNoteHolder(line, notes);
						lineNoteHolders.add(curLineHolder);

						if (notes.size() > 0) {
							noNotesForAnyLine = false;
						}
					}

					// Favourites exist but none has a note for today, so a single message replaces
					// the rows.
					if (noNotesForAnyLine) {
						containerLayout.removeAllViews();
						messageTextView.setText(R.string.no_notes_for_lines);
						containerLayout.addView(messageTextView);
					}
					else {
						initMessageDetails();
					}
				}
				else {
					containerLayout.removeAllViews();
					messageTextView.setText(R.string.please_favourite_lines);
					containerLayout.addView(messageTextView);
				}
			}
		});
	}

	@Override
	public void onSidebarClosed() {
		super.onSidebarClosed();
	}

	@Override
	public void onSidebarOpened() {
		super.onSidebarOpened();
		refreshView();
	}

	private void initMessageDetails() {
		containerLayout.removeAllViews();

		ImageView motIcon;
		TextView lineName;
		TextView messageText;
		View v;

		// Tracks the position of the next row. It only advances when a row is actually added, so
		// skipped lines do not use up a slot.
		int count = 1;

		for (LineNoteHolder holder : lineNoteHolders) {
			// Example: favourites A with 2 notes, B with 0, C with 1 and D with 3. A becomes a row
			// (count 2), B is skipped, C becomes a row (count 3), and at D the more-lines message
			// is appended and the loop ends. Lines without notes never trigger that message.
			if (count > 2 && holder.notes.size() > 0) {
				messageTextView.setText(R.string.more_lines_affected);
				containerLayout.addView(messageTextView);

				break;
			}

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.message_tile_row_view, null);

			motIcon = (ImageView)v.findViewById(R.id.mot_icon);
			lineName = (TextView)v.findViewById(R.id.line_name);
			messageText = (TextView)v.findViewById(R.id.message_text);


			motIcon.setImageBitmap(ImageHelper.getLineIcon(getContext(), holder.line));
			lineName.setText(holder.line.getNumber());

			if (holder.notes.size() > 1) {
				messageText.setText(holder.notes.size() + " " + I18n.get("Disruptions"));
			}
			else if (holder.notes.size() == 1) {
				// A single note shows its header, or its text when the header is empty, after
				// Html.fromHtml turns any markup into plain text.
				String header = Html.fromHtml(!"".equals(holder.notes.get(0).getHeader()) ? holder.notes.get(0).getHeader() : holder.notes.get(0).getText()).toString();
				messageText.setText(header);
			}
			else {
				continue;
			}

			containerLayout.addView(v);
			count++;
		}
	}

	@Override
	protected void showSettingsDialog() {
		// We don't have any settings here
	}
}
