// Stand-in for the cloud favourites (preference) API of app/api/PreferenceApi.kt: the crumb (/api/common/v1/crumb) and
// /api/preference/v1/apps/bustaiwan/groups with its stop, route and bus groups and their items. Each signed-in test
// account (the sign-in server's T cookie, which the app sends with every request) has its groups kept in memory; HEAD
// on the groups tells whether the account holds a preference (the migration status), POST on them uploads the whole
// preference. Requests that change data carry a crumb that this server issued. Errors are {"error":{"code","message"}}:
// 401 without an account or crumb, 404 for an unknown group or item, 413 past the group limit.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PreferenceServer {
    private static final String GROUPS = "/api/preference/v1/apps/bustaiwan/groups";
    /** Groups of one kind that an account may hold; the app asks for at most 50 (limit=50). */
    static final int GROUP_LIMIT = 50;
    /** Kind: its list key in the answers, its items key, and the group's name field. */
    private static final Map<String, String[]> KINDS = Map.of(
            "stop", new String[] {"stopGroups", "stops", "name"},
            "route", new String[] {"routeGroups", "routes", "name"},
            "bus", new String[] {"busGroups", "buses", "title"});

    /** The groups of one account, per kind, in their order. */
    private static final class Account {
        final Map<String, List<Map<String, Object>>> groups = new HashMap<>();
        boolean hasPreference;
    }

    private final SignInServer signIn;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> crumbs = new HashSet<>();
    private int nextId = 1;

    private PreferenceServer(SignInServer signIn) {
        this.signIn = signIn;
    }

    static void register(HttpServer server, SignInServer signIn) {
        PreferenceServer p = new PreferenceServer(signIn);
        for (String path : List.of("/api/common/v1/crumb", GROUPS)) {
            server.createContext(path, Http.of(ex -> {
                synchronized (p) {
                    p.route(ex);
                }
            }));
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        Http.json(ex, code, Json.obj("error", Json.obj("code", String.valueOf(code), "message", message)));
    }

    private void route(HttpExchange ex) throws IOException {
        String guid = signIn.guidOfCookies(ex.getRequestHeaders().getFirst("Cookie"));
        if (guid == null) {
            error(ex, 401, "not signed in");
            return;
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/common/v1/crumb")) {
            String crumb = Http.token();
            crumbs.add(crumb);
            Http.json(ex, 200, Json.obj("crumb", crumb));
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD") && !crumbs.contains(Http.query(ex).get("crumb"))) {
            error(ex, 401, "invalid crumb");
            return;
        }
        Account account = accounts.computeIfAbsent(guid, g -> new Account());
        // groups[/{kind}[/{groupId}[/items[/{itemId}]]]]
        String[] parts = path.substring(GROUPS.length()).replaceAll("^/|/$", "").split("/");
        if (parts[0].isEmpty()) {
            switch (method) {
                case "HEAD" -> Http.send(ex, account.hasPreference ? 200 : 404, "application/json", "");
                case "POST" -> upload(ex, account, (Map<?, ?>) Json.parse(Http.text(ex)));
                default -> error(ex, 405, method);
            }
            return;
        }
        String kind = parts[0];
        String[] keys = KINDS.get(kind);
        if (keys == null) {
            error(ex, 404, "no kind " + kind);
            return;
        }
        List<Map<String, Object>> groups = account.groups.computeIfAbsent(kind, k -> new ArrayList<>());
        if (parts.length == 1) {
            switch (method) {
                case "GET" -> Http.json(ex, 200, Json.obj(keys[0], groups, "total", groups.size()));
                case "POST" -> {
                    Map<?, ?> item = (Map<?, ?>) Json.parse(Http.text(ex));
                    if (groups.size() >= GROUP_LIMIT) {
                        error(ex, 413, "at most " + GROUP_LIMIT + " groups");
                        return;
                    }
                    Map<String, Object> group = newGroup(keys, item.get(keys[2]) != null ? item.get(keys[2]) : item.get("name"));
                    groups.add(group);
                    account.hasPreference = true;
                    Http.json(ex, 200, Json.obj("id", group.get("id"), "name", group.get(keys[2])));
                }
                case "PUT" -> {
                    List<?> sent = (List<?>) ((Map<?, ?>) Json.parse(Http.text(ex))).get(keys[0]);
                    if (sent.size() > GROUP_LIMIT) {
                        error(ex, 413, "at most " + GROUP_LIMIT + " groups");
                        return;
                    }
                    groups.clear();
                    for (Object g : sent) groups.add(copyGroup(keys, (Map<?, ?>) g));
                    account.hasPreference = true;
                    Http.json(ex, 200, Json.obj(keys[0], groups, "total", groups.size()));
                }
                default -> error(ex, 405, method);
            }
            return;
        }
        Map<String, Object> group = groups.stream().filter(g -> same(g.get("id"), parts[1])).findFirst().orElse(null);
        if (group == null) {
            error(ex, 404, "no group " + parts[1]);
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) group.get(keys[1]);
        if (parts.length == 2) {
            switch (method) {
                case "GET" -> Http.json(ex, 200, group);
                case "PATCH" -> {
                    Map<?, ?> item = (Map<?, ?>) Json.parse(Http.text(ex));
                    group.put(keys[2], Http.need(item.get(keys[2]) != null ? item.get(keys[2]) : item.get("name"), "name"));
                    Http.json(ex, 200, Json.obj("id", group.get("id"), "name", group.get(keys[2])));
                }
                case "DELETE" -> {
                    groups.remove(group);
                    Http.send(ex, 204, "application/json", "");
                }
                default -> error(ex, 405, method);
            }
            return;
        }
        if (parts.length == 3) {
            switch (method) {
                case "POST" -> {
                    Map<String, Object> item = newItem(group, (Map<?, ?>) Json.parse(Http.text(ex)));
                    items.add(item);
                    count(keys, group);
                    Http.json(ex, 200, item);
                }
                case "PUT" -> {
                    Map<String, Object> sent = copyGroup(keys, (Map<?, ?>) Json.parse(Http.text(ex)));
                    items.clear();
                    for (Object i : (List<?>) sent.get(keys[1])) items.add(newItem(group, (Map<?, ?>) i));
                    count(keys, group);
                    Http.json(ex, 200, group);
                }
                default -> error(ex, 405, method);
            }
            return;
        }
        // a stop is named by its stopId, a route or bus by its item id
        String itemKey = kind.equals("stop") ? "stopId" : "id";
        Map<String, Object> item = items.stream().filter(i -> same(i.get(itemKey), parts[3])).findFirst().orElse(null);
        if (item == null) {
            error(ex, 404, "no item " + parts[3]);
            return;
        }
        switch (method) {
            case "PATCH" -> {
                ((Map<?, ?>) Json.parse(Http.text(ex))).forEach((k, v) -> {
                    if (!k.equals("id") && v != null) item.put((String) k, v);
                });
                Http.json(ex, 200, item);
            }
            case "DELETE" -> {
                items.remove(item);
                count(keys, group);
                Http.send(ex, 204, "application/json", "");
            }
            default -> error(ex, 405, method);
        }
    }

    /** The whole preference (stop, route and bus groups) replaces the account's; what was stored is answered. */
    private void upload(HttpExchange ex, Account account, Map<?, ?> preference) throws IOException {
        for (Map.Entry<String, String[]> kind : KINDS.entrySet()) {
            Map<?, ?> sent = (Map<?, ?>) preference.get(kind.getKey());
            List<?> groups = sent == null ? List.of() : (List<?>) sent.get(kind.getValue()[0]);
            if (groups != null && groups.size() > GROUP_LIMIT) {
                error(ex, 413, "at most " + GROUP_LIMIT + " " + kind.getKey() + " groups");
                return;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> kind : KINDS.entrySet()) {
            String[] keys = kind.getValue();
            Map<?, ?> sent = (Map<?, ?>) preference.get(kind.getKey());
            List<Map<String, Object>> groups = new ArrayList<>();
            if (sent != null && sent.get(keys[0]) != null) {
                for (Object g : (List<?>) sent.get(keys[0])) groups.add(copyGroup(keys, (Map<?, ?>) g));
            }
            account.groups.put(kind.getKey(), groups);
            answer.put(kind.getKey(), Json.obj(keys[0], groups, "total", groups.size()));
        }
        account.hasPreference = true;
        Http.json(ex, 200, answer);
    }

    private Map<String, Object> newGroup(String[] keys, Object name) {
        Map<String, Object> group = Json.obj("id", nextId++, keys[2], Http.need(name, "name"), keys[1], new ArrayList<>());
        count(keys, group);
        return group;
    }

    /** A new group with the sent one's name and items, each item with an id of this server. */
    private Map<String, Object> copyGroup(String[] keys, Map<?, ?> sent) {
        Map<String, Object> group = newGroup(keys, sent.get(keys[2]) != null ? sent.get(keys[2]) : sent.get("name"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) group.get(keys[1]);
        Object sentItems = sent.get(keys[1]);
        if (sentItems != null) for (Object i : (List<?>) sentItems) items.add(newItem(group, (Map<?, ?>) i));
        count(keys, group);
        return group;
    }

    private Map<String, Object> newItem(Map<String, Object> group, Map<?, ?> sent) {
        Map<String, Object> item = new LinkedHashMap<>();
        sent.forEach((k, v) -> item.put((String) k, v));
        // an item sent back with its id (a group put in a new order) keeps it
        item.put("id", sent.get("id") instanceof Number n ? n.intValue() : nextId++);
        if (item.containsKey("routeKey")) item.put("groupId", group.get("id"));
        return item;
    }

    /** A stored number (ids are ints, sent numbers doubles) and a path segment that name the same id. */
    private static boolean same(Object number, String segment) {
        try {
            return number instanceof Number n && n.doubleValue() == Double.parseDouble(segment);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Bus groups tell how many buses they hold. */
    private static void count(String[] keys, Map<String, Object> group) {
        if (keys[1].equals("buses")) {
            int n = ((List<?>) group.get("buses")).size();
            group.put("busCount", n);
            group.put("totalBuses", n);
        }
    }
}
