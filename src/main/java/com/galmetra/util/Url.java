/*
 * Holds every server address in static fields, which build recomputes together from one base
 * address. The static block runs build for production when the class loads, so the fields are
 * usable before any instance exists. Constructing a Url rebuilds them all: for test only when
 * environment equals "test" ignoring case, and for production on any other value, null included.
 * Because the fields are static, every reader sees the most recent build.
 */
package com.galmetra.util;

import android.content.Context;

/**
 * Every server address the app uses, built from one base address. The base comes from the setting
 * galmetra.api_base_url (a Java system property) when it is set, else from the environment's own
 * address. The static values are the production ones, because MyApplication and the push service
 * read them before SplashScreen runs the constructor.
 */
public class Url {

    /**
     * The system property read in build; a non-empty value overrides both environment bases.
     */
    public static final String SETTING = "galmetra.api_base_url";
    public static final String PRODUCTION_BASE = "https://www.galmetra.example/";
    public static final String TEST_BASE = "https://test.galmetra.example/";

    /**
     * Each build rewrites this to match the environment it was given.
     */
    public static boolean production = true;
    public static String appName = "Galmetra";
    /**
     * Part of restBaseUrl and so of every address built on it; a change here takes effect only at
     * the next build.
     */
    public static String vertical = "boat";
    public static String clientId = "galmetra-android";
    public static String clientSecret = "standin-android-secret";

    public static String siteUrl, tokenUrl, restBaseUrl, restInternalUrl, internalUserUrl, FULL_USER_INFO, userUrl,
            USER_SETTINGS, optionsUrl, apiBaseUrl, API_BASE_URL, searchUrl, fastlaneSearchUrl, searchCountUrl,
            carSearchUrl, bikeSearchUrl, carSearchCountUrl, bikeSearchCountUrl, AUTO_ADS_URL, MOTO_ADS_URL, BOAT_ADS_URL,
            AUTO_USER_ADS_URL, MOTO_USER_ADS_URL, BOAT_USER_ADS_URL, agentListUrl, agentUrl, adsUrl, adsPrefix, sketchUrl,
            adUrl, adItemUrl, deletePostUrl, images, adStatsUrl, hiddenAdUrl, favoriteUrl, myFavoriteUrl, favoriteListUrl,
            favDealersUrl, counterUrl, deviceRegisterUrl, inboxConversationsUrl, LEAD_BASE_URL, FEEDBACK_URL, REPORT_AD,
            initConfigUrl, ALMAGEO_GRAPHQL_ENDPOINT, SSL_TOKEN_URL, adPostUrl, loginUrl, forgotPasswordUrl, marketTermsUrl,
            CONTACT_INFO_URL, dsaUrl, inboxWebUrl, conversationUrl;

    static {
        build(true);
    }

    /**
     * environment is "production" or "test" (Utility.getApiEnvironment).
     */
    public Url(Context context, String environment) {
        build(!"test".equalsIgnoreCase(environment));
    }

    private static void build(boolean isProduction) {
        production = isProduction;
        // Example: with the property unset and isProduction false, b becomes TEST_BASE.
        String b = System.getProperty(SETTING);
        if (b == null || b.length() == 0) {
            b = isProduction ? PRODUCTION_BASE : TEST_BASE;
        }
        // Every suffix below starts without a slash, so the base must end with one; a property
        // value that lacks it gets one appended here.
        if (!b.endsWith("/")) {
            b += "/";
        }
        siteUrl = b;
        tokenUrl = b + "oauth/token";
        // Example: with the production base, restBaseUrl is that base followed by rest/boat/,
        // since vertical is boat.
        restBaseUrl = b + "rest/" + vertical + "/";
        restInternalUrl = b + "rest/internal/";
        // Order matters from here on: each derived address reads fields assigned earlier in this
        // method, so moving a line above the one it depends on would pick up the previous build's
        // value.
        internalUserUrl = restInternalUrl + "user";
        FULL_USER_INFO = internalUserUrl;
        userUrl = restBaseUrl + "user/";
        USER_SETTINGS = restBaseUrl + "user-settings/";
        optionsUrl = restBaseUrl + "options/";
        apiBaseUrl = optionsUrl;
        API_BASE_URL = optionsUrl;
        searchUrl = restBaseUrl + "search";
        fastlaneSearchUrl = restBaseUrl + "search/fastlane";
        searchCountUrl = restBaseUrl + "search/count";
        // The car and motorcycle addresses use fixed path segments rather than vertical, so they
        // stay the same whatever vertical is set to.
        carSearchUrl = b + "rest/car/search";
        bikeSearchUrl = b + "rest/moto/search";
        carSearchCountUrl = carSearchUrl + "/count";
        bikeSearchCountUrl = bikeSearchUrl + "/count";
        AUTO_ADS_URL = b + "rest/car/ads";
        MOTO_ADS_URL = b + "rest/moto/ads";
        BOAT_ADS_URL = restBaseUrl + "ads";
        AUTO_USER_ADS_URL = b + "rest/car/user-ads";
        MOTO_USER_ADS_URL = b + "rest/moto/user-ads";
        BOAT_USER_ADS_URL = restBaseUrl + "user-ads";
        agentListUrl = restBaseUrl + "search-agents";
        agentUrl = restBaseUrl + "search-agent/";
        adsUrl = restBaseUrl + "ad";
        // Several names share the ad address, some with a trailing slash so that an id can be
        // appended directly.
        adsPrefix = adsUrl + "/";
        sketchUrl = adsUrl;
        adUrl = adsUrl;
        adItemUrl = adsUrl + "/";
        deletePostUrl = adsUrl + "/";
        images = restBaseUrl + "image";
        adStatsUrl = restBaseUrl + "ad-statistics/";
        hiddenAdUrl = restBaseUrl + "hidden-ad";
        favoriteUrl = restBaseUrl + "favorite/";
        myFavoriteUrl = restBaseUrl + "favorite";
        favoriteListUrl = restBaseUrl + "favorites";
        favDealersUrl = restBaseUrl + "favorite-dealers?";
        counterUrl = b + "counter?event=";
        deviceRegisterUrl = restBaseUrl + "device";
        inboxConversationsUrl = b + "rest/inbox/conversations";
        LEAD_BASE_URL = b + "rest/";
        FEEDBACK_URL = restBaseUrl + "feedback";
        REPORT_AD = restBaseUrl + "report-ad";
        initConfigUrl = b + "cmp/config";
        ALMAGEO_GRAPHQL_ENDPOINT = b + "graphql";
        SSL_TOKEN_URL = b + "ssl-token";
        adPostUrl = b + "jata-ilmoitus";
        loginUrl = b + "kirjaudu";
        forgotPasswordUrl = b + "unohtunut-salasana";
        marketTermsUrl = b + "markkinapaikkaehdot";
        CONTACT_INFO_URL = b + "ota-yhteytta";
        dsaUrl = b + "dsa?";
        inboxWebUrl = b + "viestit/";
        conversationUrl = b + "viestit/keskustelu/";
    }
}
