/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): tokens (password,
 * refresh and client grants), the user and its settings, favourites, hidden ads, favourite dealers,
 * saved searches (agents) and device registrations.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserApi {
    private static final String REST = "rest/boat/";
    private static final List<String> PROFILE = Arrays.asList("firstname", "lastname", "phone", "mobile", "address", "city",
            "zip", "allowMarketing", "contactTime", "gender");

    private UserApi() {
    }

    static void routes(ApiServer s, Store st) {
        s.route("POST", "oauth/token", r -> token(st, r));
        s.route("GET", "rest/internal/user", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> u = !r.q("uuid").isEmpty() ? st.userByUuid(r.q("uuid"))
                    : !r.q("email").isEmpty() ? st.userByLogin(r.q("email")) : me;
            if (u == null) throw new ApiServer.ApiError(404, Json.obj("status", "404", "error", "Käyttäjää ei löytynyt"));
            if (u != me) throw new ApiServer.ApiError(403, Json.obj("status", "403", "error", "Ei oikeutta"));
            return st.publicUser(u, new HashSet<>(Arrays.asList(r.q("sites").split(","))),
                    "true".equals(r.q("includePeople")), "true".equals(r.q("includePermissions")));
        });
        s.route("PUT", REST + "user/(\\d+)", r -> settings(st, r, st.user(r.group(1))));
        s.route("PUT", REST + "user-settings/([\\w-]+)", r -> settings(st, r, st.userByUuid(r.group(1))));

        s.route("PUT", REST + "favorite/(\\d+)", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            String adId = r.group(1);
            String formId = r.form().getOrDefault("ad_id", adId);
            if (!formId.equals(adId)) throw error(422, "ad_id ei vastaa osoitetta");
            AdApi.publicAd(st, adId);
            st.favourites(me).putIfAbsent(adId, Store.now());
            return Json.obj("success", true, "id", adId);
        });
        ApiServer.Handler unfavourite = r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            String adId = r.groups.length > 1 ? r.group(1) : r.q("ad_id");
            if (st.favourites(me).remove(adId) == null) throw error(422, "Ilmoitus ei ole suosikeissa");
            return Json.obj("success", true);
        };
        s.route("DELETE", REST + "favorite", unfavourite);
        s.route("DELETE", REST + "favorite/(\\d+)", unfavourite);
        s.route("DELETE", REST + "favorites", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            List<String> group = statusGroup(r.q("status"));
            int removed = 0;
            for (String adId : new ArrayList<>(st.favourites(me).keySet())) {
                Map<String, Object> ad = st.ads.get(adId);
                String status = ad == null ? "removed" : Json.str(ad.get("status"));
                if (group == null || group.contains(status)) {
                    st.favourites(me).remove(adId);
                    removed++;
                }
            }
            return Json.obj("success", "true", "removed", removed);
        });

        s.route("GET", REST + "hidden-ad/(\\d+)", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            AdApi.publicAd(st, r.group(1));
            st.hidden(me).add(r.group(1));
            return Json.obj("success", "true");
        });
        s.route("DELETE", REST + "hidden-ad/(\\d+)", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            if (!st.hidden(me).remove(r.group(1))) throw error(422, "Ilmoitusta ei ole piilotettu");
            return Json.obj("success", "true");
        });

        s.route("GET", REST + "favorite-dealers", r -> dealers(st, r));

        s.route("GET", REST + "search-agents", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : st.agents.values()) if (me.equals(Json.str(a.get("userId")))) out.add(agentSummary(st, a));
            return out;
        });
        s.route("POST", REST + "search-agents", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> a = Json.obj("id", st.newId(), "userId", me.get("id"), "name", "", "isActive", true,
                    "emailFrequency", "daily", "sortBy", "lastModified", "sortOrder", "desc", "criteria", new LinkedHashMap<>());
            updateAgent(a, r.json(), true);
            st.agents.put(Json.str(a.get("id")), a);
            return agentSummary(st, a);
        });
        s.route("GET", REST + "search-agent/(\\d+)", r -> agentDetail(st, ownAgent(st, r)));
        s.route("PUT", REST + "search-agent/(\\d+)", r -> {
            Map<String, Object> a = ownAgent(st, r);
            updateAgent(a, r.json(), false);
            return agentSummary(st, a);
        });
        s.route("DELETE", REST + "search-agent/(\\d+)", r -> {
            st.agents.remove(Json.str(ownAgent(st, r).get("id")));
            return Json.obj("success", "true");
        });

        s.route("POST", REST + "device", r -> device(st, r));
    }

    static ApiServer.ApiError error(int code, String message) {
        return new ApiServer.ApiError(code, Json.obj("status", String.valueOf(code), "error", message));
    }

    /** "sold" means every closed ad (sold, expired, removed); "" means all. */
    static List<String> statusGroup(String status) {
        if (status.isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (String s : status.split(",")) {
            out.add(s);
            if (s.equals("sold")) out.addAll(Arrays.asList("expired", "removed"));
        }
        return out;
    }

    private static Object token(Store st, ApiServer.Req r) {
        Map<String, String> f = new LinkedHashMap<>();
        if (String.valueOf(r.headers.getFirst("Content-Type")).contains("json"))
            for (Map.Entry<String, Object> e : r.json().entrySet()) f.put(e.getKey(), Json.str(e.getValue()));
        else f.putAll(r.form());
        String clientId = f.getOrDefault("client_id", "");
        boolean known = false;
        for (Object o : Store.list(st.data.get("clients"))) {
            Map<String, Object> c = Json.map(o);
            known |= clientId.equals(c.get("clientId")) && f.getOrDefault("client_secret", "").equals(c.get("clientSecret"));
        }
        if (!known) throw ApiServer.ApiError.of(401, "invalid_client", "Tuntematon sovellus");
        String grant = f.getOrDefault("grant_type", "");
        switch (grant) {
            case "client_credentials":
                return st.issueTokens(null, clientId);
            case "password": {
                String login = f.getOrDefault("email", f.getOrDefault("username", "")).trim();
                if (login.isEmpty() || f.getOrDefault("password", "").isEmpty())
                    throw ApiServer.ApiError.of(400, "invalid_request", "Anna sähköpostiosoite tai käyttäjätunnus ja salasana");
                Map<String, Object> u = st.userByLogin(login);
                if (u == null || !f.get("password").equals(u.get("password")))
                    throw ApiServer.ApiError.of(400, "invalid_grant", "Väärä käyttäjätunnus tai salasana");
                return st.issueTokens(u, clientId);
            }
            case "refresh_token": {
                Map<String, Object> t = st.refreshTokens.remove(f.getOrDefault("refresh_token", ""));
                if (t == null || Json.num(t.get("exp")) < Store.now() || !clientId.equals(t.get("clientId")))
                    throw ApiServer.ApiError.of(400, "invalid_grant", "Istunto on vanhentunut, kirjaudu uudelleen");
                return st.issueTokens(st.user(t.get("userId")), clientId);
            }
            default:
                throw ApiServer.ApiError.of(400, "unsupported_grant_type", "Tuntematon grant_type: " + grant);
        }
    }

    private static Object settings(Store st, ApiServer.Req r, Map<String, Object> target) {
        Map<String, Object> me = st.requireUser(r);
        if (target != me) throw error(target == null ? 404 : 403, target == null ? "Käyttäjää ei löytynyt" : "Ei oikeutta");
        Map<String, Object> body = r.json();
        Map<String, Object> bad = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (PROFILE.contains(k)) me.put(k, e.getValue());
            else if ((k.equals("Galmetra") || k.equals("Garvolix")) && Json.map(e.getValue()) != null) {
                Map<String, Object> site = Json.map(me.computeIfAbsent(k, x -> new LinkedHashMap<String, Object>()));
                for (Map.Entry<String, Object> se : Json.map(e.getValue()).entrySet()) {
                    if (se.getKey().equals("permissions") || se.getKey().equals("maxImageLimit")) bad.put(se.getKey(), "Ei muutettavissa");
                    else site.put(se.getKey(), se.getValue());
                }
            } else bad.put(k, "Tuntematon kenttä");
        }
        if (!bad.isEmpty()) throw Store.invalid(bad);
        return st.publicUser(me, new HashSet<>(Arrays.asList("Galmetra", "Garvolix")), true, true);
    }

    /** The dealers whose ads the user has among the favourites, with their live ad counts. */
    private static Object dealers(Store st, ApiServer.Req r) {
        String me = Json.str(st.requireUser(r).get("id"));
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        for (String adId : st.favourites(me).keySet()) {
            Map<String, Object> ad = st.ads.get(adId);
            Map<String, Object> owner = ad == null ? null : st.user(ad.get("userId"));
            if (owner == null || !Store.isDealer(owner)) continue;
            long live = st.ads.values().stream().filter(a -> Json.str(owner.get("id")).equals(Json.str(a.get("userId")))
                    && "forsale".equals(a.get("status"))).count();
            Map<String, Object> region = Json.map(owner.get("region")), town = Json.map(owner.get("town"));
            byId.put(Json.str(owner.get("id")), Json.obj("domicile", region == null ? "" : region.get("fi"),
                    "hasSite", String.valueOf(!Json.str(owner.get("website")).isEmpty()), "name", owner.get("company"),
                    "totalAds", live, "town", town == null ? "" : town.get("fi"), "userId", owner.get("id"), "uuid", owner.get("uuid")));
        }
        List<Map<String, Object>> out = new ArrayList<>(byId.values());
        String sortBy = r.q("sortBy").isEmpty() ? "name" : r.q("sortBy");
        out.sort((a, b) -> SearchApi.compare(a.get(sortBy), b.get(sortBy)));
        if ("desc".equalsIgnoreCase(r.q("sortOrder"))) java.util.Collections.reverse(out);
        return out;
    }

    private static Map<String, Object> ownAgent(Store st, ApiServer.Req r) {
        Map<String, Object> me = st.requireUser(r);
        Map<String, Object> a = st.agents.get(r.group(1));
        if (a == null || !Json.str(me.get("id")).equals(Json.str(a.get("userId")))) throw new ApiServer.ApiError(404, Json.obj("status", "404",
                "error", "Hakuagenttia ei löytynyt", "result", Json.obj("error_messages", Json.obj("error_description", "Hakuagenttia ei löytynyt"))));
        return a;
    }

    private static final List<String> AGENT_META = Arrays.asList("id", "name", "userId", "agentInfo", "emailFrequency",
            "isActive", "queryString", "sortBy", "sortOrder", "rows", "page", "excludeHidden", "dateField", "dateValue");

    /** Takes name, agentInfo (isActive, emailFrequency), sort and criteria (keys or queryString) from a body. */
    private static void updateAgent(Map<String, Object> a, Map<String, Object> body, boolean create) {
        Map<String, Object> info = Json.map(body.get("agentInfo"));
        if (body.containsKey("name")) a.put("name", Json.str(body.get("name")).trim());
        for (String k : new String[]{"isActive", "emailFrequency"}) {
            if (body.containsKey(k)) a.put(k, body.get(k));
            if (info != null && info.containsKey(k)) a.put(k, info.get(k));
        }
        for (String k : new String[]{"sortBy", "sortOrder"}) if (body.containsKey(k)) a.put(k, Json.str(body.get(k)));
        Map<String, Object> criteria = new LinkedHashMap<>();
        if (body.get("queryString") != null)
            criteria.putAll(ApiServer.parseQuery(Json.str(body.get("queryString")).replaceFirst("^\\?", "")));
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (AGENT_META.contains(e.getKey()) || e.getValue() == null || Json.str(e.getValue()).isEmpty()
                    || (Json.list(e.getValue()) != null && Json.list(e.getValue()).isEmpty())) continue;
            List<Object> l = Json.list(e.getValue());
            if (l == null) criteria.put(e.getKey(), Json.map(e.getValue()) != null ? Json.write(e.getValue()) : Json.str(e.getValue()));
            else {
                List<String> parts = new ArrayList<>();
                for (Object x : l) parts.add(Json.map(x) != null ? Json.str(Json.map(x).get("id")) : Json.str(x));
                criteria.put(e.getKey(), String.join(",", parts));
            }
        }
        if (!criteria.isEmpty()) a.put("criteria", criteria);
        Map<String, Object> bad = new LinkedHashMap<>();
        if (Json.str(a.get("name")).isEmpty()) bad.put("name", "Anna hakuagentille nimi");
        if (Json.map(a.get("criteria")).isEmpty() && create) bad.put("criteria", "Hakuehdot puuttuvat");
        if (!(a.get("isActive") instanceof Boolean)) bad.put("isActive", "Arvon pitää olla true tai false");
        if (!bad.isEmpty()) throw Store.invalid(bad);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> criteria(Map<String, Object> a) {
        Map<String, String> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Json.map(a.get("criteria")).entrySet()) c.put(e.getKey(), Json.str(e.getValue()));
        return c;
    }

    /** An agent as the list shows it, with its current and last-week result counts. */
    static Map<String, Object> agentSummary(Store st, Map<String, Object> a) {
        Map<String, String> c = criteria(a);
        Map<String, String> week = new LinkedHashMap<>(c);
        week.put("dateCreatedFrom", Store.iso(Store.now() - 7L * 86400000));
        Map<String, Object> owner = st.user(a.get("userId"));
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : c.entrySet()) {
            if (q.length() > 0) q.append('&');
            q.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
        }
        return Json.obj("id", a.get("id"), "name", a.get("name"), "adType", c.getOrDefault("adType", "forsale"),
                "sortBy", a.get("sortBy"), "sortOrder", a.get("sortOrder"), "queryString", q.toString(),
                "agentInfo", Json.obj("searchResults", String.valueOf(SearchApi.select(st, c, owner).size()),
                        "searchResultsLastSevenDays", String.valueOf(SearchApi.select(st, week, owner).size()),
                        "emailFrequency", a.get("emailFrequency"), "isActive", a.get("isActive")));
    }

    /** An agent for editing: the criteria with the option objects the search form shows. */
    private static Object agentDetail(Store st, Map<String, Object> a) {
        Map<String, Object> out = Json.obj("id", a.get("id"), "name", a.get("name"), "userId", a.get("userId"));
        Map<String, String> c = criteria(a);
        List<Object> regions = new ArrayList<>();
        for (Map.Entry<String, String> e : c.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            String list = SearchApi.FILTER_REFS.get(k);
            if (k.equals("region") || k.equals("town")) continue;
            if (list == null) {
                out.put(k, k.equals("status") ? new ArrayList<Object>(Arrays.asList(v.split(","))) : typed(v));
                continue;
            }
            List<Object> objs = new ArrayList<>();
            for (String id : v.split(",")) {
                Map<String, Object> o = st.option(list, id);
                if (o != null) objs.add(Store.ref(o));
            }
            out.put(k, objs);
        }
        for (String id : c.getOrDefault("region", "").split(",")) {
            Map<String, Object> region = st.option("region", id);
            if (region == null) continue;
            List<Object> towns = new ArrayList<>();
            for (String t : c.getOrDefault("town", "").split(",")) {
                Map<String, Object> town = st.option("town", t);
                if (town != null && Json.str(town.get("regionId")).equals(id)) towns.add(Store.ref(town));
            }
            Map<String, Object> entry = Store.ref(region);
            entry.put("town", towns);
            regions.add(entry);
        }
        if (!regions.isEmpty()) out.put("regionTown", regions);
        out.put("sortBy", a.get("sortBy"));
        out.put("sortOrder", a.get("sortOrder"));
        out.put("agentInfo", agentSummary(st, a).get("agentInfo"));
        out.put("queryString", agentSummary(st, a).get("queryString"));
        return out;
    }

    private static Object typed(String v) {
        if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
        Object n = Json.number(v);
        return n != null ? n : v;
    }

    private static Object device(Store st, ApiServer.Req r) {
        Map<String, Object> claims = st.claims(r, true);
        Map<String, Object> body = r.json();
        Map<String, Object> bad = new LinkedHashMap<>();
        for (String k : new String[]{"mobileDeviceToken", "mobilePlatform", "mobileAppName", "site"})
            if (Json.str(body.get(k)).trim().isEmpty()) bad.put(k, "Pakollinen tieto puuttuu");
        if (!bad.isEmpty()) throw new ApiServer.ApiError(422, Json.obj("status", "422", "error", "invalid_parameters",
                "error_description", "Laitteen tiedot puuttuvat", "invalid_parameters", bad));
        String token = Json.str(body.get("mobileDeviceToken"));
        Map<String, Object> device = null;
        for (Map<String, Object> d : st.devices) if (token.equals(d.get("mobileDeviceToken"))) device = d;
        boolean isNew = device == null;
        if (isNew) {
            device = Json.obj("id", st.newId());
            st.devices.add(device);
        }
        device.putAll(body);
        device.put("userId", "guest".equals(claims.get("sub")) ? null : claims.get("sub"));
        device.put("registered", Store.iso(Store.now()));
        return Json.obj("success", true, "id", device.get("id"), "status", isNew ? "created" : "updated");
    }
}
