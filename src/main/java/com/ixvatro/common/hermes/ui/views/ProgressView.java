/*
 * Draws a vertical gauge of 10 rounded boxes stacked top to bottom. The boxes fill from the bottom
 * in proportion to a progress value kept between 0 and 1. setProgress clamps the value and asks
 * for a redraw from any thread.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private static final int NUMBER_OF_BOXES = 10;
    private static final int PADDING = 1;
    private float progress;
    int emptyBoxColor = 0xCC008DFF;
    /**
     * Colour values in ARGB with a partly transparent alpha. Package-private, so code in the same
     * package can change them.
     */
    int filledBoxColor = 0xCC55FB55;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float allPadding = 9;
        float height = getHeight();
        float width = getWidth();

        // The 9 px covers the nine 1 px gaps between the ten boxes. A height of 109 gives boxes of
        // (109 - 9) / 10 = 10 px each.
        float boxHeight = (height - allPadding) / NUMBER_OF_BOXES;
        // The value is truncated, so only whole boxes fill: 0.37 gives 3, and only 1.0 fills all
        // ten.
        int scaledProgress = (int) (progress * NUMBER_OF_BOXES);

        float y = PADDING;

        for (int i = 0; i < NUMBER_OF_BOXES; i++) {
            Paint paint = new Paint();

            // Box i is filled when 10 - i is at most the filled count. With 3, boxes 7, 8 and 9
            // fill, which are the bottom three.
            if ((NUMBER_OF_BOXES - i) > scaledProgress) {
                paint.setColor(emptyBoxColor);
            } else {
                paint.setColor(filledBoxColor);
            }

            // Each box starts 1 px in from the left and reaches the full width on the right.
            RectF rect = new RectF(PADDING, y, width, y + boxHeight);
            canvas.drawRoundRect(rect, 4, 4, paint);

            y = y + boxHeight + PADDING;
        }
    }

    /**
     * Clamps to [0, 1]: -0.5 becomes 0 and 1.2 becomes 1. NaN fails both checks and is stored as
     * it is, which draws every box empty.
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }

        this.progress = progress > 1 ? 1 : progress;

        postInvalidate();
    }

}
