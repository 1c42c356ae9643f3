/*
 * Stand-in server handlers: journey planner, community reports, push profiles (efa part). See StandInServer.
 */
package standin;

final class EfaHandlers {
    private EfaHandlers() {
    }

    static void register(StandInServer server) {
    }
}
