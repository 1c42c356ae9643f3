/*
 * Lists each distinct line referenced by a set of disruption reports, one row per line with a mode
 * icon, the line name and the destination. setReports appends reports and calls initLines, which
 * collects new lines, widens the three column widths and sorts the rows.
 * determineDescriptionDimensions measures by drawing with a null canvas, and drawDescription then
 * paints the rows using those column widths.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DisruptionTooltip extends Tooltip{

	protected int determinedHeight = 0;
	/**
	 * Starting at 10 keeps the measured width at least 10.
	 */
	protected int determinedWidth = 10;
	protected int xOffset = 0;
	protected int lineIconColumnWidth = 0;
	protected int lineNameColumnWidth = 0;
	protected int lineDirectionColumnWidth = 0;
	
	protected int tab = 20;
	
	protected ArrayList<Line> lines = new ArrayList<Line>();
	protected ArrayList<Report> reports = new ArrayList<Report>();
	
	public DisruptionTooltip(Context context, int maxWidth) {
		super(context, maxWidth);
	}
	
	/**
	 * Lines are deduplicated with equalsWihtouName. Rows are then sorted by the text "name
	 * destination" using String.compareTo, which is character by character, so "10" sorts before
	 * "2".
	 */
	protected void initLines(){
		for (Report report : reports) {
			for (Line line1 : report.getReferencedLines()) {
				boolean lineAlreadyAdded = false;
				for (Line line2 : lines) {
					if(line1.equalsWihtouName(line2)){
						lineAlreadyAdded = true;
						break;
					}
				}
				if(!lineAlreadyAdded){
					lines.add(line1);
					// A missing icon bitmap adds nothing to the icon column width.
					Bitmap motIcon = ImageHelper.getBitmap(context,"mot" + line1.getMotType());
					if(motIcon!=null){
						int w = motIcon.getWidth();
						if(w > lineIconColumnWidth)
							lineIconColumnWidth = w;
					}
					int w = (int) descriptionPaint.measureText(line1.getName());
					if(w > lineNameColumnWidth)
						lineNameColumnWidth = w;
					
					w = (int) descriptionPaint.measureText(line1.getDestination());
					if(w > lineDirectionColumnWidth)
						lineDirectionColumnWidth = w;
				}
			}
		}
		
		Collections.sort(lines, new Comparator<Line>() {
			@Override
			public int compare(Line lhs, Line rhs) {
				String line1 = lhs.getName() + " " + lhs.getDestination();
				String line2 = rhs.getName() + " " + rhs.getDestination();
				return line1.compareTo(line2); 
			}
		});
	}
	
	@Override
	protected void initPaint(){
		super.initPaint();
		
		// The column gap is one space at the current text size.
		tab = (int) descriptionPaint.measureText(" ");
	}
	
	@Override
	protected void determineDescriptionDimensions() {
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
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
			int i = y + lineHeight;

			if(lines.size() > 0){
				for (Line line : lines) {
					xOffset = 0;
					Bitmap icon = ImageHelper.getBitmap(context,"mot" + line.getMotType());
					if(icon != null){
						if(canvas!=null){
							// Places the icon relative to the baseline. For an icon of height 20
							// and a line height of 16, dy is 18, so the icon's top sits 18 above
							// the baseline.
							int dy = (icon.getHeight() + lineHeight) / 2;
							int y1 = i - dy;
							canvas.drawBitmap(icon, x, y1, descriptionPaint);
						}
					}
					
					xOffset += lineIconColumnWidth + tab;
					if(canvas != null){
						canvas.drawText(line.getName(), xOffset + x, i, descriptionPaint);
					}
					xOffset += lineNameColumnWidth + tab;
					if(canvas != null){
						canvas.drawText(line.getDestination(), xOffset + x,	i, descriptionPaint);
					}
					
					boolean useIconHeight = false;
					if(icon != null){
						useIconHeight = icon.getHeight() > lineHeight;
					}
					// The row advances by whichever is taller, the icon or the text line.
					if(useIconHeight){
						i+=icon.getHeight();
					} else {
						i+=lineHeight;
					}
					
					// Width is based on the widest destination in the column, not this row's
					// destination.
					int w = xOffset + x + lineDirectionColumnWidth;
					if(w > determinedWidth){
						determinedWidth = w;
					}
					if(width > determinedWidth){
						determinedWidth = width;
					}
				}
			}
			if(canvas == null){
				determinedHeight = i;
			}
		} catch(Exception e){
			MDVLogger.e("DisruptionsToolTip", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Appends to any earlier reports. initLines walks all of them again, but duplicate lines are
	 * filtered out.
	 */
	public void setReports(ArrayList<Report> reports) {
		this.reports.addAll(reports);
		initLines();
	}
	
}
