/*
 * Map layer of disruption notes fetched over HTTP. A heartbeat more than a minute after the last
 * request starts a new AddInfoRequest with the filter name as an extra parameter. When the
 * response arrives, all points are cleared and each note that has a location becomes an Odv point.
 * Each point carries the note's header, its plain text, its validity range and an icon chosen by
 * symbol type.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;

import java.util.ArrayList;

public class AddInfoLayer extends PointLayer implements IHttpListener {
	private String filter = null;
	
	/**
	 * -1 makes the first heartbeat always start a request, since now minus -1 exceeds one minute.
	 */
	private long lastDisruptionUpdate = -1;
	public AddInfoLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);		
	}
	
	protected void updateDisruptions(ArrayList<Note> notes) {
		for (Note disruption : notes){
			if (disruption.getLocation() != null) {
				Odv odv = new Odv();
				odv.setCoords(disruption.getLocation().getCoordX(), disruption.getLocation().getCoordY());
				
				if (disruption.getHeader() != null) {
					odv.setName(disruption.getHeader());
				}
				
		
				// Html.fromHtml strips the markup so the tooltip shows plain text.
				String desc = Html.fromHtml(disruption.getText()).toString();
				
			
				// Validity is appended only when both timestamps are positive, as a new line
				// "<from> Until <until>". An end date whose formatted text contains "2500" is
				// shown as UntilFurtherNotice.
				if (disruption.getValidFrom()>0 && disruption.getValidUntil() > 0) {
					String validFrom = DateTimeHelper.getDateString(disruption.getValidFrom(), null, false);
					String validUntil = DateTimeHelper.getDateString(disruption.getValidUntil(), null, false);
					
					if (validUntil.contains("2500")) {
						validUntil = I18n.get("UntilFurtherNotice");
					}
					
					desc += "\n" + validFrom + " " + I18n.get("Until") + " " + validUntil;
				}
				
				odv.setDescription(desc);
		
				// The icon name is map_disruption_ plus the lowercased symbol type, so type
				// "Warning" gives map_disruption_warning; unknown types fall back to the
				// information icon.
				Bitmap icon = ImageHelper.getBitmap(getContext(), "map_disruption_"+disruption.getMapSymbolType().toLowerCase());
				
				if (icon == null) {
					icon = ImageHelper.getBitmap(getContext(), "map_disruption_information");
				}
				
				odv.setIcon(icon);
				
				addPoint(odv);							
			}
		}
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		super.onHeartbeat(sinceLastHeartbeat);
		long now = System.currentTimeMillis();
		
		if (now - lastDisruptionUpdate > 1000*60) {
			AddInfoRequest ai = new AddInfoRequest(this);
			ai.getAdditionalParameters().put(filter, "true");
			ai.start();
			// The time is recorded when the request starts, not when it answers, so the next
			// request waits a full minute either way.
			lastDisruptionUpdate = now;
		}
		
	}
	
	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public void onAborted(HttpRequest request) {
		
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof AddInfoRequest) {
			// Points are replaced wholesale, so notes missing from the new response disappear from
			// the map.
			removeAll();
			
			AddInfoRequest ai = (AddInfoRequest) request;
			ArrayList<Note> notes = ai.getNotes();
					
			updateDisruptions(notes);					
		}
	}
	
	
}
