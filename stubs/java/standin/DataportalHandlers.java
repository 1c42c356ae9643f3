/*
 * Stand-in server handlers: the HTD dataportal (HTD library part). See StandInServer.
 */
package standin;

final class DataportalHandlers {
    private DataportalHandlers() {
    }

    static void register(StandInServer server) {
    }
}
