// Stand-in for the privacy consent server of the privacy SDK (privacy.ConsentManager: POST /v1/consentCheck and
// /v1/consentRecord with the JSON payload of ConsentManager.RequestPayload; DeviceCookieHelper: POST /device/cookies).
// Consent records are kept per account (the guid of the sign-in server's bearer token) or else per device (its
// device identifier). A subject that has not chosen yet is sent to the consent page (/consent/trap, its openUri); the
// choice made there is stored with a new GUC, and the page goes back to the app's doneUrl with guc and recheckTime.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConsentServer {
    /** Countries where the GDPR applies (EEA, the UK and Switzerland). */
    private static final List<String> GDPR = List.of(("AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IS IT LI LT LU LV MT NL NO PL "
            + "PT RO SE SI SK GB CH").split(" "));
    private static final Pattern A1 = Pattern.compile("A1=([^;]+)");

    private final SignInServer signIn;
    private final Map<String, Map<String, Object>> records = new HashMap<>();
    private final Map<String, String> gucs = new HashMap<>();

    private ConsentServer(SignInServer signIn) {
        this.signIn = signIn;
    }

    static void register(HttpServer server, SignInServer signIn) {
        ConsentServer c = new ConsentServer(signIn);
        for (String path : List.of("/v1/consentCheck", "/v1/consentRecord", "/consent/trap", "/device/cookies")) {
            server.createContext(path, Http.of(ex -> {
                synchronized (c) {
                    c.route(ex);
                }
            }));
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        long now = Instant.now().getEpochSecond();
        if (path.equals("/consent/trap")) {
            if ("POST".equals(ex.getRequestMethod())) choose(ex, Http.form(Http.text(ex)), now);
            else page(ex, Http.query(ex));
            return;
        }
        Map<?, ?> body = (Map<?, ?>) Json.parse(Http.text(ex));
        if (path.equals("/device/cookies")) {
            Http.need(ex.getRequestHeaders().getFirst("DPoP"), "DPoP header");
            // the device keeps the A1 cookie that it sent
            Matcher a1 = A1.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Http.json(ex, 200, Json.obj("access_token", Http.token(), "expires_in", 3600,
                    "a1Cookie", "A1=" + (a1.find() ? a1.group(1) : Http.token()) + "; Max-Age=31536000; Path=/; Domain=" + host));
            return;
        }
        String subject = subject(ex, body);
        Map<String, Object> record = records.computeIfAbsent(subject, s -> jurisdiction(body));
        String guc = gucs.get(subject);
        if (path.equals("/v1/consentCheck")) {
            Map<String, Object> answer = Json.obj("jurisdiction", record.get("jurisdictionType"),
                    "isGDPRJurisdiction", Boolean.parseBoolean((String) record.get("isGDPRJurisdiction")));
            if (guc != null) {
                answer.put("guc", guc);
                answer.put("recheckTime", now + 86400);
            } else {
                answer.put("openUri", Http.base(ex) + "/consent/trap?subject=" + Http.enc(subject)
                        + (body.get("doneUrl") == null ? "" : "&done=" + Http.enc((String) body.get("doneUrl"))));
                answer.put("openUriExpiryTime", now + 3600);
                answer.put("recheckTime", now);
            }
            Http.json(ex, 200, answer);
        } else {
            Http.json(ex, 200, Json.obj("data", Json.obj("consentRecord", record), "meta", Json.obj(
                    "cacheControl", Json.obj("recheckTime", now + 3600, "expiryTime", now + 86400), "triggerConsentCheck", guc == null)));
        }
    }

    /** The account of the bearer token, else the device: its Android id, else its first identifier. */
    private String subject(HttpExchange ex, Map<?, ?> body) {
        String guid = signIn.guidOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (guid != null) return "guid:" + guid;
        String device = null;
        for (Object o : (List<?>) Http.need(body.get("deviceIdentifiers"), "deviceIdentifiers")) {
            Map<?, ?> id = (Map<?, ?>) o;
            if (device == null || "andid".equals(id.get("type"))) device = "device:" + id.get("type") + ":" + id.get("id");
        }
        return Http.need(device, "a device identifier");
    }

    /** A new subject's record: the jurisdiction of the country of its locale (e.g. zh-TW), no choice yet. */
    private static Map<String, Object> jurisdiction(Map<?, ?> body) {
        String country = String.valueOf(body.get("deviceLocale")).replaceFirst(".*-", "").toUpperCase();
        boolean gdpr = GDPR.contains(country);
        return Json.obj("jurisdictionType", gdpr ? "GDPR" : country.equals("US") ? "US" : "NONE", "country", country,
                "isGDPRJurisdiction", String.valueOf(gdpr));
    }

    private void page(HttpExchange ex, Map<String, String> q) throws IOException {
        String subject = Http.need(q.get("subject"), "subject");
        if (!records.containsKey(subject)) throw new IllegalArgumentException("unknown subject");
        Http.html(ex, "<h1>Your privacy choices</h1><form method=\"post\" action=\"/consent/trap\">"
                + "<input type=\"hidden\" name=\"subject\" value=\"" + Http.esc(subject) + "\">"
                + "<input type=\"hidden\" name=\"done\" value=\"" + Http.esc(q.getOrDefault("done", "")) + "\">"
                + "<button name=\"sellPersonalInformation\" value=\"optedIn\">Allow</button> "
                + "<button name=\"sellPersonalInformation\" value=\"optedOut\">Do not sell or share my personal information</button></form>");
    }

    private void choose(HttpExchange ex, Map<String, String> f, long now) throws IOException {
        Map<String, Object> record = Http.need(records.get(f.get("subject")), "a known subject");
        String choice = f.get("sellPersonalInformation");
        if (!"optedIn".equals(choice) && !"optedOut".equals(choice)) throw new IllegalArgumentException("no choice");
        record.put("sellPersonalInformation", choice);
        String guc = gucs.computeIfAbsent(f.get("subject"), s -> Http.token());
        String done = f.getOrDefault("done", "");
        if (done.isEmpty()) Http.html(ex, "<p>Your choice is saved.</p>");
        else Http.redirect(ex, done + (done.contains("?") ? "&" : "?") + "guc=" + Http.enc(guc) + "&recheckTime=" + (now + 86400));
    }
}
