/*
 * Stand-in server handlers: map tiles and the map configuration (maps part). See StandInServer.
 *
 * /map/config.xml        the map configuration (zoom levels) from stubs/data/mapconfig.xml
 * /tiles/...png          any tile (MDV layout .../zoomlevelN/.../row_col_zoom.png or OSM z/x/y.png):
 *                        one plain placeholder tile of the configured tile size; 404 for a zoom
 *                        level, column or row the configuration does not have
 * /tiles/offline/zoomlevelN.zip  all tiles of zoom level N as entries row_col_N, for offline use
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class TileHandlers {
    private static final Pattern MDV_TILE = Pattern.compile(".*/(\\d+)_(\\d+)_(\\d+)\\.png$");
    private static final Pattern OSM_TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern LEVEL = Pattern.compile(
            "<zoomLevel level=\"(\\d+)\" tileSizeX=\"(\\d+)\" tileSizeY=\"(\\d+)\" numberOfTilesX=\"(\\d+)\" numberOfTilesY=\"(\\d+)\"");

    private TileHandlers() {
    }

    static void register(StandInServer server) {
        server.handle("/map/config.xml", exchange -> StandInServer.send(exchange, 200, "text/xml", config()));
        server.handle("/tiles/offline/", TileHandlers::offlineZip);
        server.handle("/tiles/", TileHandlers::tile);
    }

    private static String config() throws IOException {
        Path file = Paths.get(System.getProperty("user.dir"), "stubs", "data", "mapconfig.xml");
        return new String(Files.readAllBytes(file), "ISO-8859-1");
    }

    /** {tileSizeX, tileSizeY, numberOfTilesX, numberOfTilesY} of the zoom level, or null */
    private static int[] level(int zoom) throws IOException {
        Matcher m = LEVEL.matcher(config());
        while (m.find()) {
            if (Integer.parseInt(m.group(1)) == zoom) {
                return new int[] { Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)) };
            }
        }
        return null;
    }

    private static void tile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int row, column, zoom;
        Matcher m = MDV_TILE.matcher(path);
        if (m.matches()) {
            row = Integer.parseInt(m.group(1));
            column = Integer.parseInt(m.group(2));
            zoom = Integer.parseInt(m.group(3));
        } else if ((m = OSM_TILE.matcher(path)).matches()) {
            zoom = Integer.parseInt(m.group(1));
            column = Integer.parseInt(m.group(2));
            row = Integer.parseInt(m.group(3));
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not a tile: " + path);
            return;
        }
        int[] level = level(zoom);
        if (level == null || column >= level[2] || row >= level[3]) {
            StandInServer.send(exchange, 404, "text/plain", "no tile " + row + "_" + column + "_" + zoom);
            return;
        }
        StandInServer.send(exchange, 200, "image/png", png(level[0], level[1], zoom));
    }

    private static void offlineZip(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile(".*/zoomlevel(\\d+)\\.zip$").matcher(exchange.getRequestURI().getPath());
        int[] level = m.matches() ? level(Integer.parseInt(m.group(1))) : null;
        if (level == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such offline file");
            return;
        }
        int zoom = Integer.parseInt(m.group(1));
        byte[] tile = png(level[0], level[1], zoom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int row = 0; row < level[3]; row++) {
                for (int column = 0; column < level[2]; column++) {
                    zip.putNextEntry(new ZipEntry(row + "_" + column + "_" + zoom));
                    zip.write(tile);
                    zip.closeEntry();
                }
            }
        }
        StandInServer.send(exchange, 200, "application/zip", out.toByteArray());
    }

    /** a plain tile, light grey with a darker border, of the given size */
    private static byte[] png(int width, int height, int zoom) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Unlike the OpenStreetMap tile servers whose z/x/y.png layout this accepts, which serve
        // rendered map images, every tile here is one flat grey. The shade drops by 20 per zoom
        // level: 230 at zoom 0 and 130 at zoom 5. From zoom 6 on, 230 - 20 * zoom falls below 120,
        // so the floor of 120 holds.
        int shade = Math.max(120, 230 - 20 * zoom);
        g.setColor(new Color(shade, shade, shade));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
