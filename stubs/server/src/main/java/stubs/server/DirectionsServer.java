// Stand-in for Google's Directions web service (GET /maps/api/directions/json) that app/api/DirectionsApi.kt asks
// through MapsRetrofit: transit routes by the data set's bus lines. origin and destination are "lat,lng"; each
// path that runs from a stop within 800 m of the origin to a later stop within 800 m of the destination gives a
// route: walk to the stop, the bus (the next departure of the line's timetable after departure_time), walk to the
// destination; fastest first, up to three with alternatives=true, else one. The fare is the data set's bus fare of
// the city ("busFares"). A place that isn't "lat,lng" answers NOT_FOUND, no route ZERO_RESULTS, as Google does.
// Only the fields that the app's model (DirectionResponse) reads are sent.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DirectionsServer {
    private static final double NEAR_METRES = 800;
    private static final double WALK_MPS = 1.2;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH);

    private DirectionsServer() {}

    /** One way to go: board path p of route r at stop i, leave at stop j; times in epoch seconds. */
    private record Trip(Dataset.Route r, Dataset.Path p, int i, int j, long start, long board, long alight, long end) {}

    @SuppressWarnings("unchecked")
    static void register(HttpServer server, Dataset data) {
        Map<String, Object> fares = (Map<String, Object>) data.raw.getOrDefault("busFares", Map.of());
        server.createContext("/maps/api/directions/json", Http.of(ex -> {
            Map<String, String> q = Http.query(ex);
            double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
            if (from == null || to == null) {
                Http.json(ex, 200, Json.obj("routes", List.of(), "status", "NOT_FOUND"));
                return;
            }
            String lang = String.valueOf(q.get("language")).startsWith("zh") ? "zh" : "en";
            String time = q.get("departure_time");
            long depart = time == null || time.isEmpty() ? BusServer.clock.instant().getEpochSecond() : Long.parseLong(time);
            List<Trip> trips = new ArrayList<>();
            for (Dataset.Route r : data.routes) {
                for (Dataset.Path p : r.paths()) {
                    Trip t = trip(data, r, p, from, to, depart);
                    if (t != null) trips.add(t);
                }
            }
            trips.sort(Comparator.comparingLong(Trip::end));
            if (trips.isEmpty()) {
                Http.json(ex, 200, Json.obj("routes", List.of(), "status", "ZERO_RESULTS"));
                return;
            }
            List<Object> routes = new ArrayList<>();
            for (Trip t : trips.subList(0, "true".equals(q.get("alternatives")) ? Math.min(3, trips.size()) : 1)) {
                routes.add(route(data, t, from, to, lang, fares));
            }
            Http.json(ex, 200, Json.obj("routes", routes, "status", "OK"));
        }));
    }

    private static double[] latLng(String s) {
        String[] ll = s == null ? new String[0] : s.split(",");
        try {
            return ll.length == 2 ? new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double metres(double[] a, Dataset.Station s) {
        return Dataset.distance(a[0], a[1], s.lat(), s.lon());
    }

    /** The best boarding and leaving stops of the path (least walking), on its next bus; null if none runs. */
    private static Trip trip(Dataset data, Dataset.Route r, Dataset.Path p, double[] from, double[] to, long depart) {
        List<Dataset.PathStop> st = p.stops();
        int bi = -1, bj = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < st.size(); i++) {
            double w0 = metres(from, st.get(i).station());
            if (w0 > NEAR_METRES) continue;
            for (int j = i + 1; j < st.size(); j++) {
                double w1 = metres(to, st.get(j).station());
                if (w1 <= NEAR_METRES && w0 + w1 < best) {
                    best = w0 + w1;
                    bi = i;
                    bj = j;
                }
            }
        }
        if (bi < 0) return null;
        long atStop = depart + walk(metres(from, st.get(bi).station()));
        ZonedDateTime day = Instant.ofEpochSecond(atStop).atZone(data.zone).toLocalDate().atStartOfDay(data.zone);
        // after the day's last bus, the next day's first one
        for (long midnight : new long[]{day.toEpochSecond(), day.plusDays(1).toEpochSecond()}) {
            for (int d : Dataset.departures(r.timetable())) {
                long board = midnight + d + st.get(bi).offsetSec();
                if (board < atStop) continue;
                long alight = midnight + d + st.get(bj).offsetSec();
                return new Trip(r, p, bi, bj, depart, board, alight, alight + walk(metres(to, st.get(bj).station())));
            }
        }
        return null;
    }

    private static long walk(double metres) {
        return Math.round(metres / WALK_MPS);
    }

    private static Object route(Dataset data, Trip t, double[] from, double[] to, String lang, Map<String, Object> fares) {
        Dataset.Station a = t.p.stops().get(t.i).station(), b = t.p.stops().get(t.j).station();
        List<Dataset.PathStop> ride = t.p.stops().subList(t.i, t.j + 1);
        double[][] line = new double[ride.size()][];
        for (int k = 0; k < ride.size(); k++) line[k] = new double[]{ride.get(k).station().lat(), ride.get(k).station().lon()};
        String toward = t.p.stops().get(t.p.stops().size() - 1).station().name().get(lang);
        String end = lang.equals("zh") ? "目的地" : "Destination";
        List<Object> steps = List.of(
                step("WALKING", (lang.equals("zh") ? "步行到" : "Walk to ") + a.name().get(lang), walk(metres(from, a)),
                        new double[][]{from, {a.lat(), a.lon()}}, null, lang),
                step("TRANSIT", (lang.equals("zh") ? "公車開往" : "Bus towards ") + toward, t.alight - t.board, line,
                        Json.obj("line", Json.obj("short_name", t.r.name().get(lang), "vehicle", Json.obj("type", "BUS")),
                                "num_stops", t.j - t.i,
                                "departure_stop", Json.obj("name", a.name().get(lang), "location", loc(a.lat(), a.lon())),
                                "arrival_stop", Json.obj("name", b.name().get(lang), "location", loc(b.lat(), b.lon()))), lang),
                step("WALKING", (lang.equals("zh") ? "步行到" : "Walk to ") + end, t.end - t.alight,
                        new double[][]{{b.lat(), b.lon()}, to}, null, lang));
        Integer fare = fares.containsKey(t.r.city()) ? Dataset.integer(fares.get(t.r.city())) : null;
        return Json.obj(
                "copyrights", "Stand-in data set",
                "fare", fare == null ? null : Json.obj("currency", "TWD", "value", fare, "text", "$" + fare),
                "legs", List.of(Json.obj(
                        "departure_time", time(data, t.start), "arrival_time", time(data, t.end),
                        "duration", duration(t.end - t.start, lang),
                        "start_address", address(data, from, lang), "end_address", address(data, to, lang),
                        "steps", steps)));
    }

    private static Object step(String mode, String text, long seconds, double[][] points, Object transit, String lang) {
        Map<String, Object> s = Json.obj("travel_mode", mode, "html_instructions", text, "duration", duration(seconds, lang),
                "polyline", Json.obj("points", encode(points)),
                "start_location", loc(points[0][0], points[0][1]),
                "end_location", loc(points[points.length - 1][0], points[points.length - 1][1]));
        if (transit != null) s.put("transit_details", transit);
        return s;
    }

    private static Object loc(double lat, double lng) {
        return Json.obj("lat", lat, "lng", lng);
    }

    private static Object time(Dataset data, long epoch) {
        return Json.obj("text", Instant.ofEpochSecond(epoch).atZone(data.zone).format(CLOCK).toLowerCase(Locale.ENGLISH),
                "time_zone", data.zone.getId(), "value", epoch);
    }

    /** Google's wording: "1 min", "12 mins", "1 hour 5 mins"; in Chinese "12 分鐘", "1 小時 5 分鐘". */
    private static Object duration(long seconds, String lang) {
        long min = Math.max(1, Math.round(seconds / 60.0)), h = min / 60, m = min % 60;
        String text = lang.equals("zh")
                ? (h > 0 ? h + " 小時 " : "") + m + " 分鐘"
                : (h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + m + (m == 1 ? " min" : " mins");
        return Json.obj("text", text, "value", seconds);
    }

    /** The address of the data set's place nearest the point (within 300 m), else the point itself. */
    private static String address(Dataset data, double[] at, String lang) {
        String best = String.format(Locale.ROOT, "%.5f,%.5f", at[0], at[1]);
        double min = 300;
        for (Map<String, Object> pl : Dataset.maps(data.raw.get("places"))) {
            double d = Dataset.distance(at[0], at[1], Dataset.num(pl.get("lat")), Dataset.num(pl.get("lon")));
            if (d <= min) {
                min = d;
                best = Dataset.names(pl.get("address")).get(lang);
            }
        }
        return best;
    }

    /** Google's encoded polyline of the points. */
    private static String encode(double[][] points) {
        StringBuilder b = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : points) {
            long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
            BusServer.encode(b, la - lat);
            BusServer.encode(b, ln - lng);
            lat = la;
            lng = ln;
        }
        return b.toString();
    }
}
