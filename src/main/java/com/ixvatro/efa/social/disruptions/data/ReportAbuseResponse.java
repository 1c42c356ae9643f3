package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer to a report of abuse.
 */
public class ReportAbuseResponse extends CommunityResponse {
}
