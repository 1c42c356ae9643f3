/*
 * Draws a tooltip body listing up to five departures, one row each: a time column whose form
 * follows the configured display type, then a line-name column, then the wrapped destination text.
 * Each draw method runs in two modes. With a null canvas, called from
 * determineDescriptionDimensions, it only measures and collects determinedWidth and
 * determinedHeight. With a real canvas it paints. The shared xOffset field carries the horizontal
 * position from the time helpers into the row loop, so within a row the time is always placed
 * before the line name and destination. With no departures, the description lines or a please-wait
 * text are shown instead.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import java.util.ArrayList;
import java.util.List;

public class DeparturesTooltip extends Tooltip {
	/**
	 * Set by the public constructor from AppConfig and used for every row to pick which time
	 * helper runs.
	 */
	protected DepartureView.DepartureDisplayType displayType = DepartureView.DepartureDisplayType.STANDARD;
	
	/**
	 * Turns true once any added departure is realtime-monitored and never turns back. While true,
	 * the delay and planned-and-realtime modes reserve a second time column on every row, so the
	 * columns stay aligned.
	 */
	boolean realtimeColumnPresent = false;
	String lineName;
	
	/**
	 * Horizontal cursor within the current row, relative to x. Time helpers advance it, and the
	 * row loop adds the line-name column to it.
	 */
	int xOffset = 0;
	/**
	 * Written only during measuring passes, where the canvas is null.
	 */
	int determinedHeight = 0, determinedWidth = 0;
	
	/**
	 * Width of the widest line name added so far, measured on at most nine characters, which is
	 * also what gets drawn.
	 */
	int lineNameColumnWidth = 0;
	/**
	 * Gap between columns. initPaint replaces it with the width of two spaces.
	 */
	int tab = 20;
	List<Departure> departures = new ArrayList<Departure>();
	
	String plannedTime;
	String realtime;
	String towards;
	
	/**
	 * Paint colour for a realtime clock time that differs from the planned one.
	 */
	protected int realtimeColor = Color.RED;

	/**
	 * Keeps the STANDARD display type and red realtime colour, and does not read the background
	 * colour from AppConfig.
	 */
	protected DeparturesTooltip(Context context, int maxWidth) {
		super(context, maxWidth);
	}
	
	public DeparturesTooltip(Context context, int maxWidth, int realtimeColor){
		super(context, maxWidth);
		this.realtimeColor = realtimeColor;
		backgroundColor = AppConfig.getInstance().Map_TooltipBackgroundColor;
		
		// A null or unknown value keeps the field initializer; an unknown value leaves STANDARD.
		String displayType = AppConfig.getInstance().Departures_DisplayType;
		if(displayType == null || displayType.equals("Standard")){
			this.displayType = DepartureView.DepartureDisplayType.STANDARD;
		} else if(displayType.equals("DelayOnly")){
			this.displayType = DepartureView.DepartureDisplayType.DELAY_ONLY;
		} else if(displayType.equals("DelayOnlyWithColor")){
			this.displayType = DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED;
		} else if(displayType.equals("PlannedAndRealtime")){
			this.displayType = DepartureView.DepartureDisplayType.PLANNED_AND_REALTIME;
		} else if (displayType.equals("Customizer")){
			this.displayType = DepartureView.DepartureDisplayType.CUSTOM;
		}
	}
	
	/**
	 * addDeparture silently drops departures beyond this count.
	 */
	private static final int MAX_DEPARTURES = 5;
	
	/**
	 * Widens the line-name column as departures arrive, so every row's destination starts at the
	 * same x. Names longer than nine characters are measured on their first nine.
	 */
	public void addDeparture(Departure d){
		if(departures.size() < MAX_DEPARTURES){
			departures.add(d);
			realtimeColumnPresent = realtimeColumnPresent || d.isRealtimeMonitored();
			String s = d.getLineName().length()<9 ? d.getLineName() : d.getLineName().substring(0, 9);
			int w = (int) descriptionPaint.measureText(s);
			if(w > lineNameColumnWidth){
				lineNameColumnWidth = w;
			}
		}
	}

	@Override
	protected void determineDescriptionDimensions() {
		// Runs the draw pass without a canvas purely to measure. Height is added to the value
		// already present, while width is replaced.
		if(Tooltip.isRightToLeft){
			drawDescriptionRTL(null, 0, 0);
		} else {
			drawDescription(null, 0, 0);
		}
		height += determinedHeight;
		width = determinedWidth;
	}

	@Override
	protected void drawDescription(Canvas canvas, int x, int y) {
		try{
			// ascent() is negative, so ascent -12 and descent 3 give a line height of 15.
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
			// i is the baseline of the current text line, starting one line height below y.
			int i = y + lineHeight;
			if(departures != null && departures.size() != 0){
				// Stays true only if every departure was skipped, which only happens in STANDARD
				// mode when all of them are outfalls.
				boolean noDepartures = true;
			
				for (Departure d : departures) {
					if(displayType == DepartureView.DepartureDisplayType.STANDARD){
						// Outfall departures are skipped in STANDARD mode only; the other modes
						// still draw them.
						if(d.isOutfall()){
							continue;
						}
						drawStandardTime(canvas, x, i, d);
					} else if(displayType == DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureView.DepartureDisplayType.DELAY_ONLY){
						drawDelayColored(canvas, x, i, d);
					} else if(displayType == DepartureView.DepartureDisplayType.CUSTOM){
						// The customizer gets the current offset and returns a new one. An
						// unchanged value means it drew nothing, so the standard time is drawn
						// instead.
						int newXOffset = AppConfig.getInstance().DepartureView_Customizer.drawDepartureTimeForDeparturesTooltip(canvas, x, i, d, xOffset);
						if(xOffset != newXOffset){
							xOffset = newXOffset;
						} else {
							drawStandardTime(canvas, x, i, d);
						}
					} else {
						drawPlannedAndRealtime(canvas, x, i, d);
					}
					
					
					lineName = d.getLineName().length() < 9 ? d.getLineName() : d.getLineName().substring(0, 9);
					if(canvas != null){
						if(lineNamePaint==null)
							canvas.drawText(lineName, xOffset + x, i, descriptionPaint);
						else
							canvas.drawText(lineName, xOffset + x, i, lineNamePaint);
					}
					
					// The destination starts after the full line-name column, not this row's own
					// name width. With time width 40, tab 10 and column 30: 40+10 from the time
					// helper, then +30+10, gives 90.
					xOffset += lineNameColumnWidth + tab;
					towards = d.getTowardsText();
					// The wrap width shrinks by the columns to the left. Each wrapped piece adds
					// its own line height, so one departure can span several lines.
					List<String> lines = TextHelper.wrapText(towards, descriptionPaint, maxWidth-xOffset);
					for (String line : lines) {
						if(canvas!=null){
							canvas.drawText(line, xOffset + x, i, descriptionPaint);
						}
						i += lineHeight;
						
						if(canvas==null){
							int w = (int) (xOffset + x + descriptionPaint.measureText(line));
							if(w > determinedWidth){
								determinedWidth = w;
							}
						}
					}
					// Reset so the next row's time starts at the left edge.
					xOffset = 0;
					noDepartures = false;
				}
				
				if(noDepartures){
					// Shown when every departure was skipped.
					List<String> lines = TextHelper.wrapText(I18n.get("Error_NoDepartures.Tooltip"), descriptionPaint, maxWidth - xOffset);
					for(int j=0; j<lines.size(); j++){
						if(canvas != null){
							canvas.drawText(lines.get(j), x, i, descriptionPaint);
						}
						if(canvas == null){
							int w = (int) (xOffset + x + descriptionPaint.measureText(lines.get(j)));
							if(w > determinedWidth){
								determinedWidth = w;
							}
							if(width > determinedWidth){
								determinedWidth = width;
							}
						}
						i += lineHeight;
					}
				}
			} else {
				if(descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals("")){
					setDescription(I18n.get("PleaseWait"));
				}
				for(int j=0; j<descriptionLines.size(); j++){
					if(canvas != null){
						canvas.drawText(descriptionLines.get(j), x, i, descriptionPaint);
					}
					if(canvas == null){
						int w = (int) (xOffset + x + descriptionPaint.measureText(descriptionLines.get(j)));
						if(w > determinedWidth){
							determinedWidth = w;
						}
						if(width > determinedWidth){
							determinedWidth = width;
						}
					}
					i += lineHeight;
				}
			}
			// With y = 0 the height is one line more than the lines drawn, because i starts one
			// line down. For example, two lines of 15 measure as 45.
			if(canvas == null){
				determinedHeight = i;
			}
		} catch(Exception e){
			MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
		}
	}
	
	
	
	@Override
	protected void drawDescriptionRTL(Canvas canvas, int x, int y){
		try{
			// Mirrors the left-to-right pass. Each piece is right-aligned by subtracting its
			// measured width from x minus xOffset.
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
			int i = y + lineHeight;
			
			if(departures != null && departures.size() != 0){
				for (Departure d : departures) {
					// Each row starts 10 pixels in from the right edge x.
					xOffset = 10;
					if(displayType == DepartureView.DepartureDisplayType.STANDARD){
						drawStandardTimeRTL(canvas, x-xOffset, i, d);
					} else if(displayType == DepartureView.DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureView.DepartureDisplayType.DELAY_ONLY){
						drawDelayColoredRTL(canvas, x-xOffset, i, d);
					} else if(displayType == DepartureView.DepartureDisplayType.CUSTOM){
						// Unlike the other modes, the customizer and its fallback receive the
						// unshifted x.
						int newXOffset = AppConfig.getInstance().DepartureView_Customizer.drawDepartureTimeForDeparturesTooltip(canvas, x, i, d, xOffset);
						if(xOffset != newXOffset){
							xOffset = newXOffset;
						} else {
							drawStandardTimeRTL(canvas, x, i, d);
						}
					} else {
						drawPlannedAndRealtimeRTL(canvas, x-xOffset, i, d);
					}
					
					lineName = (d.getLineName().length()<9) ? d.getLineName() : d.getLineName().substring(0, 9);
					// Measured so that the name ends exactly at x minus xOffset.
					int wl = (int) descriptionPaint.measureText(lineName);
					if(canvas!=null){
						canvas.drawText(lineName, x-xOffset-wl, i, descriptionPaint);
					}
					xOffset += lineNameColumnWidth + tab;
					towards = d.getTowardsText();
					List<String> lines = TextHelper.wrapText(towards, descriptionPaint, maxWidth - xOffset);
					for (String l : lines) {
						if(canvas!=null){
							int w = (int) (descriptionPaint.measureText(l));
							canvas.drawText(l, x-xOffset-w, i, descriptionPaint);
						}
						i += lineHeight;
						
						if(canvas==null){
							// The measured width counts the offset plus the text width, starting
							// from x.
							int w = (int) (x + xOffset + descriptionPaint.measureText(l));
							if(w > determinedWidth){
								determinedWidth = w;
							}
						}
					}
				}
			} else {
				if(descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals("")){
					setDescription(I18n.get("PleaseWait"));
				}
				
				for(int j=0; j<descriptionLines.size(); j++){
					int wl = (int) descriptionPaint.measureText(descriptionLines.get(j));
					if(canvas != null){
						canvas.drawText(descriptionLines.get(j), x-xOffset-wl, i, descriptionPaint);
					} else {
						int w = xOffset + x + wl;
						if(w > determinedWidth){
							determinedWidth = w;
						}
						if(width > determinedWidth){
							determinedWidth = width;
						}
					}
					i += lineHeight;
				}
			}
			if(canvas == null){
				determinedHeight = i;
			}
		} catch(Exception e){
			MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Draws the planned time and, beside it, the signed delay in whole minutes. Integer division
	 * truncates toward zero: 150000 ms gives +2, and -90000 ms gives -1.
	 */
	protected void drawDelayColored(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		if(canvas!=null){
			canvas.drawText(plannedTime, x, y, descriptionPaint);
		}
		
		// Compound assignment truncates the float measure plus tab back into the int offset.
		xOffset += descriptionPaint.measureText(plannedTime) + tab;
		
		
		int delay = (int) ((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime()) / 60000L);

		// A zero delay shows as "+0".
		realtime = (delay >= 0) ? "+" + delay : "" + delay;

		if(realtimeColumnPresent && d.isRealtimeMonitored()){
			// Delays of zero or less are drawn green and positive delays red.
			int c = delay <= 0 ? Color.rgb(0, 170, 0) : Color.RED;
	
			descriptionPaint.setColor(c);
			if(canvas!=null){
				canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
			}
			// descriptionPaint is shared by all text, so its colour is restored right after the
			// delay is drawn.
			descriptionPaint.setColor(getFontColorDescription());
		}
		// The delay column width is reserved even for rows whose delay was left blank because they
		// are not monitored.
		if(realtimeColumnPresent){
			xOffset += descriptionPaint.measureText(realtime) + tab;
		}
	}
	
	protected void drawDelayColoredRTL(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		// Measured first so the planned time ends at x.
		int wp = (int) descriptionPaint.measureText(plannedTime);
		if(canvas!=null){
			canvas.drawText(plannedTime, x-wp, y, descriptionPaint);
		}
		
		xOffset += tab + wp;
		
		int delay = (int) ((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime()) / 60000L);
		realtime = (delay >= 0) ? "+" + delay : "" + delay;
		int wr = (int) descriptionPaint.measureText(realtime);
		
		if(realtimeColumnPresent && d.isRealtimeMonitored()){
			int c = delay <= 0 ? Color.rgb(0, 170, 0) : Color.RED;
	
			descriptionPaint.setColor(c);
			if(canvas!=null){
				canvas.drawText(realtime, x-xOffset-wr, y, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}
		if(realtimeColumnPresent){
			xOffset += tab + wr;
		}
	}
	
	/**
	 * The second column shows the realtime clock time only when it differs from the planned time;
	 * otherwise it stays blank but keeps its width.
	 */
	protected void drawPlannedAndRealtime(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		if(canvas!=null){
			canvas.drawText(plannedTime, x, y, descriptionPaint);
		}
		
		xOffset += descriptionPaint.measureText(plannedTime) + tab;
		
		realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		
		if(realtimeColumnPresent && d.getPlannedDepartureTime() != d.getRealtimeDepartureTime()){
			descriptionPaint.setColor(realtimeColor);
			if(canvas!=null){
				canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}
		if(realtimeColumnPresent){
			xOffset += descriptionPaint.measureText(realtime) + tab;
		}
	}
	
	protected void drawPlannedAndRealtimeRTL(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		int wp = (int) descriptionPaint.measureText(plannedTime);
		if(canvas!=null){
			canvas.drawText(plannedTime, x-wp, y, descriptionPaint);
		}
		
		xOffset += tab + wp;
		
		realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		int wr = (int) descriptionPaint.measureText(realtime);
		if(realtimeColumnPresent && d.getPlannedDepartureTime() != d.getRealtimeDepartureTime()){
			descriptionPaint.setColor(realtimeColor);
			if(canvas!=null){
				canvas.drawText(realtime, x-xOffset-wr, y, descriptionPaint);
			}
			descriptionPaint.setColor(getFontColorDescription());
		}
		if(realtimeColumnPresent){
			xOffset += tab + wr;
		}
	}
	
	/**
	 * Standard mode formats the realtime departure time into the plannedTime field.
	 */
	protected void drawStandardTime(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		if(canvas!=null){
			canvas.drawText(plannedTime, x, y, descriptionPaint);
		}
		xOffset += descriptionPaint.measureText(plannedTime) + tab;
	}
	
	protected void drawStandardTimeRTL(Canvas canvas, int x, int y, Departure d){
		plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		int w = (int) descriptionPaint.measureText(plannedTime);
		if(canvas!=null){
			canvas.drawText(plannedTime, x-w, y, descriptionPaint);
		}
		xOffset += tab + w;
	}

	@Override
	protected void initPaint() {
		super.initPaint();
		// Text is drawn four units smaller than the configured description size. The tab is
		// measured after the resize, so it matches the smaller text.
		descriptionPaint.setTextSize(getFontSizeDescription() - 4);
		if(lineNamePaint!=null)
			lineNamePaint.setTextSize(getFontSizeDescription() - 4);
		tab = (int) descriptionPaint.measureText("  ");
	}
	
	
	/**
	 * Optional paint for line names, used only by the left-to-right pass. initPaint resizes it
	 * only if it was set before initPaint runs.
	 */
	private Paint lineNamePaint;

	public void setLineNamePaint(Paint lineNamePaint) {
		this.lineNamePaint = lineNamePaint;
	}

}
