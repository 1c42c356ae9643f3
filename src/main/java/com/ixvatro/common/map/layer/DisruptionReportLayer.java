/*
 * Shows user disruption reports as map points, read from the "Reports" global value and rebuilt
 * each time the map stops moving. Existing points that match a referenced stop are reused, so only
 * new stops get a freshly built icon and description.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

public class DisruptionReportLayer extends PointLayer {

	public DisruptionReportLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config,tooltipStyle,false);
		
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		boolean wasMoving = isMoving();
		
		super.setMoving(isMoving);
		
		// Refresh only on the transition from moving to still, not on every call.
		if (wasMoving && !isMoving) {		
			updateReports();				
		}		
	}
	
	private InteractablePoint getPointFromOdv(ArrayList<InteractablePoint> points, Odv odv) {
		for (InteractablePoint p : points) {
			// Returns the first point whose Odv equals the stop when names are ignored, or null if
			// none does.
			if (p.odv.equalsIgnoreName(odv)) {
				return p;
			}
		}
		
		return null;
	}
	
	protected void updateReports() {
		ArrayList<InteractablePoint> oldPoint = new ArrayList<InteractablePoint>();
		oldPoint.addAll(getPoints());
		removeAll();
		
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		
		if (reports != null) {
		
			for (Report r : reports){
				// Reports without a referenced line are skipped, and only the first line is used
				// in the description.
				if (r.getReferencedLines().size() > 0) {
					Line ref = r.getReferencedLines().get(0);					
										
					ArrayList<Odv> stops = r.getReferencedStops();
														
					for (Odv odv : stops) {					
						
						InteractablePoint p = getPointFromOdv(oldPoint, odv);	
						
						if (p!= null) {
							// A reused point goes straight into the list, not through addPoint.
							getPoints().add(p);
						} else {
							odv.setIcon(ImageHelper.getBitmap(getContext(), "delay_on_map"));														
																										
							// Line "12" towards "Central" gives "12 Central: " followed by the
							// report's view description; a missing destination gives "12 : ".
							String desc = ref.getName() +" "+(ref.getDestination() != null ? ref.getDestination() : "")+": ";
							desc += r.getViewDescription();
								
							odv.setDescription(desc);
							odv.addTag("DisruptionReport");
							
							addPoint(odv);
						}						
					}
					
				}
			}												
			
		}
		
		
		
		setNeedsRepaint();
	}
}
