/*
 * Draws a small line badge: a filled background shape with the line name centered on it.
 * setIconInformation must run before the view is drawn, since it builds the fill and text paints
 * from the icon's color strings and computes the text-based width that onMeasure requests. onDraw
 * then fills a plain rectangle, a rectangle split diagonally into two colors, or a rounded
 * rectangle, and writes the text on top.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.util.ui.UIHelper;

public class CustomLineIconView extends View
{
	/**
	 * Raw pixels added to the measured text width, not scaled by screen density.
	 */
	private final int padding = 23;

	private CustomLineIconInformation iconInformation;

	private Paint firstBackgroundPaint;
	private Paint secondBackgroundPaint;
	private Paint textPaint;

	/**
	 * Replaced by 40dp in pixels once icon information is set.
	 */
	private int minWidht = 100;
	private int calculatedWidth = 0;

	public CustomLineIconView(Context context)
	{
		super(context);
	}

	public CustomLineIconView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomLineIconView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setIconInformation(CustomLineIconInformation iconInformation)
	{
		// Asks for a hardware layer when the view is not hardware accelerated on API 11 or newer.
		if (!isHardwareAccelerated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		this.iconInformation = iconInformation;

		firstBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// first background and text colors must be valid; the second background color is optional.
		firstBackgroundPaint.setColor(Color.parseColor(this.iconInformation.firstBackgroundColorString));
		firstBackgroundPaint.setStyle(Paint.Style.FILL);

		if(this.iconInformation.secondBackgroundColorString != null)
		{
			secondBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			secondBackgroundPaint.setColor(Color.parseColor(this.iconInformation.secondBackgroundColorString));
			secondBackgroundPaint.setStyle(Paint.Style.FILL);
		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor(this.iconInformation.textColorString));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(UIHelper.convertSpToPixel(this.iconInformation.textSize, getContext()));

		minWidht = UIHelper.convertDpToPixelAsInt(40, getContext());

		// A name measuring 50 px gives 73 px here; with a 40dp minimum of 120 px at density 3,
		// onMeasure still asks for 120 px.
		calculatedWidth = (int) textPaint.measureText(iconInformation.lineName) + padding;

		// The new width only takes effect after a fresh measure pass.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is fixed at 25dp; under AT_MOST the parent's limit can still shrink either side,
		// so a desired 120 px width capped at 100 px becomes 100 px.
		int desiredWidth = Math.max(calculatedWidth, minWidht);
		int desiredHeight = UIHelper.convertDpToPixelAsInt(25, getContext());

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY)
		{
			//Must be this size
			width = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST)
		{
			//Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		}
		else
		{
			//Be whatever you want
			width = desiredWidth;
		}

		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY)
		{
			//Must be this size
			height = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			//Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		}
		else
		{
			//Be whatever you want
			height = desiredHeight;
		}

		//MUST CALL THIS
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(iconInformation.shape == CustomLineIconInformation.IconShape.RECTANGLE)
		{
			drawRectangleBackground(canvas);
		}
		else if(iconInformation.shape == CustomLineIconInformation.IconShape.ROUNDED_RECTANGLE)
		{
			drawRoundedRectangleBackground(canvas);
		}

		// Shapes other than the two rectangles get no background, only the text.
		drawText(canvas);
	}

	private void drawText(Canvas canvas)
	{
		int xPos = (canvas.getWidth() / 2);
		// Ascent is negative, so subtracting the mean of descent and ascent centers the glyphs
		// vertically: height 50, ascent -20 and descent 6 give a baseline at 25 + 7 = 32.
		int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

		canvas.drawText(iconInformation.lineName, xPos, yPos, textPaint);
	}

	private void drawRoundedRectangleBackground(Canvas canvas)
	{
		// The corner radius is 5dp on both axes.
		canvas.drawRoundRect(new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight()), UIHelper.convertDpToPixelAsInt(5, getContext()), UIHelper.convertDpToPixelAsInt(5, getContext()), firstBackgroundPaint);
	}
	
	private void drawRectangleBackground(Canvas canvas)
	{
		// With one color the whole rectangle is filled; with two, it is split along the diagonal
		// from the top right to the bottom left corner.
		if(iconInformation.secondBackgroundColorString == null)
			canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), firstBackgroundPaint);
		else
		{
			// Top-left triangle in the first color.
			Path firstPath = new Path();
			firstPath.setFillType(Path.FillType.EVEN_ODD);
			firstPath.moveTo(0, 0);
			firstPath.lineTo(this.getMeasuredWidth(), 0);
			firstPath.lineTo(0, this.getMeasuredHeight());
			firstPath.lineTo(0, 0);
			firstPath.close();
			canvas.drawPath(firstPath, firstBackgroundPaint);

			// Bottom-right triangle in the second color, sharing the diagonal edge with the first.
			Path secondPath = new Path();
			secondPath.setFillType(Path.FillType.EVEN_ODD);
			secondPath.moveTo(this.getMeasuredWidth(), this.getMeasuredHeight());
			secondPath.lineTo(0, this.getMeasuredHeight());
			secondPath.lineTo(this.getMeasuredWidth(), 0);
			secondPath.lineTo(this.getMeasuredWidth(), this.getMeasuredHeight());
			secondPath.close();
			canvas.drawPath(secondPath, secondBackgroundPaint);
		}
	}
}
