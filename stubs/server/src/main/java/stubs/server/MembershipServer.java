// Stand-in for the membership (loyalty) API that app.api2.CrumbApi calls: the plant-a-tree programme. Its trees are the
// "membership" entry of dataset.json, one check-in challenge each. A request's account is the sign-in stand-in's test
// account whose T cookie it carries (SignInServer.userOf); each account's terms agreement, crumb and check-ins are kept
// in memory. An account checks in once a day (in the data set's time zone): the check-in waters one tree, which is
// planted once it has been watered on as many days as the tree needs. Errors are {"error":{"code","message"}}: 401
// signed out, 403 an account that the data set's "forbidden" list refuses, 412 terms not accepted, 404 no such tree.
// The terms link that GET tos answers is a page of this server whose form records the agreement.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MembershipServer {
    private static final String API = "/api/membership/v2/";

    private final SignInServer signIn;
    private final ZoneId zone;
    private final int plantedBefore;
    private final List<?> forbidden;
    private final List<Map<?, ?>> trees = new ArrayList<>();
    private final Set<String> agreed = new HashSet<>();
    private final Map<String, String> crumbs = new HashMap<>();
    private final Map<String, String> termsLinks = new HashMap<>();
    /** Per account: the days on which each tree was watered, by tree id. */
    private final Map<String, Map<String, List<LocalDate>>> waterings = new HashMap<>();

    private MembershipServer(SignInServer signIn) {
        this.signIn = signIn;
        Map<?, ?> data = (Map<?, ?>) Json.parse(Http.resource("/dataset.json"));
        Map<?, ?> membership = (Map<?, ?>) data.get("membership");
        zone = ZoneId.of((String) data.get("timezone"));
        plantedBefore = ((Number) membership.get("plantedBefore")).intValue();
        forbidden = (List<?>) membership.get("forbidden");
        for (Object tree : (List<?>) membership.get("trees")) trees.add((Map<?, ?>) tree);
    }

    static void register(HttpServer server, SignInServer signIn) {
        MembershipServer m = new MembershipServer(signIn);
        server.createContext(API, Http.of(ex -> {
            synchronized (m) {
                m.route(ex);
            }
        }));
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(API.length());
        Map<String, String> q = Http.query(ex);
        if (path.equals("badge/systemTotal")) {
            Http.json(ex, 200, Json.obj("systemTotal", systemTotal()));
            return;
        }
        if (path.equals("tos/page") || path.equals("tos/agree")) {
            termsPage(ex, path.equals("tos/agree"));
            return;
        }
        String user = signIn.userOf(ex.getRequestHeaders().getFirst("Cookie"));
        if (user == null) {
            error(ex, 401, "sign in required");
        } else if (forbidden.contains(user)) {
            error(ex, 403, "this account can't join the programme");
        } else if (path.equals("tos")) {
            String link = termsLinks.entrySet().stream().filter(e -> e.getValue().equals(user)).map(Map.Entry::getKey)
                    .findFirst().orElseGet(Http::token);
            termsLinks.put(link, user);
            Http.json(ex, 200, agreed.contains(user) ? Json.obj("isAgreed", true)
                    : Json.obj("isAgreed", false, "url", Http.base(ex) + API + "tos/page?t=" + link));
        } else if (!agreed.contains(user)) {
            error(ex, 412, "terms not accepted");
        } else if (path.equals("crumb")) {
            Http.json(ex, 200, Json.obj("crumb", crumbs.computeIfAbsent(user, u -> Http.token())));
        } else if (path.equals("challengeSet/checkin_bus")) {
            Http.json(ex, 200, Json.obj("challenges", challenges(user, List.of(q.getOrDefault("challengeTags", "").split(",")),
                    "true".equals(q.get("includeProgress")), "true".equals(q.get("badgeDetail")))));
        } else if (path.equals("actions/checkin_bus") || path.equals("actions/checkin_bus/dryrun")) {
            checkIn(ex, user, path.endsWith("dryrun"));
        } else {
            Http.send(ex, 404, "text/plain", "");
        }
    }

    private List<Object> challenges(String user, List<String> tags, boolean progress, boolean badgeDetail) {
        List<Object> list = new ArrayList<>();
        for (Map<?, ?> tree : trees) {
            if (!tags.contains(tree.get("tag"))) continue;
            Map<String, Object> badge = Json.obj("id", tree.get("badgeId"));
            if (badgeDetail) {
                badge.putAll(Json.obj("name", tree.get("name"), "longDescription", tree.get("description"),
                        "shortDescription1", tree.get("short1"), "shortDescription2", tree.get("short2"),
                        "icons", List.of(), "greetings", tree.get("greetings")));
            }
            Map<String, Object> c = Json.obj("defaultChallengeLevelId", tree.get("id"), "name", tree.get("name"),
                    "tag", tree.get("tag"), "state", "ONGOING", "degree", tree.get("degree"), "maxExecutionTimes", tree.get("days"),
                    "challengeLevels", List.of(Json.obj("degree", tree.get("degree"), "rewardBadges", List.of(badge))));
            if (progress) c.put("currentExecutionTimes", days(user, (String) tree.get("id")).size());
            list.add(c);
        }
        return list;
    }

    /**
     * The check-in action on one tree (actionId: its challenge level id). It waters the tree unless the account has
     * checked in today or the tree is planted already; the dry run tells the same without doing it.
     * progressUpdatedChallengeCount: trees the call watered (would water); completedChallengeCount: trees whose
     * check-in of today is done after the call (as things stand, for the dry run).
     */
    private void checkIn(HttpExchange ex, String user, boolean dryRun) throws IOException {
        Map<?, ?> payload = (Map<?, ?>) Json.parse(Http.text(ex));
        String id = (String) Http.need(payload.get("actionId"), "actionId");
        Map<?, ?> tree = trees.stream().filter(t -> id.equals(t.get("id"))).findFirst().orElse(null);
        if (tree == null) {
            error(ex, 404, "no such challenge: " + id);
            return;
        }
        if (!dryRun && (crumbs.get(user) == null || !crumbs.get(user).equals(payload.get("crumb")))) {
            error(ex, 400, "invalid crumb");
            return;
        }
        LocalDate today = LocalDate.now(zone);
        boolean doneToday = waterings.getOrDefault(user, Map.of()).values().stream().anyMatch(d -> d.contains(today));
        List<LocalDate> days = days(user, id);
        boolean waters = !doneToday && days.size() < ((Number) tree.get("days")).intValue();
        if (waters && !dryRun) days.add(today);
        Http.json(ex, 200, Json.obj("progressUpdatedChallengeCount", waters ? 1 : 0,
                "completedChallengeCount", doneToday || waters && !dryRun ? 1 : 0));
    }

    private List<LocalDate> days(String user, String treeId) {
        return waterings.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(treeId, t -> new ArrayList<>());
    }

    /** The trees planted before this run and those that the accounts have planted since. */
    private int systemTotal() {
        int total = plantedBefore;
        for (Map<String, List<LocalDate>> account : waterings.values()) {
            for (Map<?, ?> tree : trees) {
                if (account.getOrDefault((String) tree.get("id"), List.of()).size() >= ((Number) tree.get("days")).intValue()) total++;
            }
        }
        return total;
    }

    /** The terms page of a tos link, and its form sent: the account agrees. */
    private void termsPage(HttpExchange ex, boolean agree) throws IOException {
        String link = agree ? Http.form(Http.text(ex)).get("t") : Http.query(ex).get("t");
        String user = termsLinks.get(Http.need(link, "t"));
        if (user == null) {
            Http.send(ex, 404, "text/plain", "no such terms link");
        } else if (agree) {
            agreed.add(user);
            Http.html(ex, "<h1>Welcome to the programme</h1><p>Go back to the app to plant your first tree.</p>");
        } else {
            Http.html(ex, "<h1>Plant a tree by riding: terms</h1><p>Check in once a day when you ride; each check-in waters "
                    + "your tree. Your check-ins are kept with your account.</p><form method=\"post\" action=\"" + API + "tos/agree\">"
                    + "<input type=\"hidden\" name=\"t\" value=\"" + Http.esc(link) + "\"><button type=\"submit\">I agree</button></form>");
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        Http.json(ex, code, Json.obj("error", Json.obj("code", code, "message", message)));
    }
}
