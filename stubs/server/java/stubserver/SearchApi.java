/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): search, count and
 * fast lane over the stored ads of a site (boat, and the sister sites car and moto), filtered,
 * sorted and paged by the parameters the app sends.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SearchApi {
    /** Search parameters that name options by id, and the option list each one uses. */
    static final Map<String, String> FILTER_REFS = new LinkedHashMap<>();
    /** Range parameters (xFrom, xTo) whose ad field has another name. */
    private static final Map<String, String> RANGE_FIELDS = new LinkedHashMap<>();
    /** Parameters that shape the answer or change another filter, not filters of their own. */
    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList("sortBy", "sortOrder", "rows", "page",
            "resultSize", "latitude", "longitude", "includeMakeModel", "accessoriesCondition", "sailCondition", "agentInfo",
            "status", "make", "model", "accessories", "sailType", "sailMake", "sailMaterial", "type", "time"));

    static {
        for (String k : new String[]{"boatType", "subType", "make", "bodyMaterial", "engineType", "engineStroke", "engineFuelType",
                "coolingType", "engineRig", "heatingMake", "heatingFuelType", "sailType", "sailMake", "sailMaterial", "sailSteering",
                "accessories", "country", "region", "town", "color"}) FILTER_REFS.put(k, k);
        FILTER_REFS.put("engineMake", "make");
        FILTER_REFS.put("tags", "tag");
        RANGE_FIELDS.put("enginePower", "engPower");
        RANGE_FIELDS.put("dayPrice", "pricePerDay");
        RANGE_FIELDS.put("weekPrice", "price");
    }

    private SearchApi() {
    }

    static void routes(ApiServer s, Store st) {
        String site = "rest/(boat|car|moto)/";
        s.route("GET", site + "(search|ads)", r -> {
            List<Map<String, Object>> found = select(st, r.query, site(st, r, r.group(1)));
            int rows = intParam(r, "rows", 15), page = intParam(r, "page", 1);
            List<Object> out = new ArrayList<>();
            for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++)
                out.add(AdApi.view(st, found.get(i), st.optionalUser(r), r.query));
            return out;
        });
        s.route("GET", "rest/boat/options/(\\w+)", r -> {
            if (Json.map(st.data.get("options")).get(r.group(1)) == null) throw UserApi.error(404, "Tuntematon lista: " + r.group(1));
            List<Object> out = new ArrayList<>();
            for (Object o : st.options(r.group(1))) if (optionMatches(Json.map(o), r.query)) out.add(o);
            return out;
        });
        s.route("GET", site + "(search/count|user-ads)", r -> Json.obj("total", select(st, r.query, site(st, r, r.group(1))).size()));
        s.route("GET", site + "search/fastlane", r -> {
            List<Map<String, Object>> lane = new ArrayList<>();
            for (Map<String, Object> ad : select(st, r.query, site(st, r, r.group(1)))) if (Boolean.TRUE.equals(ad.get("fastLane"))) lane.add(ad);
            lane.sort(Comparator.comparingLong((Map<String, Object> a) -> Store.ms(a.get("lastModified"))).reversed());
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ad : lane.subList(0, Math.min(lane.size(), intParam(r, "resultSize", 2))))
                out.add(AdApi.view(st, ad, st.optionalUser(r), r.query));
            return out;
        });
    }

    /** Option list filters: boatTypeId (makes, subtypes, accessories), makeId (models), countryId (regions), regionId (towns). */
    private static boolean optionMatches(Map<String, Object> o, Map<String, String> q) {
        for (String k : new String[]{"boatTypeId", "makeId", "countryId", "regionId"}) {
            String want = q.getOrDefault(k, "").trim();
            if (want.isEmpty()) continue;
            List<Object> many = Json.list(o.get(k + "s"));
            Object one = o.get(k);
            if (many == null && one == null) continue;
            boolean hit = false;
            for (String w : want.split("[,|]")) hit |= many != null ? many.contains(Json.number(w.trim())) : w.trim().equals(Json.str(one));
            if (!hit) return false;
        }
        return true;
    }

    /** Checks the token (a bad one is a 401, none is fine) and gives the viewer, tagged with the site. */
    private static Map<String, Object> site(Store st, ApiServer.Req r, String site) {
        Map<String, Object> viewer = st.optionalUser(r);
        Map<String, Object> v = viewer == null ? new LinkedHashMap<>() : new LinkedHashMap<>(viewer);
        v.put("@site", site);
        return v;
    }

    private static int intParam(ApiServer.Req r, String name, int def) {
        Double d = Json.num(r.q(name));
        if (!r.q(name).isEmpty() && (d == null || d < 1)) throw bad(name);
        return d == null ? def : d.intValue();
    }

    private static ApiServer.ApiError bad(String key) {
        return new ApiServer.ApiError(400, Json.obj("status", "ERROR", "result",
                Json.obj("error_messages", Json.obj(key, "Virheellinen arvo: " + key))));
    }

    private static Set<String> ids(String v) {
        return new HashSet<>(Arrays.asList(v.split("[,|]")));
    }

    static String refId(Map<String, Object> ad, String key) {
        Map<String, Object> m = Json.map(ad.get(key));
        if (m == null) return Json.str(ad.get(key));
        return Json.str(m.containsKey("id") ? m.get("id") : m.get("code"));
    }

    private static String norm(Object reg) {
        return Json.str(reg).replaceAll("[\\s-]", "").toUpperCase();
    }

    /**
     * The ads of the viewer's site that match every parameter, sorted. Without a status only
     * ads for sale are found (any status but drafts when looking up by identificationList); an ad
     * on hold is found only by its owner.
     */
    static List<Map<String, Object>> select(Store st, Map<String, String> p, Map<String, Object> viewer) {
        String site = viewer == null || viewer.get("@site") == null ? "boat" : Json.str(viewer.get("@site"));
        String me = viewer == null ? "" : Json.str(viewer.get("id"));
        String statusParam = p.getOrDefault("status", "");
        List<String> statuses = statusParam.isEmpty() || statusParam.equals("null")
                ? (p.containsKey("identificationList") ? Arrays.asList("forsale", "onhold", "sold", "expired", "removed")
                : Collections.singletonList("forsale")) : Arrays.asList(statusParam.split(","));
        for (String s : statuses)
            if (!Arrays.asList("forsale", "onhold", "sold", "expired", "removed").contains(s)) throw bad("status");
        if ("true".equals(p.get("isMyFavorite")) && me.isEmpty()) throw UserApi.error(403, "Toiminto vaatii kirjautumisen");
        String id = p.getOrDefault("identificationList", "");
        if (!id.isEmpty() && !id.matches("[\\w\\s,|-]{1,200}")) throw bad("identificationList");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ad : st.ads.values()) {
            String status = Json.str(ad.get("status"));
            if (!site.equals(Json.str(ad.getOrDefault("site", "boat"))) || !statuses.contains(status)) continue;
            if (status.equals("onhold") && !me.equals(Json.str(ad.get("userId")))) continue;
            if (matches(st, ad, p, me)) out.add(ad);
        }
        sort(st, out, p, me);
        return out;
    }

    private static boolean matches(Store st, Map<String, Object> ad, Map<String, String> p, String me) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey(), v = e.getValue().trim();
            if (v.isEmpty() || v.equals("null") || NOT_FILTERS.contains(k)) continue;
            Map<String, Object> owner = st.user(ad.get("userId"));
            boolean ok;
            switch (k) {
                case "adType": ok = v.equals(ad.get("adType")); break;
                case "postedBy": ok = owner != null && v.equals(Store.isDealer(owner) ? "dealer" : "seller"); break;
                case "uuid": ok = owner != null && v.equals(owner.get("uuid")); break;
                case "identificationList": {
                    ok = false;
                    for (String x : v.split("[,|]"))
                        ok |= x.trim().equals(Json.str(ad.get("id"))) || (!norm(x).isEmpty() && norm(x).equals(norm(ad.get("registerNumber"))));
                    break;
                }
                case "registerNumber": ok = norm(v).equals(norm(ad.get("registerNumber"))); break;
                case "excludeCountry": ok = !ids(v).contains(refId(ad, "country")); break;
                case "excludeHidden": ok = !st.hidden(v).contains(Json.str(ad.get("id"))); break;
                case "isMyFavorite": ok = !v.equals("true") || st.favourites(me).containsKey(Json.str(ad.get("id"))); break;
                case "undrivenBoat": ok = !v.equals("true") || Boolean.TRUE.equals(ad.get("unused")); break;
                case "boatWithoutEngine": ok = !v.equals("true") || !Boolean.TRUE.equals(ad.get("hasEngine")); break;
                case "maxDaysSinceModification": {
                    Double days = Json.num(v);
                    if (days == null) throw bad(k);
                    ok = Store.ms(ad.get("lastModified")) >= Store.now() - (long) (days * 86400000);
                    break;
                }
                case "searchText": {
                    String text = (refLabel(ad, "make") + " " + ad.get("model") + " " + ad.get("modelSpecification") + " "
                            + ad.get("description") + " " + refLabel(ad, "boatType") + " " + refLabel(ad, "subType")).toLowerCase();
                    ok = true;
                    for (String word : v.toLowerCase().split("\\s+")) ok &= text.contains(word);
                    break;
                }
                case "tags": {
                    ok = false;
                    for (Object t : Store.list(ad.get("tags"))) ok |= ids(v).contains(refId(Json.obj("t", t), "t"));
                    break;
                }
                default:
                    if (FILTER_REFS.containsKey(k)) ok = ids(v).contains(refId(ad, k));
                    else if (k.endsWith("From") || k.endsWith("To")) ok = inRange(ad, k, v);
                    else ok = true; // a parameter the search does not know narrows nothing
            }
            if (!ok) return false;
        }
        return makeModel(ad, p) && multi(ad, p, "accessoriesCondition", "accessories") && sails(ad, p);
    }

    static String refLabel(Map<String, Object> ad, String key) {
        Map<String, Object> m = Json.map(ad.get(key));
        return m == null ? "" : Json.str(m.containsKey("name") ? m.get("name") : m.get("fi"));
    }

    private static boolean inRange(Map<String, Object> ad, String k, String bound) {
        boolean from = k.endsWith("From");
        String field = k.substring(0, k.length() - (from ? 4 : 2));
        field = RANGE_FIELDS.getOrDefault(field, field);
        Object value = ad.get(field);
        Double b = Json.num(bound), x = Json.num(value);
        if (b == null) {
            long bms = Store.ms(bound);
            if (bms == 0) throw bad(k);
            if (value == null) return false;
            return from ? Store.ms(value) >= bms : Store.ms(value) <= bms;
        }
        if (x == null) return false;
        return from ? x >= b : x <= b;
    }

    /** Make ids and model text together; includeMakeModel=false turns them into an exclusion. */
    private static boolean makeModel(Map<String, Object> ad, Map<String, String> p) {
        String make = p.getOrDefault("make", "").trim(), model = p.getOrDefault("model", "").trim();
        if (make.equals("null")) make = "";
        if (model.equals("null")) model = "";
        if (make.isEmpty() && model.isEmpty()) return true;
        boolean hit = (make.isEmpty() || ids(make).contains(refId(ad, "make")))
                && (model.isEmpty() || Json.str(ad.get("model")).toLowerCase().contains(model.toLowerCase()));
        return "false".equals(p.get("includeMakeModel")) != hit;
    }

    /** Chosen ids against the ad's ids by the condition: and (all, the default), or (any), not (none). */
    private static boolean condition(Set<String> have, Set<String> want, String cond) {
        if (want.isEmpty()) return true;
        if (cond.equals("or")) return !Collections.disjoint(have, want);
        if (cond.equals("not")) return Collections.disjoint(have, want);
        return have.containsAll(want);
    }

    private static Set<String> wanted(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim();
        return v.isEmpty() || v.equals("null") ? new HashSet<>() : ids(v);
    }

    private static boolean multi(Map<String, Object> ad, Map<String, String> p, String condKey, String key) {
        Set<String> have = new HashSet<>();
        for (Object a : Store.list(ad.get(key))) have.add(refId(Json.obj("a", a), "a"));
        return condition(have, wanted(p, key), p.getOrDefault(condKey, "and"));
    }

    private static boolean sails(Map<String, Object> ad, Map<String, String> p) {
        for (String key : new String[]{"sailType", "sailMake", "sailMaterial"}) {
            Set<String> have = new HashSet<>();
            for (Object sail : Store.list(ad.get("sails"))) have.add(refId(Json.map(sail), key));
            if (!condition(have, wanted(p, key), p.getOrDefault("sailCondition", "and"))) return false;
        }
        return true;
    }

    /** Sorts by sortBy (price, year, dateCreated, lastModified, closest, mileage, makemodel, viewCount, lastFavorited, id). */
    private static void sort(Store st, List<Map<String, Object>> ads, Map<String, String> p, String me) {
        String by = p.getOrDefault("sortBy", "");
        boolean desc = "desc".equalsIgnoreCase(p.get("sortOrder"));
        Comparator<Map<String, Object>> c = (a, b) -> {
            int r = compare(sortKey(st, a, by, p, me), sortKey(st, b, by, p, me));
            if (r == 0) return compare(Json.num(b.get("id")), Json.num(a.get("id")));
            return desc && !(sortKey(st, a, by, p, me) == null || sortKey(st, b, by, p, me) == null) ? -r : r;
        };
        ads.sort(c);
    }

    private static Object sortKey(Store st, Map<String, Object> ad, String by, Map<String, String> p, String me) {
        switch (by) {
            case "dateCreated":
            case "lastModified": return Store.ms(ad.get(by));
            case "closest": return AdApi.distanceKm(st, ad, p);
            case "mileage": return Json.num(ad.containsKey("kilometers") ? ad.get("kilometers") : ad.get("engineHours"));
            case "makemodel": return (refLabel(ad, "make") + " " + Json.str(ad.get("model"))).trim();
            case "viewCount": return AdApi.views(st, ad);
            case "lastFavorited": return st.favourites(me).get(Json.str(ad.get("id")));
            case "": return Json.num(ad.get("id"));
            default: return ad.get(by) instanceof Map ? refLabel(ad, by) : Json.num(ad.get(by)) != null ? Json.num(ad.get(by)) : ad.get(by);
        }
    }

    /** Numbers by value, text ignoring case; a missing value sorts last. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        Double x = Json.num(a), y = Json.num(b);
        if (x != null && y != null) return Double.compare(x, y);
        return Json.str(a).compareToIgnoreCase(Json.str(b));
    }
}
