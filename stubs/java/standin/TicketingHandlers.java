/*
 * Stand-in server handlers: ticket sale and payment: billing, answers unpaid (ticketing part). See StandInServer.
 */
package standin;

final class TicketingHandlers {
    private TicketingHandlers() {
    }

    static void register(StandInServer server) {
    }
}
