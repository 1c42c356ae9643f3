/*
 * Builds the progress marker column for one trip event row. displayContent empties the host layout
 * and creates a fresh CompanionProgressView. It picks a Type from the event's action and its
 * neighbouring events, forwards clicks to clickListener, and adds the view. The inner view draws
 * corporate-colored bars, black or white rings and dots, and dashed black lines in onDraw, chosen
 * by that Type. A color stored with setCorporatePaintColor is read at displayContent time and
 * overrides the resource-derived color of each newly created view.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

public class TripEventProgressView extends TripEventContentView{

	private Context context;
	private LinearLayout.LayoutParams params;
	private CompanionProgressView progressView;
	/**
	 * Holds -1 until setCorporatePaintColor is called; displayContent treats -1 as "keep the
	 * default paint color".
	 */
	private int customColor = -1;

	@Override
	public void init(LinearLayout layout, Context context) {
		super.init(layout, context);
		this.context = context;
		// MATCH_PARENT in both directions, so the marker takes the whole cell the host layout
		// gives it.
		this.params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void displayContent(final TripEvent tripEvent){
    	// Clearing first means rebinding the same layout to another event replaces the marker
    	// instead of stacking a second one.
    	layout.removeAllViews();
		// A new view per call means the Type, and the paint style changes made in onDraw, never
		// carry over from an earlier event.
		progressView = new CompanionProgressView(context);
		if (customColor != -1){
			progressView.setCorporatePaintColor(customColor);
		}
		progressView.setLayoutParams(params);
		progressView.setFocusable(false);
		ViewCompat.setImportantForAccessibility(progressView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);	// no tts for this view

		
		// Only WALK and ENTER_VEHICLE get a Type for a first event; any other action leaves type
		// null, and onDraw then draws nothing.
		if (isFirstEvent(tripEvent)){
			if (tripEvent.getAction() == Action.WALK){
				progressView.setType(Type.WALK_START);
			} else if (tripEvent.getAction() == Action.ENTER_VEHICLE){
				progressView.setType(Type.PT_START);
			}
		} else {
			// The chain is first-match, so order matters: ENTER_VEHICLE wins over everything, and
			// the helper predicates are tried before the plain EXIT_VEHICLE checks. An exit that
			// satisfies isPTBeforeReachDestination therefore gets PT_END even if its successor
			// boards again.
			if (tripEvent.getAction() == Action.ENTER_VEHICLE){
				progressView.setType(Type.PT_START);
			} else if (isWalkAfterPT(tripEvent)) {
				progressView.setType(Type.WALK_MIDDLE);
			} else if (isPTBeforeReachDestination(tripEvent)){
				progressView.setType(Type.PT_END);
			} else if (tripEvent.getAction() == Action.EXIT_VEHICLE && tripEvent.getSuccessor() != null && tripEvent.getSuccessor().getAction() == Action.ENTER_VEHICLE) {
				progressView.setType(Type.PT_END_WITH_CONNECTION);
			} else if (tripEvent.getAction() == Action.EXIT_VEHICLE) {
				progressView.setType(Type.PT_END);
			} else if (isWalkBeforeReachDestination(tripEvent)){
				progressView.setType(Type.WALK_END);
			} else if (tripEvent.getAction() == Action.PASS_THROUGH_STOP){
				progressView.setType(Type.PASSED_STOPS);
			} else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_START){
				progressView.setType(Type.PASSED_STOPS_START);
			} else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_END){
				progressView.setType(Type.PASSED_STOPS_END);
			} else if (tripEvent.isTurnInstruction() && tripEvent.getAction() != Action.WALK_ARRIVE){
				progressView.setType(Type.TURN_INSTRUCTION);
			} else if (tripEvent.getAction() == Action.WALK) {
				progressView.setType(Type.WALK_START);
			} else if (tripEvent.getAction() == Action.CONNECTION_INFO_97) {
				progressView.setType(Type.CONNECTION_97);
			} else if (tripEvent.getAction() == Action.CONNECTION_INFO_98) {
				progressView.setType(Type.CONNECTION_98);
			}
		}
				
		// The listener captures the final tripEvent, so a click reports the event this marker was
		// built for; with no clickListener set the click is ignored.
		progressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null){
					clickListener.progressViewClicked(tripEvent);
				}
			}
		});

		
		layout.addView(progressView);
	}

	public CompanionProgressView getNewProgressViewInstance(Context context){
		return new CompanionProgressView(context);
	}
	/**
	 * The value is only stored and reaches a view at the next displayContent call. It ends up in
	 * Paint.setColor, so it must be an ARGB color value, not a resource id.
	 */
	public void setCorporatePaintColor(int colorId){
		customColor = colorId;
	}
	
	/**
	 * Each constant selects one drawing branch in CompanionProgressView.onDraw; displayContent
	 * assigns every constant except HERMES_PASSED_STOP_START.
	 */
	public enum Type {
		WALK_START,
		WALK_MIDDLE,
		WALK_END,
		PT_START,
		HERMES_PASSED_STOP_START,
		PT_END,
		PT_END_WITH_CONNECTION,
		PASSED_STOPS,
		PASSED_STOPS_START,
		PASSED_STOPS_END,
		TURN_INSTRUCTION,
		CONNECTION_98,
		CONNECTION_97
	}

	/**
	 * Its fields are converted from dp in initializers that call getContext(). This works because
	 * field initializers run after the super(context) call and before init().
	 */
	public class CompanionProgressView extends View {

		/**
		 * Inset in px of the bars from the left and right edges and of the large circle from the
		 * nearer border.
		 */
		int padding =  UIHelper.convertDpToPixelAsInt(2.5f, getContext()); //default difference between circle and border in px.
		/** circle properties for the stroke of a not filled circle */
		private int circleStrokeWidth =  UIHelper.convertDpToPixelAsInt(2.5f, getContext());
		/** line properties for the stroke of a dashed line */
		private int lineStrokeWidth =  UIHelper.convertDpToPixelAsInt(1f, getContext());
		private int lineDashOn =  UIHelper.convertDpToPixelAsInt(10f, getContext()); //default line dash on in px.
		private int lineDashOff =  UIHelper.convertDpToPixelAsInt(3.75f, getContext()); //default line dash off in px.

		/**
		 * Raw px values, not converted from dp; onMeasure uses them whenever the parent does not
		 * force an exact size.
		 */
		private int desiredWidth = 100; //default desired width of the view.
		private int desiredHeight = 125; //default desired height of the view.

		private Paint corporatePaint;
		private Paint walkDashedPaint;
		private DashPathEffect effects;
		/**
		 * Stays null until setType; a null type makes onDraw draw nothing.
		 */
		private Type type;
		private Paint circlePaint;

		public CompanionProgressView(Context context) {
			super(context);
			init();
		}

		public CompanionProgressView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public CompanionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init();
		}

		public void setType(Type type) {
			this.type = type;
		}

		private void init(){
			// setLayerType exists from API 11 on, which is why the call is guarded; it forces
			// software rendering for this view.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			corporatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The color is looked up by name at runtime, so an app can supply
			// trip_event_progress_color without a compile-time reference; getIdentifier returns 0
			// when it is missing, and red is used.
			int resId = getResources().getIdentifier("trip_event_progress_color", "color", getContext().getPackageName());
			if (resId > 0) {
				corporatePaint.setColor(getResources().getColor(resId));
			} else {
				corporatePaint.setColor(Color.RED);
			}

			corporatePaint.setStyle(Paint.Style.FILL);

			// The dash pattern is built from the current field values, alternating a 10dp dash and
			// a 3.75dp gap with phase 0. Calling setLineDashOn, setLineDashOff or
			// setLineStrokeWidth later does not rebuild this effect or walkDashedPaint.
			effects = new DashPathEffect(new float[] {lineDashOn,lineDashOff,lineDashOn,lineDashOff}, 0);

			walkDashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			walkDashedPaint.setColor(Color.BLACK);
			// Canvas.drawLine ignores the paint style, so FILL has no effect on the dashed lines;
			// the stroke width controls their thickness.
			walkDashedPaint.setStyle(Paint.Style.FILL);
			walkDashedPaint.setStrokeWidth(lineStrokeWidth);
			walkDashedPaint.setPathEffect(effects);

			circlePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
			circlePaint.setColor(Color.BLACK);
			circlePaint.setStrokeWidth(circleStrokeWidth);
			// STROKE draws circles as rings; TURN_INSTRUCTION and PASSED_STOPS switch this paint
			// to FILL in onDraw for solid dots.
			circlePaint.setStyle(Paint.Style.STROKE);

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			//Measure Width
			int width;
			// Example with desiredWidth 100: an AT_MOST spec of 80 yields 80, UNSPECIFIED yields
			// 100, and EXACTLY 120 yields 120. Height is resolved the same way against
			// desiredHeight.
			if (widthMode == MeasureSpec.EXACTLY) {
				//Must be this size
				width = widthSize;
			} else if (widthMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				width = Math.min(desiredWidth, widthSize);
			} else {
				//Be whatever you want
				width = desiredWidth;
			}
			//Measure Height
			int height;
			if (heightMode == MeasureSpec.EXACTLY) {
				//Must be this size
				height = heightSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				height = Math.min(desiredHeight, heightSize);
			} else {
				//Be whatever you want
				height = desiredHeight;
			}

			//MUST CALL THIS
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The measured size gives the centre. The radius is half the smaller side minus
			// padding; for example 100x125 px with padding 5 gives centre (50, 62.5) and radius
			// 45.
			float circleMidX = getMeasuredWidth() / 2f;
			float circleMidY = getMeasuredHeight() / 2f;
			float circleRadius = 0;
			if(circleMidX > circleMidY){
				circleRadius = circleMidY - padding;
			}else{
				circleRadius = circleMidX - padding;
			}
			if (type == Type.PT_START){
				circlePaint.setColor(Color.WHITE);
				// The circle is centred at (midX, midX), the middle of the top square of a tall
				// view. The bar then runs from that centre to the bottom, so with width 100 and
				// height 125 it covers y 50 to 125. A white dot of half the radius sits on top.
				canvas.drawCircle(circleMidX, circleMidX, circleRadius, corporatePaint);
				canvas.drawRect(padding, circleMidX , getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
				canvas.drawCircle(circleMidX, circleMidX, circleRadius/2, circlePaint);
			} else if (type == Type.HERMES_PASSED_STOP_START) {
				circlePaint.setColor(Color.WHITE);
				// The bar runs between the two stop circles, one drawn at the top and one at the
				// bottom, each with a white inner dot.
				canvas.drawRect(padding, circleRadius, getMeasuredWidth() - padding, getMeasuredHeight() - circleMidX, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius/2, circlePaint);
				canvas.drawCircle(circleMidX, getMeasuredHeight() - padding - circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, getMeasuredHeight() - padding - circleRadius, circleRadius/2, circlePaint);
			} else if (type == Type.CONNECTION_97){
				circlePaint.setColor(Color.WHITE);
				// A full-height bar with a white dot in the top square marks an intermediate point
				// on a continuing ride.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
				canvas.drawCircle(circleMidX, circleMidX, circleRadius/2, circlePaint);
			} else if (type == Type.CONNECTION_98){
				circlePaint.setColor(Color.WHITE);
				// The bar reaches only the circle centre. The dashed line starts at 2*radius +
				// 2*padding, one padding below the circle, and stops one padding above the bottom.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, padding + circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius/2, circlePaint);
				canvas.drawLine(circleMidX, 2*circleRadius + 2 *padding, circleMidX, getMeasuredHeight()-padding, walkDashedPaint);
			} else if (type == Type.WALK_START) {
				circlePaint.setColor(Color.BLACK);
				// The ring, of half the radius, sits one padding plus one line stroke width below
				// the top. With radius 45, padding 5 and stroke 3, it is centred at y 30.5 and the
				// dashed line starts at 45 + 16 = 61.
				canvas.drawCircle(circleMidX, circleRadius/2 + + lineStrokeWidth + padding, circleRadius/2, circlePaint);
				canvas.drawLine(circleMidX, circleRadius + 2 * (padding + lineStrokeWidth), circleMidX, getMeasuredHeight(), walkDashedPaint);
			} else if (type == Type.WALK_MIDDLE){
				circlePaint.setColor(Color.WHITE);
				// Draws the same shapes as CONNECTION_98 and PT_END_WITH_CONNECTION: a bar ending
				// at a stop circle, then a dashed walk line below it.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, padding + circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius/2, circlePaint);
				canvas.drawLine(circleMidX, 2*circleRadius + 2 *padding, circleMidX, getMeasuredHeight()-padding, walkDashedPaint);
			} else if (type == Type.WALK_END) {
				circlePaint.setColor(Color.BLACK);
				// Only the ring is drawn, with no line below it, ending the walk track.
				canvas.drawCircle(circleMidX, circleRadius/2 + lineStrokeWidth + padding, circleRadius/2, circlePaint);
			} else if (type == Type.TURN_INSTRUCTION) {
				circlePaint.setColor(Color.BLACK);
				// Switching to FILL turns the ring into a solid black dot; the change persists on
				// this view's paint for later draws.
				circlePaint.setStyle(Style.FILL);
				canvas.drawCircle(circleMidX, circleRadius/2 + (padding + lineStrokeWidth), circleRadius/2, circlePaint);
				canvas.drawLine(circleMidX, circleRadius + 2 * (padding + lineStrokeWidth), circleMidX, getMeasuredHeight(), walkDashedPaint);
			} else if (type == Type.PASSED_STOPS) {
				circlePaint.setColor(Color.WHITE);
				circlePaint.setStyle(Style.FILL);
				// A full-height bar with a small solid white dot near the top. The (int) cast
				// truncates 1.5*padding, so a padding of 5 gives an offset of 7.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
				canvas.drawCircle(circleMidX, circleRadius/2 + (int)(1.5*padding), circleRadius/2, circlePaint);
			} else if (type == Type.PASSED_STOPS_START){
				circlePaint.setColor(Color.WHITE);
				// Same geometry as PT_START, so the first passed stop looks like a boarding point.
				canvas.drawCircle(circleMidX, circleMidX, circleRadius, corporatePaint);
				canvas.drawRect(padding, circleMidX , getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
				canvas.drawCircle(circleMidX, circleMidX, circleRadius/2, circlePaint);
			} else if (type == Type.PASSED_STOPS_END){
				circlePaint.setColor(Color.WHITE);
				// Mirrors PASSED_STOPS_START: the bar runs from the top down to a circle centred
				// midX above the bottom edge.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, getMeasuredHeight() - circleMidX, corporatePaint);
				canvas.drawCircle(circleMidX, getMeasuredHeight() - circleMidX, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, getMeasuredHeight()- circleMidX, circleRadius/2, circlePaint);
			} else if (type == Type.PT_END) {
				circlePaint.setColor(Color.WHITE);
				// The bar comes from the top and stops at the circle centre, with nothing below,
				// ending the ride at this stop.
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, padding + circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius/2, circlePaint);
			} else if(type == Type.PT_END_WITH_CONNECTION){
				circlePaint.setColor(Color.WHITE);
				canvas.drawRect(padding, 0 , getMeasuredWidth() - padding, padding + circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius, corporatePaint);
				canvas.drawCircle(circleMidX, padding + circleRadius, circleRadius/2, circlePaint);
				canvas.drawLine(circleMidX, 2*circleRadius + 2 *padding, circleMidX, getMeasuredHeight()-padding, walkDashedPaint);
			}
 		}

		public int getCircleStrokeWidth(){
			return circleStrokeWidth;
		}

		/**
		 *
		 * @param circleStrokeWidth Sets the stroke width of the circles.
		 */
		public void setCircleStrokeWidth(int circleStrokeWidth){
			this.circleStrokeWidth = circleStrokeWidth;
		}

		public int getLineStrokeWidth(){
			return lineStrokeWidth;
		}

		/**
		 *
		 * @param lineStrokeWidth Sets the stroke width of the lines.
		 */
		public void setLineStrokeWidth(int lineStrokeWidth){
			// onDraw also reads this value for the vertical offsets of walk and turn markers, so a
			// change moves those shapes on the next draw.
			this.lineStrokeWidth = lineStrokeWidth;
		}
		public int getLineDashOn(){
			return lineDashOn;
		}

		/**
		 *
		 * @param lineDashOn Sets the line dash on length (px). This is used for
		 *                such instruction events that use a dashed line.
		 */
		public void setLineDashOn(int lineDashOn){
			this.lineDashOn = lineDashOn;
		}

		public int getLineDashOff(){
			return lineDashOff;
		}

		/**
		 *
		 * @param lineDashOff Sets the line dash off length (px). This is used for
		 *                such instruction events that use a dashed line.
		 */
		public void setLineDashOff(int lineDashOff){
			this.lineDashOff = lineDashOff;
		}

		public int getPadding() {
			return padding;
		}

		/**
		 * Every onDraw branch reads this value, so it shifts bars and circles on the next draw;
		 * this single-int overload is separate from View.setPadding with four arguments.
		 */
		public void setPadding(int padding) {
			this.padding = padding;
		}

		public int getDesiredWidth() {
			return desiredWidth;
		}

		/**
		 * Used by onMeasure only when the width spec is not EXACTLY.
		 */
		public void setDesiredWidth(int desiredWidth) {
			this.desiredWidth = desiredWidth;
		}

		public int getDesiredHeight() {
			return desiredHeight;
		}

		public void setDesiredHeight(int desiredHeight) {
			this.desiredHeight = desiredHeight;
		}

		/**
		 * Recolors the existing paint at once, which affects all bars and large circles drawn
		 * afterwards.
		 */
		public void setCorporatePaintColor(int color){
			corporatePaint.setColor(color);
		}

	}
}
