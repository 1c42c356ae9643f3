package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer to a new report, with the id it got.
 */
public class CreateReportResponse extends CommunityResponse {

	private int reportId;

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}
}
