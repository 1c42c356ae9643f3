package com.ixvatro.efa.ticketing.eosuptradelib;

import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * The EOS Uptrade library brings its own screens, so this backend adds no views of its own.
 */
public class EOSUptradeLibTicketingUI extends MobileTicketingUI {
}
