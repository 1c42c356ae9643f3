/*
 * A trip-event row that always inflates the turn-instruction layout. It fills that layout's
 * progress column to match the event's place in the trip. Future events get an inflated stroke
 * layout. Passed events get a drawn companion progress view, whose type depends on whether the
 * event is first, last or in between. setInFuture switches between the two and rebuilds right
 * away. Each refresh also adjusts the action icon.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.tripevent.TripEventProgressView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ui.views.trip.TripEventView;

public class HermesTripEventProgressView extends TripEventView {

    private TripEventProgressView.CompanionProgressView companionProgressView;
    private LinearLayout progressContainer;
    /**
     * Starts in the future style until setInFuture(false) is called.
     */
    private boolean isInFuture = true;
    private LayoutInflater inflater;

    public HermesTripEventProgressView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public HermesTripEventProgressView(Context context, int layoutID) {
        super(context, layoutID);
        inflater = LayoutInflater.from(context);
    }

    public HermesTripEventProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
    }

    public HermesTripEventProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void init(int layoutID) {
        // Ignores the layoutID it is given and always uses the turn-instruction layout, which must
        // contain progress_container.
        super.init(R.layout.hermes_turn_instruction_view);
        progressContainer = this.findViewById(R.id.progress_container);
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // Emptied on each refresh so repeated refreshes don't stack progress views.
        progressContainer.removeAllViews();
        if(progressContainer != null){
            if(isInFuture) {
                View progressView = inflater.inflate(R.layout.hermes_event_progress_future, null, false);
                // Only one stroke is hidden. The first event hides the top stroke. Otherwise the
                // last event hides the bottom stroke. An event that is both first and last loses
                // only its top stroke.
                if(isFirstTripEvent()){
                    View topStroke = progressView.findViewById(R.id.top_stroke);
                    // INVISIBLE rather than GONE keeps the stroke's space, so the rows stay
                    // aligned.
                    topStroke.setVisibility(View.INVISIBLE);
                }
                else if(isLastTripEvent()){
                    View bottomStroke = progressView.findViewById(R.id.bottom_stroke);
                    bottomStroke.setVisibility(View.INVISIBLE);
                }
                if(progressView != null)
                    progressContainer.addView(progressView);

            }else {
                // Created once and reused. removeAllViews above detaches it, so it can be added
                // again below.
                if(companionProgressView == null){
                    companionProgressView = new TripEventProgressView().getNewProgressViewInstance(getContext());
                }
                if(isFirstTripEvent()) {
                    companionProgressView.setType(TripEventProgressView.Type.HERMES_PASSED_STOP_START);
                }else if(isLastTripEvent()){
                    companionProgressView.setType(TripEventProgressView.Type.PT_END);
                }else {
                    companionProgressView.setType(TripEventProgressView.Type.PASSED_STOPS);
                }
                // Stroke widths of 0.3 dp for the line and 0.7 dp for the circle, converted to
                // whole pixels for this screen.
                companionProgressView.setLineStrokeWidth(UIHelper.convertDpToPixelAsInt(0.3f,getContext()));
                companionProgressView.setCircleStrokeWidth(UIHelper.convertDpToPixelAsInt(0.7f,getContext()));
                companionProgressView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                companionProgressView.setFocusable(false);
                // Decorative only: it is not focusable and is hidden from accessibility services.
                ViewCompat.setImportantForAccessibility(companionProgressView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                companionProgressView.invalidate();
                progressContainer.addView(companionProgressView);
            }
            // A hidden icon gets a bitmap and becomes INVISIBLE, so it still takes up space. The
            // check below hides it again when a location name has text. So the placeholder stays
            // only for rows with no location name.
            if(getActionIcon().getVisibility() == GONE){
                getActionIcon().setImageBitmap(ImageHelper.getBitmap(getContext(),"escalator_down"));
                getActionIcon().setVisibility(INVISIBLE);
            }
            if( getLocationName() != null && !getLocationName().getText().toString().isEmpty()){
                getActionIcon().setVisibility(GONE);
            }
            // The children of the progress column changed, so a new layout pass is requested.
            requestLayout();
        }
    }

    /**
     * Refreshes right away, so the row changes style as soon as the flag is set.
     */
    public void setInFuture(boolean inFuture) {
        this.isInFuture = inFuture;
        refreshView();
    }
}
