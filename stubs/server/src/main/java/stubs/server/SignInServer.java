// Stand-in for the sign-in server of the phoenix SDK (com.quatador.mobile.platform.phoenix.core: AuthSession's
// authorize, token and revoke endpoints as AppAuth and AuthHelper call them, LegalLinksTask, NavGroupsTask and the
// user profile) and for the login API that privacy.PrivacyManager calls (device_session, legal links). Accounts are
// local test accounts: the authorize page signs in whatever user name is typed, creating the account on first use.
// Codes, refresh tokens, access tokens and device secrets are issued at random and remembered; id tokens are JWTs
// signed (HS256) with a key of this run, so the ones sent back can be checked.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SignInServer {
    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String DEVICE_SECRET = "urn:x-oath:params:oauth:token-type:device_secret";
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private record Account(String guid, String alias) {}

    private record Grant(Account account, String clientId, String redirectUri, String nonce, String challenge, String method) {}

    private record Session(Account account, String clientId, String deviceSecret) {}

    private final byte[] key = new byte[32];
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Set<String> deviceSecrets = new HashSet<>();
    /** The T cookies given out, with their account: the app sends them with its requests to the other servers. */
    private final Map<String, Account> tCookies = new HashMap<>();

    private SignInServer() {
        new SecureRandom().nextBytes(key);
    }

    static SignInServer register(HttpServer server) {
        SignInServer s = new SignInServer();
        for (String path : List.of("/oauth2/", "/api/v1/legal/links", "/account/nav/groups", "/api/v1/users/me/profile")) {
            server.createContext(path, Http.of(ex -> {
                synchronized (s) {
                    s.route(ex);
                }
            }));
        }
        return s;
    }

    /** The guid of the account that an "Authorization: Bearer <access token>" header names; null if none. */
    synchronized String guidOf(String authorization) {
        Account a = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        return a == null ? null : a.guid;
    }

    /** The user name of the account whose T cookie a Cookie header carries; null if none. */
    synchronized String userOf(String cookieHeader) {
        Account a = accountOfCookies(cookieHeader);
        return a == null ? null : a.alias;
    }

    /** The guid of the account whose T cookie a Cookie header holds; null if none. */
    synchronized String guidOfCookies(String cookie) {
        Account a = accountOfCookies(cookie);
        return a == null ? null : a.guid;
    }

    /** A cookie's value may be quoted (RFC 2965: what java.net.HttpCookie writes for a cookie with a Max-Age). */
    private Account accountOfCookies(String cookie) {
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("(?:^|;\\s*)T=\"?([^;\"]+)").matcher(cookie == null ? "" : cookie);
        return t.find() ? tCookies.get(t.group(1)) : null;
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        switch (path) {
            case "/oauth2/authorize" -> {
                if (post) signIn(ex, Http.form(Http.text(ex)));
                else authorizePage(ex, Http.query(ex));
            }
            case "/oauth2/get_token" -> token(ex, Http.form(Http.text(ex)));
            case "/oauth2/revoke" -> {
                refreshTokens.remove(Http.form(Http.text(ex)).get("token"));
                Http.json(ex, 200, Json.obj());
            }
            case "/oauth2/device_session" -> {
                Map<?, ?> device = (Map<?, ?>) Json.parse(Http.text(ex));
                Http.need(device.get("device_verifier"), "device_verifier");
                Http.json(ex, 200, Json.obj("device_session_id", Http.token(), "expires_in", 3600));
            }
            case "/api/v1/legal/links" -> legalLinks(ex, Http.query(ex));
            case "/account/nav/groups", "/api/v1/users/me/profile" -> {
                Account a = accessTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
                if (a == null) Http.json(ex, 401, Json.obj("error", "invalid_token"));
                else if (path.equals("/account/nav/groups")) Http.json(ex, 200, Json.obj("groups", List.of(Json.obj("title", a.alias,
                        "items", List.of(Json.obj("title", "Personal info", "desc", a.alias, "href", Http.base(ex) + "/account/personalinfo",
                                "authLevel", "", "openInBrowser", false))))));
                else Http.json(ex, 200, Json.obj("guid", a.guid, "nickname", a.alias, "fullName", a.alias, "firstName", a.alias,
                        "lastName", "", "email", "", "imageUri", "", "verifiedEmails", List.of(), "verifiedPhoneNumbers", List.of()));
            }
            default -> Http.send(ex, 404, "text/plain", "");
        }
    }

    /** The sign-in form: the authorization request's parameters ride along as hidden fields. */
    private void authorizePage(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"code".equals(q.get("response_type"))) throw new IllegalArgumentException("response_type must be code");
        Http.need(q.get("client_id"), "client_id");
        Http.need(q.get("redirect_uri"), "redirect_uri");
        StringBuilder b = new StringBuilder("<h1>Sign in</h1><form method=\"post\" action=\"/oauth2/authorize\">");
        q.forEach((k, v) -> b.append("<input type=\"hidden\" name=\"").append(Http.esc(k)).append("\" value=\"").append(Http.esc(v)).append("\">"));
        b.append("<label>User name <input name=\"username\" value=\"").append(Http.esc(q.getOrDefault("login_hint", "tester")))
                .append("\"></label> <button type=\"submit\">Sign in</button></form>");
        Http.html(ex, b.toString());
    }

    /** The form sent: a code for the account, back to the app's redirect URI with the request's state. */
    private void signIn(HttpExchange ex, Map<String, String> f) throws IOException {
        String name = Http.need(f.get("username"), "username").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("empty user name");
        Account a = accounts.computeIfAbsent(name, n -> new Account(HexFormat.of().withUpperCase().formatHex(Base64.getUrlDecoder().decode(Http.token()), 0, 13), n));
        String code = Http.token();
        String redirect = Http.need(f.get("redirect_uri"), "redirect_uri");
        codes.put(code, new Grant(a, Http.need(f.get("client_id"), "client_id"), redirect, f.get("nonce"), f.get("code_challenge"), f.get("code_challenge_method")));
        Http.redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + Http.enc(code)
                + (f.get("state") == null ? "" : "&state=" + Http.enc(f.get("state"))));
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            Grant g = codes.remove(f.get("code"));
            if (g == null || !g.redirectUri.equals(f.get("redirect_uri")) || !g.clientId.equals(f.get("client_id"))
                    || g.challenge != null && !g.challenge.equals(challenge(g.method, f.getOrDefault("code_verifier", "")))) {
                error(ex, "invalid_grant");
                return;
            }
            // a device that already holds a device secret keeps it
            String secret = deviceSecrets.contains(f.get("device_secret")) ? f.get("device_secret") : Http.token();
            Http.json(ex, 200, tokens(ex, g.account, g.clientId, secret, null, g.nonce));
        } else if (grant.equals("refresh_token")) {
            Session s = refreshTokens.get(f.get("refresh_token"));
            if (s == null || !s.deviceSecret.equals(f.get("device_secret"))) error(ex, "invalid_grant");
            else Http.json(ex, 200, tokens(ex, s.account, s.clientId, s.deviceSecret, f.get("refresh_token"), null));
        } else if (grant.equals(TOKEN_EXCHANGE)) {
            String subjectType = f.getOrDefault("subject_token_type", ""), subject = f.getOrDefault("subject_token", "");
            Session s = subjectType.endsWith(":refresh_token") ? refreshTokens.get(subject) : null;
            Account a = s != null ? s.account : subjectType.endsWith(":id_token") ? verify(subject)
                    : subjectType.endsWith(":asdk_token") ? accessTokens.get(subject) : null;
            boolean byDevice = DEVICE_SECRET.equals(f.get("actor_token_type"));
            if (a == null) error(ex, "invalid_grant");
            else if (byDevice && !deviceSecrets.contains(f.get("actor_token"))) error(ex, "INVALID_DEVICE_SECRET");
            else Http.json(ex, 200, tokens(ex, a, f.get("client_id"), byDevice ? f.get("actor_token") : Http.token(), s == null ? null : subject, null));
        } else {
            error(ex, "unsupported_grant_type");
        }
    }

    /**
     * A new access token (and refresh token unless one is kept), remembered for the account, with the id token,
     * device secret, cookies and crumb that the SDK's response handlers read.
     */
    private Map<String, Object> tokens(HttpExchange ex, Account a, String clientId, String deviceSecret, String refreshToken, String nonce) {
        String access = Http.token(), refresh = refreshToken != null ? refreshToken : Http.token();
        accessTokens.put(access, a);
        refreshTokens.put(refresh, new Session(a, clientId, deviceSecret));
        deviceSecrets.add(deviceSecret);
        long now = Instant.now().getEpochSecond();
        Map<String, Object> claims = Json.obj("iss", "https://" + ex.getRequestHeaders().getFirst("Host"), "sub", a.guid, "aud", clientId,
                "iat", now, "exp", now + 3600, "alias", a.alias, "name", a.alias, "given_name", a.alias, "nickname", a.alias);
        if (nonce != null) claims.put("nonce", nonce);
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String t = "z=" + Http.token();
        tCookies.put(t, a);
        return Json.obj("token_type", "Bearer", "access_token", access, "expires_in", 3600, "refresh_token", refresh,
                "id_token", sign(claims), "device_secret", deviceSecret, "tcrumb", Http.token(),
                "cookies", List.of(Json.obj("name", "Y", "value", "v=1&n=" + Http.token() + "; Domain=" + host + "; Path=/; Max-Age=86400"),
                        Json.obj("name", "T", "value", t + "; Domain=" + host + "; Path=/; Max-Age=86400")));
    }

    private String sign(Map<String, Object> claims) {
        String unsigned = B64.encodeToString(Json.write(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + B64.encodeToString(hmac(unsigned));
    }

    /** The account of an id token that this server signed; null for any other. */
    private Account verify(String jwt) {
        int dot = jwt.lastIndexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(B64.encodeToString(hmac(jwt.substring(0, dot))).getBytes(), jwt.substring(dot + 1).getBytes())) return null;
        Object sub = ((Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(jwt.substring(jwt.indexOf('.') + 1, dot)), StandardCharsets.UTF_8))).get("sub");
        return accounts.values().stream().filter(a -> a.guid.equals(sub)).findFirst().orElse(null);
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PKCE (RFC 7636): the challenge that a code verifier answers. */
    private static String challenge(String method, String verifier) {
        try {
            return "S256".equals(method) ? B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The terms and privacy links, for the request's locale (locale=zh-TW from privacy, language=zh-Hant-TW from phoenix). */
    private void legalLinks(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] tag = q.getOrDefault("locale", q.getOrDefault("language", "en-US")).split("-");
        String lang = tag[0].toLowerCase(), intl = tag[tag.length - 1].toLowerCase();
        String site = "https://legal.provider.example/" + intl + "/" + lang;
        Http.json(ex, 200, Json.obj("response", Json.obj("links", Json.obj("utos", site + "/terms/otos/index.html",
                "privacy", site + "/privacy/index.html",
                "privacyDashboard", Json.obj("link", "https://" + intl + ".mydashboard.portal.example/", "description", "Privacy dashboard")))));
    }

    private static void error(HttpExchange ex, String code) throws IOException {
        Http.json(ex, 400, Json.obj("error", code));
    }
}
