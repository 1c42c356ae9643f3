package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * The community server's list of reports.
 */
public class GetReportsResponse extends CommunityResponse {

	private final ArrayList<Report> reportList = new ArrayList<Report>();

	public ArrayList<Report> getReportList() {
		return reportList;
	}
}
