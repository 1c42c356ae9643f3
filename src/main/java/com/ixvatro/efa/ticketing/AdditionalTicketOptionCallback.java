package com.ixvatro.efa.ticketing;

/**
 * Handed to a backend's additional ticket options view; the manager and the backends only pass it
 * on.
 */
public interface AdditionalTicketOptionCallback {
}
