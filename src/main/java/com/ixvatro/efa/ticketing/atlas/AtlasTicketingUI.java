package com.ixvatro.efa.ticketing.atlas;

import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * Atlas needs no login and shows no ticket details.
 */
public class AtlasTicketingUI extends MobileTicketingUI {
}
