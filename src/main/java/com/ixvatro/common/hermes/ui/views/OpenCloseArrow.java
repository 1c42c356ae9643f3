/*
 * A clickable toggle that draws a filled circle and an arrow bitmap on top of it. Each click flips
 * the open flag and redraws. The close image shows when open, and the open image when closed. The
 * size is fixed at 120 × 130 px. The circle's centre is pushed below the middle, so the circle
 * runs past the bottom edge.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.ImageHelper;

public class OpenCloseArrow extends View {

    private Bitmap openImageBitmap;
    private Bitmap closeImageBitmap;
    private int backgroundColor = Color.GRAY;
    private Paint backgroundPaint;
    private Path path;
    /**
     * Only a starting value. onDraw works it out again from the view size on every draw.
     */
    private float offset = - 50;
    private boolean isOpen = false;

    public OpenCloseArrow(Context context) {
        super(context);
        // Both images are loaded before init. The setters below can replace them later.
        openImageBitmap = ImageHelper.getBitmap(getContext(), "open_arrow");
        closeImageBitmap = ImageHelper.getBitmap(getContext(), "close_arrow");
        init();
    }

    public OpenCloseArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        openImageBitmap = ImageHelper.getBitmap(getContext(), "open_arrow");
        closeImageBitmap = ImageHelper.getBitmap(getContext(), "close_arrow");
        init();
    }

    public OpenCloseArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        openImageBitmap = ImageHelper.getBitmap(getContext(), "open_arrow");
        closeImageBitmap = ImageHelper.getBitmap(getContext(), "close_arrow");
        init();
    }

    private void init(){
        path = new Path();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip the flag and redraw so the new image shows at once.
                isOpen = !isOpen;
                invalidate();
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for 120 × 130 raw pixels, whatever
        // the screen density.
        int desiredWidth = 120;
        int desiredHeight = 130;
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius is half the shorter side, and offset is minus two thirds of it. At 120 × 130:
        // radius 60, offset -40, centre (60, 105). The circle then spans y 45 to 165, past the 130
        // px bottom.
        int radius = Math.min(getHeight(),getWidth())/2;
        offset = -(radius/1.5f);
        // getWidth()/2 is integer division, done before the result becomes a float.
        float x = getWidth()/2;
        float y = getHeight()/2 - offset;
        path.reset();
        path.addCircle(x, y, radius,
                Path.Direction.CW);
        canvas.drawPath(path, backgroundPaint);

        // The open flag picks the close image, so the arrow shows what the next click will do.
        Bitmap image = isOpen ?  closeImageBitmap : openImageBitmap;

        // The image is centred, raised 10 px, then moved down by 40 px into the circle. A 40 px
        // image at height 130 gets top = 45 - 10 + 40 = 75.
        int top = (getHeight() - image.getHeight()) / 2 -10;
        top = (int) (top - offset);
        int left = (getWidth() - image.getWidth()) / 2;
        canvas.drawBitmap(image, left, top, null);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Does not call super, so the View's own background is left alone. Only the circle's paint
     * changes, and it shows on the next redraw.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
    }

    /**
     * These setters don't redraw. A new image shows up on the next draw, such as after a click.
     */
    public void setOpenImageBitmap(Bitmap openImageBitmap) {
        this.openImageBitmap = openImageBitmap;
    }

    public void setCloseImageBitmap(Bitmap closeImageBitmap) {
        this.closeImageBitmap = closeImageBitmap;
    }
}
