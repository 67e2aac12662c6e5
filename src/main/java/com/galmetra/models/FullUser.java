/*
 * Builds a user profile from a JSON account record, flattening nested country, region and town
 * objects, the Galmetra and Garvolix site blocks and a permission list into mostly string fields.
 * The no-argument constructor sets empty strings, zero counts and "0" location ids. The JSON
 * constructor calls it first, so any key that is absent or JSON null keeps that default. All
 * parsing runs inside one try, so the first required key that is missing stops it and leaves every
 * later field at its default.
 */
package com.galmetra.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullUser implements Serializable {

    /**
     * Fields the no-argument constructor does not set start null; among them are id, userType,
     * address, zip, countryId, countryName, rawJsonValue, title and comment.
     */
    public String id, uuid, userType, email, username, firstname, lastname,
            zip, address, city, countryId, regionId, townId, permissions, phone,
            mobile, fax, displayName, regionName, townName, countryName, company, rawJsonValue, title,
            memberSince, vatNumber, activationCode, contactTime, comment;

    public boolean allowMarketing;

    /**
     * Treated as true in both constructors whenever the flag is not given.
     */
    public boolean mobileVerificationRequired;

    public int maxImageLimit;

    public String facebookId;
    public String googleId;
    public String facebookConnectDate;
    public String googleConnectDate;
    public String unansweredQuestionCount;
    /**
     * The JSON constructor does not read these counts, so they stay 0 unless set directly.
     */
    public int adCount, favoriteCount, messageCount, viewCount;

    public String deliveryCost;
    public String deliveryCostType;
    public String showPriceHistory;
    public boolean showFavoriteListToDealer;
    public boolean emailNotifyPriceDrop;
    public String gender;
    public String language;


    /**
     * Gives most string fields empty values and the region and town ids "0", so readers see no
     * null there; countryId and countryName get no default.
     */
    public FullUser(){
        uuid = "";
        username = "";
        firstname = "";
        lastname = "";
        email = "";
        city = "";
        regionId = "0";
        townId = "0";
        phone = "";
        mobile = "";
        fax = "";
        permissions = "";
        regionName = "";
        townName = "";
        maxImageLimit = 0;
        activationCode = "";
        contactTime = "";
        mobileVerificationRequired = true;
        memberSince = "";
        facebookId = "";
        googleId = "";
        facebookConnectDate = "";
        googleConnectDate = "";
        unansweredQuestionCount = "";
        company = "";
        adCount = 0;
        favoriteCount = 0;
        messageCount = 0;
        viewCount = 0;
        deliveryCost = "";
        deliveryCostType = "";
        allowMarketing = false;
        profileNote = "";
    }

    public FullUser(JSONObject data) {
        this();
        try {
            // id and uuid are required, so a missing key throws here and nothing after it is
            // parsed.
            id = data.getString("id");
            uuid = data.getString("uuid");

            // Each optional key is copied only when it is present and not JSON null; otherwise the
            // default from this() stays.
            if (data.has("username") && !(JSONObject.NULL == data.get("username"))) {
                username = data.getString("username");
            }

            if (data.has("email") && !(JSONObject.NULL == data.get("email"))) {
                email = data.getString("email");
            }

            if (data.has("firstname") && !(JSONObject.NULL == data.get("firstname"))) {
                firstname = data.getString("firstname");
            }

            if (data.has("lastname") && !(JSONObject.NULL == data.get("lastname"))) {
                lastname = data.getString("lastname");
            }

            // Keeps the whole input as JSON text, and is set before any later key that might
            // throw.
            rawJsonValue = data + "";
            if (data.has("address") && !(JSONObject.NULL == data.get("address"))) {
                address = data.getString("address");
            }

            if (data.has("city") && !(JSONObject.NULL == data.get("city"))) {
                city = data.getString("city");
            }

            // country, region and town must be objects holding id and fi strings; a missing inner
            // key throws and aborts the rest of the parse.
            if (data.has("country") && !(JSONObject.NULL == data.get("country"))) {

                countryId = data.getJSONObject("country").getString("id");
                countryName = data.getJSONObject("country").getString("fi");
            }

            if (data.has("region") && !(JSONObject.NULL == data.get("region"))) {
                regionId = data.getJSONObject("region").getString("id");
                regionName = data.getJSONObject("region").getString("fi");
            }

            if (data.has("town") && !(JSONObject.NULL == data.get("town"))) {
                townId = data.getJSONObject("town").getString("id");
                townName = data.getJSONObject("town").getString("fi");
            }

            // Always reset to empty, because no JSON key feeds it.
            comment = "";

            if (data.has("zip") && !(JSONObject.NULL == data.get("zip"))) {
                zip = data.getString("zip");
            }

            if (data.has("company") && !(JSONObject.NULL == data.get("company"))) {
                // Uses optString with an empty fallback, so a non-string company value is
                // converted to text instead of throwing.
                company = data.optString("company","");
            }

            // phone is read with getString, so a missing or JSON null phone throws and skips every
            // field below it.
            phone = data.getString("phone");
            if (phone == null) {
                phone = "";
            }

            if (data.has("mobile") && !(JSONObject.NULL == data.get("mobile"))) {
                mobile = data.getString("mobile");
            }

            if (data.has("allowMarketing") && !(JSONObject.NULL == data.get("allowMarketing"))) {
                allowMarketing = data.getBoolean("allowMarketing");
            }

            // "d" for dealers, "s" for everyone else
            if (data.has("userType") && !(JSONObject.NULL == data.get("userType"))) {

                userType = data.getString("userType");
                // Case-insensitive, so "Dealer" gives "d", while any other value, such as
                // "private", gives "s".
                userType = userType.equalsIgnoreCase("dealer")? "d" : "s";
            }
            else
                userType = "s";

            // Falls back to true when the key is absent or JSON null, so verification is assumed
            // to be required.
            mobileVerificationRequired = data.has("isMobileVerificationRequired") && !(JSONObject.NULL == data.get("isMobileVerificationRequired"))
                    ? data.getBoolean("isMobileVerificationRequired")
                    : true;

            if (data.has("contactTime") && !(JSONObject.NULL == data.get("contactTime"))) {
                contactTime = data.getString("contactTime");
            }

            if (data.has("memberSince") && !(JSONObject.NULL == data.get("memberSince"))) {
                memberSince = data.getString("memberSince");
            }

            if (data.has("fax") && !(JSONObject.NULL == data.get("fax"))) {
                fax = data.getString("fax");
            }

            // Without this block, maxImageLimit stays 0, permissions stays empty,
            // unansweredQuestionCount stays empty, language stays null, and the social ids,
            // connect dates and fax cleanup below are skipped.
            if (data.has("Galmetra") && !(JSONObject.NULL == data.get("Galmetra")))
            {
                JSONObject galmetraJsonObj = data.getJSONObject("Galmetra");

                // Has its own try, so a missing or non-numeric maxImageLimit leaves 0 and parsing
                // goes on.
                try {
                    maxImageLimit = galmetraJsonObj.getInt("maxImageLimit");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Falls back to "finnish" when the key is absent.
                language = galmetraJsonObj.optString("siteAndCommunicationLanguage", "finnish");
                showFavoriteListToDealer = galmetraJsonObj.optBoolean("showFavoriteListToDealer", false);
                // Cleared first so permissions is empty when the block has no permission list.
                permissions = "";
                if (galmetraJsonObj.has("permissions") && !(JSONObject.NULL == galmetraJsonObj.get("permissions"))) {
                    JSONArray permissionsJSONArr = galmetraJsonObj.getJSONArray("permissions");
                    JSONObject permJSONObj = new JSONObject();
                    // Turns an array of code and name objects into one object keyed by code and
                    // stores its JSON text. For example, [{"code":"a","name":"A"}] gives
                    // {"a":"A"}, and a repeated code keeps the last name.
                    for (int i = 0; i < permissionsJSONArr.length(); i++) {
                        permJSONObj.put(permissionsJSONArr.getJSONObject(i).getString("code"),
                                permissionsJSONArr.getJSONObject(i).getString("name"));
                    }

                    permissions = permJSONObj + "";
                }

                if (galmetraJsonObj.has("deliveryCost") && !(JSONObject.NULL == galmetraJsonObj.get("deliveryCost"))) {
                    deliveryCost = galmetraJsonObj.getString("deliveryCost");
                }

                if (galmetraJsonObj.has("deliveryCostType") && !(JSONObject.NULL == galmetraJsonObj.get("deliveryCostType"))) {
                    deliveryCostType = galmetraJsonObj.getString("deliveryCostType");
                }

                // Stored as "Y" or "N", and a missing flag gives "N". The Garvolix block below, when
                // present, overwrites this.
                showPriceHistory = galmetraJsonObj.optBoolean("showPriceHistory")?"Y":"N";

                if (galmetraJsonObj.has("unansweredQuestionCount") && !(JSONObject.NULL == galmetraJsonObj.get("unansweredQuestionCount"))) {
                    // Stored as text: an int 3 becomes "3", and an absent or null count becomes
                    // "0".
                    unansweredQuestionCount = galmetraJsonObj.getInt("unansweredQuestionCount") + "";
                }
                else
                    unansweredQuestionCount = "0";

                facebookId = data.optString("facebookId", "");
                // The literal text "null" is also turned into an empty string; googleId gets the
                // same treatment below.
                if (facebookId == null || facebookId.equalsIgnoreCase("null")) {
                    facebookId = "";
                }

                googleId = data.optString("googleId", "");
                if (googleId == null || googleId.equalsIgnoreCase("null")) {
                    googleId = "";
                }

                facebookConnectDate = data.optString("facebookConnectDate", "");
                googleConnectDate = data.optString("googleConnectDate", "");

                // fax gets the same "null" text cleanup, but only when the Galmetra block exists.
                if (fax == null || fax.equalsIgnoreCase("null")) {
                    fax = "";
                }
            }

            // Within this block, a missing emailNotifyFavoriteAdPriceDrop gives false and a
            // missing activationCode gives an empty string.
            if (data.has("Garvolix") && !(JSONObject.NULL == data.get("Garvolix")))
            {
                JSONObject garvolixJsonObj = data.getJSONObject("Garvolix");

                emailNotifyPriceDrop = garvolixJsonObj.optBoolean("emailNotifyFavoriteAdPriceDrop", false);
                activationCode = garvolixJsonObj.optString("activationCode","");
                // Overrides the showPriceHistory value taken from the Galmetra block.
                showPriceHistory = garvolixJsonObj.optBoolean("showPriceHistory")?"Y":"N";
            }

            // Read last, so any earlier exception leaves gender null.
            gender = data.optString("gender", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set to empty by the no-argument constructor; the JSON constructor never reads it from the
     * input.
     */
    public String profileNote;
}
