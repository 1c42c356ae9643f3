package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * One row teasing the notes and community reports of a departure: the first note's header and how
 * many notes and reports there are. It hides itself when there are neither.
 */
public class NoteTeaserView extends LinearLayout {

    private final TextView text;
    private ArrayList<Note> notes = new ArrayList<Note>();
    private ArrayList<Report> reports = new ArrayList<Report>();

    public NoteTeaserView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setBackgroundColor(context.getResources().getColor(R.color.error_background_color));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.error_notify);
        addView(icon);
        text = new TextView(context);
        text.setPadding(padding, 0, 0, 0);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.BLACK);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refresh();
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes != null ? notes : new ArrayList<Note>();
        refresh();
    }

    public void setReports(ArrayList<Report> reports) {
        this.reports = reports != null ? reports : new ArrayList<Report>();
        refresh();
    }

    private void refresh() {
        setVisibility(notes.isEmpty() && reports.isEmpty() ? GONE : VISIBLE);
        StringBuilder teaser = new StringBuilder();
        if (!notes.isEmpty()) {
            teaser.append(notes.get(0).getHeader());
        }
        else if (!reports.isEmpty()) {
            teaser.append(reports.get(0).getContent());
        }
        teaser.append("\n").append(notes.size()).append(" ").append(I18n.get("Notes"))
                .append(", ").append(reports.size()).append(" ").append(I18n.get("Reports"));
        text.setText(teaser);
    }
}
