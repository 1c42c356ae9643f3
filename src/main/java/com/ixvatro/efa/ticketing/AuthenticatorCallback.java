package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Result of a backend's login dialog.
 */
public interface AuthenticatorCallback {

	public void onUserLoggedIn();

	public void onExceptionThrown(MobileTicketingException exception);
}
