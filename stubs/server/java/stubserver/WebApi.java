/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): the consent config
 * and the consent page (it talks to the app's "Android" bridge of com.pelveria.CMPWebView), the
 * "why this ad" (DSA) page (it talks to the "AppBannerAdDsaAlmaModalHandler" bridge), the GraphQL
 * point query answered from the nearest stored point, and the one-time web login token.
 * The consent service stays a plain stand-in: its TC string is this server's own
 * "GS<version>.<base64url of the choices>", not an IAB encoding.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class WebApi {
    private WebApi() {
    }

    static void routes(ApiServer s, Store st) {
        s.route("GET", "cmp/config", r -> {
            for (String k : new String[]{"platform", "appId", "appVersion"})
                if (r.q(k).isEmpty()) throw ApiServer.ApiError.of(400, "invalid_request", k + " puuttuu");
            boolean current = choices(st, r.q("tcString")) != null;
            return Json.obj("status", current ? "CONSENT_OK" : "DISPLAY_CMP", "url", st.base + "cmp/page?platform=" + r.q("platform"));
        });
        s.route("GET", "cmp/page", r -> ApiServer.Res.html(consentPage(Json.map(st.data.get("consent")))));
        s.route("GET", "dsa", r -> ApiServer.Res.html(dsaPage(st, r)));
        s.route("POST", "graphql", r -> graphql(st, r.json()));
        ApiServer.Handler sslToken = r -> {
            Map<String, Object> me = st.requireUser(r);
            String token = st.randomToken();
            st.sslTokens.put(token, Json.obj("userId", me.get("id"), "exp", Store.now() + 300000));
            return Json.obj("token", token, "expires_in", 300, "loginUrl", st.base + "ssl-login?token=" + token);
        };
        s.route("GET", "rest/internal/ssl-token", sslToken);
        s.route("POST", "rest/internal/ssl-token", sslToken);
        s.route("GET", "ssl-login", r -> { // the web login page: the token signs in once, then on to returnUrl
            Map<String, Object> t = st.sslTokens.remove(r.q("token"));
            if (t == null || Json.num(t.get("exp")) < Store.now())
                return new ApiServer.Res(401, "text/html; charset=utf-8", page("Kirjautuminen", "<p>Linkki on vanhentunut tai jo käytetty.</p>")
                        .getBytes(StandardCharsets.UTF_8), null);
            String to = r.q("returnUrl").matches("https?://.+") ? r.q("returnUrl") : st.base;
            return new ApiServer.Res(302, "text/html; charset=utf-8", new byte[0], to);
        });
    }

    /** The choices stored in a TC string of the current consent version, or null. */
    static Map<String, Object> choices(Store st, String tcString) {
        Object version = Json.map(st.data.get("consent")).get("version");
        String prefix = "GS" + Json.str(version) + ".";
        if (!tcString.startsWith(prefix)) return null;
        try {
            return Json.map(Json.tryParse(new String(Base64.getUrlDecoder().decode(tcString.substring(prefix.length())), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String esc(Object o) {
        return Json.str(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:0;color:#222}main{padding:12px 16px}"
                + "header{background:#3366AA;color:#fff;padding:12px 16px}label{display:block;margin:8px 0}"
                + "button{margin:8px 8px 8px 0;padding:10px 14px;border:0;border-radius:4px;background:#3366AA;color:#fff}"
                + "button.plain{background:#ddd;color:#222}</style></head><body><header id=\"brand\"><h1>" + esc(title)
                + "</h1></header><main>" + body + "</main></body></html>";
    }

    private static String boxes(Map<String, Object> consent, String key, String group, String heading) {
        StringBuilder b = new StringBuilder("<h2>" + esc(heading) + "</h2>");
        for (Object o : Store.list(consent.get(key))) {
            Map<String, Object> m = Json.map(o);
            b.append("<label><input type=\"checkbox\" data-group=\"").append(group).append("\" value=\"").append(esc(m.get("id")))
                    .append("\"> ").append(esc(m.get("name"))).append("</label>");
        }
        return b.toString();
    }

    /** The consent page: one checkbox per purpose, feature and vendor; saving hands the choices to the app. */
    private static String consentPage(Map<String, Object> c) {
        String body = "<p>" + esc(c.get("text")) + "</p>" + boxes(c, "purposes", "p", "Käyttötarkoitukset")
                + boxes(c, "specialFeatures", "sf", "Erityisominaisuudet") + boxes(c, "vendors", "v", "Kumppanit")
                + boxes(c, "nonTcfVendors", "n", "Muut kumppanit") + boxes(c, "customPurposes", "c", "Omat käyttötarkoitukset")
                + "<p><button id=\"all\">Hyväksy kaikki</button><button id=\"none\" class=\"plain\">Hylkää kaikki</button>"
                + "<button id=\"save\" class=\"plain\">Tallenna valinnat</button></p><script>\n"
                + "var VERSION=" + Json.write(c.get("version")) + ", PURPOSES=" + Store.list(c.get("purposes")).size() + ";\n"
                + "function boxes(g){return [].slice.call(document.querySelectorAll('input[data-group=\"'+g+'\"]'));}\n"
                + "function ids(g){return boxes(g).filter(function(b){return b.checked;}).map(function(b){return +b.value;});}\n"
                + "function map(g){var m={};boxes(g).forEach(function(b){m[b.value]=b.checked;});return m;}\n"
                + "function save(){var s={p:ids('p'),sf:ids('sf'),v:ids('v'),n:ids('n'),c:ids('c')};\n"
                + " var tc='GS'+VERSION+'.'+btoa(JSON.stringify(s)).replace(/\\+/g,'-').replace(/\\//g,'_').replace(/=+$/,'');\n"
                + " var bits='';for(var i=1;i<=PURPOSES;i++)bits+=s.p.indexOf(i)>=0?'1':'0';\n"
                + " var nontcf=boxes('n').map(function(b){return {id:+b.value,consent:b.checked};});\n"
                + " Android.getValueFromWebView(JSON.stringify({type:'save',nontcfdata:JSON.stringify(nontcf),\n"
                + "  inAppTCData:{tcString:tc,purpose:{consents:bits}},currentstate:{purposes:{consent:map('p')},nonTCFVendors:nontcf,\n"
                + "  whiteListVendors:{consent:map('v')},specialFeatures:map('sf'),customPurposes:{consent:map('c')}}}));}\n"
                + "function all(v){boxes('p').concat(boxes('sf'),boxes('v'),boxes('n'),boxes('c')).forEach(function(b){b.checked=v;});}\n"
                + "document.getElementById('all').onclick=function(){all(true);save();};\n"
                + "document.getElementById('none').onclick=function(){all(false);save();};\n"
                + "document.getElementById('save').onclick=save;\n"
                + "try{var brand=JSON.parse(Android.getServiceBranding());document.getElementById('brand').style.background=brand.backgroundColor;}catch(e){}\n"
                + "try{var st=JSON.parse(Android.getValueFromStorage()||'{}').currentstate||{};\n"
                + " var prev={p:(st.purposes||{}).consent,sf:st.specialFeatures,v:(st.whiteListVendors||{}).consent,c:(st.customPurposes||{}).consent,n:{}};\n"
                + " (st.nonTCFVendors||[]).forEach(function(x){prev.n[x.id]=x.consent;});\n"
                + " for(var g in prev)boxes(g).forEach(function(b){b.checked=!!(prev[g]||{})[b.value];});}catch(e){}\n"
                + "</script>";
        return page(Json.str(c.get("title")), body);
    }

    /** The "why this ad" page for the ad, advertiser and parameters of the query, and the stored consent. */
    private static String dsaPage(Store st, ApiServer.Req r) {
        Map<String, Object> dsa = Json.map(st.data.get("dsa"));
        List<String> reasons = new ArrayList<>();
        for (String p : r.q("dsaParams").split(",")) {
            Object text = Json.map(dsa.get("params")).get(p.trim());
            if (text != null) reasons.add(Json.str(text));
        }
        Map<String, Object> choices = choices(st, r.q("tcString"));
        boolean profiled = choices != null && Store.list(choices.get("p")).contains(4L);
        String known = "Ei tiedossa";
        String body = "<p><b>Mainostaja:</b> " + esc(r.q("advertiser").isEmpty() || r.q("advertiser").equals("null") ? known : r.q("advertiser")) + "</p>"
                + "<p><b>Maksaja:</b> " + esc(r.q("publisher").isEmpty() || r.q("publisher").equals("null") ? known : r.q("publisher")) + "</p>"
                + "<p><b>Miksi näet tämän mainoksen:</b> " + esc(reasons.isEmpty() ? "Mainosta ei ole kohdennettu sinulle." : String.join(", ", reasons)) + "</p>"
                + "<p>" + esc(profiled ? dsa.get("profiledText") : dsa.get("notProfiledText")) + "</p>"
                + "<p><small>Mainos " + esc(r.q("adId")) + " / huutokauppa " + esc(r.q("auctionId")) + "</small></p>"
                + "<p><button id=\"privacy\" class=\"plain\">Tietosuoja</button><button id=\"close\">Sulje</button></p><script>\n"
                + "function post(m){AppBannerAdDsaAlmaModalHandler.postMessage(JSON.stringify(m));}\n"
                + "document.getElementById('close').onclick=function(){post({type:'CloseModal'});};\n"
                + "document.getElementById('privacy').onclick=function(){post({type:'OpenDataProtection',value:"
                + Json.write(dsa.get("dataProtectionUrl")) + "});};\n</script>";
        return page(Json.str(dsa.get("title")), body);
    }

    /** Answers the MyAlmaPoint query (getPointLocation) with the nearest stored point. */
    private static Object graphql(Store st, Map<String, Object> body) {
        Map<String, Object> vars = Json.map(body.get("variables"));
        Double lat = vars == null ? null : Json.num(vars.get("mylat")), lng = vars == null ? null : Json.num(vars.get("mylong"));
        // Unlike a GraphQL server, which parses the query and returns only the fields its
        // selection asks for, this stub only checks that the query text contains getPointLocation
        // and then always answers with the same shape: location with city, county, postalCode and
        // state, whatever fields were selected.
        if (!Json.str(body.get("query")).contains("getPointLocation"))
            return Json.obj("errors", List.of(Json.obj("message", "Unknown query; only getPointLocation is served")));
        if (lat == null || lng == null)
            return Json.obj("errors", List.of(Json.obj("message", "Variables mylat and mylong (Float!) are required")));
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object o : Store.list(st.data.get("points"))) {
            Map<String, Object> p = Json.map(o);
            double km = km(lat, lng, Json.num(p.get("lat")), Json.num(p.get("lng")));
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        Object location = best == null ? null : Json.obj("city", best.get("city"), "county", best.get("county"),
                "postalCode", best.get("postalCode"), "state", best.get("state"));
        return Json.obj("data", Json.obj("getPointLocation", best == null ? null : Json.obj("location", location)));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
