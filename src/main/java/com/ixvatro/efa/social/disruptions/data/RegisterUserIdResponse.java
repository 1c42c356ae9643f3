package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer to a registration of a user id.
 */
public class RegisterUserIdResponse extends CommunityResponse {
}
