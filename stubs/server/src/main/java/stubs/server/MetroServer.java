// Stand-in for the metro files of the bus data server, made from the data set's "metros" (per city: stations with
// names, position and map point, lines as station lists, fare rule):
//   GET /bustracker/metros/{city}_metros_v1.zip  what app/metro/data/MetroFilesKt.kt downloads: {city}_metros.xml (the
//       stations that StationIndexParser reads; datas = "id:full,card,half,minutes;..." to every other station, by the
//       fewest stops between them) and {city}_metros.svg (a polyline per line, a circle per station, that MetroView draws)
//   GET /bustracker/metros/{city}_{id}_{lang}.html  the station page that StationWebSheet shows
// A city without a map in the data set is answered 404.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MetroServer {
    private static final Pattern ZIP = Pattern.compile("/bustracker/metros/(\\w+?)_metros_v1\\.zip");
    private static final Pattern PAGE = Pattern.compile("/bustracker/metros/(\\w+?)_(\\w+)_(zh|en)\\.html");

    private MetroServer() {}

    @SuppressWarnings("unchecked")
    static void register(HttpServer server, Dataset data) {
        Map<String, Object> metros = (Map<String, Object>) data.raw.getOrDefault("metros", Map.of());
        server.createContext("/bustracker/metros/", Http.of(ex -> {
            String path = ex.getRequestURI().getPath();
            Matcher m;
            if ((m = ZIP.matcher(path)).matches() && metros.containsKey(m.group(1))) {
                send(ex, "application/zip", zip(m.group(1), (Map<String, Object>) metros.get(m.group(1))));
            } else if ((m = PAGE.matcher(path)).matches() && metros.containsKey(m.group(1))) {
                Map<String, Object> s = station((Map<String, Object>) metros.get(m.group(1)), m.group(2));
                if (s == null) Http.send(ex, 404, "text/plain", "");
                else Http.html(ex, "<h1>" + s.get(m.group(3)) + "</h1><p>" + s.get("id") + "</p>");
            } else {
                Http.send(ex, 404, "text/plain", "");
            }
        }));
    }

    private static Map<String, Object> station(Map<String, Object> city, String id) {
        for (Map<String, Object> s : Dataset.maps(city.get("stations"))) if (id.equals(s.get("id"))) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static byte[] zip(String name, Map<String, Object> city) throws IOException {
        List<Map<String, Object>> stations = Dataset.maps(city.get("stations"));
        List<Map<String, Object>> lines = Dataset.maps(city.get("lines"));
        Map<String, Object> fare = (Map<String, Object>) city.get("fare");
        // stops between stations: a breadth-first walk over neighbours on each line
        Map<String, Set<String>> next = new HashMap<>();
        for (Map<String, Object> l : lines) {
            List<String> ids = (List<String>) l.get("stations");
            for (int i = 0; i + 1 < ids.size(); i++) {
                next.computeIfAbsent(ids.get(i), k -> new HashSet<>()).add(ids.get(i + 1));
                next.computeIfAbsent(ids.get(i + 1), k -> new HashSet<>()).add(ids.get(i));
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>\n");
        StringBuilder svg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\">\n");
        for (Map<String, Object> l : lines) {
            StringBuilder pts = new StringBuilder();
            for (Object id : (List<Object>) l.get("stations")) {
                Map<String, Object> s = station(city, (String) id);
                pts.append(Dataset.num(s.get("x"))).append(',').append(Dataset.num(s.get("y"))).append(' ');
            }
            svg.append("  <polyline points=\"").append(pts.toString().trim()).append("\" stroke=\"").append(l.get("color"))
                    .append("\" fill=\"none\"/>\n");
        }
        for (Map<String, Object> s : stations) {
            String id = (String) s.get("id");
            Map<String, Integer> stops = new HashMap<>(Map.of(id, 0));
            Deque<String> queue = new ArrayDeque<>(List.of(id));
            while (!queue.isEmpty()) {
                String at = queue.poll();
                for (String n : next.getOrDefault(at, Set.of())) if (stops.putIfAbsent(n, stops.get(at) + 1) == null) queue.add(n);
            }
            StringJoiner datas = new StringJoiner(";");
            for (Map<String, Object> t : stations) {
                Integer n = stops.get(t.get("id"));
                if (n == null || n == 0) continue;
                int full = (int) Math.min(Dataset.num(fare.get("max")), Dataset.num(fare.get("base")) + Dataset.num(fare.get("perStop")) * (n - 1));
                datas.add(t.get("id") + ":" + full + "," + Math.round(full * 0.8) + "," + Math.round(full * 0.4) + ","
                        + Math.round(n * Dataset.num(fare.get("minutesPerStop"))));
            }
            xml.append("  <station id=\"").append(id).append("\" zh=\"").append(s.get("zh")).append("\" en=\"").append(s.get("en"))
                    .append("\" lon=\"").append(s.get("lon")).append("\" lat=\"").append(s.get("lat")).append("\" datas=\"")
                    .append(datas).append("\" disable-info-page=\"").append(Boolean.TRUE.equals(s.get("noInfo"))).append("\"/>\n");
            svg.append("  <circle id=\"").append(id).append("\" cx=\"").append(Dataset.num(s.get("x"))).append("\" cy=\"")
                    .append(Dataset.num(s.get("y"))).append("\" r=\"5\"/>\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + "_metros.xml"));
            zip.write(xml.append("</stations>\n").toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + "_metros.svg"));
            zip.write(svg.append("</svg>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
