/*
 * Stand-in server handler for the HERMES log receiver, which cannot be had here: HERMES's "Upload
 * log" posts each zipped log file (its name in the FILENAME_STR header) to POST /hermes/logs; the
 * file is kept under target/hermes-logs/ by that name and answered 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class HermesLogHandlers {

    private HermesLogHandlers() {
    }

    static void register(StandInServer server) {
        server.handle("/hermes/logs", HermesLogHandlers::receive);
    }

    /** Where the received files are kept. */
    public static Path folder() {
        return Paths.get(System.getProperty("user.dir"), "target", "hermes-logs");
    }

    private static void receive(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst("FILENAME_STR");
        if (!"POST".equals(exchange.getRequestMethod()) || name == null) {
            StandInServer.send(exchange, 400, "text/plain", "POST a file with its FILENAME_STR header");
            return;
        }
        Files.createDirectories(folder());
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, folder().resolve(Paths.get(name).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        StandInServer.send(exchange, 200, "text/plain", "received " + name);
    }
}
