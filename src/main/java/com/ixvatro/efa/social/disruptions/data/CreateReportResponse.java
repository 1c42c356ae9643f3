package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer to a new report: the id it got, an error code (0 = done) and message.
 */
public class CreateReportResponse {

	private int reportId;

	private int errorCode;

	private String errorMessage;

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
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
