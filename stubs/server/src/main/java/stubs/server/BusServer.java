// Stand-in for the app's transit data servers (bus data, bike, railway, place suggestion, news, region check and
// route feedback hosts). One loopback HTTP server answers every path that the app requests; the app is pointed at
// it with the system property bus.server=http://127.0.0.1:PORT/. Every answer is computed from dataset.json and the
// time of the request, in the encodings that the app's parsers read: zlib ("deflate", InflaterInputStream) or gzip
// (GZIPInputStream) bodies sent as they are, without a Content-Encoding header. The same server hosts the stand-ins
// of the SDKs' servers (ConfigServer, CrashCollector, EventCollector, ConsentServer, SignInServer).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public final class BusServer {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter BIKE_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter ISO_MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    /** Radius of the nearby and pass-by answers, and of the stops around each end of a directions query. */
    private static final double NEARBY_METRES = 1000;
    private static final double PASSBY_METRES = 300;
    private static final double DIRECTIONS_METRES = 800;
    private static final int NEWS_PAGE = 10;

    private final Dataset data;
    /** The time that answers follow (the system clock; a test may set another). */
    public static volatile Clock clock = Clock.systemUTC();
    /** Route ratings posted to the feedback API: questionId, routeKey, pathId, ratingValue, time, client. */
    private final List<Object[]> ratings = new ArrayList<>();

    private BusServer(Dataset data) {
        this.data = data;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port); server.getAddress().getPort() tells which. */
    public static HttpServer start(int port) throws IOException {
        BusServer app = new BusServer(Dataset.load());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", app::handle);
        // the SDK servers' stand-ins, on the same address (the app points all its hosts at bus.server)
        ConfigServer.register(server);
        CrashCollector.register(server);
        EventCollector.register(server);
        SignInServer signIn = SignInServer.register(server);
        ConsentServer.register(server, signIn);
        MembershipServer.register(server, signIn);
        MetroServer.register(server, app.data);
        DirectionsServer.register(server, app.data);
        PreferenceServer.register(server, signIn);
        PodcastServer.register(server, app.data, signIn);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bus-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = start(port);
        System.out.println("bus data stand-in: -Dbus.server=http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // ---- dispatch ----------------------------------------------------------------------------------------------

    private record Reply(int code, String type, byte[] body) {}

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // AppConfig.busPath + "/bustracker/..." gives a double slash, which URI reads as an authority
            URI uri = ex.getRequestURI();
            String target = uri.getScheme() == null ? uri.toString().replaceFirst("[?#].*", "") : uri.getRawPath();
            String path = target.replaceAll("/{2,}", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(ex.getRequestMethod(), path, q, body, ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) reply = new Reply(404, "text/plain", new byte[0]);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.code, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, String body, HttpExchange ex) {
        ZonedDateTime now = ZonedDateTime.now(clock).withZoneSameInstant(data.zone);
        Matcher m;
        if ((m = match("/bustracker/routes/(\\d+)_(\\w+)\\.dat", path)) != null) {
            Dataset.Route r = data.route(Integer.parseInt(m.group(1)));
            return r == null ? null : deflate(routeXml(r, lang(m.group(2))));
        }
        if ((m = match("/bustracker/line/(\\d+)\\.line", path)) != null) {
            Dataset.Route r = data.route(Integer.parseInt(m.group(1)));
            return r == null ? null : deflate(lineXml(r));
        }
        if ((m = match("/api/route/(\\d+)", path)) != null) {
            Dataset.Route r = data.route(Integer.parseInt(m.group(1)));
            return r == null ? null : deflate(estimateXml(r, now));
        }
        if ((m = match("/api/bus/([^/]+)", path)) != null) {
            String xml = busXml(decode(m.group(1)), now);
            return xml == null ? null : deflate(xml);
        }
        if ((m = match("/api/v4/nearby/[^/]+/([^/]+)/([^/]+)/([^/]+)", path)) != null) {
            double[] p = latLon(m.group(2), m.group(3));
            return gzip(nearbyXml(p[0], p[1], lang(decode(m.group(1)))));
        }
        if ((m = match("/api/v4/passby/[^/]+/([^/]+)/([^/]+)/([^/]+)/([^/]+)", path)) != null) {
            double[] p = latLon(m.group(3), m.group(4));
            return gzip(passbyXml(decode(m.group(2)), p[0], p[1], lang(decode(m.group(1)))));
        }
        if ((m = match("/api/v4/directions/[^/]+/([^/]+)/([^/]+)/([^/]+)/([^/]+)/([^/]+)", path)) != null) {
            double[] a = latLon(m.group(2), m.group(3));
            double[] b = latLon(m.group(4), m.group(5));
            return gzip(directionsXml(a[0], a[1], b[0], b[1], lang(decode(m.group(1)))));
        }
        if ((m = match("/busserver/bike_(\\w+)\\.xml", path)) != null) {
            return deflate(bikeXml(m.group(1), now));
        }
        if ((m = match("/api/tra/from/([^/]+)/to/([^/]+)", path)) != null) {
            return json(traSchedule(decode(m.group(1)), decode(m.group(2)), q, now));
        }
        if (path.equals("/api/tra/liveboard")) {
            return json(liveboard(q.getOrDefault("trainNos", ""), now));
        }
        if ((m = match("/bustracker/trains/train_data_(\\w+)\\.xml", path)) != null) {
            return deflate(stationIndexXml(lang(m.group(1))));
        }
        if ((m = match("/bustracker/trains/info/(.+)_(\\w+)\\.xml", path)) != null) {
            String xml = trainInfoXml(decode(m.group(1)), lang(m.group(2)), now.toLocalDate());
            return xml == null ? null : deflate(xml);
        }
        if ((m = match("/bustracker/trains/(\\d{8})/(.+)_(\\w+)\\.xml", path)) != null) {
            LocalDate day = LocalDate.parse(m.group(1), DAY);
            return deflate(stationTimetableXml(decode(m.group(2)), day, lang(m.group(3)), now));
        }
        if ((m = match("/bustracker/data/taiwantrip_(\\w+)\\.xml", path)) != null) {
            return deflate(tripXml(lang(m.group(1))));
        }
        if ((m = match("/bustracker/info/(\\d+)\\.html", path)) != null) {
            Dataset.Route r = data.route(Integer.parseInt(m.group(1)));
            return r == null ? null : new Reply(200, "text/html; charset=utf-8", utf8(routeInfoHtml(r, now)));
        }
        if (path.equals("/bustracker/data/dataurl.txt")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return new Reply(200, "text/plain", utf8("http://" + host + "/bustracker/data/"));
        }
        if ((m = match("/bustracker/data/dat_(twn|tpe|tcc)_(\\w+)\\.(txt|md5|gz)", path)) != null) {
            String lang = lang(m.group(2));
            switch (m.group(3)) {
                case "txt":
                    return new Reply(200, "text/plain", utf8(String.valueOf(data.version)));
                case "md5":
                    return deflate(routeIndexXml(m.group(1), lang));
                default:
                    // the same zlib bytes that make_bus_db.py wrote: BusDatabase.saveDownload inflates them
                    return resource("/db/dat_" + m.group(1) + "_" + lang + ".z");
            }
        }
        if (path.startsWith("/sugg/gossip/")) {
            return json(gossip(q.getOrDefault("command", ""), q.getOrDefault("nresults", "10"), q.get("p1")));
        }
        if (path.equals("/api/v1/gql/stream_view")) {
            return json(news(method, q, body, now));
        }
        if (path.equals("/api/v1/gql/saved_query") && "region-block-check".equals(q.get("id"))) {
            // loopback and private clients are in Taiwan here; nothing is blocked
            return json(Json.obj("data", Json.obj("blocked", false, "region", "TW")));
        }
        if (path.equals("/api/feedback/v1/questions")) {
            return json(Json.obj("questions", ((Map<?, ?>) data.raw.get("feedback")).get("questions")));
        }
        if ((m = match("/api/feedback/v1/questions/(\\d+)/ratingHistograms", path)) != null) {
            return json(histograms(Integer.parseInt(m.group(1)), q, now));
        }
        if (path.equals("/api/feedback/v1/rating") && "POST".equals(method)) {
            return rate(body, ex.getRemoteAddress().getAddress().getHostAddress(), now);
        }
        return null;
    }

    // ---- bus routes --------------------------------------------------------------------------------------------

    /** RouteHandler: root md5, r, p, s. */
    private String routeXml(Dataset.Route r, String lang) {
        StringBuilder b = xml().append("<root md5=\"").append(Dataset.routeMd5(r, lang)).append("\">");
        b.append("<r").append(a("prov", r.provider())).append(a("key", r.key())).append(a("id", r.id()))
                .append(a("nm", r.name().get(lang))).append(a("desc", r.desc().get(lang)))
                .append(a("cate", r.category().get(lang))).append(a("seq", r.seq())).append(">");
        for (Dataset.Path p : r.paths()) {
            b.append("<p").append(a("id", p.id())).append(a("nm", p.name().get(lang))).append(">");
            for (Dataset.PathStop s : p.stops()) {
                b.append("<s").append(a("id", s.stopId())).append(a("seq", s.sequence()))
                        .append(a("nm", s.station().name().get(lang))).append(a("lon", s.station().lon()))
                        .append(a("lat", s.station().lat())).append("/>");
            }
            b.append("</p>");
        }
        return b.append("</r></root>").toString();
    }

    /** PolylineParser: one line per path, coords = the encoded polyline through its stops. */
    private String lineXml(Dataset.Route r) {
        StringBuilder b = xml().append("<root>");
        for (Dataset.Path p : r.paths()) {
            b.append("<line").append(a("path", p.id())).append(a("coords", polyline(p))).append("/>");
        }
        return b.append("</root>").toString();
    }

    /** RouteIndexParser: r key provider md5 name, for each route of the region. */
    private String routeIndexXml(String region, String lang) {
        StringBuilder b = xml().append("<root>");
        for (Dataset.Route r : data.routesOf(region)) {
            b.append("<r").append(a("key", r.key())).append(a("provider", r.provider()))
                    .append(a("md5", Dataset.routeMd5(r, lang))).append(a("name", r.name().get(lang))).append("/>");
        }
        return b.append("</root>").toString();
    }

    /**
     * StationDetailHandler: one e per stop of every path. The next arrival is the first departure of the route's
     * timetable whose scheduled time at that stop is not past: sec = seconds to it; before the first bus of the day
     * sec = -1 with its time in msg ("H:mm"); after the last, sec = -3 and msg says so. A bus that has left the
     * first stop is listed under the stop that it reaches next.
     */
    private String estimateXml(Dataset.Route r, ZonedDateTime now) {
        int t = now.toLocalTime().toSecondOfDay();
        StringBuilder b = xml().append("<root><r md5=\"").append(Dataset.routeMd5(r, "zh")).append("\">");
        List<Integer> deps = Dataset.departures(r.timetable());
        String clock = String.format("%02d:%02d", now.getHour(), now.getMinute());
        for (Dataset.Path p : r.paths()) {
            for (Dataset.PathStop s : p.stops()) {
                Integer dep = null;
                for (int d : deps) {
                    if (d + s.offsetSec() >= t) {
                        dep = d;
                        break;
                    }
                }
                int sec;
                String msg = "";
                if (dep == null) {
                    sec = -3;
                    msg = "末班車已過";
                } else if (dep > t && dep.equals(deps.get(0))) {
                    sec = -1;
                    int at = dep + s.offsetSec();
                    msg = (at / 3600) + ":" + String.format("%02d", (at / 60) % 60);
                } else {
                    sec = dep + s.offsetSec() - t;
                }
                b.append("<e").append(a("id", s.stopId())).append(a("sec", sec)).append(a("msg", msg))
                        .append(a("buf", "Normal")).append(a("lon", s.station().lon())).append(a("lat", s.station().lat()))
                        .append(a("t", clock)).append(">");
                if (dep != null && dep <= t) {
                    b.append("<b").append(a("id", busId(r, p, dep))).append(a("type", r.key() % 2))
                            .append(a("note", 0)).append(a("full", 0)).append("/>");
                }
                b.append("</e>");
            }
        }
        return b.append("</r></root>").toString();
    }

    /** Bus ids name the trip: routeKey-pathId-HHmm of its departure from the first stop. */
    private static String busId(Dataset.Route r, Dataset.Path p, int depSec) {
        return r.key() + "-" + p.id() + "-" + String.format("%02d%02d", depSec / 3600, (depSec / 60) % 60);
    }

    /** BusParser: where the bus of that trip is now (its next stop, position between the stops); null if not running. */
    private String busXml(String id, ZonedDateTime now) {
        Matcher m = Pattern.compile("(\\d+)-(\\d+)-(\\d{2})(\\d{2})").matcher(id);
        if (!m.matches()) {
            String trip = vehicleTrip(id, now);
            if (trip == null) return null;
            m = Pattern.compile("(\\d+)-(\\d+)-(\\d{2})(\\d{2})").matcher(id = trip);
            m.matches();
        }
        Dataset.Route r = data.route(Integer.parseInt(m.group(1)));
        if (r == null) return null;
        Dataset.Path p = null;
        for (Dataset.Path x : r.paths()) if (x.id() == Integer.parseInt(m.group(2))) p = x;
        if (p == null) return null;
        int dep = Integer.parseInt(m.group(3)) * 3600 + Integer.parseInt(m.group(4)) * 60;
        if (!Dataset.departures(r.timetable()).contains(dep)) return null;
        int elapsed = now.toLocalTime().toSecondOfDay() - dep;
        List<Dataset.PathStop> stops = p.stops();
        if (elapsed < 0 || elapsed > stops.get(stops.size() - 1).offsetSec()) return null;
        Dataset.PathStop next = stops.get(0);
        double lat = next.station().lat(), lon = next.station().lon();
        for (int i = 1; i < stops.size(); i++) {
            Dataset.PathStop a = stops.get(i - 1), c = stops.get(i);
            if (elapsed <= c.offsetSec()) {
                next = c;
                double f = Math.max(0, Math.min(1, (elapsed - a.offsetSec()) / (double) (c.offsetSec() - a.offsetSec())));
                lat = a.station().lat() + f * (c.station().lat() - a.station().lat());
                lon = a.station().lon() + f * (c.station().lon() - a.station().lon());
                break;
            }
        }
        return xml().append("<root><b").append(a("bid", id)).append(a("key", r.key())).append(a("rid", r.id()))
                .append(a("rzh", r.name().get("zh"))).append(a("pid", p.id())).append(a("pzh", p.name().get("zh")))
                .append(a("sid", next.stopId())).append(a("szh", next.station().name().get("zh")))
                .append(a("lon", round(lon))).append(a("lat", round(lat))).append("/></root>").toString();
    }

    /**
     * A tracked plate (the data set's "vehicles"): the trip of its route and path that left the first stop last,
     * while the vehicle's shift lasts; null off shift or for an unknown plate.
     */
    private String vehicleTrip(String plate, ZonedDateTime now) {
        int t = now.toLocalTime().toSecondOfDay();
        for (Map<String, Object> v : Dataset.maps(data.raw.getOrDefault("vehicles", List.of()))) {
            if (!plate.equals(v.get("plate"))) continue;
            List<?> shift = (List<?>) v.get("shift");
            if (t < Dataset.minutes((String) shift.get(0)) * 60 || t > Dataset.minutes((String) shift.get(1)) * 60) return null;
            Dataset.Route r = data.route(Dataset.integer(v.get("route")));
            Integer last = null;
            for (int d : Dataset.departures(r.timetable())) if (d <= t) last = d;
            for (Dataset.Path p : r.paths()) if (last != null && p.id() == Dataset.integer(v.get("path"))) return busId(r, p, last);
        }
        return null;
    }

    private String routeInfoHtml(Dataset.Route r, ZonedDateTime now) {
        Dataset.Timetable t = r.timetable();
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(r.name().get("zh"))).append("</title></head><body><h1>").append(esc(r.name().get("zh")))
                .append("</h1><p>").append(esc(r.desc().get("zh"))).append("</p><p>")
                .append(String.format("%02d:%02d - %02d:%02d, %d min", t.firstMin() / 60, t.firstMin() % 60,
                        t.lastMin() / 60, t.lastMin() % 60, t.headwayMin())).append("</p>");
        for (Dataset.Path p : r.paths()) {
            b.append("<h2>").append(esc(p.name().get("zh"))).append("</h2><ol>");
            for (Dataset.PathStop s : p.stops()) b.append("<li>").append(esc(s.station().name().get("zh"))).append("</li>");
            b.append("</ol>");
        }
        return b.append("</body></html>").toString();
    }

    // ---- places --------------------------------------------------------------------------------------------

    /** A stop name with its mean position and the route stops there, within radius of the point, nearest first. */
    private record Place(String name, double lat, double lon, double dist, List<Object[]> stops) {}

    /** Stops grouped by name; each stop entry is {route, path, pathStop}. */
    private List<Place> places(double lat, double lon, double radius, String lang) {
        Map<String, List<Object[]>> byName = new LinkedHashMap<>();
        for (Dataset.Route r : data.routes) {
            for (Dataset.Path p : r.paths()) {
                for (Dataset.PathStop s : p.stops()) {
                    byName.computeIfAbsent(s.station().name().get(lang), k -> new ArrayList<>()).add(new Object[]{r, p, s});
                }
            }
        }
        List<Place> out = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> e : byName.entrySet()) {
            double la = 0, lo = 0;
            for (Object[] o : e.getValue()) {
                la += ((Dataset.PathStop) o[2]).station().lat();
                lo += ((Dataset.PathStop) o[2]).station().lon();
            }
            la /= e.getValue().size();
            lo /= e.getValue().size();
            double d = Dataset.distance(lat, lon, la, lo);
            if (d <= radius) out.add(new Place(e.getKey(), la, lo, d, e.getValue()));
        }
        out.sort(Comparator.comparingDouble(Place::dist));
        return out;
    }

    /** LocationParser: location name lat lon, with the routes that stop there. */
    private String nearbyXml(double lat, double lon, String lang) {
        StringBuilder b = xml().append("<root><locations>");
        for (Place pl : places(lat, lon, NEARBY_METRES, lang)) {
            b.append("<location").append(a("name", pl.name())).append(a("lat", round(pl.lat()))).append(a("lon", round(pl.lon()))).append(">");
            List<Integer> seen = new ArrayList<>();
            for (Object[] o : pl.stops()) {
                Dataset.Route r = (Dataset.Route) o[0];
                if (seen.contains(r.key())) continue;
                seen.add(r.key());
                b.append("<route").append(a("routeKey", r.key())).append(a("routeName", r.name().get(lang))).append("/>");
            }
            b.append("</location>");
        }
        return b.append("</locations></root>").toString();
    }

    /** LocationHandler: the stops near the point, the named stop first, with route, path and stop of each. */
    private String passbyXml(String name, double lat, double lon, String lang) {
        List<Place> found = places(lat, lon, PASSBY_METRES, lang);
        found.sort(Comparator.comparing((Place pl) -> !pl.name().equals(name)).thenComparingDouble(Place::dist));
        StringBuilder b = xml().append("<root><locations targetLength=\"").append(found.size()).append("\">");
        for (Place pl : found) {
            b.append("<location").append(a("name", pl.name())).append(a("lat", round(pl.lat()))).append(a("lon", round(pl.lon()))).append(">");
            for (Object[] o : pl.stops()) b.append(stopElement(o, lang));
            b.append("</location>");
        }
        return b.append("</locations></root>").toString();
    }

    private static String stopElement(Object[] o, String lang) {
        Dataset.Route r = (Dataset.Route) o[0];
        Dataset.Path p = (Dataset.Path) o[1];
        Dataset.PathStop s = (Dataset.PathStop) o[2];
        return "<stop" + a("provider", r.provider()) + a("routeKey", r.key()) + a("routeName", r.name().get(lang))
                + a("pathId", p.id()) + a("pathName", p.name().get(lang)) + a("stopId", s.stopId())
                + a("stopName", s.station().name().get(lang)) + a("lon", s.station().lon()) + a("lat", s.station().lat()) + "/>";
    }

    /**
     * RouteParser: des (a stop near the destination) > dep (a stop near the origin) > option (span = stops
     * travelled) > stop (where to board), for every path that runs from a stop near the origin to one near the
     * destination.
     */
    private String directionsXml(double lat0, double lon0, double lat1, double lon1, String lang) {
        Map<String, Map<String, List<String>>> tree = new LinkedHashMap<>();
        Map<String, double[]> where = new HashMap<>();
        for (Dataset.Route r : data.routes) {
            for (Dataset.Path p : r.paths()) {
                List<Dataset.PathStop> st = p.stops();
                for (int i = 0; i < st.size(); i++) {
                    Dataset.PathStop from = st.get(i);
                    if (Dataset.distance(lat0, lon0, from.station().lat(), from.station().lon()) > DIRECTIONS_METRES) continue;
                    for (int j = i + 1; j < st.size(); j++) {
                        Dataset.PathStop to = st.get(j);
                        if (Dataset.distance(lat1, lon1, to.station().lat(), to.station().lon()) > DIRECTIONS_METRES) continue;
                        String des = to.station().name().get(lang), dep = from.station().name().get(lang);
                        where.put("d" + des, new double[]{to.station().lat(), to.station().lon()});
                        where.put("o" + dep, new double[]{from.station().lat(), from.station().lon()});
                        tree.computeIfAbsent(des, k -> new LinkedHashMap<>()).computeIfAbsent(dep, k -> new ArrayList<>())
                                .add("<option" + a("span", j - i) + ">" + stopElement(new Object[]{r, p, from}, lang) + "</option>");
                    }
                }
            }
        }
        StringBuilder b = xml().append("<root>");
        for (Map.Entry<String, Map<String, List<String>>> des : tree.entrySet()) {
            double[] d = where.get("d" + des.getKey());
            b.append("<des").append(a("name", des.getKey())).append(a("lon", d[1])).append(a("lat", d[0])).append(">");
            for (Map.Entry<String, List<String>> dep : des.getValue().entrySet()) {
                double[] o = where.get("o" + dep.getKey());
                b.append("<dep").append(a("name", dep.getKey())).append(a("lon", o[1])).append(a("lat", o[0])).append(">");
                dep.getValue().forEach(b::append);
                b.append("</dep>");
            }
            b.append("</des>");
        }
        return b.append("</root>").toString();
    }

    /** GossipApi (output=sd1): places whose name or address holds the command text, nearest to p1 first. */
    private Object gossip(String command, String nresults, String p1) {
        String key = command.toLowerCase();
        double[] at = null;
        if (p1 != null && p1.contains(",")) {
            String[] ll = p1.split(",");
            at = new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> pl : Dataset.maps(data.raw.get("places"))) {
            Map<String, String> name = Dataset.names(pl.get("name")), addr = Dataset.names(pl.get("address"));
            boolean match = key.isEmpty();
            for (String lang : new String[]{"zh", "en"}) {
                match |= name.get(lang).toLowerCase().contains(key) || addr.get(lang).toLowerCase().contains(key);
            }
            if (match) hits.add(pl);
        }
        final double[] from = at;
        if (from != null) {
            hits.sort(Comparator.comparingDouble(pl -> Dataset.distance(from[0], from[1], Dataset.num(pl.get("lat")), Dataset.num(pl.get("lon")))));
        }
        String lang = key.chars().anyMatch(c -> c > 0x2e80) || key.isEmpty() ? "zh" : "en";
        List<Object> r = new ArrayList<>();
        int n = Math.max(0, Integer.parseInt(nresults.trim()));
        for (Map<String, Object> pl : hits.subList(0, Math.min(n, hits.size()))) {
            r.add(Json.obj("k", Dataset.names(pl.get("name")).get(lang), "fd", Json.obj("type", pl.get("type"),
                    "address", Dataset.names(pl.get("address")).get(lang), "lat", pl.get("lat"), "lon", pl.get("lon"))));
        }
        return Json.obj("r", r);
    }

    // ---- bike -----------------------------------------------------------------------------------------------

    /**
     * StationParser: stations of the region (twn = all, tpe, tcc). The free bays swing around the data set's figure
     * over the day (a quarter of the station's size), so each request shows the count for its time.
     */
    private String bikeXml(String region, ZonedDateTime now) {
        StringBuilder b = xml().append("<root>");
        int minute = now.getHour() * 60 + now.getMinute();
        for (Map<String, Object> s : Dataset.maps(data.raw.get("bikes"))) {
            if (!region.equals("twn") && !region.equals(s.get("city"))) continue;
            int id = Dataset.integer(s.get("id"));
            int total = Dataset.integer(s.get("total"));
            double swing = total / 4.0 * Math.sin(2 * Math.PI * (minute + id * 37) / 720.0);
            int free = (int) Math.max(0, Math.min(total, Math.round(Dataset.integer(s.get("free")) + swing)));
            b.append("<station").append(a("id", id)).append(a("name", Dataset.names(s.get("name")).get("zh")))
                    .append(a("nameEn", Dataset.names(s.get("name")).get("en"))).append(a("lat", s.get("lat")))
                    .append(a("lon", s.get("lon"))).append(a("open", 1)).append(a("total", total))
                    .append(a("occupied", total - free)).append(a("time", now.format(BIKE_STAMP))).append("/>");
        }
        return b.append("</root>").toString();
    }

    // ---- railway --------------------------------------------------------------------------------------------

    /** StationIndexHandler: region, provider, type, station. */
    @SuppressWarnings("unchecked")
    private String stationIndexXml(String lang) {
        Map<String, Object> railway = (Map<String, Object>) data.raw.get("railway");
        StringBuilder b = xml().append("<root>");
        for (Map<String, Object> r : Dataset.maps(railway.get("regions"))) {
            b.append("<region").append(a("regionId", r.get("id"))).append(a("name", Dataset.names(r.get("name")).get(lang)))
                    .append(a("stations", String.join("@", (List<String>) r.get("stations")))).append("/>");
        }
        for (Map<String, Object> p : Dataset.maps(railway.get("providers"))) {
            b.append("<provider").append(a("providerId", p.get("id"))).append(a("name", Dataset.names(p.get("name")).get(lang))).append("/>");
        }
        for (Map<String, Object> t : Dataset.maps(railway.get("types"))) {
            b.append("<type").append(a("typeId", t.get("id"))).append(a("name", Dataset.names(t.get("name")).get(lang)))
                    .append(a("color", t.get("color"))).append("/>");
        }
        for (Dataset.RailStation s : data.railStations.values()) {
            b.append("<station").append(a("stationId", s.id())).append(a("name", s.name().get(lang))).append(a("level", s.level()))
                    .append(a("longitude", s.lon())).append(a("latitude", s.lat())).append(a("dir0", s.dir0().get(lang)))
                    .append(a("dir1", s.dir1().get(lang))).append("/>");
        }
        return b.append("</root>").toString();
    }

    private String stationName(String id, String lang) {
        Dataset.RailStation s = data.railStations.get(id);
        return s == null ? id : s.name().get(lang);
    }

    private static String stamp(LocalDate day, int minutes) {
        return day.atStartOfDay().plusMinutes(minutes).format(STAMP);
    }

    /** The delay text of a train on a day: only today's trains that have not yet reached their terminal have one. */
    private static String delayMessage(Dataset.Train t, LocalDate day, ZonedDateTime now, String lang) {
        if (!day.equals(now.toLocalDate())) return "";
        int minute = now.getHour() * 60 + now.getMinute();
        if (minute > t.stops().get(t.stops().size() - 1).arrMin() + t.delayMin()) return "";
        if (t.delayMin() == 0) return lang.equals("zh") ? "準點" : "On time";
        return lang.equals("zh") ? "晚" + t.delayMin() + "分" : t.delayMin() + " min late";
    }

    /** TimetableHandler: the trains that stop at the station on that day. */
    private String stationTimetableXml(String stationId, LocalDate day, String lang, ZonedDateTime now) {
        StringBuilder b = xml().append("<root>");
        List<Object[]> rows = new ArrayList<>();
        for (Dataset.Train t : data.trains) {
            for (Dataset.TrainStop s : t.stops()) if (s.stationId().equals(stationId)) rows.add(new Object[]{t, s});
        }
        rows.sort(Comparator.comparingInt(o -> ((Dataset.TrainStop) o[1]).depMin()));
        for (Object[] o : rows) {
            Dataset.Train t = (Dataset.Train) o[0];
            Dataset.TrainStop s = (Dataset.TrainStop) o[1];
            String desc = stationName(t.stops().get(0).stationId(), lang) + " - "
                    + stationName(t.stops().get(t.stops().size() - 1).stationId(), lang);
            b.append("<timetable").append(a("providerId", t.provider())).append(a("trainId", t.trainId()))
                    .append(a("arrTime", stamp(day, s.arrMin()))).append(a("depTime", stamp(day, s.depMin())))
                    .append(a("delayMessage", delayMessage(t, day, now, lang))).append(a("route", t.line()))
                    .append(a("code", t.code())).append(a("type", t.type())).append(a("description", desc))
                    .append(a("remark", t.remark().get(lang)))
                    // Direction code: 0 is the station's dir0 side (northbound here), 1 its dir1 side.
                    .append(a("direction", t.direction().get("en").startsWith("North") ? "0" : "1")).append("/>");
        }
        return b.append("</root>").toString();
    }

    /** TrainInfoHandler: the train and its stops, today. The id is provider-code ("TRA-111") or the code alone. */
    private String trainInfoXml(String trainId, String lang, LocalDate day) {
        Dataset.Train t = null;
        for (Dataset.Train x : data.trains) if (x.trainId().equals(trainId) || x.code().equals(trainId)) t = x;
        if (t == null) return null;
        List<Dataset.TrainStop> st = t.stops();
        StringBuilder b = xml().append("<root><train").append(a("trainId", t.trainId())).append(a("providerId", t.provider()))
                .append(a("type", t.type())).append(a("code", t.code())).append(a("line", t.line()))
                .append(a("direction", t.direction().get(lang)))
                .append(a("description", stationName(st.get(0).stationId(), lang) + " - " + stationName(st.get(st.size() - 1).stationId(), lang)))
                .append(a("remark", t.remark().get(lang))).append(a("begTime", stamp(day, st.get(0).depMin())))
                .append(a("endTime", stamp(day, st.get(st.size() - 1).arrMin()))).append(a("properties", t.properties())).append(">");
        for (Dataset.TrainStop s : st) {
            b.append("<schedule").append(a("arrTime", stamp(day, s.arrMin()))).append(a("depTime", stamp(day, s.depMin())))
                    .append(a("stationId", s.stationId())).append(a("stationName", stationName(s.stationId(), lang))).append("/>");
        }
        return b.append("</train></root>").toString();
    }

    /**
     * TrainApi.getTrainSchedule: TRA trains that stop at from and later at to, whose departure from "from" (or,
     * with datetimeTarget=arrival, arrival at "to") falls between startDatetime and endDatetime; then skip and top.
     * Date-times are read from their digits: yyyyMMddHHmm, yyyyMMdd or HHmm (on the other's or today's date).
     */
    private Object traSchedule(String from, String to, Map<String, String> q, ZonedDateTime now) {
        LocalDateTime start = dateTime(q.get("startDatetime"), now.toLocalDate(), now.toLocalDateTime());
        LocalDateTime end = dateTime(q.get("endDatetime"), start.toLocalDate(), start.toLocalDate().atTime(23, 59));
        if (end.isBefore(start)) end = start.toLocalDate().atTime(23, 59);
        boolean byArrival = "arrival".equalsIgnoreCase(q.getOrDefault("datetimeTarget", ""));
        LocalDate day = start.toLocalDate();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Dataset.Train t : data.trains) {
            if (!t.provider().equals("TRA")) continue;
            Dataset.TrainStop a = null, b = null;
            for (Dataset.TrainStop s : t.stops()) {
                if (s.stationId().equals(from)) a = s;
                else if (a != null && s.stationId().equals(to)) b = s;
            }
            if (a == null || b == null) continue;
            LocalDateTime dep = day.atStartOfDay().plusMinutes(a.depMin()), arr = day.atStartOfDay().plusMinutes(b.arrMin());
            LocalDateTime key = byArrival ? arr : dep;
            if (key.isBefore(start) || key.isAfter(end)) continue;
            Dataset.TrainStop first = t.stops().get(0), last = t.stops().get(t.stops().size() - 1);
            found.add(Json.obj("trainNo", t.code(), "trainTypeId", t.type(), "trainTypeName", typeName(t.type(), "zh"),
                    "direction", t.direction().get("zh"),
                    "startingStationId", first.stationId(), "startingStationName", stationName(first.stationId(), "zh"),
                    "endingStationId", last.stationId(), "endingStationName", stationName(last.stationId(), "zh"),
                    "departureStationId", from, "departureTime", dep.format(ISO_MIN),
                    "arrivalStationId", to, "arrivalTime", arr.format(ISO_MIN),
                    "isReserved", t.reserved(), "isLocalTrain", t.local(), "isHandicap", t.handicap(),
                    "properties", t.properties()));
        }
        found.sort(Comparator.comparing(o -> (String) o.get(byArrival ? "arrivalTime" : "departureTime")));
        int skip = Math.max(0, intOr(q.get("skip"), 0));
        int top = intOr(q.get("top"), 0);
        List<Map<String, Object>> page = found.subList(Math.min(skip, found.size()),
                top > 0 ? Math.min(found.size(), skip + top) : found.size());
        return Json.obj("total", found.size(), "trains", page);
    }

    @SuppressWarnings("unchecked")
    private String typeName(String typeId, String lang) {
        for (Map<String, Object> t : Dataset.maps(((Map<String, Object>) data.raw.get("railway")).get("types"))) {
            if (t.get("id").equals(typeId)) return Dataset.names(t.get("name")).get(lang);
        }
        return typeId;
    }

    /**
     * TrainApi.getLiveboard: today's running trains (between departure and delayed arrival at the terminal) that
     * the list names, by train number or by a station they stop at, with their delay and last station passed.
     */
    private Object liveboard(String trainNos, ZonedDateTime now) {
        List<String> wanted = new ArrayList<>();
        for (String s : trainNos.split(",")) if (!s.isBlank()) wanted.add(s.trim());
        int minute = now.getHour() * 60 + now.getMinute();
        List<Object> out = new ArrayList<>();
        for (Dataset.Train t : data.trains) {
            boolean named = wanted.contains(t.code()) || wanted.contains(t.trainId());
            for (Dataset.TrainStop s : t.stops()) named |= wanted.contains(s.stationId());
            if (!named) continue;
            List<Dataset.TrainStop> st = t.stops();
            if (minute < st.get(0).depMin() || minute > st.get(st.size() - 1).arrMin() + t.delayMin()) continue;
            Dataset.TrainStop passed = st.get(0);
            for (Dataset.TrainStop s : st) if (s.depMin() + t.delayMin() <= minute) passed = s;
            out.add(Json.obj("trainNo", t.code(), "delayTime", t.delayMin(), "stationId", passed.stationId(),
                    "stationName", stationName(passed.stationId(), "zh"),
                    "updateTime", now.withSecond(0).withNano(0).toOffsetDateTime().toString()));
        }
        return out;
    }

    /** RegionHandler: region id nm, line id nm desc ct rk ticket time web. */
    private String tripXml(String lang) {
        StringBuilder b = xml().append("<systemcode>");
        Map<String, String> cityNames = new HashMap<>();
        for (Map<String, Object> c : Dataset.maps(data.raw.get("cities"))) cityNames.put((String) c.get("id"), Dataset.names(c.get("name")).get(lang));
        for (Map<String, Object> r : Dataset.maps(data.raw.get("trips"))) {
            b.append("<region").append(a("id", Dataset.names(r.get("id")).get(lang))).append(a("nm", Dataset.names(r.get("name")).get(lang))).append(">");
            for (Map<String, Object> l : Dataset.maps(r.get("lines"))) {
                List<String> cities = new ArrayList<>();
                for (Object c : (List<?>) l.get("cities")) cities.add(cityNames.get(c));
                b.append("<line").append(a("id", l.get("id"))).append(a("nm", Dataset.names(l.get("name")).get(lang)))
                        .append(a("desc", Dataset.names(l.get("desc")).get(lang))).append(a("ct", String.join(",", cities)))
                        .append(a("rk", Dataset.integer(l.get("route")))).append(a("ticket", l.get("ticket")))
                        .append(a("time", l.get("time"))).append(a("web", l.get("web"))).append("/>");
            }
            b.append("</region>");
        }
        return b.append("</systemcode>").toString();
    }

    // ---- news, feedback ----------------------------------------------------------------------------------------

    /**
     * BreakingNewsApi: id=editorial-list pages the bus news (GET from offset 0 with count; POST from the pagination
     * that it sent back), id=bus-breakingnews gives bus news and highlight news together. Items published after the
     * request time are left out; newest first.
     */
    private Object news(String method, Map<String, String> q, String body, ZonedDateTime now) {
        List<Map<String, Object>> bus = newsItems("bus", now), hl = newsItems("hl", now);
        int count = intOr(q.get("count"), NEWS_PAGE);
        if ("bus-breakingnews".equals(q.get("id"))) {
            List<Object> hlStream = new ArrayList<>();
            for (Map<String, Object> n : hl.subList(0, Math.min(count, hl.size()))) {
                hlStream.add(Json.obj("content", Json.obj("title", n.get("title"), "clickThroughUrl", Json.obj("url", n.get("url")),
                        "canonicalUrl", Json.obj("url", n.get("url")))));
            }
            return Json.obj("data", Json.obj("busBreakingNews", blended(bus, 0, count), "hlBreakingNews", Json.obj("stream", hlStream)));
        }
        int offset = 0;
        if ("POST".equals(method) && !body.isBlank()) {
            Object pagination = ((Map<?, ?>) Json.parse(body)).get("pagination");
            if (pagination instanceof Map<?, ?> p && p.get("offset") instanceof Number n) offset = n.intValue();
            count = NEWS_PAGE;
        }
        return Json.obj("data", Json.obj("blendedStream", blended(bus, offset, count)));
    }

    private List<Map<String, Object>> newsItems(String stream, ZonedDateTime now) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : Dataset.maps(data.raw.get("news"))) {
            if (stream.equals(n.get("stream")) && !ZonedDateTime.parse((String) n.get("pubDate")).isAfter(now)) out.add(n);
        }
        out.sort(Comparator.comparing((Map<String, Object> n) -> ZonedDateTime.parse((String) n.get("pubDate"))).reversed());
        return out;
    }

    private static Object blended(List<Map<String, Object>> items, int offset, int count) {
        int from = Math.min(Math.max(offset, 0), items.size()), to = Math.min(items.size(), from + Math.max(count, 0));
        List<Object> stream = new ArrayList<>();
        for (Map<String, Object> n : items.subList(from, to)) {
            String image = (String) n.get("image");
            stream.add(Json.obj("contentType", "STORY", "content", Json.obj("title", n.get("title"), "pubDate", n.get("pubDate"),
                    "modifiedTime", n.get("pubDate"), "providerContentUrl", n.get("url"), "clickThroughUrl", Json.obj("url", n.get("url")),
                    "canonicalUrl", Json.obj("url", n.get("url")),
                    "thumbnail", image.isEmpty() ? null : Json.obj("resolutions", List.of(Json.obj("url", image))))));
        }
        return Json.obj("stream", stream, "pagination", Json.obj("offset", to, "remainingCount", items.size() - to));
    }

    /**
     * RouteReportApi.postRouteRating: body {questionId, routeKey, pathId, ratingValue}. 400 when a field is missing
     * or the value is not one of the question's options, 429 when this client already rated that route and path
     * five times today; else stored (201).
     */
    private Reply rate(String body, String client, ZonedDateTime now) {
        Map<?, ?> m;
        try {
            m = (Map<?, ?>) Json.parse(body);
        } catch (RuntimeException e) {
            return new Reply(400, "text/plain", new byte[0]);
        }
        Object[] row = new Object[6];
        String[] fields = {"questionId", "routeKey", "pathId", "ratingValue"};
        for (int k = 0; k < fields.length; k++) {
            if (!(m.get(fields[k]) instanceof Number n)) return new Reply(400, "text/plain", new byte[0]);
            row[k] = n.intValue();
        }
        if (!options((Integer) row[0]).contains((Integer) row[3])) return new Reply(400, "text/plain", new byte[0]);
        row[4] = now;
        row[5] = client;
        synchronized (ratings) {
            int same = 0;
            for (Object[] r : ratings) {
                if (r[5].equals(client) && r[0].equals(row[0]) && r[1].equals(row[1]) && r[2].equals(row[2])
                        && ((ZonedDateTime) r[4]).toLocalDate().equals(now.toLocalDate())) same++;
            }
            if (same >= 5) return new Reply(429, "text/plain", new byte[0]);
            ratings.add(row);
        }
        return new Reply(201, "application/json", new byte[0]);
    }

    @SuppressWarnings("unchecked")
    private List<Integer> options(int questionId) {
        List<Integer> values = new ArrayList<>();
        for (Map<String, Object> qn : Dataset.maps(((Map<String, Object>) data.raw.get("feedback")).get("questions"))) {
            if (Dataset.integer(qn.get("questionId")) != questionId) continue;
            for (Map<String, Object> o : Dataset.maps(qn.get("options"))) values.add(Dataset.integer(o.get("ratingValue")));
        }
        return values;
    }

    /** RouteReportApi.getRatingHistograms: the stored ratings of that question, route and path since dateFrom. */
    private Object histograms(int questionId, Map<String, String> q, ZonedDateTime now) {
        int routeKey = intOr(q.get("routeKey"), -1), pathId = intOr(q.get("pathId"), -1);
        LocalDate fromDay = q.get("dateFrom") == null ? LocalDate.MIN : dateTime(q.get("dateFrom"), now.toLocalDate(), null).toLocalDate();
        Map<Integer, Integer> counts = new TreeMap<>();
        for (int v : options(questionId)) counts.put(v, 0);
        int total = 0;
        synchronized (ratings) {
            for (Object[] r : ratings) {
                if ((Integer) r[0] != questionId || (Integer) r[1] != routeKey || (Integer) r[2] != pathId) continue;
                if (((ZonedDateTime) r[4]).toLocalDate().isBefore(fromDay)) continue;
                counts.merge((Integer) r[3], 1, Integer::sum);
                total++;
            }
        }
        List<Object> histogram = new ArrayList<>();
        counts.forEach((v, c) -> histogram.add(Json.obj("ratingValue", v, "count", c)));
        return Json.obj("ratingHistograms", Json.obj("histogram", histogram, "count", total, "isDisplay", total > 0));
    }

    // ---- helpers --------------------------------------------------------------------------------------------

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String lang(String s) {
        return s != null && s.toLowerCase().startsWith("en") ? "en" : "zh";
    }

    /** The two numbers of a point in either order: in Taiwan a latitude is below 90 and a longitude above. */
    private static double[] latLon(String x, String y) {
        double a = Double.parseDouble(decode(x)), b = Double.parseDouble(decode(y));
        return Math.abs(a) <= 90 && Math.abs(b) > 90 ? new double[]{a, b} : new double[]{b, a};
    }

    private static LocalDateTime dateTime(String s, LocalDate defaultDay, LocalDateTime fallback) {
        if (s == null) return fallback;
        String d = s.replaceAll("\\D", "");
        if (d.length() >= 12) return LocalDateTime.parse(d.substring(0, 12), STAMP);
        if (d.length() == 8) return LocalDate.parse(d, DAY).atStartOfDay();
        if (d.length() == 4 || d.length() == 6) return defaultDay.atTime(Integer.parseInt(d.substring(0, 2)), Integer.parseInt(d.substring(2, 4)));
        return fallback;
    }

    private static int intOr(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) q.put(decode(part), "");
            else q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static StringBuilder xml() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    private static String a(String name, Object value) {
        return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** Google's encoded polyline format of the path's stops. */
    private static String polyline(Dataset.Path p) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (Dataset.PathStop s : p.stops()) {
            long lat = Math.round(s.station().lat() * 1e5), lon = Math.round(s.station().lon() * 1e5);
            encode(b, lat - lastLat);
            encode(b, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        return b.toString();
    }

    /** One signed value of Google's encoded polyline format. */
    static void encode(StringBuilder b, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply deflate(String xml) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(utf8(xml));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    private static Reply gzip(String xml) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(utf8(xml));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", utf8(Json.write(o)));
    }

    private static Reply resource(String name) {
        try (InputStream in = BusServer.class.getResourceAsStream(name)) {
            return in == null ? null : new Reply(200, "application/octet-stream", in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
