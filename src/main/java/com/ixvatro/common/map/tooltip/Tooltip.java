/*
 * Draws a rounded speech-bubble tooltip on a Canvas, with a pointer running to a target point, a
 * wrapped header, an optional separator and a wrapped, inline-formatted description, or a WebView
 * in place of the text. setHeader and setDescription wrap the text to maxWidth and recompute width
 * and height, which draw then uses to size the bubble around the anchor it is given. startMaximize
 * and startMinimize set a scale animation that draw advances one step per call, asking the parent
 * view to redraw after 15 ms until the target scale is reached; only then is content drawn. Paints
 * are built from the color and size fields in initPaint, so those setters take effect after
 * refresh.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class Tooltip {

	/**
	 * Read once when the class loads; when set, header and description are right-aligned against
	 * the bubble's right edge.
	 */
	protected static boolean isRightToLeft = AppConfig.getInstance().Layout_RTL;
	protected Paint backgroundPaint;
	protected Paint borderPaint;
	public Paint descriptionPaint;
	/**
	 * Handler bound to the creating thread's looper; used to post the delayed redraw that drives
	 * the animation.
	 */
	protected final Handler animationHandler = new Handler();
	/**
	 * Current scale of the bubble; draw moves it by scaleStep toward animTargetScale and snaps to
	 * the target once reached or passed.
	 */
	protected float animScale = 1.0f;
	protected float animTargetScale = 1.0f;
	protected int backgroundColor = Color.WHITE;
	protected int borderColor = Color.WHITE;
	protected Context context = null;
	protected ArrayList<String> descriptionLines = null;

	private int fontColorDescription = Color.GRAY;
	private int fontColorHeader = Color.BLACK;
	private float fontSizeDescription = 24.0f;
	private float fontSizeHeader = 36.0f;
	protected String header = null;
	protected ArrayList<String> headerLines = null;
	/**
	 * Width and height are -1 until first measured; afterwards they hold the unscaled size
	 * including right and bottom padding, and isClicked tests against them.
	 */
	protected int height = -1;
	private String htmlString = null;
	protected Bitmap infoIcon = null;
	protected TooltipListener listener = null;
	public int maxWidth = -1;
	private Odv odv = null;
	protected View parent;
	protected Paint headerPaint;
	protected int paddingRight = 20;

	protected int paddingLeft = 10;

	protected int paddingTop = 5;

	protected int paddingBottom = 20;
	protected int headerHeightPadding = 0;
	protected int headerWidthPadding = 0;

	/**
	 * Anchor last passed to draw; the bubble is centered horizontally on it and isClicked uses it.
	 */
	protected int posX;
	protected int posY;
	protected float scaleStep = 0.1f;
	private Paint shadowPaint;

	protected Bitmap stopIcon = null;
	/**
	 * Point the bubble's pointer runs to, in canvas coordinates rather than relative to the
	 * anchor.
	 */
	protected int targetX = 0;
	protected int targetY = 0;
	private String text;
	private WebView webView = null;
	protected int width = -1;

	private boolean printDescription = true;

	private boolean isHeaderSeparatorShown = true;

	protected final Rect textBounds = new Rect();

	public Tooltip(Context context, int maxWidth) {
		this.context = context;
		this.maxWidth = maxWidth;

		htmlString = "<html><body>$header<hr/>$content</body></html>";

		initPaint();
	}

	/**
	 * Creates a WebView with a blue background; once webView is set, draw renders it at the padded
	 * top-left corner instead of header and description.
	 */
	protected void initWebView(Context context) {
		webView = new WebView(context);
		webView.setBackgroundColor(0xff0000ff);
		webView.getSettings().setDefaultFixedFontSize(8);

	}

	public void aboutToHide() {
	}

	/**
	 * Must run after determineHeaderDimensions, because it adds to the height the header pass set:
	 * 20 px of gap plus one line height per line, and widens width to the widest line. Example: 3
	 * lines with ascent -22 and descent 6 add 20 + 3*28 = 104 pixels.
	 */
	protected void determineDescriptionDimensions() {
		if (descriptionLines != null && descriptionLines.size() > 0) {
			height += 20;

			int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

			for (int i = 0; i < descriptionLines.size(); i++) {
				String line = descriptionLines.get(i);
				int w = (int) descriptionPaint.measureText(line);
				if (w > width) {
					width = w;
				}
			}

			height += descriptionLines.size() * headerLineHeight;
		}
	}

	/**
	 * Sets height outright (header lines times line height plus headerHeightPadding) and widens
	 * width to the widest header line; each icon then adds 1.5 times its width, and a stop icon
	 * taller than one line replaces the height with its own.
	 */
	protected void determineHeaderDimensions() {
		if (headerLines != null) {
			int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
			for (int i = 0; i < headerLines.size(); i++) {
				String line = headerLines.get(i);
				int w = (int) headerPaint.measureText(line);
				if (w > width) {
					width = w + headerWidthPadding;
				}
			}
			height = headerLines.size() * headerLineHeight + headerHeightPadding;
			if (infoIcon != null) {
				width += infoIcon.getWidth() * 1.5;
			}
			if (stopIcon != null) {
				width += stopIcon.getWidth() * 1.5;
				if (stopIcon.getHeight() > headerLineHeight) {
					height = stopIcon.getHeight();
				}
			}
		}
	}

	/**
	 * Resetting to zero first is needed because the header pass overwrites height while the
	 * description pass only adds; padding is added after both, so right and bottom padding count
	 * once.
	 */
	protected void determineRequiredDimensions() {
		height = 0;
		width = 0;
		determineHeaderDimensions();
		determineDescriptionDimensions();
		width += paddingRight;
		height += paddingBottom;
	}

	public synchronized void draw(Canvas canvas, int posX, int posY) {
		if (height == -1 || width == -1) {
			determineRequiredDimensions();
		}

		this.posX = posX;
		this.posY = posY;

		// Bubble is scaled around the anchor: with width 200, height 100 and animScale 0.5, w=100
		// and h=50, the box spans posX-50 to posX+50 and its bottom sits 20 px above posY.
		int w = (int) (width * animScale);
		int h = (int) (height * animScale);
		int x = posX - w / 2;
		int y = posY - h - 20;

		// Corner radius shrinks with the scale. When animTargetScale is 0 (minimize), the current
		// scale alone is used.
		int radius = (int) (10f * (animTargetScale != 0 ? animScale / animTargetScale : animScale));

		// Outline has rounded corners of the given radius and, along the bottom edge, a pointer
		// whose base is 4*radius wide, centered on the bubble, with its tip at the target point.
		Path p = new Path();
		p.moveTo(x, y + radius);
		p.cubicTo(x, y + radius, x, y, x + radius, y);
		p.lineTo(x + w - radius, y);
		p.cubicTo(x + w - radius, y, x + w, y, x + w, y + radius);
		p.lineTo(x + w, y + h - radius);
		p.cubicTo(x + w, y + h - radius, x + w, y + h, x + w - radius, y + h);
		p.lineTo(w / 2 + x + (radius * 2), y + h);
		p.lineTo(targetX, targetY);
		p.lineTo(w / 2 + x - (radius * 2), y + h);
		p.cubicTo(x + radius, y + h, x, y + h, x, y + h - radius);
		p.lineTo(x, y + radius);

		canvas.drawPath(p, backgroundPaint);
		// borderPaint is null when initPaint saw borderColor -1; Color.WHITE is -1 as an int, so
		// with the default white border no border is drawn.
		if (borderPaint != null) {
			canvas.drawPath(p, borderPaint);
		}

		// While the scale has not reached the target in the step's direction, only the outline is
		// drawn; one step is applied and a redraw of parent is posted, so each frame advances the
		// animation. Without a parent the scale only moves when something else redraws. Example:
		// maximizing from 0 by 0.2 reaches 1 after about five frames.
		if (scaleStep > 0 && animScale < animTargetScale || scaleStep < 0 && animScale > animTargetScale) {
			animScale += scaleStep;

			if (parent != null)
				animationHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						parent.postInvalidate();
					}
				}, 15l);
		} else {
			// Snapping removes float drift from repeated steps, so size and radius match the
			// target exactly.
			animScale = animTargetScale;
			x += paddingLeft;
			y += paddingTop;

			if (webView != null) {

				drawWebView(canvas, x, y);

			} else {

				if (isRightToLeft) {
					// For right-to-left, the x passed is the bubble's right edge (anchor plus half
					// the scaled width).
					y = drawHeaderRTL(canvas, this.posX + w / 2, y);
				} else {
					y = drawHeader(canvas, x, y);
				}

				// Separator sits 5 px below the last header baseline; without it a 10 px gap is
				// left instead, then 5 px more before the description.
				if (isHeaderSeparatorShown) {
					y += 5;
					drawHeaderSeparator(canvas, x, y);
				} else {
					y += 10;
				}

				y += 5;

				if (isRightToLeft) {
					if (isPrintDescription()) {
						drawDescriptionRTL(canvas, this.posX + w / 2, y);
					}
				} else {
					if (isPrintDescription()) {
						drawDescription(canvas, x, y);
					}
				}
			}
		}
	}

	/**
	 * Translates so the WebView paints with its origin at (x, y), then restores the canvas matrix
	 * so later drawing is not shifted.
	 */
	private void drawWebView(Canvas canvas, int x, int y) {
		canvas.save();
		canvas.translate(x, y);

		webView.draw(canvas);

		canvas.restore();
	}

	/**
	 * Each baseline is one line height below the previous, starting one line below y. Prefixes are
	 * stripped before drawing; e.g. "_#FF0000Late" draws "Late" underlined in red. A line equal to
	 * the localized AdditionalInformation text gets a fixed orange underline. Paint changes are
	 * undone after each line so formatting never carries to the next.
	 */
	protected void drawDescription(Canvas canvas, int x, int y) {
		if (descriptionLines != null && descriptionLines.size() > 0) {

			int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

			for (int i = 0; i < descriptionLines.size(); i++) {
				y += headerLineHeight;
				String line = descriptionLines.get(i);
				boolean formatChanged = false;

				// leading "_" underlines the line, a leading "#rrggbb" sets its color
				while (line.startsWith("_") || line.startsWith("#")) {

					if (line.startsWith("_")) {
						descriptionPaint.setUnderlineText(true);
						line = line.substring(1);
					}

					// A bad or short color code is ignored, but up to seven characters are still
					// dropped so the loop moves on.
					if (line.startsWith("#")) {
						try {
							String color = line.substring(0, 7);
							descriptionPaint.setColor(Color.parseColor(color));
						} catch (Exception e) {
						}
						line = line.substring(Math.min(7, line.length()));
					}

					formatChanged = true;
				}

				if (line.equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(Color.parseColor("#FD6500"));
					descriptionPaint.setUnderlineText(true);
					formatChanged = true;
				}

				canvas.drawText(line, x, y, descriptionPaint);

				if (formatChanged) {
					descriptionPaint.setColor(getFontColorDescription());
					descriptionPaint.setUnderlineText(false);
				}
			}
		}
	}

	/**
	 * Same formatting as drawDescription, but each line ends 10 px left of x, its width measured
	 * with the description paint.
	 */
	protected void drawDescriptionRTL(Canvas canvas, int x, int y) {
		if (descriptionLines != null && descriptionLines.size() > 0) {

			int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());

			for (int i = 0; i < descriptionLines.size(); i++) {
				y += headerLineHeight;
				String line = descriptionLines.get(i);
				boolean formatChanged = false;

				while (line.startsWith("_") || line.startsWith("#")) {

					if (line.startsWith("_")) {
						descriptionPaint.setUnderlineText(true);
						line = line.substring(1);
					}

					if (line.startsWith("#")) {
						try {
							int color = Color.parseColor(line.substring(0, 7));
							descriptionPaint.setColor(color);
						} catch (Exception e) {
						}
						line = line.substring(Math.min(7, line.length()));
					}

					formatChanged = true;
				}

				if (line.equals(I18n.get("AdditionalInformation"))) {
					descriptionPaint.setColor(Color.parseColor("#FD6500"));
					descriptionPaint.setUnderlineText(true);
					formatChanged = true;
				}

				int w = (int) descriptionPaint.measureText(descriptionLines.get(i));

				canvas.drawText(line, x - 10 - w, y, descriptionPaint);

				if (formatChanged) {
					descriptionPaint.setColor(getFontColorDescription());
					descriptionPaint.setUnderlineText(false);
				}
			}
		}
	}

	/**
	 * Draws the stop icon at the top-left and shifts the text right by 1.3 icon widths; the info
	 * icon is placed near the right end of the measured width. Returns the baseline of the last
	 * header line so the caller places the separator below it.
	 */
	protected int drawHeader(Canvas canvas, int x, int y) {
		int initY = y;
		int initX = x;

		if (stopIcon != null) {
			canvas.drawBitmap(stopIcon, initX, initY, headerPaint);
			initX += (int) (stopIcon.getWidth() * 1.3);
		}

		if (headerLines != null) {
			int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());

			for (int i = 0; i < headerLines.size(); i++) {
				y += headerLineHeight;

				// With a stop icon, each line is moved by its text bounds' vertical center to line
				// it up with the icon; otherwise textBounds keeps its previous value.
				if (stopIcon != null) {
					headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);
				}

				canvas.drawText(headerLines.get(i), initX, y + textBounds.exactCenterY(), headerPaint);
			}
		}

		if (infoIcon != null) {
			canvas.drawBitmap(infoIcon, width + initX - (int) (infoIcon.getWidth() * 1.5) - 10, initY, headerPaint);
		}

		return y;
	}

	protected int drawHeaderRTL(Canvas canvas, int x, int y) {
		if (headerLines != null) {
			int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());

			for (int i = 0; i < headerLines.size(); i++) {
				y += headerLineHeight;
				int w = (int) headerPaint.measureText(headerLines.get(i));
				canvas.drawText(headerLines.get(i), x - w - 10, y, headerPaint);
			}
		}

		return y;
	}

	protected void drawHeaderSeparator(Canvas canvas, int x, int y) {
		// The line ends 20 px short of the measured width, counted from x.
		canvas.drawLine(x, y, width + x - 20, y, headerPaint);
	}

	public int getFontColorDescription() {
		return fontColorDescription;
	}

	public int getFontColorHeader() {
		return fontColorHeader;
	}

	public float getFontSizeDescription() {
		return fontSizeDescription;
	}

	public float getFontSizeHeader() {
		return fontSizeHeader;
	}

	public String getHeader() {
		return header;
	}

	public int getHeight() {
		return height;
	}

	public TooltipListener getListener() {
		return listener;
	}

	public Odv getOdv() {
		return odv;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * The sign of scaleStep must match the direction from fromScale to toScale, or draw snaps
	 * straight to the target on its next call.
	 */
	public void initAnimation(float fromScale, float toScale, float scaleStep) {
		animScale = fromScale;
		animTargetScale = toScale;
		this.scaleStep = scaleStep;

		if (parent != null) {
			parent.postInvalidate();
		}
	}

	/**
	 * Rebuilds all paints from the current color and size fields, discarding any per-line
	 * formatting left on descriptionPaint; the background paint carries a soft shadow.
	 */
	protected void initPaint() {
		headerPaint = new Paint();
		headerPaint.setAntiAlias(true);
		headerPaint.setColor(fontColorHeader);
		headerPaint.setTextSize(fontSizeHeader);

		descriptionPaint = new Paint();
		descriptionPaint.setAntiAlias(true);
		descriptionPaint.setColor(fontColorDescription);
		descriptionPaint.setTextSize(fontSizeDescription);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStrokeWidth(5f);
		backgroundPaint.setShadowLayer(5.0f, 0.0f, 0.0f, 0x88000000);

		if (borderColor != -1) {
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(6.0f);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * Hit box is the measured width centered on the anchor, from height pixels above posY down to
	 * posY, at scale 1.
	 */
	protected boolean isClicked(int x, int y) {
		return posX - width / 2 <= x && x <= posX + width / 2 && posY - height <= y && posY >= y;
	}

	public boolean onClicked(int x, int y) {
		boolean isClicked = isClicked(x, y);
		if (isClicked) {
			if (listener != null) {
				listener.onTooltipClicked(this);
			}
		}
		return isClicked;
	}

	/**
	 * Needed after changing font sizes or colors: paints are rebuilt and header and description
	 * re-wrapped, since wrapping depends on the paint's text size.
	 */
	public void refresh() {
		initPaint();
		setHeader(header);
		setDescription(text);
		if (parent != null) {
			parent.postInvalidate();
		}
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Wraps to maxWidth with the description paint and remeasures; null clears the lines.
	 */
	public void setDescription(String text) {
		this.text = text;

		if (text == null) {
			descriptionLines = null;
		} else {
			descriptionLines = TextHelper.wrapText(this.text, descriptionPaint, maxWidth, false);
		}
		determineRequiredDimensions();
	}

	public void setFontColorDescription(int fontColorDescription) {
		this.fontColorDescription = fontColorDescription;
	}

	public void setFontColorHeader(int fontColorHeader) {
		this.fontColorHeader = fontColorHeader;
	}

	public void setFontSizeDescription(float fontSizeDescription) {
		this.fontSizeDescription = fontSizeDescription;
	}

	public void setFontSizeHeader(float fontSizeHeader) {
		this.fontSizeHeader = fontSizeHeader;
	}

	/**
	 * Wraps to maxWidth with the header paint and remeasures; null clears the lines.
	 */
	public void setHeader(String header) {
		this.header = header;

		if (header == null) {
			headerLines = null;
		} else {
			headerLines = TextHelper.wrapText(this.header, headerPaint, maxWidth);
		}

		determineRequiredDimensions();
	}

	public void setHeaderSeparatorShown(boolean isHeaderSeparatorShown) {
		this.isHeaderSeparatorShown = isHeaderSeparatorShown;
	}

	public void setInfoIcon(Bitmap infoIcon) {
		this.infoIcon = infoIcon;
	}

	public void setListener(TooltipListener listener) {
		this.listener = listener;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
	}

	public void setHeaderWidthPadding(int padding) {
		this.headerWidthPadding = padding;
	}

	public void setHeaderHeightPadding(int padding) {
		this.headerHeightPadding = padding;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setPadding(int padding) {
		paddingLeft = padding;
		paddingTop = padding;
		paddingRight = padding;
		paddingBottom = padding;
	}

	public void setStopIcon(Bitmap stopIcon) {
		this.stopIcon = stopIcon;
	}

	public void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * Grows from scale 0 to 1 in 0.2 steps; parent is redrawn to run the animation.
	 */
	public void startMaximize(View parent) {
		this.parent = parent;
		initAnimation(0, 1f, 0.2f);
	}

	/**
	 * Shrinks from 1 to 0; with a target of 0, draw's corner radius uses the current scale alone.
	 */
	public void startMinimize(View parent) {
		this.parent = parent;
		initAnimation(1f, 0, -0.2f);
	}

	/**
	 * Synchronized like draw, so a change from another thread cannot land in the middle of a
	 * frame.
	 */
	public synchronized boolean isPrintDescription() {
		return printDescription;
	}

	public synchronized void setPrintDescription(boolean printDescription) {
		this.printDescription = printDescription;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
