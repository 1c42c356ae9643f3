/*
 * Draws a horizontal strip for the stops still ahead. Each stop gets a white marker on a dark
 * stripe, a label rotated 60° up to the right above it, and below it the whole minutes from now
 * until the stop's event time. Stops are added and removed through a synchronized list, and onDraw
 * holds its lock while walking through it. Labels are shortened until they fit. Once the drawing
 * reaches the right side, the remaining stops are folded into one "+N more" entry. updateMinutes
 * only asks for a redraw, and onDraw reads the clock itself.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PassingTroughStopsView extends View {

    private final Paint paint;
    /**
     * Synchronized, so adds and removes can come from other threads. Iteration has to hold the
     * list's lock, as onDraw does.
     */
    private final List<HermesTripEvent> stops = Collections.synchronizedList(new ArrayList<>());
    private final int backgroundColor = Color.WHITE;
    private final int textColor = Color.BLACK;
    private int exitStopTextColor = Color.DKGRAY;
    private final int stripeColor = Color.parseColor("#DD333333");
    private static int ROTATION_ANGLE = 60;
    private static int STRIPE_HEIGHT = 16;

    public PassingTroughStopsView(Context context) {
        super(context);
        paint = new Paint();
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        init();
    }

    /**
     * Doesn't redraw. The new stop appears on the next draw.
     */
    public void addStop(HermesTripEvent stop){
        stops.add(stop);
    }


    /**
     * Rotates by -60° around the anchor, so the text rises to the right from it. save/restore
     * keeps the rotation away from later draws. This call leaves the paint set to the given
     * colour.
     */
    protected void drawRotatedText(String text, Canvas canvas, float px, float py, int color) {
        canvas.save();
        canvas.rotate(ROTATION_ANGLE * -1, px, py);

        paint.setColor(color);
        canvas.drawText(text, px, py, paint);
        canvas.restore();
    }


    /**
     * Fills a six-point white shape centred on (x, y), 16 px tall. Its left side has a notch and
     * its right side comes to a point. Normally it is 16 px wide with a 5 px inset, running from
     * x-8 to x+8 with the notch at x-3. Extra-wide doubles the width and the inset. The paint
     * colour is put back afterwards.
     */
    protected void drawStopMarker(float x, float y, boolean extraWide, Canvas canvas){
        int previousColor = paint.getColor();
        float width = STRIPE_HEIGHT;
        float rectangleWidth = 5;

        if(extraWide) {
            width *= 2;
            rectangleWidth *= 2;
        }
        float oX = x;
        float oY = y;
        float x1 = oX - width / 2;
        // STRIPE_HEIGHT / 2 is integer division, which gives 8 here.
        float y1 = oY - STRIPE_HEIGHT / 2;
        float x6 = x1 + rectangleWidth;
        float y6 = oY;
        float x5 = x1;
        float y5 = oY + STRIPE_HEIGHT / 2;
        float x2 = oX + width / 2 - rectangleWidth;
        float y2 = y1;
        float x3 = oX + width / 2;
        float y3 = y6;

        float x4=x2;
        float y4=y5;

        paint.setColor(Color.WHITE);
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x5, y5);
        path.lineTo(x6, y6);
        path.lineTo(x1, y1);
        path.close();

        canvas.drawPath(path, paint);
        paint.setColor(previousColor);
    }

    public int getExitStopTextColor() {
        return exitStopTextColor;
    }

    protected void init() {
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(UIHelper.convertDpToPixel(13,getContext()));
    }

    /**
     * Drops the partial minute, rounding toward zero. A stop 90 s ahead shows 1, and a stop
     * already passed shows 0 or a negative number.
     */
    protected long minutes(long from, long to) {
        return (to - from) / 60000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = System.currentTimeMillis();
        Rect rect = new Rect();
        String tester = "1";
        // The height of a single digit is used as the unit for the text rows and the gaps between
        // the rows below.
        paint.getTextBounds(tester,0,tester.length(),rect);
        int minutesHeight = rect.height();
        int x = getPaddingLeft();
        // Rows from the bottom up: the minutes at y (drawn 14 px lower), the stripe at stopY, and
        // the anchor for the rotated labels at timeY.
        int y = getHeight() - getPaddingBottom() - minutesHeight;
        int stopY = y - minutesHeight / 2 - 15;
        int timeY = stopY - minutesHeight / 2;
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();


        // line connecting current position to stops
        paint.setColor(stripeColor);
        // The stripe starts at x, which is already in view-local coordinates.
        canvas.drawRect(new Rect(x, stopY, availableWidth, stopY + 15), paint);
        x += minutesHeight;

        synchronized (stops) {
        for (int i = 0; i < stops.size(); i++) {
            HermesTripEvent stop = stops.get(i);

            String stopLabel = stop.getTripEvent().getLocationText();
            // Two copies are kept. stopLabel keeps the full length, to compare with later.
            // originalLabel is the one that gets shortened. Their exit prefixes differ: one has a
            // space after the arrow and the other doesn't.
            String originalLabel = stop.getTripEvent().getLocationText();
            if(TripEvent.Action.EXIT_VEHICLE == stop.getTripEvent().getAction()){
                stopLabel = "\u27A5 " + stopLabel;
                originalLabel = "\u27A5"+originalLabel;
            }

            // shorten the label until its rotated text fits into the view
            while (true) {
                // At 60° the label takes sin 60 ≈ 0.87 of its width upward and cos 60 = 0.5 of it
                // to the right. Both must fit in the space left above and to the right.
                boolean fitsTheScreenVertically = Math.sin(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(originalLabel) < (timeY - getPaddingBottom() - getPaddingTop() - minutesHeight);
                boolean fitsTheScreenHorizontally = Math.cos(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(originalLabel) < (availableWidth - x - minutesHeight);

                if (fitsTheScreenVertically && fitsTheScreenHorizontally) {
                    break;
                } else {
                    if (originalLabel.length() < 4) {
                        originalLabel = "...";
                        break;
                    }
                    // Each pass removes four characters and adds "...", so the text loses one real
                    // character per pass. A 12-character label becomes 8 characters plus "...",
                    // then 7 plus "...", and so on. Under 4 characters it becomes just "...".
                    originalLabel = originalLabel.substring(0, originalLabel.length() - 4) + "...";
                }

            }
            int textColor =  Color.BLACK;
            if(TripEvent.Action.EXIT_VEHICLE == stop.getTripEvent().getAction()){
                textColor =  exitStopTextColor;
            }
            // Past 60% of the width, a label cut to at most 80% of its full length is not drawn.
            // It is replaced by "+N more", where N counts this stop and all after it. For example,
            // with 8 stops and i = 5 it shows "+3 more". A wide marker is drawn and the loop ends,
            // with no minutes for it.
            if(x > 0.6 * availableWidth && originalLabel.length() <= 0.8 * stopLabel.length()) {
                originalLabel = "+" + (stops.size() - i) + " " + getContext().getString(R.string.more);
                drawRotatedText(originalLabel, canvas, x, timeY, textColor);
                drawStopMarker(STRIPE_HEIGHT / 2 + x, STRIPE_HEIGHT / 2 + stopY, true, canvas);
                break;
            }else{
                drawRotatedText(originalLabel, canvas, x + minutesHeight / 2, timeY, textColor);
            }

            // Uses whatever colour the paint was left with by drawRotatedText, so the minutes
            // share their label's colour.
            canvas.drawText(String.valueOf(minutes(now, stop.getTripEvent().getTime())), x, y + 14, paint);
            drawStopMarker(STRIPE_HEIGHT / 2 + x, STRIPE_HEIGHT / 2 + stopY,false, canvas);
            // Stops are spaced 70 raw pixels apart, whatever the screen density.
            x += 70;
        }
        }



    }

    /**
     * Removes the first entry that equals the argument under HermesTripEvent's equals, and doesn't
     * redraw.
     */
    public void removeStop(HermesTripEvent stop){
        stops.remove(stop);
    }

    public void setExitStopTextColor(int exitStopTextColor) {
        this.exitStopTextColor = exitStopTextColor;
    }

    /**
     * The timestamp is not used, because onDraw reads the clock itself. postInvalidate lets this
     * be called from any thread.
     */
    public void updateMinutes(long timestamp) {
        postInvalidate();
    }
}
