package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer to a rating.
 */
public class CreateRatingResponse extends CommunityResponse {
}
