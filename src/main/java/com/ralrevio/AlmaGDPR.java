/*
 * Reads consent choices stored as JSON integer arrays in the app's SharedPreferences and turns
 * them into yes/no answers and settings for analytics, ad and login components. One reader method
 * per preference key parses that key into a list of ids. The has… checks, updateAlmaAttribs,
 * getUserParameterIDForDSA and setFirebaseConsent test those lists for fixed ids and act on the
 * result. The class keeps no fields, so every call re-reads preferences and reflects whatever was
 * stored last. A category-name lookup and a SHA-256 helper at the end stand apart from the consent
 * logic.
 */
package com.ralrevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.appnexus.opensdk.ANDSASettings;
import com.appnexus.opensdk.ANDSATransparencyInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmetra.main.MyApplication;
import com.galmetra.util.Utility;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so it is used without an instance; the consent methods take either a
 * Context, resolved through Utility.getPreferences, or a SharedPreferences directly.
 */
public class AlmaGDPR {
    /**
     * Builds a new Bundle on each call with three fixed identifier entries, so callers can add
     * keys without affecting later calls.
     */
    private static Bundle getIdParameters() {
        Bundle idParam = new Bundle();
        idParam.putString("idv", "com.example.marketplace");
        idParam.putString("dt", "aaid");
        idParam.putString("idt", "device");

        return idParam;
    }

    /**
     * Each of the six flags starts at 0; only updateAlmaAttribs raises them to 1, so any flag it
     * does not reach stays 0.
     */
    private static Bundle getConsentAttributes() {
        Bundle consentParam = new Bundle();
        consentParam.putInt("dc", 0); //data collection
        consentParam.putInt("cd", 0); //consistent device
        consentParam.putInt("tg", 0); // targeting
        consentParam.putInt("al", 0); // assess leads and ad effectiveness
        consentParam.putInt("sh", 0); // ad personalisation sharing
        consentParam.putInt("re", 0); // remarketing

        return consentParam;
    }

    /**
     * Writes "pr" with putString, which replaces any value already under that key.
     */
    private static void addPolicyRegimeParameter(Bundle param) {
        param.putString("pr", "gdpr");
    }

    /**
     * Builds the consent flags and identifier bundles, then fills the flags from stored purposes.
     * The "pr" key is added only after updateAlmaAttribs has run, and that method never touches
     * "pr".
     */
    public static void sendRequests() {
        Bundle attributes = getConsentAttributes();
        Bundle idParams = getIdParameters();

        idParams = getIdParameters();
        // updateAlmaAttribs changes the passed bundle in place and returns it, so the assignment
        // keeps the same object.
        attributes = updateAlmaAttribs(MyApplication.getAppContext(), attributes);

        addPolicyRegimeParameter(idParams);
        addPolicyRegimeParameter(attributes);
    }

    /**
     * Returns true only when all six conditions hold: vendor 361, special feature 2, custom
     * purpose 1, and purposes 1, 3 and 4. The && chain stops at the first missing id, so later
     * preference reads are skipped. A preference that was never stored defaults to "[]", which
     * parses to an empty list and makes the result false.
     */
    public static boolean hasWelredorConsent(Context context) {
        if (whiteListVendorsList(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(361) && specialFeaturesList(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(2) &&
                customPurposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(1) && purposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(1) && purposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(3) && purposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(4)) {
            return true;
        }

        return false;
    }

    /**
     * True only when vendor 394 and purposes 1 and 9 are all present. Each clause re-reads and
     * re-parses its preference.
     */
    public static boolean hasUserReportConsent(Context context) {
        if (whiteListVendorsList(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(394)
                && purposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(1) && purposesConsent(Utility.getPreferences(context), new TypeToken<ArrayList<Integer>>() {
                }.getType()).contains(9)) {
            return true;
        }

        return false;
    }

    /**
     * Parses the stored purposes array with the caller's Type, normally ArrayList<Integer>. A
     * missing key yields an empty list. A stored literal null makes Gson return null. Malformed
     * JSON throws JsonSyntaxException, which is not caught here.
     */
    public static ArrayList<Integer> purposesConsent(SharedPreferences prefs, Type type){
        ArrayList<Integer> purposesConsent = new ArrayList<>();
        Gson gsonPurposesConsent = new Gson();
        String defaultPurposesConsent="[]";
        purposesConsent = gsonPurposesConsent.fromJson(prefs.getString("IABTCF_currentstate_purposes_consent", defaultPurposesConsent), type);
        return purposesConsent;
    }

    /**
     * Same parsing pattern as purposesConsent, applied to the special-features key; an absent key
     * gives an empty list.
     */
    public static ArrayList<Integer> specialFeaturesList(SharedPreferences prefs, Type type){
        ArrayList<Integer> specialFeaturesList = new ArrayList<>();
        String defaultSpecialconsent="[]";
        Gson gsonSpecialOptinGrant = new Gson();
        specialFeaturesList =gsonSpecialOptinGrant.fromJson(prefs.getString("IABTCF_currentstate_specialFeatures", defaultSpecialconsent),type);
        return specialFeaturesList;
    }

    /**
     * Reads the same key as purposesConsent, so for equal arguments both return lists with the
     * same contents.
     */
    public static ArrayList<Integer> allowedPurposeConsentList(SharedPreferences prefs, Type type) {
        ArrayList<Integer> purposeConsentList = new ArrayList<>();
        Gson gsonPurposeGrant = new Gson();
        String purposesGrant = prefs.getString("IABTCF_currentstate_purposes_consent", "[]");
        purposeConsentList = gsonPurposeGrant.fromJson(purposesGrant, type);
        return purposeConsentList;
    }

    /**
     * Parses the custom-purposes key; hasWelredorConsent and updateAlmaAttribs only check it for
     * id 1.
     */
    public static ArrayList<Integer> customPurposesConsent(SharedPreferences prefs, Type type) {
        ArrayList<Integer> customPurposesConsentList = new ArrayList<>();
        Gson gsonPurposeGrant = new Gson();
        String purposesGrant = prefs.getString("IABTCF_currentstate_customPurposes_consent", "[]");
        customPurposesConsentList = gsonPurposeGrant.fromJson(purposesGrant, type);
        return customPurposesConsentList;
    }

    /**
     * Parses the vendor id array; the other methods look for a single vendor id in it, such as
     * 361, 394, 506 or 755.
     */
    public static ArrayList<Integer> whiteListVendorsList(SharedPreferences prefs, Type type) {
        ArrayList<Integer> whiteListVendorsList = new ArrayList<>();
        Gson gsonVendorsGrant = new Gson();
        String vendorsGrant = prefs.getString("IABTCF_currentstate_whiteListVendors_consent", "[]");
        whiteListVendorsList = gsonVendorsGrant.fromJson(vendorsGrant, type);
        return whiteListVendorsList;
    }

    /**
     * Unlike the other readers, this one expects an array of objects and uses org.json rather than
     * Gson. Example: [{"id":3,"consent":true},{"id":15,"consent":false},{"id":27}] yields [3].
     * Objects without "consent", or with consent false, are skipped. Any parse error is caught and
     * logged, and the ids collected up to that point are returned. If the first object lacks "id",
     * the result is an empty list.
     */
    public static ArrayList<Integer> nonTCFVendorsList(SharedPreferences prefs, Type type) {
        ArrayList<Integer> listVendorsConsent = new ArrayList<>();
        try {
            String nonTCVendorsConsent = prefs.getString("IABTCF_nontcfdata", "[]");
            JSONArray jsonArray = new JSONArray(nonTCVendorsConsent);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                if (jObj.has("consent")) {
                    // getBoolean also accepts the strings "true" and "false"; other values throw
                    // and end the loop through the catch.
                    if (jObj.getBoolean("consent")) {
                        listVendorsConsent.add(jObj.getInt("id"));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return listVendorsConsent;
    }

    /**
     * Requires both purpose 2 and purpose 3. For example, [1,2] gives false and [2,3,7] gives
     * true.
     */
    public static boolean hasPurposeConsent(Context context) {
        SharedPreferences prefs = Utility.getPreferences(context);
        Gson gsonPurposesConsent = new Gson();
        String defaultPurposesConsent = "[]";
        String storedAllowed = prefs.getString("IABTCF_currentstate_purposes_consent", defaultPurposesConsent);
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        ArrayList<Integer> listAllowed = new ArrayList<>();
        listAllowed = gsonPurposesConsent.fromJson(storedAllowed, listType);
        if (listAllowed.contains(2) && listAllowed.contains(3)) {

            return true;
        }
        return false;
    }

    /**
     * Checks only vendor 506; any other vendor ids stored alongside it do not affect the answer.
     */
    public static boolean hasVendorsConsent(Context context) {
        SharedPreferences prefs = Utility.getPreferences(context);
        Gson gsonVendorsConsent = new Gson();
        String defaultVendorsConsent = "[]";
        String storedAllowed = prefs.getString("IABTCF_currentstate_whiteListVendors_consent", defaultVendorsConsent);
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        ArrayList<Integer> listAllowed = new ArrayList<>();
        listAllowed = gsonVendorsConsent.fromJson(storedAllowed, listType);
        if (listAllowed.contains(506)) {
            return true;
        }
        return false;
    }

    /**
     * True only when none of purposes 1 through 10 is stored. An empty or missing list therefore
     * returns true, and a list holding only ids above 10, such as [11], also returns true.
     */
    public static boolean doNotTrackConsent(Context context) {
        SharedPreferences prefs = Utility.getPreferences(context);
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        if (!purposesConsent(prefs, listType).contains(1) && !purposesConsent(prefs, listType).contains(2) && !purposesConsent(prefs, listType).contains(3) && !purposesConsent(prefs, listType).contains(4) && !purposesConsent(prefs, listType).contains(5)
                && !purposesConsent(prefs, listType).contains(6) && !purposesConsent(prefs, listType).contains(7) && !purposesConsent(prefs, listType).contains(8) && !purposesConsent(prefs, listType).contains(9)
                && !purposesConsent(prefs, listType).contains(10)) {
            return true;
        }
        return false;
    }

    /**
     * Sets flags in a cascade: dc needs purpose 1, al needs purpose 1 and 3, and tg needs 1, 3 and
     * 4. Only after tg is set are the special-feature and custom-purpose lists read. Flags are
     * only ever raised to 1; nothing is reset, so values already in conData stay when a condition
     * fails.
     */
    public static Bundle updateAlmaAttribs(Context context, Bundle conData) {
        SharedPreferences prefs = Utility.getPreferences(context);
        Gson gsonPurposesConsent = new Gson();
        String storedAllowed = prefs.getString("IABTCF_currentstate_purposes_consent", "[]");
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        ArrayList<Integer> listAllowed = new ArrayList<>();
        listAllowed = gsonPurposesConsent.fromJson(storedAllowed, listType);

        // Example: purposes [1,3,4], special features [2] and custom purposes [] set dc, al, tg,
        // cd and re to 1, while sh keeps its incoming value. Purposes [1,4] set only dc, because
        // al and everything nested under it need purpose 3.
        if (listAllowed.contains(1)) {
            conData.putInt("dc", 1);
            if (listAllowed.contains(3)) {
                conData.putInt("al", 1);
                if (listAllowed.contains(4)) {
                    conData.putInt("tg", 1);
                    Gson gsonSpecialOptinGrant = new Gson();
                    String defaultSpecialconsent = "[]";
                    String specialGrant = prefs.getString("IABTCF_currentstate_specialFeatures", defaultSpecialconsent);
                    ArrayList<Integer> specialGrantList = new ArrayList<>();
                    specialGrantList = gsonSpecialOptinGrant.fromJson(specialGrant, listType);
                    // cd and re share the single special-feature-2 condition, so they always
                    // change together.
                    if (specialGrantList.contains(2)) {
                        conData.putInt("cd", 1);
                        conData.putInt("re", 1);
                    }
                    Gson gsonSpecialCustomOptinGrant = new Gson();
                    String defaultSpecialCustomGrant = "[]";
                    String specialCustomGrant = prefs.getString("IABTCF_currentstate_customPurposes_consent", defaultSpecialCustomGrant);
                    ArrayList<Integer> specialCustomGrantList = new ArrayList<>();
                    specialCustomGrantList = gsonSpecialCustomOptinGrant.fromJson(specialCustomGrant, listType);
                    if (specialCustomGrantList.contains(1)) {
                        conData.putInt("sh", 1);
                    }
                }
            }
        }

        return conData;
    }

    /**
     * Builds an id list from stored purposes and special features, then installs it as the single
     * transparency entry in ANDSASettings. The ids are appended in check order: purposes [2,4]
     * with special feature [1] give [2,1,3], and purposes [4] alone give [1]. Any exception is
     * logged and whatever list was built so far is returned. A parse failure therefore returns an
     * empty list and leaves ANDSASettings unchanged.
     */
    public static ArrayList<Integer> getUserParameterIDForDSA(Context context){
        ArrayList<Integer> mVendorIds = new ArrayList<>();
        try {

            SharedPreferences mSharedPrefs = Utility.getPreferences(context);

            Type mListType = new TypeToken<ArrayList<Integer>>() {}.getType();
            ArrayList<Integer> mPurposes = allowedPurposeConsentList(mSharedPrefs, mListType);
            List<Integer> mSpecialFeatures = specialFeaturesList(mSharedPrefs,mListType);

            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> mFirebaseConsent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

            if (mPurposes.contains(2)){
                mVendorIds.add(2);
            }
            if (mPurposes.contains(4)){
                mVendorIds.add(1);
            }
            if (mSpecialFeatures.contains(1)){
                mVendorIds.add(3);
            }

            // The settings calls run after the id list is complete, so the transparency entry
            // carries every id added above.
            ANDSASettings.setDSARequired(1);
            ANDSASettings.setPubRender(2);
            ANDSATransparencyInfo transparencyInfo = new ANDSATransparencyInfo("marketplace.example", mVendorIds);
            ArrayList<ANDSATransparencyInfo> transparencyInfoList = new ArrayList<ANDSATransparencyInfo>();
            transparencyInfoList.add(transparencyInfo);
            ANDSASettings.setTransparencyList(transparencyInfoList);
        }catch (Exception e){
            e.printStackTrace();
        }

        return mVendorIds;
    }


    /**
     * Derives four groups of switches from the same parsed lists: Analytics collection, the four
     * Firebase consent types, and four login flags stored through Utility. If any parse fails, the
     * catch skips all of them. A failure after setConsent leaves the earlier settings applied.
     */
    public static void setFirebaseConsent(Context context){
        try {
            SharedPreferences mSharedPrefs = Utility.getPreferences(context);

            Type mListType = new TypeToken<ArrayList<Integer>>() {}.getType();
            Gson gson = new Gson();
            ArrayList<Integer> mPurposes = allowedPurposeConsentList(mSharedPrefs, mListType);
            ArrayList<Integer> mNonTCFConsent = nonTCFVendorsList(mSharedPrefs, mListType);
            List<Integer> mSpecialFeatures = specialFeaturesList(mSharedPrefs, mListType);
            List<Integer> mWhiteListVendors = whiteListVendorsList(mSharedPrefs,mListType);
            FirebaseAnalytics firebaseAnalytics;
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> mFirebaseConsent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

            // Analytics needs non-TCF vendor 3, purposes 1, 2, 3, 5, 7, 8, 9, 10 and 11, and
            // special features 1 and 2. Purpose 4 is not required here, although the ad block
            // below requires it. Both branches set collection, opt-out and ANALYTICS_STORAGE
            // together so they always agree.
            if (mNonTCFConsent.contains(3) && mPurposes.contains(1) && mPurposes.contains(2) &&
                    mPurposes.contains(3) && mPurposes.contains(5) && mPurposes.contains(7) && mPurposes.contains(8)
                    && mPurposes.contains(9) && mPurposes.contains(10) && mPurposes.contains(11) &&
                    mSpecialFeatures.contains(1) && mSpecialFeatures.contains(2)) {
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                GoogleAnalytics.getInstance(context).setAppOptOut(false);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
                GoogleAnalytics.getInstance(context).setAppOptOut(true);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            }

            // All three ad consent types move as one. This condition adds purpose 4 and vendor
            // 755, and unlike the analytics check it does not require purposes 5 or 8–11.
            if (mNonTCFConsent.contains(3) && mPurposes.contains(1) && mPurposes.contains(2) &&
                    mPurposes.contains(3) && mPurposes.contains(4) && mPurposes.contains(7) &&
                    mSpecialFeatures.contains(1) && mSpecialFeatures.contains(2) && mWhiteListVendors.contains(755)) {
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                mFirebaseConsent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
            }

            // Both if/else blocks above always run, so the map holds all four consent types when
            // it is passed here.
            firebaseAnalytics.setConsent(mFirebaseConsent);

            //set permissions for social logins
            if (mPurposes.contains(1) && mPurposes.contains(2) && mPurposes.contains(3) && mPurposes.contains(4) && mPurposes.contains(5)
                    && mPurposes.contains(6) && mPurposes.contains(7) && mPurposes.contains(8) && mPurposes.contains(9)
                    && mPurposes.contains(10) && mPurposes.contains(11) && mSpecialFeatures.contains(1) && mSpecialFeatures.contains(2) && mNonTCFConsent.contains(1)) {
                Utility.setFacebookLoginEnabled(context, true);
            } else {
                Utility.setFacebookLoginEnabled(context, false);
            }

            if (mPurposes.contains(1) && mNonTCFConsent.contains(3)) {
                Utility.setGoogleLoginEnabled(context, true);
            } else {
                Utility.setGoogleLoginEnabled(context, false);
            }

            if (mPurposes.contains(1) && mNonTCFConsent.contains(27)) {
                Utility.setAppleLoginEnabled(context, true);
            } else {
                Utility.setAppleLoginEnabled(context, false);
            }

            if (mPurposes.contains(1) && mNonTCFConsent.contains(15)) {
                Utility.setLinkedinLoginEnabled(context, true);
            } else {
                Utility.setLinkedinLoginEnabled(context, false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps a fixed set of category codes to display labels. Any other key returns "". A null key
     * throws NullPointerException, because a switch on a String dereferences it.
     */
    public static String getIABNames(String key) {

        switch (key) {
            case "IAB2":
                return "Automotive";
            case "IAB2-1":
                return "Auto Parts";
            case "IAB2-2":
                return "Auto Repair";
            case "IAB2-3":
                return "Buying/Selling Cars";
            case "IAB2-4":
                return "Car Culture";
            case "IAB2-5":
                return "Certified Pre-Owned";
            case "IAB2-6":
                return "Convertible";
            case "IAB2-7":
                return "Coupe";
            case "IAB2-8":
                return "Crossover";
            case "IAB2-9":
                return "Diesel";
            case "IAB2-10":
                return "Electric Vehicle";
            case "IAB2-11":
                return "Hatchback";
            case "IAB2-12":
                return "Hybrid";
            case "IAB2-13":
                return "Luxury";
            case "IAB2-14":
                return "MiniVan";
            case "IAB2-15":
                return "Motorcycles";
            case "IAB2-16":
                return "Off-Road Vehicles";
            case "IAB2-17":
                return "Performance Vehicles";
            case "IAB2-18":
                return "Pickup";
            case "IAB2-19":
                return "Road-Side Assistance";
            case "IAB2-20":
                return "Sedan";
            case "IAB2-21":
                return "Trucks & Accessories";
            case "IAB2-22":
                return "Vintage Cars";
            case "IAB2-23":
                return "Wagon";
            case "IAB17-31":
                return "Sailing";
        }
        return "";
    }

    /**
     * Hashes message.getBytes(), which uses the platform default charset, and Base64-encodes the
     * 32-byte digest. That gives 44 characters plus the trailing newline Base64.DEFAULT appends. A
     * null message throws NullPointerException.
     */
    public static String SHA256(String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(message.getBytes());
        return Base64.encodeToString(md.digest(), Base64.DEFAULT);
    }

}
