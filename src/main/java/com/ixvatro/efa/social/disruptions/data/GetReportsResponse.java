package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * The community server's list of reports, with an error code (0 = done) and message.
 */
public class GetReportsResponse {

	private final ArrayList<Report> reportList = new ArrayList<Report>();

	private int errorCode;

	private String errorMessage;

	public ArrayList<Report> getReportList() {
		return reportList;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
