/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): messages to sellers
 * (leads and inbox conversations), ad reports, customer feedback, counters, the app-versions
 * answer and the server texts of rest/internal/messages.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ContactApi {
    private static final String EMAIL = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,26}";

    private ContactApi() {
    }

    static void routes(ApiServer s, Store st) {
        s.route("POST", "rest/lead", r -> {
            st.claims(r, true);
            Map<String, Object> b = r.json();
            Map<String, Object> bad = new LinkedHashMap<>();
            required(b, bad, "name", "message");
            if (!Json.str(b.get("email")).matches(EMAIL)) bad.put("email", "Virheellinen sähköpostiosoite");
            if (b.get("phone") != null && !Json.str(b.get("phone")).matches("\\+?[\\d\\s-]{5,20}")) bad.put("phone", "Virheellinen puhelinnumero");
            Map<String, Object> ad = liveAd(st, b.get("adId"), bad, "adId");
            if ("exchange".equals(b.get("leadType")) && Json.map(b.get("exchangeAd")) == null) bad.put("exchangeAd", "Vaihtokohteen tiedot puuttuvat");
            check(bad);
            Map<String, Object> lead = Json.map(Json.copy(b));
            lead.put("id", st.newId());
            lead.put("toUserId", ad.get("userId"));
            lead.put("created", Store.iso(Store.now()));
            st.leads.add(lead);
            return Json.obj("success", true, "message", "Viesti on lähetetty myyjälle", "id", lead.get("id"));
        });

        s.route("POST", "rest/inbox/conversations", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> b = r.json();
            Map<String, Object> bad = new LinkedHashMap<>();
            required(b, bad, "alias", "message", "subjectType");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/rest/(\\w+)/ad/(\\d+)").matcher(Json.str(b.get("uri")));
            Map<String, Object> ad = m.matches() ? liveAd(st, m.group(2), bad, "uri") : null;
            if (!m.matches()) bad.put("uri", "Tuntematon kohde");
            else if (!m.group(1).equals(Json.str(b.get("subjectType")))) bad.put("subjectType", "Ei vastaa kohdetta");
            if (ad != null && Json.str(me.get("id")).equals(Json.str(ad.get("userId")))) bad.put("uri", "Et voi lähettää viestiä omaan ilmoitukseesi");
            check(bad);
            Map<String, Object> c = Json.obj("id", st.newId(), "adId", ad.get("id"), "fromUserId", me.get("id"), "toUserId", ad.get("userId"),
                    "alias", b.get("alias"), "subjectType", b.get("subjectType"), "unread", true, "created", Store.iso(Store.now()));
            c.put("messages", new java.util.ArrayList<>(List.of(Json.obj("fromUserId", me.get("id"), "text", b.get("message"), "time", c.get("created")))));
            st.conversations.add(c);
            return Json.obj("id", c.get("id"), "uri", b.get("uri"), "created", c.get("created"));
        });
        s.route("GET", "rest/inbox/conversations/unread-count", r -> {
            String me = Json.str(st.requireUser(r).get("id"));
            return Json.obj("count", st.conversations.stream().filter(c -> me.equals(Json.str(c.get("toUserId"))) && Boolean.TRUE.equals(c.get("unread"))).count());
        });

        s.route("POST", "rest/boat/report-ad", r -> {
            st.claims(r, true);
            Map<String, Object> b = r.json();
            Map<String, Object> bad = new LinkedHashMap<>();
            required(b, bad, "reportType", "siteName");
            if (Json.str(b.get("description")).length() > 2000) bad.put("description", "Kuvaus on liian pitkä");
            Map<String, Object> ad = st.ads.get(Json.str(b.get("idAd")));
            if (ad == null || "sketch".equals(ad.get("status"))) bad.put("idAd", "Ilmoitusta ei löytynyt");
            check(bad);
            Map<String, Object> report = Json.map(Json.copy(b));
            report.put("id", st.newId());
            report.put("created", Store.iso(Store.now()));
            st.reports.add(report);
            return Json.obj("success", true, "message", "Kiitos, ilmoitus on vastaanotettu ja tarkistetaan", "id", report.get("id"));
        });

        s.route("POST", "rest/boat/feedback", r -> {
            st.claims(r, true);
            Map<String, Object> b = r.json();
            Map<String, Object> bad = new LinkedHashMap<>();
            required(b, bad, "name", "message", "site");
            if (!Json.str(b.get("email")).matches(EMAIL)) bad.put("email", "Virheellinen sähköpostiosoite");
            if (!Json.str(b.get("mobile")).matches("(\\+?[\\d\\s-]{5,20})?")) bad.put("mobile", "Virheellinen puhelinnumero");
            if (!"seller".equals(b.get("postedBy")) && !"dealer".equals(b.get("postedBy"))) bad.put("postedBy", "seller tai dealer");
            String issue = Json.str(b.get("issueType"));
            if (!Store.list(st.data.get("feedbackIssueTypes")).contains(issue)) bad.put("issueType", "Valitse aihe");
            if (issue.equals("Z") != (b.get("accountOption") != null) || (b.get("accountOption") != null
                    && !List.of("MP", "DA", "RI").contains(Json.str(b.get("accountOption"))))) bad.put("accountOption", "Valitse tunnuksen sulkemisen tapa");
            for (Object id : Store.list(b.get("identificationList"))) {
                Map<String, Object> found = null;
                for (Map<String, Object> ad : st.ads.values())
                    if (Json.str(id).trim().equals(Json.str(ad.get("id"))) || Json.str(id).trim().equalsIgnoreCase(Json.str(ad.get("registerNumber")))) found = ad;
                if (found == null) bad.put("identificationList", "Tuntematon ilmoitus: " + Json.str(id).trim());
            }
            check(bad);
            Map<String, Object> f = Json.map(Json.copy(b));
            f.put("id", st.newId());
            f.put("created", Store.iso(Store.now()));
            st.feedback.add(f);
            return Json.obj("success", true, "message", "Kiitos palautteestasi", "id", f.get("id"));
        });

        s.route("GET", "counter", r -> {
            String event = r.q("event");
            if (!event.matches("[\\w-]{1,64}")) throw ApiServer.ApiError.of(400, "invalid_request", "event puuttuu");
            Double time = Json.num(r.q("time"));
            return Json.obj("success", true, "event", event, "count", st.count(event, r.q("id"), time == null ? Store.now() : time.longValue()));
        });

        s.route("GET", "rest/boat/app-versions", r -> {
            String os = r.q("os");
            Map<String, Object> all = Json.map(Json.map(st.data.get("appVersions")).get(os));
            if (all == null) throw ApiServer.ApiError.of(400, "invalid_request", "Tuntematon käyttöjärjestelmä: " + os);
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> entry = Json.map(all.get(r.q("version")));
            Double system = Json.num(r.q("systemVersion")), min = entry == null ? null : Json.num(entry.get("minimumOsVersion"));
            if (entry != null && (min == null || system == null || system >= min)) out.put(r.q("version"), entry);
            return Json.obj(os, out);
        });

        s.route("GET", "rest/internal/messages", r -> {
            st.claims(r, false);
            return Store.list(st.data.get("messages"));
        });
    }

    private static void required(Map<String, Object> b, Map<String, Object> bad, String... keys) {
        for (String k : keys) if (Json.str(b.get(k)).trim().isEmpty()) bad.put(k, "Pakollinen tieto puuttuu");
    }

    private static Map<String, Object> liveAd(Store st, Object id, Map<String, Object> bad, String key) {
        Map<String, Object> ad = st.ads.get(Json.str(id));
        if (ad == null || !"forsale".equals(ad.get("status"))) {
            bad.put(key, "Ilmoitusta ei löytynyt tai se ei ole enää myynnissä");
            return null;
        }
        return ad;
    }

    /** Field errors as the forms read them: a description, then the fields (last key, last field). */
    private static void check(Map<String, Object> bad) {
        if (!bad.isEmpty()) throw new ApiServer.ApiError(422, Json.obj("status", "422", "error", "invalid_parameters",
                "error_description", bad.values().iterator().next(), "invalid_parameters", bad));
    }
}
