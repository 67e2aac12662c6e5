/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): the in-memory state,
 * seeded from the data file, with the option lists, users, access tokens (HS256 JWTs signed with
 * a secret made at start) and counters that every resource family shares.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Store {
    String base = "";
    final Map<String, Object> data;
    final Map<String, Map<String, Object>> ads = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> images = new LinkedHashMap<>();
    final Map<String, Map<String, Long>> favourites = new HashMap<>();
    final Map<String, Set<String>> hidden = new HashMap<>();
    final Map<String, Map<String, Object>> agents = new LinkedHashMap<>();
    final List<Map<String, Object>> devices = new ArrayList<>(), leads = new ArrayList<>(),
            conversations = new ArrayList<>(), reports = new ArrayList<>(), feedback = new ArrayList<>();
    final Map<String, Long> counters = new HashMap<>();
    final Map<String, Map<String, Object>> refreshTokens = new HashMap<>(), sslTokens = new HashMap<>();
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    private Store(Map<String, Object> data) {
        this.data = data;
        random.nextBytes(secret);
    }

    static Store load(String path) {
        try {
            Map<String, Object> data = Json.map(Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
            Store s = new Store(data);
            for (Object o : list(data.get("images"))) {
                Map<String, Object> img = Json.map(o);
                s.images.put(Json.str(img.get("id")), img);
            }
            for (Object o : list(data.get("ads"))) {
                Map<String, Object> ad = Json.map(o);
                AdApi.normalize(s, ad);
                s.ads.put(Json.str(ad.get("id")), ad);
            }
            Map<String, Object> favs = Json.map(data.get("favourites"));
            if (favs != null) for (String user : favs.keySet())
                for (Object ad : list(favs.get(user))) s.favourites(user).put(Json.str(ad), System.currentTimeMillis());
            for (Object o : list(data.get("agents"))) {
                Map<String, Object> agent = Json.map(Json.copy(o));
                s.agents.put(Json.str(agent.get("id")), agent);
            }
            for (String key : new String[]{"ads", "images", "agents", "users"})
                for (Object o : list(data.get(key))) s.nextId = Math.max(s.nextId, Json.num(Json.map(o).get("id")).longValue() + 1);
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stand-in server: can't read " + path, e);
        }
    }

    static List<Object> list(Object o) {
        List<Object> l = Json.list(o);
        return l == null ? new ArrayList<>() : l;
    }

    long newId() {
        return nextId++;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long ms(Object iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(Json.str(iso)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static String day(long ms) {
        return iso(ms).substring(0, 10);
    }

    // ---- option lists

    List<Object> options(String key) {
        return list(Json.map(data.get("options")).get(key));
    }

    /** The option of a list by its id or code (compared as text), or null. */
    Map<String, Object> option(String key, Object id) {
        String want = Json.str(id);
        for (Object o : options(key)) {
            Map<String, Object> m = Json.map(o);
            if (want.equals(Json.str(m.get("id"))) || (m.containsKey("code") && want.equals(Json.str(m.get("code"))))) return m;
        }
        return null;
    }

    /** The option as an ad's reference object: only its id/code and labels. */
    static Map<String, Object> ref(Map<String, Object> option) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"id", "code", "name", "fi", "en"}) if (option.containsKey(k)) r.put(k, option.get(k));
        return r;
    }

    // ---- users

    List<Object> users() {
        return list(data.get("users"));
    }

    Map<String, Object> user(Object id) {
        for (Object o : users()) if (Json.str(Json.map(o).get("id")).equals(Json.str(id))) return Json.map(o);
        return null;
    }

    Map<String, Object> userByUuid(String uuid) {
        for (Object o : users()) if (uuid.equals(Json.map(o).get("uuid"))) return Json.map(o);
        return null;
    }

    Map<String, Object> userByLogin(String login) {
        for (Object o : users()) {
            Map<String, Object> u = Json.map(o);
            if (login.equalsIgnoreCase(Json.str(u.get("email"))) || login.equalsIgnoreCase(Json.str(u.get("username")))) return u;
        }
        return null;
    }

    static boolean isDealer(Map<String, Object> user) {
        return "dealer".equalsIgnoreCase(Json.str(user.get("userType")));
    }

    /** A user as the API shows it: no password; the site blocks, people and permissions on request. */
    Map<String, Object> publicUser(Map<String, Object> u, Set<String> sites, boolean people, boolean permissions) {
        Map<String, Object> out = Json.map(Json.copy(u));
        out.remove("password");
        if (!people) out.remove("people");
        for (String site : new String[]{"Galmetra", "Garvolix"}) {
            if (!sites.contains(site)) out.remove(site);
            else if (!permissions && out.get(site) != null) Json.map(out.get(site)).remove("permissions");
        }
        if (out.get("Galmetra") != null) {
            long open = conversations.stream().filter(c -> Json.str(u.get("id")).equals(Json.str(c.get("toUserId"))) && Boolean.TRUE.equals(c.get("unread"))).count();
            Json.map(out.get("Galmetra")).put("unansweredQuestionCount", open);
        }
        return out;
    }

    // ---- tokens

    private String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return b64(b);
    }

    long tokenLifetime() {
        Double s = Json.num(data.get("tokenLifetimeSeconds"));
        return s == null ? 3600 : s.longValue();
    }

    /** The token answer of a grant: a JWT access token, and for a user also a refresh token. */
    Map<String, Object> issueTokens(Map<String, Object> user, String clientId) {
        long now = now();
        Map<String, Object> claims = Json.obj("sub", user == null ? "guest" : Json.str(user.get("id")), "client_id", clientId,
                "scope", user == null ? "read" : "read write-user", "iat", now / 1000, "exp", now / 1000 + tokenLifetime(), "jti", randomToken());
        if (user != null) claims.put("uuid", user.get("uuid"));
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> answer = Json.obj("access_token", unsigned + "." + sign(unsigned), "token_type", "bearer",
                "expires_in", tokenLifetime(), "scope", claims.get("scope"));
        if (user != null) {
            String refresh = randomToken();
            refreshTokens.put(refresh, Json.obj("userId", Json.str(user.get("id")), "clientId", clientId, "exp", now + 30L * 86400000));
            answer.put("refresh_token", refresh);
        }
        return answer;
    }

    /**
     * The claims of the request's access token (header X-Access-Token, or Authorization: Bearer).
     * No token: null, or a 401 when required. An unknown, forged or expired token is always a 401
     * with {"error":"invalid_token"}.
     */
    Map<String, Object> claims(ApiServer.Req r, boolean required) {
        String token = r.headers.getFirst("X-Access-Token");
        String auth = r.headers.getFirst("Authorization");
        if ((token == null || token.trim().isEmpty()) && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        if (token == null || token.trim().isEmpty() || token.equals("null")) {
            if (required) throw ApiServer.ApiError.of(401, "invalid_token", "An access token is required");
            return null;
        }
        String[] parts = token.trim().split("\\.");
        Map<String, Object> claims = null;
        if (parts.length == 3 && sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            claims = Json.map(Json.tryParse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
        }
        if (claims == null) throw ApiServer.ApiError.of(401, "invalid_token", "The access token is unknown");
        if (Json.num(claims.get("exp")) * 1000 < now()) throw ApiServer.ApiError.of(401, "invalid_token", "The access token expired");
        return claims;
    }

    /** The signed-in user of the request, or null (no token, or a guest token). */
    Map<String, Object> optionalUser(ApiServer.Req r) {
        Map<String, Object> c = claims(r, false);
        return c == null || "guest".equals(c.get("sub")) ? null : user(c.get("sub"));
    }

    /** The signed-in user of the request: a guest gets 403, a bad token 401. */
    Map<String, Object> requireUser(ApiServer.Req r) {
        Map<String, Object> c = claims(r, true);
        Map<String, Object> u = "guest".equals(c.get("sub")) ? null : user(c.get("sub"));
        if (u == null) throw new ApiServer.ApiError(403, Json.obj("status", "403", "error", "Toiminto vaatii kirjautumisen",
                "error_description", "Toiminto vaatii kirjautumisen"));
        return u;
    }

    // ---- per-user sets and counters

    Map<String, Long> favourites(String userId) {
        return favourites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    Set<String> hidden(String userId) {
        return hidden.computeIfAbsent(userId, k -> new HashSet<>());
    }

    /** Counts one hit of an event (for an id) at a time; returns the new total. */
    long count(String event, String id, long time) {
        counters.merge(event + "|" + id + "|" + day(time), 1L, Long::sum);
        return counters.merge(event + "|" + id, 1L, Long::sum);
    }

    long counter(String event, String id) {
        return counters.getOrDefault(event + "|" + id, 0L);
    }

    long counter(String event, String id, String day) {
        return counters.getOrDefault(event + "|" + id + "|" + day, 0L);
    }

    /** The standard error answer with field messages, as the app's forms read it. */
    static ApiServer.ApiError invalid(Map<String, Object> fieldMessages) {
        return new ApiServer.ApiError(422, fieldMessages);
    }
}
