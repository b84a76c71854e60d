// Stand-in for the app's transit data servers: the data set that it ships (dataset.json) and what is computed from
// it: stop ids, route checksums, the timetables of the buses and trains, and distances.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Dataset {
    record Station(String ref, Map<String, String> name, double lat, double lon) {}

    record Timetable(int firstMin, int lastMin, int headwayMin, double speedKmh, int dwellSec) {}

    /** One stop of a path; offsetSec is the scheduled running time from the path's first stop. */
    record PathStop(int stopId, int sequence, Station station, int offsetSec) {}

    record Path(int id, Map<String, String> name, List<PathStop> stops) {}

    record Route(int key, int id, String city, String provider, int seq, Map<String, String> name,
                 Map<String, String> desc, Map<String, String> category, Timetable timetable, List<Path> paths,
                 List<String> stationRefs) {}

    record RailStation(String id, String provider, int level, Map<String, String> name, double lat, double lon,
                       Map<String, String> dir0, Map<String, String> dir1) {}

    /** stops: station id, arrival and departure in minutes of the day. */
    record TrainStop(String stationId, int arrMin, int depMin) {}

    record Train(String provider, String code, String type, String line, Map<String, String> direction,
                 Map<String, String> remark, String properties, boolean reserved, boolean local, boolean handicap,
                 int delayMin, List<TrainStop> stops) {
        String trainId() {
            return provider + "-" + code;
        }
    }

    final int version;
    final ZoneId zone;
    final Map<String, Station> stations = new LinkedHashMap<>();
    final List<Route> routes = new ArrayList<>();
    final Map<String, RailStation> railStations = new LinkedHashMap<>();
    final List<Train> trains = new ArrayList<>();
    /** Parts that are served as they stand (cities, places, bikes, railway regions/types, trips, news, feedback). */
    final Map<String, Object> raw;

    @SuppressWarnings("unchecked")
    Dataset(Map<String, Object> root) {
        raw = root;
        version = integer(root.get("version"));
        zone = ZoneId.of((String) root.get("timezone"));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("stations")).entrySet()) {
            Map<String, Object> s = (Map<String, Object>) e.getValue();
            stations.put(e.getKey(), new Station(e.getKey(), names(s.get("name")), num(s.get("lat")), num(s.get("lon"))));
        }
        for (Map<String, Object> r : maps(root.get("routes"))) {
            Map<String, Object> t = (Map<String, Object>) r.get("timetable");
            Timetable tt = new Timetable(minutes((String) t.get("first")), minutes((String) t.get("last")),
                    integer(t.get("headwayMin")), num(t.get("speedKmh")), integer(t.get("dwellSec")));
            int key = integer(r.get("key"));
            List<Path> paths = new ArrayList<>();
            List<String> refs = new ArrayList<>();
            for (Map<String, Object> p : maps(r.get("paths"))) {
                int pathId = integer(p.get("id"));
                List<PathStop> stops = new ArrayList<>();
                int offset = 0;
                Station prev = null;
                List<String> pathRefs = (List<String>) p.get("stops");
                for (int i = 0; i < pathRefs.size(); i++) {
                    Station s = stations.get(pathRefs.get(i));
                    if (s == null) throw new IllegalArgumentException("unknown station " + pathRefs.get(i));
                    if (prev != null) {
                        // road distance taken as 1.3 times the straight line
                        double metres = 1.3 * distance(prev.lat, prev.lon, s.lat, s.lon);
                        offset += (int) Math.round(metres / (tt.speedKmh / 3.6)) + tt.dwellSec;
                    }
                    stops.add(new PathStop(stopId(key, pathId, i), i + 1, s, offset));
                    prev = s;
                }
                refs.add(pathId + ":" + String.join(",", pathRefs));
                paths.add(new Path(pathId, names(p.get("name")), stops));
            }
            routes.add(new Route(key, integer(r.get("id")), (String) r.get("city"), (String) r.get("provider"),
                    integer(r.get("seq")), names(r.get("name")), names(r.get("desc")), names(r.get("category")), tt,
                    paths, refs));
        }
        Map<String, Object> railway = (Map<String, Object>) root.get("railway");
        for (Map<String, Object> s : maps(railway.get("stations"))) {
            railStations.put((String) s.get("id"), new RailStation((String) s.get("id"), (String) s.get("provider"),
                    integer(s.get("level")), names(s.get("name")), num(s.get("lat")), num(s.get("lon")),
                    names(s.get("dir0")), names(s.get("dir1"))));
        }
        for (Map<String, Object> t : maps(railway.get("trains"))) {
            List<TrainStop> stops = new ArrayList<>();
            for (Object o : (List<Object>) t.get("stops")) {
                List<String> st = (List<String>) o;
                stops.add(new TrainStop(st.get(0), minutes(st.get(1)), minutes(st.get(2))));
            }
            trains.add(new Train((String) t.get("provider"), (String) t.get("code"), (String) t.get("type"),
                    (String) t.get("line"), names(t.get("direction")), names(t.get("remark")),
                    (String) t.get("properties"), Boolean.TRUE.equals(t.get("reserved")),
                    Boolean.TRUE.equals(t.get("local")), Boolean.TRUE.equals(t.get("handicap")),
                    integer(t.get("delayMin")), stops));
        }
    }

    static Dataset load() throws IOException {
        try (InputStream in = Dataset.class.getResourceAsStream("/dataset.json")) {
            if (in == null) throw new IOException("dataset.json not on the class path");
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new Dataset(root);
        }
    }

    /** Same rule as stop_id() in make_bus_db.py. */
    static int stopId(int routeKey, int pathId, int index) {
        return routeKey * 1000 + pathId * 100 + index + 1;
    }

    /** Same rule as route_md5() in make_bus_db.py. */
    static String routeMd5(Route r, String lang) {
        String text = lang + "|" + r.key + "|" + r.name.get(lang) + "|" + String.join("|", r.stationRefs);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Route route(int key) {
        for (Route r : routes) if (r.key == key) return r;
        return null;
    }

    /** Routes of a region file name part: twn = all, tpe = Taipei, tcc = Taichung. */
    List<Route> routesOf(String region) {
        List<Route> out = new ArrayList<>();
        for (Route r : routes) if ("twn".equals(region) || r.city.equals(region)) out.add(r);
        return out;
    }

    /**
     * Departures from the path's first stop, in seconds of the day: first, first + headway, ... up to last.
     */
    static List<Integer> departures(Timetable t) {
        List<Integer> out = new ArrayList<>();
        for (int m = t.firstMin; m <= t.lastMin; m += t.headwayMin) out.add(m * 60);
        return out;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int minutes(String hhmm) {
        LocalTime t = LocalTime.parse(hhmm);
        return t.getHour() * 60 + t.getMinute();
    }

    static int integer(Object o) {
        return ((Number) o).intValue();
    }

    static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        return (List<Map<String, Object>>) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> names(Object o) {
        return (Map<String, String>) o;
    }
}
