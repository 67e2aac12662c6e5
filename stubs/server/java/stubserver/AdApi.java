/*
 * Part of the stand-in for the marketplace's REST API server (see ApiServer): ads and drafts
 * (sketch-<uuid>, one per user) merged field by field, publishing, editing and status changes of
 * own ads, images (upload, rotate, delete, serve) and ad statistics. Ads are stored with their
 * option references resolved to objects, as the app reads them.
 */
package stubserver;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Registers static route handlers on the ApiServer that read and change the shared Store maps:
 * ads, images, favourites, leads, conversations and agents. Every write goes through apply, which
 * merges the body into a copy, runs normalize and the ownership checks, and only then replaces the
 * stored map's contents, so a 422 leaves the ad as it was. Every read goes through view, which
 * returns a fresh copy enriched with owner contact data, image URLs, labels and statistics, after
 * publicAd, draft or ownAd has checked visibility and ownership. Ads hold image ids as longs that
 * point into st.images, and replaceImage keeps the two in step.
 */
final class AdApi {
    /**
     * Prefix of the ad and image API paths; the image-serving route under images/ does not use it.
     */
    private static final String REST = "rest/boat/";
    /** Ad fields that name an option, and the option list each one uses. */
    private static final Map<String, String> REFS = new LinkedHashMap<>();
    /**
     * Fields that normalize converts from text to numbers; a comma is read as the decimal point,
     * so "12,5" becomes 12.5, and blank text removes the field.
     */
    private static final List<String> NUMBERS = Arrays.asList("price", "pricePerDay", "year", "engPower", "engineHours",
            "boatLength", "boatWidth", "boatHeight", "boatWeight", "boatDraft", "noOfBeds", "totalOwners", "engineMfgYear",
            "heatingMfgYear", "yearModelFrom", "yearModelTo", "deliveryCost", "nettPrice", "warrantyMonth", "warrantyKm",
            "firstRegistrationMonth", "firstRegistrationYear", "kilometers");
    /**
     * Fields that normalize takes as real booleans or as the exact strings "true" and "false"; any
     * other string is a 422.
     */
    private static final List<String> BOOLEANS = Arrays.asList("hasEngine", "twoEngine", "isPriced", "unused",
            "trailerIncluded", "showExactLocation", "showPriceHistory", "showPostingDate", "showRegisterNumber", "undrivenVehicle");
    /** Fields the server keeps itself; a request can't set them. */
    private static final List<String> OWN = Arrays.asList("id", "userId", "adUrl", "uuid", "dateCreated", "lastModified",
            "site", "fastLane", "views", "status", "soldInfo", "labels");
    /**
     * Statuses an owner may choose in setStatus; "sketch" is not among them, so a published ad
     * cannot be turned back into a draft.
     */
    static final List<String> OWNER_STATUSES = Arrays.asList("forsale", "onhold", "sold", "removed");

    static {
        // Most option fields look up the option list of the same name; only engineMake maps to a
        // different list (make).
        for (String k : new String[]{"boatType", "subType", "make", "country", "region", "town", "color", "bodyMaterial",
                "availability", "sailSteering", "engineType", "engineStroke", "engineRig", "engineFuelType", "coolingType",
                "heatingMake", "heatingFuelType"}) REFS.put(k, k);
        REFS.put("engineMake", "make");
    }

    private AdApi() {
    }

    /**
     * Handlers report failure by throwing ApiError, either directly or through Store.invalid and
     * UserApi.error, rather than by returning an error body; r.group(1) is the first capture group
     * of the matched path.
     */
    static void routes(ApiServer s, Store st) {
        // A draft path carries the full draft id, "sketch-" plus the user's uuid, and draft()
        // accepts only the caller's own.
        String sketch = REST + "ad/(sketch-[\\w-]+)";
        s.route("GET", sketch, r -> view(st, draft(st, r), st.requireUser(r), r.query));
        s.route("PUT", sketch, r -> {
            Map<String, Object> d = draft(st, r);
            Map<String, Object> body = body(r);
            // Status is dropped so that saving a draft can never publish it or change its status.
            body.remove("status");
            apply(st, d, body, st.requireUser(r));
            return view(st, d, st.requireUser(r), r.query);
        });
        // draft() has already checked that this is the caller's own draft, so only that user can
        // delete it.
        s.route("DELETE", sketch, r -> {
            st.ads.remove(Json.str(draft(st, r).get("id")));
            return Json.obj("success", true);
        });
        // Creates or replaces the caller's single draft when the body says status "sketch";
        // otherwise publishes a new ad, starting from that draft if one exists.
        s.route("POST", REST + "ad", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> body = body(r);
            String draftId = "sketch-" + me.get("uuid");
            if ("sketch".equals(body.get("status"))) {
                // The draft is built from scratch and then stored under the same id, so it
                // replaces any earlier draft instead of merging with it.
                Map<String, Object> d = Json.obj("id", draftId, "userId", me.get("id"), "status", "sketch", "adType", "forsale",
                        "dateCreated", Store.iso(Store.now()));
                body.remove("status");
                apply(st, d, body, me);
                st.ads.put(draftId, d);
                return view(st, d, me, r.query);
            }
            // A publish request may leave status out or give "forsale"; any other value is a 422.
            if (body.containsKey("status") && !"forsale".equals(body.get("status"))) throw Store.invalid(Json.obj("status", "Ilmoitus julkaistaan tilassa forsale"));
            // Starting from a deep copy of the draft carries its fields over; id, owner, status
            // and date are set before apply, which skips those keys in the body because they are
            // in OWN.
            Map<String, Object> ad = st.ads.containsKey(draftId) ? Json.map(Json.copy(st.ads.get(draftId))) : new LinkedHashMap<>();
            ad.put("id", st.newId());
            ad.put("userId", me.get("id"));
            ad.put("status", "forsale");
            ad.put("dateCreated", Store.iso(Store.now()));
            body.remove("status");
            apply(st, ad, body, me);
            Map<String, Object> missing = new LinkedHashMap<>();
            // Required fields are boatType, make and model, and also price unless the ad is a
            // purchase ad or isPriced is exactly false; a forsale ad with no isPriced therefore
            // needs a price.
            boolean purchase = "purchase".equals(ad.get("adType"));
            List<String> required = new ArrayList<>(Arrays.asList("boatType", "make", "model"));
            if (!purchase && !Boolean.FALSE.equals(ad.get("isPriced"))) required.add("price");
            // A value counts as missing when it is null or blank after trimming; a blank price
            // never gets this far because normalize removes it, leaving null.
            for (String k : required) if (ad.get(k) == null || Json.str(ad.get(k)).trim().isEmpty()) missing.put(k, "Pakollinen tieto puuttuu");
            // The ad is still an unstored copy here, so a rejected publish leaves both the store
            // and the draft unchanged.
            if (!missing.isEmpty()) throw Store.invalid(missing);
            // The draft is removed only after every check has passed.
            st.ads.remove(draftId);
            st.ads.put(Json.str(ad.get("id")), ad);
            return view(st, ad, me, r.query);
        });
        // Anonymous callers may read ads; the optional viewer decides whether an on-hold ad is
        // visible and what view adds for it.
        s.route("GET", REST + "ad/(\\d+)", r -> view(st, publicAd(st, r.group(1), st.optionalUser(r)), st.optionalUser(r), r.query));
        s.route("PUT", REST + "ad/(\\d+)", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> ad = ownAd(st, r.group(1), me);
            Map<String, Object> body = body(r);
            Object status = body.remove("status");
            // The status is set on the stored ad before apply runs, so the new status remains even
            // if apply then rejects other fields; a status equal to the current one skips
            // setStatus and keeps any soldInfo.
            if (status != null && !status.equals(ad.get("status"))) setStatus(ad, Json.str(status), Json.map(body.get("soldInfo")));
            body.remove("soldInfo");
            apply(st, ad, body, me);
            return view(st, ad, me, r.query);
        });
        s.route("DELETE", REST + "ad/(\\d+)", r -> {
            Map<String, Object> ad = ownAd(st, r.group(1), st.requireUser(r));
            st.ads.remove(Json.str(ad.get("id")));
            // Removes the ad from every user's favourites so that no favourite list keeps pointing
            // at it; its images stay in st.images.
            for (Map<String, Long> f : st.favourites.values()) f.remove(Json.str(ad.get("id")));
            return Json.obj("success", true);
        });
        // Statistics are served only to the ad's owner, through ownAd.
        s.route("GET", REST + "ad-statistics/(\\d+)", r -> stats(st, ownAd(st, r.group(1), st.requireUser(r))));

        // Stores the first multipart part that has a filename and starts like a JPEG or PNG, and
        // ignores any later parts.
        s.route("POST", REST + "image", r -> {
            Map<String, Object> me = st.requireUser(r);
            for (ApiServer.Part p : r.parts())
                if (p.filename != null && isImage(p.data)) return imageJson(st, newImage(st, me, p.data));
            throw new ApiServer.ApiError(400, Json.obj("status", "400", "error", "Kuva puuttuu tai ei ole JPEG- tai PNG-kuva"));
        });
        // Passing null to replaceImage removes the id from every ad's images before forgetting the
        // image itself.
        s.route("DELETE", REST + "image/(\\d+)", r -> {
            Map<String, Object> img = ownImage(st, r.group(1), st.requireUser(r));
            replaceImage(st, img.get("id"), null);
            return Json.obj("success", true);
        });
        s.route("PUT", REST + "image/(\\d+)", r -> {
            Map<String, Object> me = st.requireUser(r);
            Map<String, Object> img = ownImage(st, r.group(1), me);
            Double angle = Json.num(r.json().get("angle"));
            // Any non-zero multiple of 90 passes this check, so 270 and -180 are accepted as well.
            if (angle == null || angle % 90 != 0 || angle == 0) throw Store.invalid(Json.obj("angle", "Kulman pitää olla 90, -90 tai 180"));
            // A seeded image with no bytes stays without bytes; only its stored angle changes, and
            // the placeholder is still served for it.
            byte[] bytes = img.get("bytes") instanceof byte[] ? rotate((byte[]) img.get("bytes"), angle) : null;
            // Rotation stores the result as a new image with a new id, so its URLs differ from the
            // old image's.
            Map<String, Object> turned = newImage(st, me, bytes);
            // Angles add up modulo 360: an old 270 plus 180 gives 450 % 360 = 90, and because
            // Java's % keeps the sign, 0 plus -90 stays -90.
            turned.put("angle", (Json.num(img.getOrDefault("angle", 0)) + angle) % 360);
            turned.put("color", img.get("color"));
            replaceImage(st, img.get("id"), turned.get("id"));
            return imageJson(st, turned);
        });
        // Needs no user; the large and small URLs serve the same bytes, always labelled image/jpeg
        // even when a PNG was uploaded.
        s.route("GET", "images/(\\d+)-(large|small)\\.jpg", r -> {
            Map<String, Object> img = st.images.get(r.group(1));
            if (img == null) throw UserApi.error(404, "Kuvaa ei löytynyt");
            byte[] bytes = img.get("bytes") instanceof byte[] ? (byte[]) img.get("bytes") : placeholder(Json.str(img.get("color")));
            return new ApiServer.Res(200, "image/jpeg", bytes, null);
        });
    }

    /** A JSON body, or the fields of a form (all text; JSON-looking text is parsed). */
    private static Map<String, Object> body(ApiServer.Req r) {
        // Anything whose Content-Type lacks "form", including a missing header (which
        // String.valueOf turns into "null"), is read as JSON.
        if (!String.valueOf(r.headers.getFirst("Content-Type")).contains("form")) return r.json();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.form().entrySet()) {
            String v = e.getValue().trim();
            // Only text that starts with [ or { is tried as JSON, and the raw text is kept when
            // that parse fails; for example images=[1,2] becomes a list. The text "null" becomes
            // null, which apply treats as removing the field.
            Object parsed = v.startsWith("[") || v.startsWith("{") ? Json.tryParse(v) : null;
            out.put(e.getKey(), parsed != null ? parsed : v.equals("null") ? null : v);
        }
        return out;
    }

    private static Map<String, Object> draft(Store st, ApiServer.Req r) {
        Map<String, Object> me = st.requireUser(r);
        Map<String, Object> d = st.ads.get(r.group(1));
        // Another user's draft id gets the same 404 as a draft that does not exist.
        if (!r.group(1).equals("sketch-" + me.get("uuid")) || d == null)
            throw new ApiServer.ApiError(404, Json.obj("status", "404", "error", "Luonnosta ei löytynyt"));
        return d;
    }

    /** An ad anyone may see: not a draft; one on hold only for its owner. */
    static Map<String, Object> publicAd(Store st, String id, Map<String, Object> viewer) {
        Map<String, Object> ad = st.ads.get(id);
        boolean mine = ad != null && viewer != null && Json.str(viewer.get("id")).equals(Json.str(ad.get("userId")));
        if (ad == null || "sketch".equals(ad.get("status")) || ("onhold".equals(ad.get("status")) && !mine))
            throw new ApiServer.ApiError(404, Json.obj("status", "404", "error", "Ilmoitusta ei löytynyt"));
        return ad;
    }

    /**
     * Has no on-hold check, and answers an unknown id or a draft with 422 rather than 404.
     */
    static Map<String, Object> publicAd(Store st, String id) {
        Map<String, Object> ad = st.ads.get(id);
        if (ad == null || "sketch".equals(ad.get("status"))) throw UserApi.error(422, "Ilmoitusta ei löytynyt");
        return ad;
    }

    /**
     * Drafts pass this check as well; a missing ad gives 404 and another user's ad gives 403, in
     * that order.
     */
    private static Map<String, Object> ownAd(Store st, String id, Map<String, Object> me) {
        Map<String, Object> ad = st.ads.get(id);
        if (ad == null) throw new ApiServer.ApiError(404, Json.obj("status", "404", "error", "Ilmoitusta ei löytynyt"));
        if (!Json.str(me.get("id")).equals(Json.str(ad.get("userId")))) throw UserApi.error(403, "Ilmoitus ei ole sinun");
        return ad;
    }

    private static void setStatus(Map<String, Object> ad, String status, Map<String, Object> soldInfo) {
        // Rejects any status outside OWNER_STATUSES and any status change on a draft, using the
        // nested error_messages form of a 422.
        if (!OWNER_STATUSES.contains(status) || "sketch".equals(ad.get("status")))
            throw new ApiServer.ApiError(422, Json.obj("status", "ERROR", "result", Json.obj("error_messages",
                    Json.obj("status", "Tilaa " + status + " ei voi asettaa"))));
        ad.put("status", status);
        // Every status change clears soldInfo; it is stored again only for "sold" with soldInfo
        // supplied.
        ad.remove("soldInfo");
        if (status.equals("sold") && soldInfo != null) {
            Object price = soldInfo.get("soldPrice"), date = soldInfo.get("soldDate");
            // A soldPrice must parse as a number and a soldDate must match the digit pattern
            // NNNN-NN-NN; only that shape is checked, not whether the month or day exists.
            if ((price != null && Json.num(price) == null) || (date != null && !Json.str(date).matches("\\d{4}-\\d{2}-\\d{2}")))
                throw new ApiServer.ApiError(422, Json.obj("status", "ERROR", "result", Json.obj("error_messages",
                        Json.obj("soldInfo", "Virheellinen myyntihinta tai -päivä"))));
            // A copy is stored, so later changes to the request body cannot reach the ad.
            ad.put("soldInfo", Json.copy(soldInfo));
        }
        ad.put("lastModified", Store.iso(Store.now()));
    }

    /** Merges the body into the ad field by field (null removes a field) and checks the result. */
    private static void apply(Store st, Map<String, Object> ad, Map<String, Object> body, Map<String, Object> me) {
        Map<String, Object> merged = Json.map(Json.copy(ad));
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (OWN.contains(e.getKey())) continue;
            if (e.getValue() == null) merged.remove(e.getKey());
            else merged.put(e.getKey(), e.getValue());
        }
        // Setting the site here matters because normalize resolves option references only for the
        // boat site.
        merged.putIfAbsent("site", "boat");
        normalize(st, merged);
        Map<String, Object> bad = new LinkedHashMap<>();
        // The image limit comes from the user's Galmetra map; with no map or no maxImageLimit
        // there is no limit. With a limit of 20 and 21 images the error reads "Enintään 20 kuvaa".
        Map<String, Object> site = Json.map(me.get("Galmetra"));
        Double limit = site == null ? null : Json.num(site.get("maxImageLimit"));
        if (limit != null && Store.list(merged.get("images")).size() > limit) bad.put("images", "Enintään " + limit.intValue() + " kuvaa");
        // Images that have no userId may be used by anyone; any other image must belong to the
        // caller.
        for (Object img : Store.list(merged.get("images"))) {
            Map<String, Object> i = st.images.get(Json.str(img));
            if (i != null && i.get("userId") != null && !Json.str(i.get("userId")).equals(Json.str(me.get("id")))) bad.put("images", "Kuva ei ole sinun");
        }
        String adType = Json.str(merged.get("adType"));
        if (!Arrays.asList("forsale", "forrent", "purchase").contains(adType)) bad.put("adType", "Tuntematon ilmoitustyyppi");
        else if (adType.equals("forrent") && !hasPermission(me, "FR")) bad.put("adType", "Vuokrausilmoitus vaatii vuokrausoikeuden");
        if (!bad.isEmpty()) throw Store.invalid(bad);
        merged.put("lastModified", Store.iso(Store.now()));
        // Clearing and refilling the same map keeps every reference to it, such as the entry in
        // st.ads, pointing at the updated ad.
        ad.clear();
        ad.putAll(merged);
    }

    /**
     * True when any entry in the user's Galmetra permissions list has this code.
     */
    private static boolean hasPermission(Map<String, Object> user, String code) {
        Map<String, Object> site = Json.map(user.get("Galmetra"));
        for (Object p : Store.list(site == null ? null : site.get("permissions"))) if (code.equals(Json.map(p).get("code"))) return true;
        return false;
    }

    /**
     * Brings an ad to its stored form: option ids become option objects (an unknown id is a 422),
     * region and country follow the town, numbers and booleans given as text are converted,
     * images are kept as ids and a video link as {url, videoType}.
     */
    static void normalize(Store st, Map<String, Object> ad) {
        Map<String, Object> bad = new LinkedHashMap<>();
        // An age of N days becomes now minus N × 86400000 ms, formatted with Store.iso; any other
        // value is left as it is.
        for (String k : new String[]{"dateCreated", "lastModified"}) // the data file may give an age: "-3d"
            if (Json.str(ad.get(k)).matches("-\\d+d")) ad.put(k, Store.iso(Store.now() - Long.parseLong(Json.str(ad.get(k)).replaceAll("\\D", "")) * 86400000L));
        // Option references are resolved only for the boat site, but the number, boolean, list and
        // video conversions below run for every site.
        boolean boat = "boat".equals(ad.getOrDefault("site", "boat"));
        for (Map.Entry<String, String> e : REFS.entrySet()) {
            Object v = ad.get(e.getKey());
            if (v == null || !boat) continue;
            // An option may be given as an object with an id, as an object with a code when it has
            // no id key, or as a bare id, so both {"id": 7} and 7 look up 7.
            Object id = Json.map(v) != null ? (Json.map(v).containsKey("id") ? Json.map(v).get("id") : Json.map(v).get("code")) : v;
            Map<String, Object> o = st.option(e.getValue(), id);
            // Errors are collected rather than thrown at once, so one 422 lists every bad field.
            if (o == null) bad.put(e.getKey(), "Tuntematon arvo: " + Json.str(id));
            else ad.put(e.getKey(), Store.ref(o));
        }
        // Region is filled from the town's regionId, then country from the region's countryId,
        // each only when missing; doing the town first lets a derived region also fill the
        // country. A region that was given is not checked against the town.
        Map<String, Object> town = ad.get("town") == null ? null : st.option("town", SearchApi.refId(ad, "town"));
        if (town != null && ad.get("region") == null) ad.put("region", Store.ref(st.option("region", town.get("regionId"))));
        Map<String, Object> region = ad.get("region") == null ? null : st.option("region", SearchApi.refId(ad, "region"));
        if (region != null && ad.get("country") == null) ad.put("country", Store.ref(st.option("country", region.get("countryId"))));
        for (String k : NUMBERS) {
            Object v = ad.get(k);
            if (v == null || v instanceof Number) continue;
            Object n = Json.number(Json.str(v).trim().replace(",", "."));
            // The blank check comes before the parse error, so whitespace clears the field rather
            // than failing.
            if (Json.str(v).trim().isEmpty()) ad.remove(k);
            else if (n == null) bad.put(k, "Anna numero");
            else ad.put(k, n);
        }
        for (String k : BOOLEANS) {
            Object v = ad.get(k);
            // Only strings are converted; values of other types are left as they are.
            if (v instanceof String) {
                if (v.equals("true") || v.equals("false")) ad.put(k, Boolean.valueOf((String) v));
                else bad.put(k, "Arvon pitää olla true tai false");
            }
        }
        // Having an engine make and no real boolean twoEngine sets twoEngine to false.
        if (ad.get("engineMake") != null && !(ad.get("twoEngine") instanceof Boolean)) ad.put("twoEngine", false);
        List<Object> accessories = new ArrayList<>();
        for (Object a : Store.list(ad.get("accessories"))) {
            // Each accessory may be a bare id or an object with id and info; it is stored as {id,
            // fi, info}, taking fi from the option list and info from the input.
            Map<String, Object> in = Json.map(a) != null ? Json.map(a) : Json.obj("id", a);
            Map<String, Object> o = st.option("accessories", in.get("id"));
            if (o == null) bad.put("accessories", "Tuntematon varuste: " + Json.str(in.get("id")));
            else accessories.add(Json.obj("id", o.get("id"), "fi", o.get("fi"), "info", in.get("info")));
        }
        // The key is replaced only when it was present, so an ad without accessories does not gain
        // an empty list.
        if (ad.get("accessories") != null) ad.put("accessories", accessories);
        List<Object> sails = new ArrayList<>();
        for (Object x : Store.list(ad.get("sails"))) {
            Map<String, Object> sail = Json.map(x);
            // Sail entries that are not objects are dropped without an error.
            if (sail == null) continue;
            Map<String, Object> out = new LinkedHashMap<>();
            for (String k : new String[]{"sailType", "sailMake", "sailMaterial"}) {
                if (sail.get(k) == null) continue;
                Map<String, Object> o = st.option(k, SearchApi.refId(sail, k));
                if (o == null) bad.put("sails", "Tuntematon purjeen tieto: " + k);
                else out.put(k, Store.ref(o));
            }
            if (sail.get("sailMfgYear") != null) out.put("sailMfgYear", Json.num(sail.get("sailMfgYear")).longValue());
            sails.add(out);
        }
        if (ad.get("sails") != null) ad.put("sails", sails);
        // Image ids are stored as longs, and this is the form replaceImage searches for with
        // indexOf.
        List<Object> images = new ArrayList<>();
        for (Object x : Store.list(ad.get("images"))) {
            String id = Json.map(x) != null ? Json.str(Json.map(x).get("id")) : Json.str(x);
            if (!st.images.containsKey(id)) bad.put("images", "Tuntematon kuva: " + id);
            else images.add(Json.num(id).longValue());
        }
        if (ad.get("images") != null) ad.put("images", images);
        List<Object> tags = new ArrayList<>();
        for (Object t : Store.list(ad.get("tags"))) {
            // Unknown tags are dropped without an error, unlike unknown accessories or images.
            Map<String, Object> o = st.option("tag", Json.map(t) != null ? Json.map(t).get("id") : t);
            if (o != null) tags.add(Store.ref(o));
        }
        if (ad.get("tags") != null) ad.put("tags", tags);
        Object video = ad.get("video");
        if (video != null) {
            String url = Json.map(video) != null ? Json.str(Json.map(video).get("url")) : Json.str(video);
            // Only http or https links to the YouTube or Vimeo hosts match; an empty url removes
            // the video and any other url is a 422.
            String type = url.matches("https?://(www\\.|m\\.)?(youtube\\.com|youtu\\.be)/.+") ? "youtube"
                    : url.matches("https?://(www\\.|player\\.)?vimeo\\.com/.+") ? "vimeo" : null;
            if (url.isEmpty()) ad.remove("video");
            else if (type == null) bad.put("video", "Vain YouTube- tai Vimeo-linkki");
            else ad.put("video", Json.obj("url", url, "videoType", type));
        }
        if (!bad.isEmpty()) throw Store.invalid(bad);
    }

    static long views(Store st, Map<String, Object> ad) {
        // The view count is the seeded views field (0 when missing) plus the per-ad vif-page-view
        // counter.
        Double seed = Json.num(ad.get("views"));
        return (seed == null ? 0 : seed.longValue()) + st.counter("vif-page-view", Json.str(ad.get("id")));
    }

    /** The distance in km from the latitude/longitude parameters to the ad's town, or null. */
    static Double distanceKm(Store st, Map<String, Object> ad, Map<String, String> p) {
        Double lat = Json.num(p.get("latitude")), lng = Json.num(p.get("longitude"));
        Map<String, Object> town = ad.get("town") == null ? null : st.option("town", SearchApi.refId(ad, "town"));
        // Returns null unless both parameters parse as numbers and the ad's town option has a
        // latitude.
        if (lat == null || lng == null || town == null || town.get("lat") == null) return null;
        return WebApi.km(lat, lng, Json.num(town.get("lat")), Json.num(town.get("lng")));
    }

    private static Map<String, Object> stats(Store st, Map<String, Object> ad) {
        String id = Json.str(ad.get("id"));
        // favourites counts users whose favourite map contains the id; contacts counts leads plus
        // conversations that name this ad.
        long favourites = st.favourites.values().stream().filter(f -> f.containsKey(id)).count();
        long contacts = st.leads.stream().filter(l -> id.equals(Json.str(l.get("adId")))).count()
                + st.conversations.stream().filter(c -> id.equals(Json.str(c.get("adId")))).count();
        long agents = 0;
        for (Map<String, Object> a : st.agents.values()) {
            Map<String, String> c = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.map(a.get("criteria")).entrySet()) c.put(e.getKey(), Json.str(e.getValue()));
            // An agent counts when it is active and its criteria, turned into strings, select this
            // ad for the agent's own user.
            if (Boolean.TRUE.equals(a.get("isActive")) && SearchApi.select(st, c, st.user(a.get("userId"))).contains(ad)) agents++;
        }
        List<Object> days = new ArrayList<>();
        // Fourteen daily entries, oldest first: d = 13 is the day 13 × 86400000 ms ago and d = 0
        // is today.
        for (int d = 13; d >= 0; d--) {
            String day = Store.day(Store.now() - d * 86400000L);
            days.add(Json.obj("date", day, "pageView", st.counter("vif-page-view", id, day)));
        }
        return Json.obj("totalPageViews", views(st, ad), "favorites", favourites, "contactRequests", contacts,
                "searchAgentMatches", agents, "pageViews", days);
    }

    /** An ad as the app reads it: stored fields plus owner, contact, labels, flags and images. */
    static Map<String, Object> view(Store st, Map<String, Object> ad, Map<String, Object> viewer, Map<String, String> params) {
        Map<String, Object> out = Json.map(Json.copy(ad));
        String id = Json.str(ad.get("id"));
        // An anonymous viewer is looked up as "", so isMyFavorite and isHiddenAd use the
        // favourites and hidden sets for "".
        String me = viewer == null ? "" : Json.str(viewer.get("id"));
        // Internal fields are removed from the copy; the stored ad keeps them.
        for (String k : new String[]{"fastLane", "views", "site"}) out.remove(k);
        Map<String, Object> owner = st.user(ad.get("userId"));
        boolean dealer = owner != null && Store.isDealer(owner);
        out.put("adUrl", st.base + "ilmoitus/" + id);
        if (owner != null) {
            String name = dealer ? Json.str(owner.get("company")) : (owner.get("firstname") + " " + owner.get("lastname")).trim();
            Map<String, Object> town = Json.map(owner.get("town"));
            String townName = town == null ? "" : Json.str(town.get("fi"));
            // The number of the owner's ads that are currently forsale.
            long live = st.ads.values().stream().filter(a -> Json.str(owner.get("id")).equals(Json.str(a.get("userId"))) && "forsale".equals(a.get("status"))).count();
            out.put("uuid", owner.get("uuid"));
            out.put("userName", name);
            out.put("postedBy", dealer ? "dealer" : "seller");
            out.put("adContactInfo", Json.obj("userType", dealer ? "dealer" : "seller", "userName", name, "email", owner.get("email"),
                    "memberSince", owner.get("memberSince"), "contactTime", owner.get("contactTime"), "mobile", owner.get("mobile"),
                    "whatsappMobile", owner.get("mobile"), "phone", owner.get("phone"), "city", owner.get("city"), "town", townName,
                    "zip", owner.get("zip"), "address", owner.get("address"), "website", owner.get("website"),
                    "logoUrl", owner.get("logoUrl"), "mapAddress", dealer ? owner.get("address") + ", " + owner.get("zip") + " " + owner.get("city") : null,
                    "people", dealer ? Json.write(Store.list(owner.get("people"))) : null, "showContactButton", true,
                    "showLastUpdateDate", true, "adCount", live,
                    "adLocation", (SearchApi.refLabel(ad, "town") + ", " + SearchApi.refLabel(ad, "region")).replaceAll("^, |, $", ""),
                    "deliveryCost", dealer && owner.get("Galmetra") != null ? Json.map(owner.get("Galmetra")).get("deliveryCost") : null));
        }
        // The price key is always present, set to null when the ad has none.
        out.putIfAbsent("price", null);
        List<Object> images = new ArrayList<>();
        for (Object img : Store.list(ad.get("images"))) images.add(imageJson(st, st.images.get(Json.str(img))));
        if (!images.isEmpty()) out.put("images", images); // no key when there are none, as the app tests it
        boolean favourite = st.favourites(me).containsKey(id);
        out.put("isMyFavorite", favourite);
        out.put("isHiddenAd", st.hidden(me).contains(id));
        List<Object> labels = new ArrayList<>(Store.list(ad.get("labels")));
        // At most one age label is added, tested in this order: created under 1 day gives new24h,
        // under 3 days new72h, otherwise modified under 1 day gives update24h, under 3 days
        // update72h. An ad created 2 days ago and saved an hour ago gets only new72h.
        long age = Store.now() - Store.ms(ad.get("dateCreated")), changed = Store.now() - Store.ms(ad.get("lastModified"));
        if (age < 86400000L) labels.add("new24h");
        else if (age < 3 * 86400000L) labels.add("new72h");
        else if (changed < 86400000L) labels.add("update24h");
        else if (changed < 3 * 86400000L) labels.add("update72h");
        if (favourite) labels.add("favorite");
        out.put("labels", labels);
        // Only the owner sees the full statistics; everyone else sees totalPageViews alone.
        out.put("statistics", me.equals(Json.str(ad.get("userId"))) ? stats(st, ad) : Json.obj("totalPageViews", views(st, ad)));
        Double km = params == null ? null : distanceKm(st, ad, params);
        // Rounded to whole kilometres, so 12.6 gives "13 km".
        if (km != null) out.put("distance", Math.round(km) + " km");
        return out;
    }

    private static Map<String, Object> newImage(Store st, Map<String, Object> me, byte[] bytes) {
        // Bytes may be null, as with a rotated seeded image; the image is registered in st.images
        // straight away.
        Map<String, Object> img = Json.obj("id", st.newId(), "userId", me.get("id"), "bytes", bytes);
        st.images.put(Json.str(img.get("id")), img);
        return img;
    }

    private static Map<String, Object> ownImage(Store st, String id, Map<String, Object> me) {
        Map<String, Object> img = st.images.get(id);
        // A missing image gives 404 and another user's image gives 403, in that order.
        if (img == null) throw UserApi.error(404, "Kuvaa ei löytynyt");
        if (!Json.str(me.get("id")).equals(Json.str(img.get("userId")))) throw UserApi.error(403, "Kuva ei ole sinun");
        return img;
    }

    /** Puts the new image in the old one's place in every ad (or drops it when null), then forgets the old one. */
    private static void replaceImage(Store st, Object oldId, Object newId) {
        for (Map<String, Object> ad : st.ads.values()) {
            List<Object> l = Json.list(ad.get("images"));
            if (l == null) continue;
            // Ids are compared as longs because normalize stores them that way; only the first
            // occurrence in each ad is replaced or removed.
            int at = l.indexOf(Json.num(oldId).longValue());
            if (at < 0) continue;
            if (newId == null) l.remove(at);
            else l.set(at, Json.num(newId).longValue());
        }
        st.images.remove(Json.str(oldId));
    }

    static Map<String, Object> imageJson(Store st, Map<String, Object> img) {
        // Both thumbnails point at the images/ route, which serves the same bytes for either size.
        String url = st.base + "images/" + img.get("id");
        return Json.obj("id", img.get("id"), "largeThumbnail", Json.obj("url", url + "-large.jpg"),
                "smallThumbnail", Json.obj("url", url + "-small.jpg"));
    }

    private static boolean isImage(byte[] b) {
        // Needs more than 3 bytes; a JPEG starts with FF D8, and a PNG starts with 0x89 followed
        // by "PN".
        return b.length > 3 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) || (b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N'));
    }

    /** The picture turned by the angle, as JPEG; the same bytes when they can't be decoded. */
    private static byte[] rotate(byte[] bytes, double angle) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(bytes));
            if (in == null) return bytes;
            // For 90 or 270 degrees the canvas swaps width and height, so a 640×480 picture turned
            // by 90 becomes 480×640. The transforms take effect last to first: the old centre is
            // moved to the origin, the picture is rotated there, then placed at the new canvas
            // centre.
            boolean quarter = Math.abs(angle) % 180 == 90;
            int w = quarter ? in.getHeight() : in.getWidth(), h = quarter ? in.getWidth() : in.getHeight();
            AffineTransform t = new AffineTransform();
            t.translate(w / 2.0, h / 2.0);
            t.rotate(Math.toRadians(angle));
            t.translate(-in.getWidth() / 2.0, -in.getHeight() / 2.0);
            BufferedImage out = new AffineTransformOp(t, AffineTransformOp.TYPE_BILINEAR).filter(in, new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            return bytes;
        }
    }

    /** A small one-colour JPEG for a seeded image that has no picture of its own. */
    private static byte[] placeholder(String colour) {
        try {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            // An empty colour falls back to a fixed default; a string that Color.decode cannot
            // parse ends up as an IllegalStateException.
            g.setColor(java.awt.Color.decode(colour.isEmpty() ? "#5577AA" : colour));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
