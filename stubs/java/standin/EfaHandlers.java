/*
 * Stand-in server handlers: journey planner, community reports, push profiles (efa part). See StandInServer.
 *
 * The journey planner answers from the network in stubs/data/efa-network.txt (stops, lines with
 * their stop sequences and timetables, delays, notes): stop names are matched, a coordinate is
 * answered with its nearest stops or, when the request says not to search for stops
 * (doNotSearchForStops_sf=1), as the point itself, departures are taken
 * from the timetable after the requested time, and trips are searched through the network (direct
 * or with one change), both without the means of transport the request excludes, from or to a
 * coordinate through its nearest stop with a walk leg to or from it; runs with a delay
 * are answered as real-time monitored when the request asks for real-time (useRealtime=1), else
 * with their planned times only. Coordinates are given in the requested map system (through
 * the app's CoordinateTransformer). The community-report and push-profile handlers keep what they
 * are sent in memory; the community users the data names are registered with their permits.
 */
package standin;

import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


final class EfaHandlers {
    private EfaHandlers() {
    }

    static final String WGS84 = "WGS84[DD.ddddd]";
    static final int CHANGE_MINUTES = 2;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    static final class Stop {
        String id, name, place;
        double lon, lat;
    }

    /** One direction of a line: stops, minutes from the first stop, departures from the first stop. */
    static final class Route {
        String net, bbid, ext, proj, number, name, dir;
        int mot;
        List<Stop> stops = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        List<Integer> departures = new ArrayList<>();
        /** Minutes late of the real-time monitored runs, by their departure from the first stop. */
        Map<Integer, Integer> delays = new HashMap<>();

        String efaId() {
            return net + ":" + bbid + ":" + ext + ":" + dir + ":" + proj;
        }

        Stop destination() {
            return stops.get(stops.size() - 1);
        }

        int indexOf(Stop s) {
            return stops.indexOf(s);
        }
    }

    static final class Note {
        String id, header, text, from, until;
        List<String> lines, stops;
    }

    /** One ride: route, boarding and alighting index, departure of the run at the first stop; real-time when asked for. */
    static final class Ride {
        Route route;
        int from, to, start;
        boolean realtime;

        int dep() {
            return start + route.offsets.get(from);
        }

        int arr() {
            return start + route.offsets.get(to);
        }

        Integer delay() {
            return realtime ? route.delays.get(start) : null;
        }
    }

    static final Map<String, Stop> STOPS = new LinkedHashMap<>();
    static final List<Route> ROUTES = new ArrayList<>();
    static final List<Note> NOTES = new ArrayList<>();

    static void load() {
        Path file = Paths.get(System.getProperty("standin.data", "stubs/data"), "efa-network.txt");
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] f = line.split(";", -1);
                if (f[0].equals("STOP")) {
                    Stop s = new Stop();
                    s.id = f[1];
                    s.name = f[2];
                    s.place = f[3];
                    s.lon = Double.parseDouble(f[4]);
                    s.lat = Double.parseDouble(f[5]);
                    STOPS.put(s.id, s);
                } else if (f[0].equals("LINE")) {
                    List<String> ids = Arrays.asList(f[8].split(","));
                    String[] runs = f[9].split(",");
                    for (String dir : new String[] {"H", "R"}) {
                        Route r = new Route();
                        r.net = f[1];
                        r.bbid = f[2];
                        r.ext = f[3];
                        r.proj = f[4];
                        r.number = f[5];
                        r.name = f[6];
                        r.mot = Integer.parseInt(f[7]);
                        r.dir = dir;
                        int minutes = 0;
                        for (int i = 0; i < ids.size(); i++) {
                            int k = dir.equals("H") ? i : ids.size() - 1 - i;
                            if (i > 0) {
                                minutes += Integer.parseInt(runs[dir.equals("H") ? k - 1 : k].trim());
                            }
                            r.stops.add(STOPS.get(ids.get(k)));
                            r.offsets.add(minutes);
                        }
                        for (int t = minutesOf(f[10]); t <= minutesOf(f[11]); t += Integer.parseInt(f[12])) {
                            r.departures.add(t);
                        }
                        ROUTES.add(r);
                    }
                } else if (f[0].equals("NOTE")) {
                    Note n = new Note();
                    n.id = f[1];
                    n.header = f[2];
                    n.text = f[3];
                    n.from = f[4];
                    n.until = f[5];
                    n.lines = Arrays.asList(f[6].split(","));
                    n.stops = Arrays.asList(f[7].split(","));
                    NOTES.add(n);
                } else if (f[0].equals("DELAY")) {
                    for (Route r : ROUTES) {
                        if (r.bbid.equals(f[1]) && r.dir.equals(f[2])) {
                            for (String start : f[3].split(",")) {
                                r.delays.put(minutesOf(start), Integer.parseInt(f[4]));
                            }
                        }
                    }
                } else if (f[0].equals("USER")) {
                    Community.USERS.add(f[1]);
                    Community.PERMITS.put(f[1], Integer.parseInt(f[2]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in network data missing: " + file.toAbsolutePath(), e);
        }
    }

    static int minutesOf(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, hhmm.length() - 2)) * 60 + Integer.parseInt(hhmm.substring(hhmm.length() - 2));
    }

    static String hhmm(int minutes) {
        return String.format(Locale.ROOT, "%02d%02d", minutes / 60, minutes % 60);
    }

    static void register(StandInServer server) {
        load();
        server.handle("/XML_STOPFINDER_REQUEST", ex -> xml(ex, stopFinder(StandInServer.params(ex, null))));
        server.handle("/XML_TRIP_REQUEST2", ex -> xml(ex, trips(StandInServer.params(ex, null))));
        server.handle("/XML_DM_REQUEST", ex -> xml(ex, departures(StandInServer.params(ex, null))));
        server.handle("/XML_COORD_REQUEST", ex -> xml(ex, nearby(StandInServer.params(ex, null))));
        server.handle("/XML_ADDINFO_REQUEST", ex -> xml(ex, notes(StandInServer.params(ex, null))));
        server.handle("/XML_LINEFINDER_REQUEST", ex -> xml(ex, lineList(StandInServer.params(ex, null))));
        server.handle("/XML_LINESTOP_REQUEST", ex -> xml(ex, lineDetail(StandInServer.params(ex, null))));
        server.handle("/XML_ROP_REQUEST", ex -> xml(ex, lineSearch(StandInServer.params(ex, null))));
        server.handle("/XML_TTB_REQUEST", ex -> xml(ex, timetableLink(StandInServer.params(ex, null))));
        server.handle("/ttb/", ex -> StandInServer.send(ex, 200, "text/plain; charset=UTF-8", timetable(ex.getRequestURI().getPath())));
        server.handle("/XSLT_GEOOBJECT_REQUEST", ex -> json(ex, lineStops(StandInServer.params(ex, null)).toString()));
        server.handle("/XSLT_DM_REQUEST", ex -> json(ex, servingLines(StandInServer.params(ex, null)).toString()));
        server.handle("/XML_STAT_REQUEST", ex -> xml(ex, "<efa><stat>" + STATS.incrementAndGet() + "</stat></efa>"));
        server.handle("/FIND_JOURNEYS", ex -> json(ex, findJourneys(parse(StandInServer.body(ex))).toString()));
        Community.register(server);
        Push.register(server);
    }

    static final java.util.concurrent.atomic.AtomicInteger STATS = new java.util.concurrent.atomic.AtomicInteger();

    static void xml(HttpExchange ex, String body) throws IOException {
        StandInServer.send(ex, 200, "text/xml; charset=ISO-8859-1",
                ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + body).getBytes(StandardCharsets.ISO_8859_1));
    }

    static void json(HttpExchange ex, String body) throws IOException {
        StandInServer.send(ex, 200, "application/json; charset=UTF-8", body);
    }

    /** A JSON object of key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String header() {
        return "<efa>" + el("now", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                + "<pas><pa><n>sessionID</n><v>0</v></pa><pa><n>requestID</n><v>0</v></pa><pa><n>serverID</n><v>standin</v></pa></pas>";
    }

    // ---- coordinates

    static String coord(Stop s, String map, String separator) {
        double x = s.lon, y = s.lat;
        if (map != null && !map.startsWith("WGS84")) {
            Coordinate c = new CoordinateTransformer(WGS84, map).transformCoordinate(new Coordinate(s.lon, s.lat));
            x = c.getX();
            y = c.getY();
        }
        return String.format(Locale.ROOT, "%.5f%s%.5f", x, separator, y);
    }

    /** "x:y:MAP[:...]" in WGS84 longitude/latitude. */
    static double[] parseCoord(String value) {
        String[] f = value.split(":");
        double x = Double.parseDouble(f[0]), y = Double.parseDouble(f[1]);
        if (f.length > 2 && !f[2].startsWith("WGS84")) {
            Coordinate c = new CoordinateTransformer(f[2], WGS84).transformCoordinate(new Coordinate(x, y));
            return new double[] {c.getX(), c.getY()};
        }
        return new double[] {x, y};
    }

    static double metres(Stop s, double lon, double lat) {
        double dx = Math.toRadians(s.lon - lon) * Math.cos(Math.toRadians(lat)) * 6371000;
        double dy = Math.toRadians(s.lat - lat) * 6371000;
        return Math.hypot(dx, dy);
    }

    static List<Stop> nearest(double[] c, double radius) {
        List<Stop> found = new ArrayList<>();
        for (Stop s : STOPS.values()) {
            if (metres(s, c[0], c[1]) <= radius) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingDouble(s -> metres(s, c[0], c[1])));
        return found;
    }

    // ---- stop finder

    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    /** Stops whose "place name" text holds every word of the query, best (exact, then prefix) first. */
    static List<Stop> match(String query) {
        List<Stop> found = new ArrayList<>();
        String q = norm(query.trim());
        for (Stop s : STOPS.values()) {
            String text = norm(s.place + " " + s.name);
            boolean all = !q.isEmpty();
            for (String word : q.split("[\\s,]+")) {
                all &= text.contains(word);
            }
            if (all || s.id.equals(query.trim())) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingInt(s -> quality(s, q)));
        return found;
    }

    static int quality(Stop s, String q) {
        String n = norm(s.name);
        return n.equals(q) ? 0 : n.startsWith(q) ? 1 : 2;
    }

    static Stop resolve(Map<String, String> p, String suffix) {
        String name = p.getOrDefault("name_" + suffix, "");
        Stop point = coordinate(p, suffix);
        if (point != null) {
            List<Stop> near = nearest(new double[] {point.lon, point.lat}, 2000);
            return near.isEmpty() ? null : near.get(0);
        }
        if (STOPS.containsKey(name)) {
            return STOPS.get(name);
        }
        List<Stop> found = match(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The point a coordinate origin or destination names ("x:y:MAP:name", WGS84 kept here), with the
     * ids a journey planner gives the coordinate end of a walk (from 99999997, to 99999998); null for a stop.
     */
    static Stop coordinate(Map<String, String> p, String suffix) {
        String name = p.getOrDefault("name_" + suffix, "");
        if (!p.getOrDefault("type_" + suffix, "any").equals("coord") && !name.startsWith("coord:")) {
            return null;
        }
        String[] f = name.replaceFirst("^coord:", "").split(":", 4);
        double[] c = parseCoord(name.replaceFirst("^coord:", ""));
        Stop point = new Stop();
        point.id = suffix.equals("origin") ? "99999997" : "99999998";
        point.name = f.length > 3 && !f[3].isEmpty() ? f[3].replaceFirst("^STRNAME_", "") : "$UNKNOWN_POINT$";
        point.lon = c[0];
        point.lat = c[1];
        return point;
    }

    static String point(Stop s, String map, int quality) {
        return "<p>" + el("n", s.name) + el("ty", "stop") + "<r>" + el("id", s.id) + el("stateless", s.id) + el("pc", s.place)
                + el("c", coord(s, map, ",")) + "</r>" + el("qal", quality) + "</p>";
    }

    static String stopFinder(Map<String, String> p) {
        String map = p.get("coordOutputFormat");
        boolean atCoordinate = p.getOrDefault("type_sf", "any").equals("coord");
        if (atCoordinate && "1".equals(p.get("doNotSearchForStops_sf"))) {
            // the requested point itself, not a stop: a coordinate without an address, in the place of the stops around it
            double[] c = parseCoord(p.getOrDefault("name_sf", ""));
            Stop point = new Stop();
            point.lon = c[0];
            point.lat = c[1];
            List<Stop> near = nearest(c, 1000);
            return header() + "<sf><p>" + el("n", "$UNKNOWN_POINT$") + el("ty", "coord") + "<r>"
                    + el("pc", near.isEmpty() ? "" : near.get(0).place) + el("c", coord(point, map, ",")) + "</r>" + el("qal", 1000) + "</p></sf></efa>";
        }
        List<Stop> found = atCoordinate
                ? nearest(parseCoord(p.getOrDefault("name_sf", "")), 1000) : match(p.getOrDefault("name_sf", ""));
        int max = Integer.parseInt(p.getOrDefault("maxSizeHitList", "20"));
        StringBuilder sb = new StringBuilder(header()).append("<sf>");
        for (int i = 0; i < found.size() && i < max; i++) {
            sb.append(point(found.get(i), map, 1000 - i));
        }
        return sb.append("</sf></efa>").toString();
    }

    // ---- time of a request

    static LocalDate date(Map<String, String> p) {
        String d = p.get("itdDate");
        return d == null ? LocalDate.now() : LocalDate.parse(d, DATE);
    }

    static int time(Map<String, String> p) {
        String t = p.get("itdTime");
        if (t == null) {
            LocalTime now = LocalTime.now();
            return now.getHour() * 60 + now.getMinute();
        }
        return minutesOf(t);
    }

    /** A time; with a delay (a real-time monitored run) also its real-time date and time. */
    static String st(String tag, LocalDate day, int minutes, Integer delay) {
        return "<" + tag + ">" + el("da", day.format(DATE)) + el("t", hhmm(minutes))
                + (delay == null ? "" : el("rda", day.format(DATE)) + el("rt", hhmm(minutes + delay))) + "</" + tag + ">";
    }

    /** The routes whose means of transport the request does not exclude (exclMOT_n=1). */
    static List<Route> allowed(Map<String, String> p) {
        List<Route> found = new ArrayList<>();
        for (Route r : ROUTES) {
            if (!"1".equals(p.get("exclMOT_" + r.mot))) {
                found.add(r);
            }
        }
        return found;
    }

    static String mot(Route r, String tripCode) {
        return "<m>" + el("n", r.number) + el("nu", r.number) + el("de", r.name) + el("des", r.destination().name)
                + el("co", r.mot) + el("ty", r.mot) + (tripCode == null ? "" : el("tco", tripCode))
                + "<dv>" + el("branch", r.bbid.substring(0, 2)) + el("li", r.bbid.substring(2)) + el("su", r.ext)
                + el("dct", r.dir) + el("pr", r.proj) + el("ne", r.net) + "</dv></m>";
    }

    static String tripCode(Route r, int start) {
        return r.bbid + r.dir + hhmm(start);
    }

    // ---- departure monitor

    static String departures(Map<String, String> p) {
        Stop stop = resolve(p, "dm");
        LocalDate day = date(p);
        int at = time(p);
        boolean arrivals = "arr".equals(p.get("itdDateTimeDepArr"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        String map = p.get("coordOutputFormat");
        List<Ride> rides = new ArrayList<>();
        for (Route r : allowed(p)) {
            int i = stop == null ? -1 : r.indexOf(stop);
            if (i < 0 || (!arrivals && i == r.stops.size() - 1) || (arrivals && i == 0)) {
                continue;
            }
            for (int start : r.departures) {
                Ride ride = new Ride();
                ride.route = r;
                ride.from = i;
                ride.to = r.stops.size() - 1;
                ride.start = start;
                ride.realtime = "1".equals(p.get("useRealtime"));
                if (ride.dep() >= at) {
                    rides.add(ride);
                }
            }
        }
        rides.sort(Comparator.comparingInt(Ride::dep));
        StringBuilder sb = new StringBuilder(header()).append("<dps>");
        for (int k = 0; k < rides.size() && k < limit; k++) {
            Ride d = rides.get(k);
            sb.append("<dp>").append(el("n", stop.name)).append(el("realtime", d.delay() == null ? 0 : 1)).append(st("st", day, d.dep(), d.delay()))
                    .append(mot(d.route, tripCode(d.route, d.start)))
                    .append("<r>").append(el("id", stop.id)).append(el("pc", stop.place)).append(el("c", coord(stop, map, ",")))
                    .append(el("pl", "1")).append("</r><ns>");
            for (Note n : notesOf(d.route, day)) {
                sb.append("<no>").append(el("he", n.header)).append(el("tx", n.text)).append("</no>");
            }
            sb.append("</ns><pss>");
            for (int s = d.from + 1; s < d.route.stops.size(); s++) {
                Stop next = d.route.stops.get(s);
                sb.append(el("s", next.id + ";" + next.name + ";" + day.format(DATE) + ";" + hhmm(d.start + d.route.offsets.get(s))
                        + ";" + coord(next, map, ":") + ":" + (map == null ? WGS84 : map)));
            }
            sb.append("</pss></dp>");
        }
        return sb.append("</dps></efa>").toString();
    }

    static List<Note> notesOf(Route r, LocalDate day) {
        List<Note> found = new ArrayList<>();
        for (Note n : NOTES) {
            if (n.lines.contains(r.bbid) && valid(n, day)) {
                found.add(n);
            }
        }
        return found;
    }

    static boolean valid(Note n, LocalDate day) {
        String d = day.format(DATE);
        return n.from.compareTo(d) <= 0 && n.until.compareTo(d) >= 0;
    }

    // ---- trips

    /** The first run of r leaving stop index i at or after minute t. */
    static Ride next(Route r, int i, int j, int t) {
        for (int start : r.departures) {
            if (start + r.offsets.get(i) >= t) {
                Ride ride = new Ride();
                ride.route = r;
                ride.from = i;
                ride.to = j;
                ride.start = start;
                return ride;
            }
        }
        return null;
    }

    /** All connections (direct or one change) whose first ride leaves in [from, to), fastest per start. */
    static List<List<Ride>> connections(List<Route> routes, Stop origin, Stop destination, int from, int to) {
        List<List<Ride>> found = new ArrayList<>();
        for (Route r1 : routes) {
            int i = r1.indexOf(origin);
            if (i < 0) {
                continue;
            }
            for (int start : r1.departures) {
                int dep = start + r1.offsets.get(i);
                if (dep < from || dep >= to) {
                    continue;
                }
                List<Ride> best = null;
                int j = r1.indexOf(destination);
                if (j > i) {
                    best = List.of(next(r1, i, j, dep));
                }
                for (int k = i + 1; k < r1.stops.size(); k++) {
                    Stop change = r1.stops.get(k);
                    for (Route r2 : routes) {
                        int a = r2.indexOf(change), b = r2.indexOf(destination);
                        if (r2.bbid.equals(r1.bbid) || a < 0 || b <= a) {
                            continue;
                        }
                        Ride first = next(r1, i, k, dep);
                        Ride second = next(r2, a, b, first.arr() + CHANGE_MINUTES);
                        if (second != null && (best == null || second.arr() < best.get(best.size() - 1).arr())) {
                            best = List.of(first, second);
                        }
                    }
                }
                if (best != null) {
                    found.add(best);
                }
            }
        }
        return found;
    }

    static int arrival(List<Ride> c) {
        return c.get(c.size() - 1).arr();
    }

    /** Drops a connection when another one leaves no earlier and arrives no later. */
    static List<List<Ride>> pareto(List<List<Ride>> all) {
        List<List<Ride>> kept = new ArrayList<>();
        for (List<Ride> c : all) {
            boolean dominated = false;
            for (List<Ride> o : all) {
                if (o != c && o.get(0).dep() >= c.get(0).dep() && arrival(o) <= arrival(c)
                        && (o.get(0).dep() > c.get(0).dep() || arrival(o) < arrival(c) || o.size() < c.size())) {
                    dominated = true;
                    break;
                }
            }
            if (!dominated) {
                kept.add(c);
            }
        }
        kept.sort(Comparator.comparingInt((List<Ride> c) -> c.get(0).dep()).thenComparingInt(EfaHandlers::arrival));
        return kept;
    }

    static String trips(Map<String, String> p) {
        Stop origin = resolve(p, "origin"), destination = resolve(p, "destination");
        Stop from = coordinate(p, "origin"), to = coordinate(p, "destination");
        // minutes of the walks from a coordinate origin to its stop and from the last stop to a coordinate destination
        int before = from == null || origin == null ? 0 : walkMinutes(path(from, origin));
        int after = to == null || destination == null ? 0 : walkMinutes(path(destination, to));
        LocalDate day = date(p);
        int at = time(p);
        int count = Integer.parseInt(p.getOrDefault("calcNumberOfTrips", "4"));
        String map = p.get("coordOutputFormat");
        List<List<Ride>> chosen = new ArrayList<>();
        if (origin != null && destination != null && origin != destination) {
            if ("arr".equals(p.get("itdTripDateTimeDepArr"))) {
                List<List<Ride>> all = new ArrayList<>();
                for (List<Ride> c : pareto(connections(allowed(p), origin, destination, at - after - 240, at - after))) {
                    if (arrival(c) <= at - after) {
                        all.add(c);
                    }
                }
                chosen = all.subList(Math.max(0, all.size() - count), all.size());
            } else {
                List<List<Ride>> all = pareto(connections(allowed(p), origin, destination, at + before, at + before + 240));
                chosen = all.subList(0, Math.min(count, all.size()));
            }
        }
        StringBuilder sb = new StringBuilder(header()).append("<ts>");
        for (List<Ride> c : chosen) {
            sb.append("<tp><ls>");
            if (before > 0) {
                sb.append(walk(path(from, origin), c.get(0).dep() - before, c.get(0).dep(), day, map));
            }
            for (Ride r : c) {
                r.realtime = "1".equals(p.get("useRealtime"));
                sb.append("<l><ps>").append(stopPoint(r, r.from, day, map)).append(stopPoint(r, r.to, day, map)).append("</ps>")
                        .append(mot(r.route, tripCode(r.route, r.start))).append(el("realtime", r.delay() == null ? 0 : 1)).append("<pt>");
                for (int s = r.from; s <= r.to; s++) {
                    sb.append(s > r.from ? " " : "").append(coord(r.route.stops.get(s), map, ","));
                }
                sb.append("</pt><pss>");
                for (int s = r.from; s <= r.to; s++) {
                    Stop stop = r.route.stops.get(s);
                    sb.append(el("s", stop.id + ";" + stop.name + ";" + day.format(DATE) + ";" + hhmm(r.start + r.route.offsets.get(s))
                            + ";" + coord(stop, map, ":") + ":" + (map == null ? WGS84 : map) + (r.delay() == null ? "" : ";" + r.delay())));
                }
                sb.append("</pss></l>");
            }
            if (after > 0) {
                sb.append(walk(path(destination, to), arrival(c), arrival(c) + after, day, map));
            }
            sb.append("</ls><tcs>");
            for (int leg = 0; leg < c.size(); leg++) {
                int stops = c.get(leg).to - c.get(leg).from;
                double fare = 1.50 + 0.30 * stops;
                sb.append("<tc>").append(el("n", "Einzelfahrt " + stops)).append(el("fa", String.format(Locale.ROOT, "%.2f", fare)))
                        .append(el("fc", String.format(Locale.ROOT, "%.2f", fare / 2))).append(el("ix", leg + (before > 0 ? 1 : 0))).append("</tc>");
            }
            sb.append("</tcs></tp>");
        }
        return sb.append("</ts></efa>").toString();
    }

    /** Walking speed of the walks to and from a coordinate, in metres a minute: 1.11 m/s, as HERMES reckons. */
    static final double WALK_METRES_PER_MINUTE = 66.6;

    /** The footpath from a to b: along a's meridian, then along b's parallel (the bend left out when either part is under a metre). */
    static List<Stop> path(Stop a, Stop b) {
        Stop bend = new Stop();
        bend.lon = a.lon;
        bend.lat = b.lat;
        boolean straight = metres(a, bend.lon, bend.lat) < 1 || metres(b, bend.lon, bend.lat) < 1;
        return straight ? List.of(a, b) : List.of(a, bend, b);
    }

    static double length(List<Stop> path, int i) {
        return metres(path.get(i), path.get(i + 1).lon, path.get(i + 1).lat);
    }

    static int walkMinutes(List<Stop> path) {
        double metres = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            metres += length(path, i);
        }
        return (int) Math.ceil(metres / WALK_METRES_PER_MINUTE);
    }

    /**
     * A walk leg (means of transport 100) along the path from minute start to end: its ends, its
     * path, and a turn instruction at its start and at its bend (left or right as the path turns).
     */
    static String walk(List<Stop> path, int start, int end, LocalDate day, String map) {
        Stop a = path.get(0), b = path.get(path.size() - 1);
        StringBuilder sb = new StringBuilder("<l><ps>").append(walkPoint(a, start, day, map)).append(walkPoint(b, end, day, map))
                .append("</ps><m>").append(el("n", "")).append(el("des", b.name)).append(el("co", 100)).append(el("ty", 100)).append("</m><pt>");
        for (int i = 0; i < path.size(); i++) {
            sb.append(i > 0 ? " " : "").append(coord(path.get(i), map, ","));
        }
        sb.append("</pt><ti>");
        for (int i = 0; i + 1 < path.size(); i++) {
            Stop s = path.get(i);
            // at the bend: north then east, or south then west, is a right turn
            String turn = i == 0 ? "STRAIGHT" : (b.lon > s.lon) == (s.lat > a.lat) ? "RIGHT" : "LEFT";
            sb.append("<i>").append(el("di", turn)).append(el("ds", Math.round(length(path, i)))).append(el("c", coord(s, map, ","))).append("</i>");
        }
        return sb.append("</ti></l>").toString();
    }

    static String walkPoint(Stop s, int minutes, LocalDate day, String map) {
        return "<p>" + el("n", s.name) + "<r>" + el("id", s.id) + (s.place == null ? "" : el("pc", s.place)) + el("c", coord(s, map, ","))
                + "</r>" + st("st", day, minutes, null) + "</p>";
    }

    static String stopPoint(Ride r, int index, LocalDate day, String map) {
        Stop s = r.route.stops.get(index);
        return "<p>" + el("n", s.name) + "<r>" + el("id", s.id) + el("pc", s.place) + el("c", coord(s, map, ",")) + el("pl", "1")
                + "</r>" + st("st", day, r.start + r.route.offsets.get(index), r.delay()) + "</p>";
    }

    // ---- nearby stops

    static String nearby(Map<String, String> p) {
        String map = p.getOrDefault("coordOutputFormat", WGS84);
        double[] c = parseCoord(p.getOrDefault("coord", ""));
        int max = Integer.parseInt(p.getOrDefault("max", "50"));
        double radius = 0;
        for (int i = 1; p.containsKey("type_" + i); i++) {
            if (p.get("type_" + i).equals("STOP") || p.get("type_" + i).equals("ANY")) {
                radius = Math.max(radius, Double.parseDouble(p.getOrDefault("radius_" + i, "1000")));
            }
        }
        StringBuilder sb = new StringBuilder("<efa><ci><request><c>").append(el("mapName", map)).append("</c></request><pis>");
        List<Stop> found = nearest(c, radius);
        for (int i = 0; i < found.size() && i < max; i++) {
            Stop s = found.get(i);
            sb.append("<pi>").append(el("de", s.name)).append(el("ty", "STOP")).append(el("id", s.id)).append(el("stateless", s.id))
                    .append(el("locality", s.place)).append(el("c", coord(s, map, ","))).append("<attrs><attr>")
                    .append(el("n", "STOP_MAJOR_MEANS")).append(el("v", majorMot(s))).append("</attr></attrs></pi>");
        }
        return sb.append("</pis></ci></efa>").toString();
    }

    static int majorMot(Stop s) {
        int mot = Integer.MAX_VALUE;
        for (Route r : ROUTES) {
            if (r.indexOf(s) >= 0) {
                mot = Math.min(mot, r.mot);
            }
        }
        return mot;
    }

    // ---- notes

    static String notes(Map<String, String> p) {
        String valid = p.get("filterDateValid");
        LocalDate day = valid == null ? LocalDate.now() : LocalDate.parse(valid, DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        StringBuilder sb = new StringBuilder(header()).append("<addInfo><ns>");
        for (Note n : NOTES) {
            if (!valid(n, day)) {
                continue;
            }
            sb.append("<no>").append(el("he", n.header)).append(el("tx", n.text)).append(el("sid", n.id)).append("<lns>");
            for (Route r : ROUTES) {
                if (r.dir.equals("H") && n.lines.contains(r.bbid)) {
                    sb.append("<li>").append(el("dv", r.efaId())).append(el("n", r.number)).append(el("nu", r.number))
                            .append(el("co", r.mot)).append(el("ty", r.mot)).append(el("des", r.destination().name))
                            .append(el("net", r.net)).append("</li>");
                }
            }
            sb.append("</lns><stops>");
            for (String id : n.stops) {
                sb.append("<s>").append(el("id", id)).append(el("n", STOPS.get(id).name)).append("</s>");
            }
            sb.append("</stops><validity><from>").append(el("da", n.from)).append(el("t", "0000")).append("</from><until>")
                    .append(el("da", n.until)).append(el("t", "2359")).append("</until></validity></no>");
        }
        return sb.append("</ns></addInfo></efa>").toString();
    }

    // ---- lines

    static String lineElements(Route r) {
        return el("nu", r.number) + el("n", r.name) + el("des", r.destination().name) + el("de", r.name) + el("co", r.mot)
                + el("ty", r.mot) + "<dv>" + el("li", r.bbid) + el("branch", r.bbid.substring(0, 2)) + el("su", r.ext)
                + el("pr", r.proj) + el("dct", r.dir) + el("ne", r.net) + "</dv>";
    }

    static String lineList(Map<String, String> p) {
        StringBuilder sb = new StringBuilder(header()).append("<ms>");
        for (Route r : ROUTES) {
            sb.append("<m>").append(lineElements(r)).append("</m>");
        }
        return sb.append("</ms></efa>").toString();
    }

    /** The routes of "net:BBid:ext:dir:proj"; with both set, both directions. */
    static List<Route> routes(String efaId, boolean both) {
        String[] f = (efaId == null ? "" : efaId).split(":");
        List<Route> found = new ArrayList<>();
        for (Route r : ROUTES) {
            if (f.length > 1 && r.net.equals(f[0]) && r.bbid.equals(f[1]) && (both || f.length < 4 || r.dir.equals(f[3]))
                    && (f.length < 5 || r.proj.equals(f[4]))) {
                found.add(r);
            }
        }
        if (f.length > 3) {
            found.sort(Comparator.comparing((Route r) -> !r.dir.equals(f[3])));
        }
        return found;
    }

    static String lineDetail(Map<String, String> p) {
        StringBuilder sb = new StringBuilder(header()).append("<services>");
        for (Route r : routes(p.get("line"), false)) {
            // a service names its branch apart from its line (the line list's li holds both)
            sb.append("<sv>").append(lineElements(r).replace(el("li", r.bbid), el("li", r.bbid.substring(2)))).append("</sv>");
        }
        return sb.append("</services></efa>").toString();
    }

    static String lineSearch(Map<String, String> p) {
        String name = norm(p.getOrDefault("lineName", p.getOrDefault("name_rop", "")));
        StringBuilder sb = new StringBuilder(header()).append("<lns>");
        for (Route r : ROUTES) {
            if (norm(r.number).startsWith(name) || norm(r.name).contains(name)) {
                sb.append("<li>").append(el("nu", r.number)).append(el("routeDesc", r.stops.get(0).name + " - " + r.destination().name)).append(el("dct", r.destination().name))
                        .append("<dv>").append(el("li", r.bbid)).append(el("su", r.ext)).append(el("dct", r.dir)).append(el("ne", r.net))
                        .append(el("pr", r.proj)).append("</dv>").append(el("co", r.mot)).append(el("motType", r.mot)).append("</li>");
            }
        }
        return sb.append("</lns></efa>").toString();
    }

    static String timetableLink(Map<String, String> p) {
        StringBuilder sb = new StringBuilder(header()).append("<ttb>");
        for (Route r : routes(p.get("line"), false)) {
            sb.append("<dl>").append(el("ur", "/ttb/" + r.efaId() + ".txt")).append("</dl>");
        }
        return sb.append("</ttb></efa>").toString();
    }

    /** A plain-text timetable of one route: each stop with its departure times. */
    static String timetable(String path) {
        String key = path.substring(path.lastIndexOf('/') + 1).replace(".txt", "");
        StringBuilder sb = new StringBuilder();
        for (Route r : routes(key, false)) {
            sb.append(r.name).append(" -> ").append(r.destination().name).append('\n');
            for (int s = 0; s < r.stops.size(); s++) {
                sb.append(r.stops.get(s).name).append(':');
                for (int start : r.departures) {
                    int t = start + r.offsets.get(s);
                    sb.append(' ').append(String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    static JsonObject mode(Route r) {
        return obj("name", r.name, "number", r.number, "product", r.name.split(" ")[0], "destination", r.destination().name,
                "desc", r.stops.get(0).name + " - " + r.destination().name, "type", String.valueOf(r.mot), "code", String.valueOf(r.mot),
                "diva", obj("stateless", r.efaId()));
    }

    static JsonObject lineStops(Map<String, String> p) {
        String map = p.get("coordOutputFormat");
        JsonArray modes = new JsonArray(), items = new JsonArray(), serving = new JsonArray();
        Set<String> servingSeen = new HashSet<>();
        for (Route r : routes(p.get("line"), "bothdirections".equals(p.get("command")))) {
            modes.add(obj("mode", mode(r)));
            StringBuilder path = new StringBuilder();
            JsonArray points = new JsonArray();
            for (Stop s : r.stops) {
                path.append(path.length() > 0 ? " " : "").append(coord(s, map, ","));
                JsonArray attrs = new JsonArray();
                attrs.add(obj("name", "STOP_MAJOR_MEANS", "value", String.valueOf(majorMot(s))));
                points.add(obj("name", s.name, "nameWO", s.name, "place", s.place, "placeID", 1, "omc", 9999,
                        "ref", obj("id", s.id, "platform", "", "attrs", attrs, "coords", coord(s, map, ","))));
                for (Route other : ROUTES) {
                    if (other.indexOf(s) >= 0 && servingSeen.add(s.id + other.efaId())) {
                        serving.add(obj("assignedStopID", s.id, "mode", mode(other)));
                    }
                }
            }
            JsonArray paths = new JsonArray();
            paths.add(obj("path", path.toString()));
            items.add(obj("item", obj("paths", paths, "points", points)));
        }
        return obj("geoObjects", obj("params", obj("modes", modes), "servingLines", obj("lines", serving), "items", items));
    }

    static JsonObject servingLines(Map<String, String> p) {
        Stop stop = resolve(p, "dm");
        JsonArray services = new JsonArray();
        for (Route r : ROUTES) {
            if (stop != null && r.indexOf(stop) >= 0) {
                services.add(obj("m", obj("n", r.name, "nu", r.number, "des", r.destination().name, "co", String.valueOf(r.mot),
                        "ty", String.valueOf(r.mot), "dv", obj("pr", r.proj, "ne", r.net, "dct", r.dir, "li", r.bbid))));
            }
        }
        return obj("services", services, "p", obj("lis", new JsonArray()));
    }

    // ---- journey matching from a GPS trace: runs passing the trace's stops at the trace's times

    static JsonArray findJourneys(JsonObject request) {
        JsonArray coords = request.getAsJsonArray("Coordinates");
        String map = request.has("MapName") ? request.get("MapName").getAsString() : WGS84;
        Map<String, int[]> hits = new HashMap<>();
        Map<String, Route> routeOf = new HashMap<>();
        int now = time(Map.of());
        for (JsonElement point : coords) {
            JsonArray xy = point.getAsJsonArray();
            double[] c = parseCoord(xy.get(0).getAsDouble() + ":" + xy.get(1).getAsDouble() + ":" + map);
            for (Stop s : nearest(c, 150)) {
                for (Route r : ROUTES) {
                    int k = r.indexOf(s);
                    Ride ride = k < 0 ? null : next(r, k, k, now - 5);
                    if (ride != null && ride.dep() <= now + 5) {
                        String id = tripCode(r, ride.start);
                        hits.computeIfAbsent(id, x -> new int[1])[0]++;
                        routeOf.put(id, r);
                    }
                }
            }
        }
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, int[]> e : hits.entrySet()) {
            Route r = routeOf.get(e.getKey());
            answer.add(obj("JourneyIdentifier", e.getKey(), "LineDirection", r.destination().name, "LineText", r.number,
                    "MatchQuality", Math.min(1000, 1000 * e.getValue()[0] / coords.size())));
        }
        return answer;
    }

    /** The community reports server: reports, ratings, abuse reports and users, in memory. */
    static final class Community {
        static final Set<String> USERS = new HashSet<>();
        /** The permits of the registered users the network data names (one bit a permit); others have none. */
        static final Map<String, Integer> PERMITS = new HashMap<>();
        static final List<JsonObject> REPORTS = new ArrayList<>();
        static final Map<Integer, Map<String, Double>> RATINGS = new HashMap<>();
        static final Map<Integer, Set<String>> ABUSE = new HashMap<>();

        static void register(StandInServer server) {
            server.handle("/registerUserId", ex -> answer(ex, req -> {
                USERS.add(req.get("UserId").getAsString());
                return obj("Code", 0);
            }));
            server.handle("/showReports/", ex -> answer(ex, req -> {
                JsonArray list = new JsonArray();
                String user = req.get("UserId").getAsString();
                for (JsonObject r : REPORTS) {
                    int id = r.get("Id").getAsInt();
                    if (ABUSE.getOrDefault(id, Set.of()).contains(user)) {
                        continue;
                    }
                    Map<String, Double> ratings = RATINGS.getOrDefault(id, Map.of());
                    double sum = 0;
                    for (double v : ratings.values()) {
                        sum += v;
                    }
                    list.add(obj("Id", id, "Content", r.get("Content").getAsString(), "Liability", ratings.isEmpty() ? 1.0 : sum / ratings.size(),
                            "AmountRatings", ratings.size(), "Creator", user.equals(r.get("UserId").getAsString()),
                            "References", r.get("References")));
                }
                return obj("Reports", list, "Code", 0);
            }));
            server.handle("/createReport/", ex -> answer(ex, req -> {
                JsonObject report = obj("Id", REPORTS.size() + 1, "Content", req.get("Content").getAsString(),
                        "UserId", req.get("UserId").getAsString(), "References", req.get("References"));
                REPORTS.add(report);
                return obj("ReportId", report.get("Id").getAsInt(), "Code", 0);
            }));
            server.handle("/createRating/", ex -> answer(ex, req -> {
                int id = req.get("ReportId").getAsInt();
                if (id < 1 || id > REPORTS.size()) {
                    return obj("Code", 20, "Error", "unknown report");
                }
                Double old = RATINGS.computeIfAbsent(id, x -> new HashMap<>()).put(req.get("UserId").getAsString(), req.get("Value").getAsDouble());
                return obj("Code", old == null ? 0 : 23);
            }));
            server.handle("/reportAbuse/", ex -> answer(ex, req -> {
                int id = req.get("ReportId").getAsInt();
                if (id < 1 || id > REPORTS.size()) {
                    return obj("Code", 20, "Error", "unknown report");
                }
                ABUSE.computeIfAbsent(id, x -> new HashSet<>()).add(req.get("UserId").getAsString());
                return obj("Code", 0);
            }));
        }

        interface Answer {
            JsonObject apply(JsonObject request);
        }

        /** Unknown users (other than for registering) get code 14; asked-for permits are the user's. */
        static void answer(HttpExchange ex, Answer answer) throws IOException {
            JsonObject req = parse(StandInServer.body(ex));
            JsonObject res;
            synchronized (Community.class) {
                boolean registering = ex.getRequestURI().getPath().startsWith("/registerUserId");
                boolean known = req.has("UserId") && USERS.contains(req.get("UserId").getAsString());
                res = !registering && !known ? obj("Code", 14, "Error", "invalid user id") : answer.apply(req);
            }
            if (req.has("Permits") && req.get("Permits").getAsBoolean()) {
                res.addProperty("Permits", PERMITS.getOrDefault(req.has("UserId") ? req.get("UserId").getAsString() : "", 0));
            }
            json(ex, res.toString());
        }
    }

    /** The push server: devices by token, their status and subscribed lines, in memory. */
    static final class Push {
        static final Map<String, Integer> DEVICES = new HashMap<>();
        static final Map<Integer, JsonObject> STATUS = new HashMap<>();
        static final Map<Integer, Set<String>> SUBSCRIPTIONS = new HashMap<>();

        static void register(StandInServer server) {
            server.handle("/Push/Device/Id", ex -> {
                String token = tokenOf(StandInServer.body(ex));
                synchronized (Push.class) {
                    StandInServer.send(ex, 200, "text/plain", String.valueOf(DEVICES.getOrDefault(token, 0)));
                }
            });
            server.handle("/Push/Device/Register", ex -> {
                String token = tokenOf(StandInServer.body(ex));
                synchronized (Push.class) {
                    int id = DEVICES.computeIfAbsent(token, t -> DEVICES.size() + 1);
                    StandInServer.send(ex, 200, "text/plain", String.valueOf(id));
                }
            });
            server.handle("/Push/Device/Delete/", ex -> {
                int id = Integer.parseInt(last(ex));
                synchronized (Push.class) {
                    DEVICES.values().remove(id);
                    SUBSCRIPTIONS.remove(id);
                    STATUS.remove(id);
                }
                StandInServer.send(ex, 200, "text/plain", "");
            });
            server.handle("/Push/Device/Update/", ex -> {
                int id = Integer.parseInt(last(ex));
                JsonObject status = parse(StandInServer.body(ex));
                synchronized (Push.class) {
                    STATUS.put(id, status);
                }
                StandInServer.send(ex, 200, "text/plain", "");
            });
            // Notification/{channel}/Register keeps the profile (one per token) and answers its id;
            // Update/{id} takes its Active and answers whether it changed.
            server.handle("/Push/Notification/", ex -> {
                JsonObject profile = parse(StandInServer.body(ex));
                String answer;
                synchronized (Push.class) {
                    if (ex.getRequestURI().getPath().endsWith("/Register")) {
                        int id = DEVICES.computeIfAbsent(tokenOf(profile.toString()), t -> DEVICES.size() + 1);
                        STATUS.put(id, profile);
                        answer = String.valueOf(id);
                    } else {
                        JsonObject kept = STATUS.get(Integer.parseInt(last(ex)));
                        boolean changed = kept != null && !profile.get("Active").equals(kept.get("Active"));
                        if (changed) {
                            kept.add("Active", profile.get("Active"));
                        }
                        answer = String.valueOf(changed);
                    }
                }
                StandInServer.send(ex, 200, "text/plain", answer);
            });
            // Lines come as an array, or as the Items of a line object (Subscribe, AddFilter);
            // the answer tells for each line whether it changed.
            server.handle("/Push/MessageBus/", ex -> {
                int id = Integer.parseInt(last(ex));
                JsonElement body = JsonParser.parseString(StandInServer.body(ex));
                JsonArray lines = body.isJsonArray() ? body.getAsJsonArray() : body.getAsJsonObject().getAsJsonArray("Items");
                boolean subscribe = !ex.getRequestURI().getPath().contains("/Unsubscribe/");
                JsonArray changed = new JsonArray();
                synchronized (Push.class) {
                    Set<String> set = SUBSCRIPTIONS.computeIfAbsent(id, x -> new HashSet<>());
                    for (JsonElement line : lines) {
                        changed.add(subscribe ? set.add(line.getAsString()) : set.remove(line.getAsString()));
                    }
                }
                StandInServer.send(ex, 200, "application/json", changed.toString());
            });
        }

        static String tokenOf(String body) {
            JsonObject o = parse(body);
            return o.has("Token") ? o.get("Token").getAsString() : "";
        }

        static String last(HttpExchange ex) {
            String path = ex.getRequestURI().getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
