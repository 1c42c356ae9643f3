/*
 * One row of a stop sequence: a trip-event progress indicator, the stop name without platform, and
 * a wrapping row of icons for the modes of transport serving the stop. setTripEvent and
 * setServingMots each store their value and then call refreshView, which redraws the row only once
 * a trip event is set. Serving modes set before the event are therefore kept and shown when the
 * event arrives.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.ui.views.tripevent.TripEventProgressView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

public class StopSequenceView extends LinearLayout {

    private Context context;
    private LinearLayout progressViewContainer;
    private TripEventProgressView progressView;
    private TextView stopName;
    private FlexboxLayout motContainer;
    private TripEvent tripEvent;

    private ArrayList<Integer> servingMots = new ArrayList<>();

    private boolean isFirst = false;
    private boolean isLast = false;

    public StopSequenceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public StopSequenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public StopSequenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init(){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root and attach set to true makes the layout's views children
        // of this LinearLayout.
        View v = inflater.inflate(R.layout.stop_sequence_view,this,true);

        progressViewContainer = (LinearLayout) v.findViewById(R.id.progress_view_container);
        progressView = new TripEventProgressView();
        if(isFirst){

        }
        // The progress view draws into the container from the layout; its colour can be changed
        // later in setTripEvent.
        progressView.init(progressViewContainer,context);

        stopName = (TextView) v.findViewById(R.id.stop_name);

        motContainer = (FlexboxLayout) v.findViewById(R.id.serving_mot_container);

        // In init no trip event is set yet, so this call draws nothing.
        refreshView();
    }
    private void refreshView(){
        if(tripEvent != null){
            progressView.displayContent(tripEvent);
            stopName.setText(tripEvent.getLocation().getNameWithoutPlatform());

            // Icons are cleared and rebuilt on each refreshView call with a trip event set, so
            // the full icon set is shown once.
            motContainer.removeAllViews();
            for(int curMot : servingMots){
                ImageView v = new ImageView(context);
                v.setImageBitmap(ImageHelper.getMotIcon(context,curMot));
                // Padding of 1.5 dp on each side puts 3 dp between neighbouring icons.
                v.setPadding(UIHelper.convertDpToPixelAsInt(1.5f,getContext()),0,UIHelper.convertDpToPixelAsInt(1.5f,getContext()),0);
                motContainer.addView(v);
            }
        }
    }

    private void setIsFirst(boolean isFirst){
        this.isFirst = isFirst;
    }

    private void setIsLast(boolean isLast){
        this.isLast = isLast;
    }

    public void setTripEvent(TripEvent event){
        this.tripEvent = event;
        if(CompanionAppConfig.getInstance().Companion_Progress_Use_Mot_Color){
                        // Looks up a colour resource named "mot" plus the event's mode number, for
                        // example "mot5" for mode 5. getIdentifier returns 0 when no such resource
                        // exists, and the progress colour is then left unchanged.
                        int resId = getResources().getIdentifier(
                                "mot" + tripEvent.getMot(), "color",
                                getContext().getPackageName());
                        if (resId > 0) {
                            progressView.setCorporatePaintColor(getResources().getColor(resId));
                        }
        }
        refreshView();
    }

    public TripEvent getTripEvent(){
        return tripEvent;
    }

    public void setServingMots(ArrayList<Integer> servingMots){
        // Stores the caller's list itself, not a copy; the icons are redrawn only if a trip event
        // is already set.
        this.servingMots = servingMots;
        refreshView();
    }

}
