// Stand-in for the podcast API that the podcast SDK's media service (stubs/.../PodcastService) reads through
// network.JsonHttpClient, made from the data set's "podcasts" (channels naming podcasts; podcasts with episodes):
//   GET /busapp/podcast/discover                the discover page: {"channels":[{id,title,type,podcasts:[...]}]}
//   GET /busapp/podcast/podcasts/{id}           one podcast with its episodes (404 when unknown)
//   GET /busapp/podcast/search?q=word           podcasts and episodes whose title or description holds the word
//                                               (case-insensitive): {"results":[{"data":{...}}],"pagination":{...}}
//   GET /busapp/podcast/modules/{id}            a promoted module's sources: {"sources":[{type,entries:[{title,url,imageUrl,
//                                               duration}]}]}, each entry an episode with the app's podcast link to it
//   GET /busapp/podcast/audio/{episode}.wav     the episode's audio: a tone of its "seconds", generated (8 kHz mono)
//   GET /busapp/podcast/follows?offset=&count=  the podcasts that the signed-in account (its T cookie) follows, newest
//                                               first: {"follows":[{id,title,description,imageUrl,followed,count}]}
//   POST /busapp/podcast/follows/{id}           {"followed":true|false}: follows or unfollows; answers the podcast's
//                                               entry. Follows are kept in memory per account; no account: 401.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PodcastServer {
    private static final String BASE = "/busapp/podcast/";

    private PodcastServer() {}

    @SuppressWarnings("unchecked")
    static void register(HttpServer server, Dataset data, SignInServer signIn) {
        Map<String, LinkedHashSet<String>> follows = new HashMap<>();
        Map<String, Object> set = (Map<String, Object>) data.raw.getOrDefault("podcasts", Map.of());
        List<Map<String, Object>> podcasts = Dataset.maps(set.get("podcasts"));
        server.createContext(BASE, Http.of(ex -> {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            String base = Http.base(ex);
            if (path.equals("discover")) {
                List<Object> channels = new ArrayList<>();
                for (Map<String, Object> c : Dataset.maps(set.get("channels"))) {
                    List<Object> items = new ArrayList<>();
                    for (Object id : (List<Object>) c.get("podcasts")) {
                        Map<String, Object> p = find(podcasts, (String) id);
                        if (p != null) items.add(summary(p, base));
                    }
                    channels.add(Json.obj("id", c.get("id"), "title", c.get("title"), "type", "channel", "podcasts", items));
                }
                Http.json(ex, 200, Json.obj("channels", channels));
            } else if (path.startsWith("podcasts/")) {
                Map<String, Object> p = find(podcasts, path.substring("podcasts/".length()));
                if (p == null) Http.send(ex, 404, "text/plain", "");
                else Http.json(ex, 200, Json.obj("podcast", summary(p, base), "episodes", episodes(p, base)));
            } else if (path.startsWith("modules/")) {
                List<Object> sources = new ArrayList<>();
                for (Map<String, Object> m : Dataset.maps(set.getOrDefault("modules", List.of()))) {
                    if (!path.equals("modules/" + Dataset.integer(m.get("id")))) continue;
                    List<Object> entries = new ArrayList<>();
                    for (Map<String, Object> p : podcasts) {
                        for (Map<String, Object> e : Dataset.maps(p.get("episodes"))) {
                            if (((List<Object>) m.get("episodes")).contains(e.get("id"))) {
                                entries.add(Json.obj("title", e.get("title"), "url", "abubus://podcast/audio/" + e.get("id"),
                                        "imageUrl", summary(p, base).get("imageUrl"), "duration", Dataset.integer(e.get("seconds")) * 1000L));
                            }
                        }
                    }
                    sources.add(Json.obj("type", m.get("type"), "entries", entries));
                }
                Http.json(ex, 200, Json.obj("sources", sources));
            } else if (path.equals("search")) {
                String word = Http.need(Http.query(ex).get("q"), "q").toLowerCase(Locale.ROOT);
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> p : podcasts) {
                    if (!word.isEmpty() && matches(p, word)) results.add(Json.obj("type", "podcast", "data", summary(p, base)));
                    for (Object e : episodes(p, base)) {
                        if (!word.isEmpty() && matches((Map<String, Object>) e, word)) results.add(Json.obj("type", "episode", "data", e));
                    }
                }
                Http.json(ex, 200, Json.obj("results", results, "pagination", Json.obj("total", results.size(), "nextOffset", -1)));
            } else if (path.equals("follows") || path.startsWith("follows/")) {
                String guid = signIn.guidOfCookies(ex.getRequestHeaders().getFirst("Cookie"));
                if (guid == null) {
                    Http.json(ex, 401, Json.obj("error", "no account"));
                    return;
                }
                synchronized (follows) {
                    LinkedHashSet<String> mine = follows.computeIfAbsent(guid, k -> new LinkedHashSet<>());
                    if (path.equals("follows")) {
                        Map<String, String> q = Http.query(ex);
                        List<String> ids = new ArrayList<>(mine);
                        java.util.Collections.reverse(ids);
                        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), count = Integer.parseInt(q.getOrDefault("count", "20"));
                        List<Object> page = new ArrayList<>();
                        for (String id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + count, ids.size()))) {
                            page.add(follow(find(podcasts, id), base, true, follows));
                        }
                        Http.json(ex, 200, Json.obj("follows", page));
                    } else {
                        Map<String, Object> p = find(podcasts, path.substring("follows/".length()));
                        if (p == null) {
                            Http.send(ex, 404, "text/plain", "");
                            return;
                        }
                        boolean followed = Boolean.TRUE.equals(((Map<String, Object>) Json.parse(Http.text(ex))).get("followed"));
                        mine.remove((String) p.get("id"));
                        if (followed) mine.add((String) p.get("id"));
                        Http.json(ex, 200, follow(p, base, followed, follows));
                    }
                }
            } else if (path.startsWith("audio/") && path.endsWith(".wav")) {
                String id = path.substring("audio/".length(), path.length() - 4);
                Map<String, Object> episode = null;
                for (Map<String, Object> p : podcasts) {
                    for (Map<String, Object> e : Dataset.maps(p.get("episodes"))) if (id.equals(e.get("id"))) episode = e;
                }
                if (episode == null) {
                    Http.send(ex, 404, "text/plain", "");
                    return;
                }
                byte[] wav = wav(Dataset.integer(episode.get("seconds")));
                ex.getResponseHeaders().set("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, wav.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(wav);
                }
            } else {
                Http.send(ex, 404, "text/plain", "");
            }
        }));
    }

    private static Map<String, Object> find(List<Map<String, Object>> podcasts, String id) {
        for (Map<String, Object> p : podcasts) if (id.equals(p.get("id"))) return p;
        return null;
    }

    /** A podcast's follow entry; count: the accounts that follow it. */
    private static Map<String, Object> follow(Map<String, Object> p, String base, boolean followed, Map<String, LinkedHashSet<String>> follows) {
        int count = 0;
        for (LinkedHashSet<String> ids : follows.values()) if (ids.contains(p.get("id"))) count++;
        Map<String, Object> entry = summary(p, base);
        entry.put("followed", followed);
        entry.put("count", count);
        return entry;
    }

    private static boolean matches(Map<String, Object> item, String word) {
        return String.valueOf(item.get("title")).toLowerCase(Locale.ROOT).contains(word)
                || String.valueOf(item.get("description")).toLowerCase(Locale.ROOT).contains(word);
    }

    private static Map<String, Object> summary(Map<String, Object> p, String base) {
        return Json.obj("id", p.get("id"), "title", p.get("title"), "description", p.get("description"),
                "imageUrl", base + BASE + "podcasts/" + p.get("id") + ".png");
    }

    private static List<Object> episodes(Map<String, Object> p, String base) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> e : Dataset.maps(p.get("episodes"))) {
            list.add(Json.obj("id", e.get("id"), "podcastId", p.get("id"), "title", e.get("title"),
                    "description", e.get("description"), "podcastTitle", p.get("title"),
                    "duration", Dataset.integer(e.get("seconds")) * 1000L, "audioUrl", base + BASE + "audio/" + e.get("id") + ".wav"));
        }
        return list;
    }

    /** A 440 Hz tone, 8-bit mono PCM at 8000 Hz, in a RIFF/WAVE container. */
    private static byte[] wav(int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }
}
