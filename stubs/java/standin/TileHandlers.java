/*
 * Stand-in server handlers: map tiles and the map configuration (maps part). See StandInServer.
 */
package standin;

final class TileHandlers {
    private TileHandlers() {
    }

    static void register(StandInServer server) {
    }
}
