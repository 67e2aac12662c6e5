package com.galmetra.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.appnexus.opensdk.ANDSAResponseInfo;
import com.appnexus.opensdk.AdView;
import com.ralrevio.AlmaGDPR;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galmetra.main.InAppWeb;
import com.galmetra.main.MyApplication;
import com.galmetra.models.BeanSortoption;
import com.garvolix.galmetra.R;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utility {

    public static int searchPage;
    public static String searchQuery;
    /**
     * Starts true in every process and is not persisted, unlike the preference-backed values
     * below.
     */
    public static boolean firstRun = true;
    public static boolean searchActive;
    public static int pageSize;
    /**
     * Plain field defaulting to "fi"; nothing stores it, so it returns to "fi" on each process
     * start.
     */
    public static String language = "fi";
    /**
     * sortOrders and sortFields are parallel arrays of 12 entries read with the same index, so
     * index 3 means price ascending and index 4 price descending, while index 5 pairs "closest"
     * with "asc". Edit both together, or every later pair shifts.
     */
    public static String [] sortOrders = {"desc", "asc", "desc", "asc", "desc", "asc", "desc", "asc", "asc", "desc", "asc",
            "desc"};
    public static String [] sortFields = {"dateCreated", "dateCreated", "lastModified", "price", "price", "closest", "year",
            "year", "mileage", "mileage", "makemodel", "makemodel"};
    public static String [] sortLabels = {"L\u00e4hell\u00e4 sijaintiani", "Halvin ensin", "Kallein ensin",
            "Vanhin ilmoitus ensin", "Uusin ilmoitus ensin", "Mallin mukaan A-\u00d6", "Mallin mukaan \u00d6-A",
            "Uusimmat ensin", "Vanhimmat ensin"};
    /**
     * Parallel to favSortFields by index: makemodel asc, lastModified desc, dateCreated desc,
     * lastFavorited desc.
     */
    public static String [] favSortOrders = {"asc", "desc", "desc", "desc"};
    public static String [] favSortFields = {"makemodel", "lastModified", "dateCreated", "lastFavorited"};
    /**
     * filterOrders and filterFields are parallel arrays of 11 entries: the sortOrders/sortFields
     * pairs with the "closest" entry left out, so from index 5 on, each filter index equals the
     * sort index plus one (filter 5 is year desc, sort 6 is year desc).
     */
    public static String [] filterOrders = {"desc", "asc", "desc", "asc", "desc", "desc", "asc", "asc", "desc", "asc", "desc"};
    public static String [] filterFields = {"dateCreated", "dateCreated", "lastModified", "price", "price", "year", "year",
            "mileage", "mileage", "makemodel", "makemodel"};
    public static int listingCount;
    public static boolean favoritesLoaded;

    public static String searchMake;
    public static String searchModel;
    public static String searchType;
    public static String searchSort;
    public static List<String> compareList = new ArrayList<>();
    /**
     * Fixed Finnish text kept in code rather than in string resources, so it does not change with
     * the app's resource language.
     */
    public static String serviceErrorMessage = "Palveluun ei juuri nyt saada yhteytta Ole hyv\u00e4 ja yrit\u00e4 my\u00f6hemmin uudelleen";
    public static float scaleFactor = 1.0F;
    public static float widthScale = 1.0F;
    public static float heightScale = 1.0F;
    public static boolean filtersChanged = false;
    public static boolean isAdLoaded = false;

    /**
     * Handle on the most recently started unread-count task; startUnreadCountTask cancels it
     * before storing a replacement, so only one started task is referenced here.
     */
    public static GetUnreadConvoCount unreadConvoTask;
    public static boolean adsEnabled;
    /**
     * Runs during class initialization, so MyApplication must already be able to supply its asset
     * manager and the font path string; an exception here makes the whole Utility class fail to
     * load.
     */
    public static Typeface fontTypeface = Typeface.createFromAsset(MyApplication.getAssetManager(), MyApplication.getStringById(R.string.font_path));
    /**
     * The same default preferences that getPreferences returns, fetched once through the
     * application context when the class loads.
     */
    public static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    public static int retryCount = 0;
    public static boolean isLoggedIn = false;
    public static boolean isDebugMode;
    public static String lastToken = "";
    public static boolean isRefreshing = false;
    /**
     * The most recently shown DSA dialog; showDsaWebDialog overwrites it and dismissDsaDialog
     * closes it, which lets the WebView's JavaScript bridge close the dialog without holding a
     * reference of its own.
     */
    private static Dialog dsaDialog;

    /**
     * The context argument is ignored and the application context is used instead, so any Context,
     * even null, gives the same store; every preference getter and setter in this class goes
     * through here.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    /**
     * Stores the access token; commit() writes synchronously, so a read right after returns the
     * new value. getLoginToken trusts it only when a refresh token and a user id are also stored.
     */
    public static void setXAccessToken(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("X-Access-Token", val);
        editor.commit();
    }

    /**
     * Returns "" when no token is stored; requestWithToken takes that empty value as the signal to
     * call refreshAccessToken first.
     */
    public static String getXAccessToken(Context context) {
        return getPreferences(context).getString("X-Access-Token", "");
    }

    /**
     * Uses its own key, separate from X-Access-Token; getXAccessAuthToken reads it back with "" as
     * default.
     */
    public static void setXAccessAuthToken(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("xaccessauthtoken", val);
        editor.commit();
    }

    /**
     * Access token expiry in epoch milliseconds as written by refreshAccessToken, 0 when never
     * set; refreshAccessToken compares it with now plus 120000 ms before clearing a rejected
     * refresh token.
     */
    public static long getAuthTimeOut(Context context) {
        return getPreferences(context).getLong("prefAuthTimeOut", 0);
    }

    public static void setAuthTimeOut(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefAuthTimeOut", val);
        editor.commit();
    }

    /**
     * Like the other long-valued pairs here, the getter returns 0 when the key was never written,
     * so a caller comparing it with the current time sees it as long past.
     */
    public static void setAppTimeOut(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefAppTimeOut", val);
        editor.commit();
    }

    public static long getAppTimeOut(Context context) {
        return getPreferences(context).getLong("prefAppTimeOut", 0);
    }

    public static void setXauthNextCallTime(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefxauth_nextcalltime", val);
        editor.commit();
    }

    public static long getXauthNextCallTime(Context context) {
        return getPreferences(context).getLong("prefxauth_nextcalltime", 0l);
    }

    public static void setRateAppTime(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefRateAppTime", val);
        editor.commit();
    }

    public static long getRateAppTime(Context context) {
        return getPreferences(context).getLong("prefRateAppTime", 0);
    }

    /**
     * Renaming any preference key in this class makes its getter fall back to the default for
     * values saved under the old key.
     */
    public static void setInsertTime(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefInsDt424", val);
        editor.commit();
    }

    public static long getInsertTime(Context context) {
        return getPreferences(context).getLong("prefInsDt424", 0);
    }

    public static void setAppUpdateCheckTime(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("prefCheckAppUpdtTime", val);
        editor.commit();
    }

    public static long getAppUpdateCheckTime(Context context) {
        return getPreferences(context).getLong("prefCheckAppUpdtTime", 0);
    }

    public static boolean showBanner = true;
    public static boolean showInterstitial = false;
    public static boolean showRate = false;
    public static boolean showFeedback = true;
    public static List<String> recentSearches = new ArrayList<>();

    /**
     * Holds the last choice from the rating dialogs below: "Cancel-LikeApp", "Yes-PlayStore",
     * "Cancel-PlayStore", "Yes-Feedback" or "Cancel-Feedback"; "" when none is stored.
     */
    public static void setRateAlertAction(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("prefRateAlertAction", val);
        editor.commit();
    }

    public static String getRateAlertAction(Context context) {
        return getPreferences(context).getString("prefRateAlertAction", "");
    }

    /**
     * The four login-method flags default to true, so a key that was never written counts as
     * enabled; only an explicitly stored false turns a method off.
     */
    public static void setFacebookLoginEnabled(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("FacebookLoginEnable", val);
        editor.commit();
    }

    public static boolean isFacebookLoginEnabled(Context context) {
        return getPreferences(context).getBoolean("FacebookLoginEnable", true);
    }

    public static boolean isLinkedinLoginEnabled(Context context) {
        return getPreferences(context).getBoolean("LinkedinLoginEnable", true);
    }

    public static void setLinkedinLoginEnabled(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("LinkedinLoginEnable", val);
        editor.commit();
    }

    public static void setGoogleLoginEnabled(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("GoogleLoginEnable", val);
        editor.commit();
    }

    public static boolean isGoogleLoginEnabled(Context context) {
        return getPreferences(context).getBoolean("GoogleLoginEnable", true);
    }

    public static void setAppleLoginEnabled(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("AppleLoginEnable", val);
        editor.commit();
    }

    public static boolean isAppleLoginEnabled(Context context) {
        return getPreferences(context).getBoolean("AppleLoginEnable", true);
    }

    /**
     * Reads true until false is stored, unlike the mobile verification flag below, which reads
     * false until set.
     */
    public static boolean isForceUserDataFetch(Context context) {
        return getPreferences(context).getBoolean("forceUserDatafetch", true);
    }

    public static void setForceUserDataFetch(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("forceUserDatafetch", val);
        editor.commit();
    }

    public static boolean isMobileVerificationRequired(Context context) {
        return getPreferences(context).getBoolean("pref_isMobileVerificationRequired", false);
    }

    public static void setMobileVerificationRequired(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_isMobileVerificationRequired", val);
        editor.commit();
    }

    /**
     * Like forceUserDatafetch, this reads true until false is explicitly stored.
     */
    public static boolean isForceLogout(Context context) {
        return getPreferences(context).getBoolean("pref_doforcelogout", true);
    }

    public static void setForceLogout(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_doforcelogout", val);
        editor.commit();
    }

    public static void setUserEmail(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("myemail", val);
        editor.commit();
    }

    public static void setUserId(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("myusrid", val);
        editor.commit();
    }

    public static String getUserEmail(Context context) {
        return getPreferences(context).getString("myemail", "");
    }

    /**
     * Defaults to "0", the value getLoginToken treats as no user; storing "0" therefore also reads
     * as logged out there.
     */
    public static String getUserId(Context context) {
        return getPreferences(context).getString("myusrid", "0");
    }

    /**
     * getUserIdentifier compares this case-insensitively with "dealer"; "" or any other type falls
     * back to the DMP id.
     */
    public static String getUserType(Context context) {
        return getPreferences(context).getString("userType", "");
    }

    public static void setUserType(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("userType", val);
        editor.commit();
    }

    public static void setUuid(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("myuuid", val);
        editor.commit();
    }

    public static String getUuid(Context context) {
        return getPreferences(context).getString("myuuid", "");
    }

    public static void setAlmaId(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("myAlmaid", val);
        editor.commit();
    }

    public static String getAlmaId(Context context) {
        return getPreferences(context).getString("myAlmaid", "");
    }

    /**
     * Stored under IABTCF_url in the same default preferences from which showDsaInfo reads
     * IABTCF_TCString.
     */
    public static void setTcfUrl(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("IABTCF_url", val);
        editor.commit();
    }

    public static String getTcfUrl(Context context) {
        return getPreferences(context).getString("IABTCF_url", "");
    }

    /**
     * pendingUrl is declared near the end of the class; declaration order does not matter because
     * all static initializers finish before this method can be called.
     */
    public static void setPendingUrl(String url) {
        pendingUrl = url;
    }

    public static String getPendingUrl() {
        return pendingUrl;
    }

    public static List<String> selectedCategories = new ArrayList<>();

    public static String spacer = " ";

    public static boolean hasNetwork = false;

    public static String separator = " ";
    public static String displaySeparator = " ";

    public static String lastUserAction = "";
    public static String lastError = "";
    public static String lastMessage = "";

    public static String forSaleValue = "forsale";
    public static String forRentValue = "forrent";
    public static String purchaseValue = "purchase";

    public static int imageWidth = 320;
    public static int imageHeight = 320;

    public static boolean isCounting = false;
    public static String lastCounterId = "";

    public static String getAdvertisingId(Context context) {
        return getPreferences(context).getString("advertisingId", "");
    }

    public static void setAdvertisingId(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("advertisingId", val);
        editor.commit();
    }

    /**
     * Listing ids already counted by sendPageView in this process; nothing in this class clears
     * the list, so each id is counted at most once per process, and contains() scans the list
     * linearly.
     */
    public static ArrayList<String> viewedPageIds = new ArrayList<>();

    public static List<String> excludedCategories = new ArrayList<>();

    /**
     * Builds a fresh list of 13 options on each call, so callers may change it freely. Ids run 0
     * to 12 in insertion order, so an option's id equals its list index; the first entry has an
     * empty field and order, and the "closest" entry has an empty order only.
     */
    public static ArrayList<BeanSortoption> buildSortOptions() {
        ArrayList<BeanSortoption> sortings = new ArrayList<>();

       BeanSortoption lastFavorited = new BeanSortoption();
       lastFavorited.setId(0);
       lastFavorited.setName("Viimeksi suosikkilistatut");
       lastFavorited.setSortField("");
       lastFavorited.setSortOrder("");
       sortings.add(lastFavorited);

       BeanSortoption createdDesc2 = new BeanSortoption();
       createdDesc2.setId(1);
       createdDesc2.setName("Uusin ilmoitus ensin");
       createdDesc2.setSortField("dateCreated");
       createdDesc2.setSortOrder("desc");
       sortings.add(createdDesc2);

       BeanSortoption createdAsc = new BeanSortoption();
       createdAsc.setId(2);
       createdAsc.setName("Vanhin ilmoitus ensin");
       createdAsc.setSortField("dateCreated");
       createdAsc.setSortOrder("asc");
       sortings.add(createdAsc);

       BeanSortoption modifiedDesc = new BeanSortoption();
       modifiedDesc.setId(3);
       modifiedDesc.setName("Viimeksi muokattu ensin");
       modifiedDesc.setSortField("lastModified");
       modifiedDesc.setSortOrder("desc");
       sortings.add(modifiedDesc);

       BeanSortoption priceAsc = new BeanSortoption();
       priceAsc.setId(4);
       priceAsc.setName("Hinta: halvin ensin");
       priceAsc.setSortField("price");
       priceAsc.setSortOrder("asc");
       sortings.add(priceAsc);

       BeanSortoption priceDesc = new BeanSortoption();
       priceDesc.setId(5);
       priceDesc.setName("Hinta: kallein ensin");
       priceDesc.setSortField("price");
       priceDesc.setSortOrder("desc");
       sortings.add(priceDesc);

       BeanSortoption closestFirst = new BeanSortoption();
       closestFirst.setId(6);
       closestFirst.setName("L\u00e4hell\u00e4 sijaintiani");
       closestFirst.setSortField("closest");
       closestFirst.setSortOrder("");
       sortings.add(closestFirst);

       BeanSortoption yearDesc = new BeanSortoption();
       yearDesc.setId(7);
       yearDesc.setName("Vuosimalli: uusin ensin");
       yearDesc.setSortField("year");
       yearDesc.setSortOrder("desc");
       sortings.add(yearDesc);

       BeanSortoption yearAsc = new BeanSortoption();
       yearAsc.setId(8);
       yearAsc.setName("Vuosimalli: vanhin ensin");
       yearAsc.setSortField("year");
       yearAsc.setSortOrder("asc");
       sortings.add(yearAsc);

       BeanSortoption mileageAsc = new BeanSortoption();
       mileageAsc.setId(9);
       mileageAsc.setName("Mittarilukema: pienin ensin");
       mileageAsc.setSortField("mileage");
       mileageAsc.setSortOrder("asc");
       sortings.add(mileageAsc);

       BeanSortoption mileageDesc = new BeanSortoption();
       mileageDesc.setId(10);
       mileageDesc.setName("Mittarilukema: suurin ensin");
       mileageDesc.setSortField("mileage");
       mileageDesc.setSortOrder("desc");
       sortings.add(mileageDesc);

       BeanSortoption makeModelAsc = new BeanSortoption();
       makeModelAsc.setId(11);
       makeModelAsc.setName("Merkki ja malli: A-\u00d6");
       makeModelAsc.setSortField("makemodel");
       makeModelAsc.setSortOrder("asc");
       sortings.add(makeModelAsc);

       BeanSortoption makeModelDesc = new BeanSortoption();
       makeModelDesc.setId(12);
       makeModelDesc.setName("Merkki ja malli: \u00d6-A");
       makeModelDesc.setSortField("makemodel");
       makeModelDesc.setSortOrder("desc");
       sortings.add(makeModelDesc);


       return sortings;
    }



    // App-wide state shared by the screens.
    public static int activityCount, currentTab, favMode, selectedPosition = -1, selectedTab, thirtyDpInPx, chartWidth = 300,
            unreadCount, screenHeightDp, screenWidthDp, screenHeightPx, screenWidthPx;
    public static float screenDensity = 1.0F;
    public static String currentLatitude, currentLongitude, pendingLocation, pendingLocationValue, userGender = "",
            mailDraft = "", savedEmailValue = "", savedMessageValue = "", savedNameValue = "", savedPhoneValue = "";
    public static String[] savedIds;
    public static ArrayList<String> favouriteIds = new ArrayList<>();
    /**
     * Values are stored as Object, so readers must cast them; the map lives only as long as the
     * process.
     */
    public static HashMap<String, Object> sessionCache = new HashMap<>();
    public static ArrayList<Object> sessionItems = new ArrayList<>(), pendingItems = new ArrayList<>();
    /**
     * Every flag here defaults to false except appUpdateCheckPending, needsUserRefresh and
     * unreadCheckPending, which start true; none is persisted, so all return to these values when
     * the process restarts.
     */
    public static boolean adEdited, adPostPending, adUpdated, adsUpdated, appLaunched, appUpdateCheckPending = true, cacheDirty,
            closeSearchOnResume, dataLoaded, externalActionStarted, favPageVisible, favouritesChanged, inBackground, inboxChanged,
            isDealer, isSearchUpdated, leadSent, loginDialogShown, welcomeDialogShown, welcomeShown, welcomeDisabled,
            needsUserRefresh = true, newPostPending, refreshNeeded, refreshRequired, reloadPending, returnFromPromotion,
            searchFlag, searchLaunched, searchScreenOpened, skipUnfavouriteConfirm, sslTokenPending, sslTokenRequested,
            suppressRefresh, tabChanged, unreadCheckPending = true, vifOpen, vifPageChanged;

    /**
     * The signed-in user's access token, or "" when nobody is signed in. A guest token also lives
     * in X-Access-Token, so only a stored refresh token and user id make a login.
     */
    public static String getLoginToken(Context context) {
        // Example: after refreshAccessToken clears the refresh token on invalid_grant,
        // X-Access-Token may still hold a value, yet this check makes the method return "".
        if (getRefreshToken(context).length() == 0 || "0".equals(getUserId(context))) {
            return "";
        }
        return getXAccessToken(context);
    }

    /**
     * Sets only the in-memory flag; the context argument is unused and nothing is written to
     * preferences, so the value is lost when the process ends.
     */
    public static void setLoggedIn(Context context, boolean val) {
        isLoggedIn = val;
    }

    /** The environment Url is built for: "production", or "test" after the hidden switch. */
    public static String getApiEnvironment(Context context) {
        // FromLiveServer defaults to true, so a fresh install reports "production" until
        // setFromLiveServer(false) is stored.
        return isFromLiveServer(context) ? "production" : "test";
    }

    /** This install's random id for analytics, made on first use. */
    public static String getDmpId(Context context) {
        // The generated UUID is committed at once, so later calls and later launches return the
        // same value until the key is removed.
        String dmpId = getPreferences(context).getString("dmpId", "");
        if (dmpId.length() == 0) {
            dmpId = java.util.UUID.randomUUID().toString();
            getPreferences(context).edit().putString("dmpId", dmpId).commit();
        }
        return dmpId;
    }

    /** Dealers are known by their user id, everyone else by the DMP id. */
    public static String getUserIdentifier(Context context) {
        return getUserType(context).equalsIgnoreCase("dealer") ? getUserId(context) : getDmpId(context);
    }

    public static String getFavouritesCount(Context context) {
        return getPreferences(context).getString("favouritesCount", "");
    }

    public static void setUserName(Context context, String val) {
        getPreferences(context).edit().putString("userName", val).commit();
    }

    public static void setCompanyName(Context context, String val) {
        getPreferences(context).edit().putString("companyName", val).commit();
    }

    public static void setRememberLogin(Context context, boolean val) {
        getPreferences(context).edit().putBoolean("rememberLogin", val).commit();
    }

    /**
     * Updates only the in-memory unreadCount; the launcher badge changes only through
     * setBadgeCount.
     */
    public static void setUnreadCount(Context context, int val) {
        unreadCount = val;
    }

    /** The launcher icon's badge; 0 removes it. */
    public static void setBadgeCount(Context context, int count) {
        // A negative count also removes the badge: setBadgeCount(ctx, 3) shows 3, while 0 or -1
        // clears it.
        if (count > 0) {
            ShortcutBadger.applyCount(context, count);
        } else {
            ShortcutBadger.removeCount(context);
        }
    }

    public static String currentUrl = "";

    public static void setCurrentUrl(String val) {
        currentUrl = val;
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Uses form encoding, so a space becomes "+" and "&" becomes "%26". Every Java runtime must
     * support UTF-8, so the catch branch that returns the input unchanged is not expected to run.
     */
    public static String urlEncode(String string){
        try {
            return URLEncoder.encode (string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return string;
        }
    }
    /**
     * Replaces listingFields with a new list on each call, so repeated calls never duplicate
     * entries; until it is first called, listingFields is the empty list from its declaration.
     */
    public static void initListingFields() {

        listingFields = new ArrayList<>();

        listingFields.add("status");
        listingFields.add("adType");
        listingFields.add("userId");
        listingFields.add("boatType");
        listingFields.add("subType");
        listingFields.add("make");
        listingFields.add("model");
        listingFields.add("modelSpecification");
        listingFields.add("trailerIncluded");
        listingFields.add("trailerMake");
        listingFields.add("bodyMaterial");
        listingFields.add("color");
        listingFields.add("sailSteering");
        listingFields.add("country");
        listingFields.add("region");
        listingFields.add("town");
        listingFields.add("sails");
        listingFields.add("sailDescription");
        listingFields.add("accessories");
        listingFields.add("availability");
        listingFields.add("engineMfgYear");
        listingFields.add("engineHours");
        listingFields.add("engineDescription");
        listingFields.add("heatingMake");
        listingFields.add("heatingFuelType");
        listingFields.add("heatingModel");
        listingFields.add("heatingModelSpecification");
        listingFields.add("heatingMfgYear");
        listingFields.add("heatingDescription");
        listingFields.add("hasEngine");
        listingFields.add("twoEngine");
        listingFields.add("engineMake");
        listingFields.add("engPower");
        listingFields.add("engineType");
        listingFields.add("engineStroke");
        listingFields.add("engineRig");
        listingFields.add("engineFuelType");
        listingFields.add("coolingType");
        listingFields.add("engineModel");
        listingFields.add("engineModelSpecification");
        listingFields.add("boatLength");
        listingFields.add("boatHeight");
        listingFields.add("boatWidth");
        listingFields.add("boatWeight");
        listingFields.add("boatDraft");
        listingFields.add("noOfBeds");
        listingFields.add("unused");
        listingFields.add("storageEquipment");
        listingFields.add("modelTypeName");
        listingFields.add("vin");
        listingFields.add("registerNumber");
        listingFields.add("showRegisterNumber");
        listingFields.add("undrivenVehicle");
        listingFields.add("price");
        listingFields.add("pricePerDay");
        listingFields.add("isPriced");
        listingFields.add("year");
        listingFields.add("yearModelFrom");
        listingFields.add("yearModelTo");
        listingFields.add("totalOwners");
        listingFields.add("description");
        listingFields.add("showPostingDate");
        listingFields.add("showExactLocation");
        listingFields.add("streetAddress");
        listingFields.add("showPriceHistory");
        listingFields.add("nettPrice");
        listingFields.add("nettPriceNote");
        listingFields.add("deliveryCost");
        listingFields.add("warrantyMonth");
        listingFields.add("warrantyKm");
        listingFields.add("warrantyDate");
        listingFields.add("images");
        listingFields.add("video");


    }

    public static ArrayList<String> listingFields = new ArrayList<>();
    /**
     * Returns a new list on each call; "country", "region" and "town" also appear in
     * listingFields.
     */
    public static ArrayList<String> getAddressFieldNames() {
        ArrayList<String> myFields = new ArrayList<>();
        myFields.add("address");
        myFields.add("city");
        myFields.add("country");
        myFields.add("region");
        myFields.add("town");
        myFields.add("email");
        myFields.add("mobile");
        myFields.add("zip");
        return  myFields;
    }



    /**
     * Synchronized on Utility.class, the same lock refreshAccessToken holds while it reads,
     * changes and writes this counter, so an increment and a decrement cannot interleave inside
     * those blocks.
     */
    public static synchronized void setTryCountForLogout(Context context, int val){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("tryCountForLogout", val);
        editor.commit();
    }
    /**
     * Reads 0 when unset; refreshAccessToken takes 0 to mean no other refresh is still waiting for
     * its response.
     */
    public static int getTryCountForLogout(Context context){

        return getPreferences(context).getInt("tryCountForLogout", 0);
    }

    /**
     * "" marks no refresh token: getLoginToken then returns "", and refreshAccessToken takes the
     * client-token branch.
     */
    public static void setRefreshToken(Context context, String val){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("refresh_token", val);
        editor.commit();
    }

    public static String getRefreshToken(Context context){

       return getPreferences(context).getString("refresh_token","");
    }


    /**
     * Lists the given permissions in a dialog whose positive button opens this app's system
     * settings page; the negative button only closes the dialog.
     */
    public static void showPermissionDialog(Activity activity, String[] permissions) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        String message = buildPermissionMessage(activity, permissions);
        builder.message(activity.getResources().getString(R.string.go_setpermission) + message)
                .title(activity.getResources().getString(R.string.galmetra))
                .positiveAction(activity.getResources().getString(R.string.gotosetg))
                .negativeAction(activity.getResources().getString(R.string.cancel));

        final com.rey.material.app.Dialog dialog = builder.build(activity);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI selects this app's entry in the application details settings.
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                // These flags open settings in its own task and keep it out of the history stack
                // and the recents list.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(i);
            }
        });
        dialog.show();
    }


    /**
     * Appends one line per recognized permission, compared case-insensitively; others are skipped,
     * repeats are repeated, and an empty array gives "". Example: {CAMERA, ACCESS_FINE_LOCATION}
     * gives "\n" + perm_camera + "\n" + perm_location.
     */
    private static String buildPermissionMessage(Activity activity, String[] permissions) {
        String message = "";
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i])) {
                message = message + '\n' + activity.getString(R.string.perm_camera);
            } else if (Manifest.permission.CALL_PHONE.equalsIgnoreCase(permissions[i])) {
                message = message + '\n' + activity.getString(R.string.perm_phone);
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[i])) {
                message = message + '\n' + activity.getString(R.string.perm_location);
            }
        }

        return message;
    }


    /**
     * Unlike showPermissionDialog, the positive button only closes this dialog and the negative
     * button opens the location source settings.
     */
    public static void showLocationDialog(final Activity activity) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(activity.getResources().getString(R.string.asklocationdesc))
                .title(activity.getResources().getString(R.string.galmetra))
                .positiveAction(activity.getResources().getString(R.string.ok))
                .negativeAction(activity.getResources().getString(R.string.gotosetg));
        final com.rey.material.app.Dialog dialog = builder.build(activity);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result with request code 503, so the calling activity's
                // onActivityResult receives that code when settings closes; the dialog is
                // dismissed after the launch.
                activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 503);
                dialog.dismiss();
            }
        });
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * onBuildDone is overridden below without calling super, so only the size call there runs for that step.
     */
    public static SimpleDialog.Builder createFullWidthDialogBuilder() {
        return new SimpleDialog.Builder(R.style.SimpleDialogLight){
            @Override
            public void onPositiveActionClicked(DialogFragment dialogFragment){
                super.onPositiveActionClicked(dialogFragment);
            }
            @Override
            public void onNegativeActionClicked(DialogFragment dialogFragment){
                super.onNegativeActionClicked(dialogFragment);
            }
            @Override
            protected void onBuildDone(com.rey.material.app.Dialog dialog)
            {
                // match parent width, wrap content height
                dialog.layoutParams(-1, -2);
            }
        };
    }

    /**
     * isExternal true hands the URL to any app that handles ACTION_VIEW; false opens the in-app
     * InAppWeb screen with the URL in the "shareurl" extra. A missing handler shows the
     * appNotInstalled toast; any other exception is only printed.
     */
    public static void openUrl(Context context, String url, boolean isExternal){
        try {
            Intent intent;
            if (isExternal){
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            } else {
                intent = new Intent();
                intent.setClass(context, InAppWeb.class);
                intent.putExtra("shareurl", url);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(context, context.getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
        } catch (Exception Ex){
            Ex.printStackTrace();
        }

    }


    /**
     * TIRAMISU is API level 33.
     */
    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Only spaces are escaped, as %20; other characters pass through unchanged. Returns null when
     * the body is missing or is not a JSON object. It can call refreshAccessToken, which blocks,
     * so it must run off the main thread.
     */
    public static JSONObject fetchJson(String requestURL,final Activity activity) {
        JSONObject ret = null;
        String response = null;
        requestURL = requestURL.replaceAll(" ", "%20");
        response = requestWithToken(requestURL, activity);

        try {
            ret = new JSONObject(response);
            // Only the error values expired_token and invalid_token, compared case-insensitively,
            // trigger a refresh; any other error object is returned as it is for the caller to
            // handle.
            if (ret.has("error") &&  (ret.getString("error").equalsIgnoreCase("expired_token") || ret.getString("error").equalsIgnoreCase("invalid_token"))){
                boolean accesTokenRefreshed = false;
                try {
                    accesTokenRefreshed = refreshAccessToken();


                }catch (Exception e){
                    e.printStackTrace();
                }

                // The request is retried only once, and the second response is not checked for
                // token errors again; if it fails to parse, ret still holds the first error
                // object.
                if (accesTokenRefreshed) {
                    response = requestWithToken(requestURL, activity);
                    ret = new JSONObject(response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "DalvotoUlr---Error parsing data " + e.toString());
        }
        return ret;
    }

    public static String [] dealerIdLabels;


    /**
     * The activity serves only as the Context for reading the token. An empty stored token
     * triggers refreshAccessToken first, but its result is not checked, so the request is sent
     * either way; any fetch failure yields null.
     */
    private static String requestWithToken(String url_fetch,final Activity activity) {
        String accessToken = getXAccessToken(activity);
        if(accessToken.length()==0){
            refreshAccessToken();
        }

        String responseBody = null;

            RestClient client = new RestClient(url_fetch);
            try {
                client.fetchPreparedGet(0);
                responseBody = client.getResponseBody();
            } catch (Exception e) {
                e.printStackTrace();
            }

        return responseBody;
    }


    /**
     * Refreshes the stored access token with the stored refresh token or, when none is stored,
     * fetches a client token instead. It blocks on a Retrofit execute() call, so it must run off
     * the main thread. It returns true only when a new access token was stored.
     */
    public static boolean refreshAccessToken() {
        // A stored refresh token leads to the refresh_token grant below; an empty one leads to the
        // client-token branch.
        String refresh_Token = getRefreshToken(MyApplication.getAppContext());
        if(refresh_Token.length()>0){

            JSONObject result=new JSONObject();

            try {

                final String url = Url.tokenUrl;
                Log.debug("Require", "NewAccXauth");

                // A dedicated client with 60-second read, connect and write timeouts, so a stalled
                // token call can hold its thread for up to a minute per phase.
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS) // Set read timeout
                        .connectTimeout(60, TimeUnit.SECONDS) // Set connect timeout
                        .writeTimeout(60, TimeUnit.SECONDS) // Set write timeout
                        .addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                Request original = chain.request();

                                // Every request through this client is rebuilt after
                                // RestClient.addCommonHeaders fills the builder with a
                                // form-urlencoded content type.
                                Request.Builder requestBuilder = original.newBuilder();
                                RestClient restClient = new RestClient();
                                restClient.addCommonHeaders(requestBuilder, "application/x-www-form-urlencoded"); // Modify headers

                                Request request = requestBuilder.build();
                                return chain.proceed(request);
                            }
                        }) // Add custom interceptor
                        .build();

                // Gson with serializeNulls converts the response into a JsonObject; the base URL
                // comes from Url.restBaseUrl, while the call itself targets Url.tokenUrl.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(Url.restBaseUrl)
                        .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                        .client(client)
                        .build();

                HashMap<String, String> extraMap = new HashMap<>();
                // Form fields for the OAuth 2.0 refresh_token grant; extraMap stays empty and is
                // passed as the call's third argument.
                Map<String, String> map = new HashMap<>();
                map.put("client_id", Url.clientId);
                map.put("client_secret", Url.clientSecret);
                map.put("grant_type", "refresh_token");
                map.put("scope", "read write-user");
                map.put("refresh_token", getRefreshToken(MyApplication.getAppContext()));

                // The counter goes up before the request and back down after the response, so
                // while the call runs it counts refreshes still waiting. Both updates hold the
                // Utility.class lock so concurrent refreshes do not lose a change.
                int tryCountForLogout;
                synchronized (Utility.class) {
                    tryCountForLogout = getTryCountForLogout(MyApplication.getAppContext());
                    tryCountForLogout++;
                    setTryCountForLogout(MyApplication.getAppContext(), tryCountForLogout);
                }
                Log.e("TryCount", ""+tryCountForLogout);
                ApiInterface apiInterface = retrofit.create(ApiInterface.class);
                retrofit2.Call<JsonObject> callAccessToken = apiInterface.oldPostCall(Url.tokenUrl, map, extraMap);
                retrofit2.Response<JsonObject> responseVehicle = callAccessToken.execute();
                int code = responseVehicle.code();
                // Decrements before the response is examined and never goes below 0, so the
                // clear-token checks below see how many other refreshes are still waiting.
                synchronized (Utility.class) {
                tryCountForLogout = getTryCountForLogout(MyApplication.getAppContext());
                Log.e("DecCount", ""+tryCountForLogout);
                if(tryCountForLogout>0){
                    tryCountForLogout--;
                    setTryCountForLogout(MyApplication.getAppContext(), tryCountForLogout);
                }else{
                    setTryCountForLogout(MyApplication.getAppContext(), 0);
                }
                }
                // A 200 body arrives as a Gson JsonObject; its toString() gives JSON text that is
                // parsed again into an org.json JSONObject. A 200 without access_token falls
                // through to the final return false.
                if (code == 200) {
                    JSONObject authResponse = new JSONObject(responseVehicle.body().toString());
                    if (authResponse.has("access_token")) {

                        try {
                            // A missing or non-integer expires_in is caught here; the old timeout
                            // then stays, while the new tokens are still stored below.
                            int expires_in = Integer.parseInt(authResponse.getString("expires_in"));
                            long now = new Date().getTime();
                            // expires_in is in seconds and the timeout is in epoch milliseconds:
                            // expires_in 3600 at time N gives N + 3600000.
                            long timeOut = (long) now + (1000L * expires_in);
                            setAuthTimeOut(MyApplication.getAppContext(), timeOut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String access_token = authResponse.getString("access_token");
                        setXAccessToken(MyApplication.getAppContext(), access_token);
                        // optString gives "" when the response has no refresh_token, and storing
                        // that "" sends the next refresh to the client-token branch.
                        String refresh_token = authResponse.optString("refresh_token");
                        setRefreshToken(MyApplication.getAppContext(), refresh_token);
                        Log.e("New Acs:Ref", "tokens refreshed");
                        return true;
                    }
                } else {
                    // error stays an empty object when the error body cannot be read or parsed,
                    // which leads to the 401 check below.
                    JSONObject error = new JSONObject();
                    try {
                        error = new JSONObject(responseVehicle.errorBody().string());
                        Log.e("XauthResponseError ", Url.tokenUrl + "\nCode:" + code + "\n" + error);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // A body with an "error" key is judged only by that key: invalid_grant may
                    // clear the token, any other value ends in false, and the 401 branch runs only
                    // when the body has no "error" key.
                    if (error.has("error")) {

                        String message = error.optString("error_description");
                        String err_reason = error.getString("error");
                        if (err_reason.equalsIgnoreCase("invalid_grant")) {

                            long now = new Date().getTime();

                            // The token is cleared only when the stored refresh token is still the
                            // one this call sent, so a newer token saved by another refresh is
                            // kept, and the stored timeout is less than 120000 ms (two minutes)
                            // ahead of now or already past.
                            if(Url.tokenUrl.equalsIgnoreCase(url) && getRefreshToken(MyApplication.getAppContext()).equalsIgnoreCase(map.get("refresh_token"))
                                    && getAuthTimeOut(MyApplication.getAppContext()) < now+120000){

                                  // Example: refreshes A and B start and raise the counter to 2; A
                                  // gets invalid_grant, decrements to 1 and keeps the token; B
                                  // then gets invalid_grant, decrements to 0 and clears it. Only a
                                  // refresh that finds the counter at 0 clears the token.
                                  int tryCount = getTryCountForLogout(MyApplication.getAppContext());
                                  if(tryCount == 0) {
                                      setRefreshToken(MyApplication.getAppContext(), "");
                                  }
                                 } else {
                                Log.e("LOGOUT ME", "NOT NOW");
                            }
                            return false;
                        }

                    } else if (code == 401) {

                        long now = new Date().getTime();

                        // The same conditions as the invalid_grant case decide whether a 401
                        // without an error key clears the refresh token.
                        if (Url.tokenUrl.equalsIgnoreCase(url) && getRefreshToken(MyApplication.getAppContext()).equalsIgnoreCase(map.get("refresh_token")) &&
                                getAuthTimeOut(MyApplication.getAppContext()) < now + 120000){

                            int tryCount = getTryCountForLogout(MyApplication.getAppContext());
                            if(tryCount == 0){
                                setRefreshToken(MyApplication.getAppContext(), "");
                            }
                        }
                        return  false;
                    }
                }
                return false;
            } catch (Exception e) {
                // Any network or parsing exception in the refresh branch lands here and returns
                // false.
                e.printStackTrace();
                return false;
            }

        } else {
            // fetchClientToken throws unless it stored a new token.
            boolean acsTokenFetched = false;
            try {
               new RestClient().fetchClientToken(MyApplication.getAppContext());
                acsTokenFetched = true;
            } catch (Exception exception){
                exception.printStackTrace();
            }
            return acsTokenFetched;
        }


    }

    /**
     * Stored as one string, "" when unset.
     */
    public static String getFavSortOrder(Context context) {
        return getPreferences(context).getString("FavSortOrder", "");
    }

    public static void setFavSortOrder(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("FavSortOrder", val);
        editor.commit();
    }

    /**
     * The favorites location is stored as strings, "" when unset, so callers must parse the values
     * before use.
     */
    public static String getFavLat(Context context) {
        return getPreferences(context).getString("FavLat", "");
    }

    public static void setFavLat(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("FavLat", val);
        editor.commit();
    }

    public static String getFavLng(Context context) {
        return getPreferences(context).getString("FavLng", "");
    }

    public static void setFavLng(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("FavLng", val);
        editor.commit();
    }

    public static boolean isFromLiveServer(Context context) {
        return getPreferences(context).getBoolean("FromLiveServer", true);
    }

    public static void setFromLiveServer(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("FromLiveServer", val);
        editor.commit();
    }

    public static boolean isMissingDetails(Context context) {
        return getPreferences(context).getBoolean("pref_missingdtl", false);
    }

    public static void setMissingDetails(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_missingdtl", val);
        editor.commit();
    }

    public static String getOncePerDayDate(Context context) {
        return getPreferences(context).getString("oncedaydate", "");
    }

    public static void setOncePerDayDate(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("oncedaydate", val);
        editor.commit();
    }

    public static boolean isPrevSearch(Context context) {
        return getPreferences(context).getBoolean("boolPrevSrch", false);
    }

    public static void setPrevSearch(Context context, boolean val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("boolPrevSrch", val);
        editor.commit();
    }

    public static int getActiveAgentNum(Context context) {
        return getPreferences(context).getInt("prefActveAgntNum", 0);
    }

    public static void setActiveAgentNum(Context context, int val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("prefActveAgntNum", val);
        editor.commit();
    }

    /**
     * Gives 30 when no limit has been stored.
     */
    public static int getMaxImageLimit(Context context) {
        return getPreferences(context).getInt("maxImageLimit", 30);
    }

    public static void setMaxImageLimit(Context context, int val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("maxImageLimit", val);
        editor.commit();
    }

    /**
     * The default packs an order and a field into one string joined by "##"; values written with
     * setUserSortOpt are stored under the same key.
     */
    public static String getUserSortOpt(Context context) {
        return getPreferences(context).getString("prefUserSortOpt", "asc##price");
    }

    public static void setUserSortOpt(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("prefUserSortOpt", val);
        editor.commit();
    }

    public static long getWelcomeTime(Context context) {
        return getPreferences(context).getLong("welcome_time", 0);
    }

    public static void setWelcomeTime(Context context, long val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("welcome_time", val);
        editor.commit();
    }

    /**
     * Returns "" both when the key is missing and when "" was stored, and logs in either case.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = getPreferences(context).getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.e("FirebaseToken","Registration not found.");
            return "";
        }
        return registrationId;
    }

    public static void setRegistrationId(Context context, String val) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("registration_id", val);
        editor.commit();
    }

    public static boolean isVideoUrl(String url) {
        return youtubePattern.matcher(url).matches() || vimeoPattern.matcher(url).matches();
    }

    public static boolean showFilters = true;

    /**
     * Yes leads to the rating dialog and No to the feedback dialog, each of which records the
     * final choice; only Close records "Cancel-LikeApp" here. Each Yes or No tap also sends a
     * tracking event.
     */
    public static void showLikeAppDialog(final Activity activity) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(activity.getString(R.string.lbldulikeapp))
                .title(activity.getString(R.string.galmetra))
                .positiveAction(activity.getString(R.string.actionYes))
                .negativeAction(activity.getString(R.string.actionNo))
                .neutralAction(activity.getString(R.string.actionClose));
        final com.rey.material.app.Dialog dialog = builder.build(activity);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRateDialog(activity);
                MyApplication.trackEvent("Muistutus","Pidätkö sovelluksesta","Kyllä");
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showFeedbackDialog(activity);
                MyApplication.trackEvent("Muistutus","Pidätkö sovelluksesta","Ei");
            }
        });
        dialog.neutralActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setRateAlertAction(activity,"Cancel-LikeApp");
            }
        });
        dialog.show();
    }

    private static void showRateDialog(final Activity activity) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(activity.getString(R.string.hpyusrResponse))
                .title(activity.getString(R.string.galmetra))
                .positiveAction(activity.getString(R.string.actionRate))
                .negativeAction(activity.getString(R.string.actionClose));
        final com.rey.material.app.Dialog dialog = builder.build(activity);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market: URI opens the store app; when no app handles it, the same
                    // package page opens in a browser through the https fallback.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // The action is stored after the store is launched, so it is recorded whether or
                // not a rating is left.
                setRateAlertAction(activity,"Yes-PlayStore");
                MyApplication.trackEvent("Muistutus","Anna arvio","Arvioi sovelluskaupassa");
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setRateAlertAction(activity,"Cancel-PlayStore");
            }
        });
        dialog.show();
    }

    private static void showFeedbackDialog(final Activity activity) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(activity.getString(R.string.sadusrResponse))
                .title(activity.getString(R.string.galmetra))
                .positiveAction(activity.getString(R.string.actionFeedback))
                .negativeAction(activity.getString(R.string.actionClose));
        final com.rey.material.app.Dialog dialog = builder.build(activity);
        // The positive button starts the feedback email and then stores "Yes-Feedback", whether or
        // not an email app was found.
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendFeedbackEmail(activity);
                setRateAlertAction(activity,"Yes-Feedback");
                MyApplication.trackEvent("Muistutus","Anna palautetta","Lähetä palaute");
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setRateAlertAction(activity,"Cancel-Feedback");
            }
        });
        dialog.show();
    }

    /**
     * Builds a message/rfc822 intent whose body holds the app name and version label, the device
     * name and the OS release, and shows a chooser only when some app can handle it; otherwise the
     * appNotInstalled toast appears.
     */
    private static void sendFeedbackEmail(final Activity activity) {
        String app_version = Url.appName + ":v(" + "4.2.7" + ")\n";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"palaute@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Palaute Galmetra-sovelluksesta");
        String body = "Sovellusversio: " + app_version +
                "Laite: " + MyApplication.deviceName + " OS:v(" + Build.VERSION.RELEASE + ")\n" +
                "---------------\nOle hyvä ja anna alla palautetta sovelluksen kehittämiseksi:\n";

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setType("message/rfc822");
        PackageManager packageManager = activity.getPackageManager();
        if (emailIntent.resolveActivity(packageManager) != null) {
            activity.startActivity(Intent.createChooser(emailIntent, ""));
        } else {
            Toast.makeText(activity, activity.getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean showLike = true;

    public static HashSet<String> seenAdIds = new HashSet<>();

    /**
     * Parsing into Object accepts any JSON value, so arrays, strings and numbers also count as
     * valid; only JsonSyntaxException is caught.
     */
    public static boolean isValidJson(String json) {
        try {
            Gson gson = new Gson();
            gson.fromJson(json, Object.class);
            return true;
        } catch(com.google.gson.JsonSyntaxException ex) {
            return false;
        }
    }

    /**
     * "error" wins over "message" when both exist; with neither, or with a null response, no
     * dialog is shown, and a lookup failure is only printed.
     */
    public static void showErrorMessage(Context context, JSONObject response) {
        if (response != null) {
            try {
                String message;
                if (response.has("error")) {
                    message = response.getString("error");
                } else {
                    if (!response.has("message")) {
                        return;
                    }
                    message = response.getString("message");
                }
                showAlert(context, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One OK button that just closes the dialog; the context must be able to host a dialog, such
     * as an Activity.
     */
    public static void showAlert(Context context, String message) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(message).title(context.getString(R.string.galmetra))
                .positiveAction(context.getString(R.string.ok));
        final com.rey.material.app.Dialog dialog = builder.build(context);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Collects the banner's response details into a query string and opens it in the DSA dialog.
     * Missing ids and DSA names are sent as the literal text "null", and each value is
     * URL-encoded. Any failure, including one rethrown from the consent block below, is printed,
     * and no dialog opens.
     */
    public static void showDsaInfo(Context context, AdView adView) {
        try {
            ANDSAResponseInfo dsaResponseInfo = adView.getAdResponseInfo().getDSAResponseInfo();
            StringBuilder query = new StringBuilder();
            String creativeId = adView.getAdResponseInfo().getCreativeId();
            query.append("adId=" + (creativeId != null ? urlEncode(adView.getAdResponseInfo().getCreativeId()) : "null"));
            query.append("&auctionId=" + (adView.getAdResponseInfo().getAuctionId() != null
                    ? urlEncode(adView.getAdResponseInfo().getAuctionId()) : "null"));
            if (dsaResponseInfo != null) {
                query.append("&advertiser=" + (dsaResponseInfo.getPaid() != null ? urlEncode(dsaResponseInfo.getPaid()) : "null"));
                query.append("&publisher=" + (dsaResponseInfo.getBehalf() != null ? urlEncode(dsaResponseInfo.getBehalf()) : "null"));
                // Only the first transparency entry's params are sent; an empty transparency list
                // throws here, and the outer catch skips the dialog. Params [1, 2] join to "1,2"
                // and encode to "1%2C2".
                ArrayList<Integer> dsaParams = dsaResponseInfo.getTransparencyList().get(0).getDSAParams();
                if (dsaParams != null && dsaParams.size() > 0) {
                    query.append("&dsaParams=");
                    StringBuilder params = new StringBuilder();
                    for (int i = 0; i < dsaParams.size(); i++) {
                        params.append(dsaParams.get(i));
                        if (i < dsaParams.size() - 1) {
                            params.append(",");
                        }
                    }
                    if (params.length() > 0) {
                        query.append(urlEncode(params.toString()));
                    }
                } else {
                    query.append("&dsaParams=");
                }
            } else {
                query.append("&advertiser=null");
                query.append("&publisher=null");
                query.append("&dsaParams=");
            }
            query.append("&isNative=true").append("&appId=YOUR_APP_ID");
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                // The non-TCF vendor list is read from the same preferences through AlmaGDPR as
                // Integers, then joined with commas and encoded like dsaParams; the TC string
                // defaults to "" when absent. Any exception is rethrown so the outer catch
                // abandons the dialog.
                List<?> vendors = AlmaGDPR.nonTCFVendorsList(sharedPreferences, new TypeToken<ArrayList<Integer>>() {}.getType());
                StringBuilder vendorIds = new StringBuilder();
                for (int i = 0; i < vendors.size(); i++) {
                    vendorIds.append(vendors.get(i));
                    if (i < vendors.size() - 1) {
                        vendorIds.append(",");
                    }
                }
                query.append("&nonTcfVendorConsented=" + urlEncode("" + vendorIds))
                        .append("&tcString=" + urlEncode(sharedPreferences.getString("IABTCF_TCString", "")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The query starts with "adId=" and no separator, so it is appended directly to
            // Url.dsaUrl.
            showDsaWebDialog(context, Url.dsaUrl + query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a full-screen themed Dialog with a transparent window and keeps it in dsaDialog so the
     * JavaScript bridge can close it. The loading layout stays visible until DSAwebChromeClient
     * sees progress 100, and a tap on the outer layout closes the dialog.
     */
    public static void showDsaWebDialog(Context context, String url){
        Log.debug("tttttttt", " " + url);
        dsaDialog = new Dialog(context, com.rey.material.R.style.Material_App);
        dsaDialog.setContentView(R.layout.layout_dsa_webview);
        dsaDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        RelativeLayout llDSADialog = dsaDialog.findViewById(R.id.llDSADialog);
        llDSADialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dsaDialog.dismiss();
            }
        });
        WebView webView = dsaDialog.findViewById(R.id.webviewDSA);

        RelativeLayout relativeLayout = dsaDialog.findViewById(R.id.myrelative_layout);
        relativeLayout.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the page can call the bridge registered below, whose
        // postMessage handles close and link requests.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);

        webView.setWebChromeClient(new DSAwebChromeClient(relativeLayout, webView));
        // Page scripts reach WebAppInterface's annotated methods through the global object named
        // AppBannerAdDsaAlmaModalHandler.
        webView.addJavascriptInterface(new WebAppInterface(context), "AppBannerAdDsaAlmaModalHandler");
        webView.loadUrl(url);

        dsaDialog.show();

    }

    /**
     * Swaps the loading overlay for the WebView once a page reports full progress.
     */
    public static class DSAwebChromeClient extends WebChromeClient {

        RelativeLayout relativeLayout;
        WebView webView;
        public DSAwebChromeClient(RelativeLayout relativeLayout , WebView webView){
            this.relativeLayout = relativeLayout;
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress reaches 100 on each completed load, so later navigations repeat the swap,
            // which then changes nothing.
            if (newProgress==100){
                webView.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.GONE);
            }
        }
    }

    public static class WebAppInterface {
        Context context;
        WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Shows the received object as a short toast.
         */
        @JavascriptInterface
        public void handleEvent(JSONObject json_object) {
            Toast.makeText(context,"json "+json_object, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void postMessage(String message) {
            try {
                if (message!=null && Utility.isValidJson(""+message)){
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.has("type") && jsonObject.get("type")!=JSONObject.NULL){
                        String type = jsonObject.getString("type");
                        if (type.equalsIgnoreCase("CloseModal")){
                            dismissDsaDialog();
                        } else if (type.equalsIgnoreCase("OpenDataProtection")){
                            if (jsonObject.has("value") && jsonObject.get("value")!=JSONObject.NULL){
                                String url = jsonObject.getString("value");
                                String scheme = Uri.parse(url).getScheme();
                                // Only http and https links, checked case-insensitively, reach
                                // openUrl; a link with any other scheme, or with none, is dropped.
                                if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                                    Utility.openUrl(context, url,true);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no dialog was ever shown; the field keeps the dismissed dialog, so a
     * second call dismisses it again.
     */
    public static void dismissDsaDialog(){
        if (dsaDialog!=null){
            dsaDialog.dismiss();
        }
    }

    /**
     * cancel(true) may interrupt the old task's thread before it is replaced. THREAD_POOL_EXECUTOR
     * runs the new task in parallel with other AsyncTasks instead of queuing it on the default
     * serial executor.
     */
    public static void startUnreadCountTask(Activity activity){
        if (unreadConvoTask!=null) {
            unreadConvoTask.cancel(true);
        }
        unreadConvoTask = new GetUnreadConvoCount(activity);
        unreadConvoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips "id" and "name", turns JSON arrays into comma lists through parseJsonArrayToMap, and
     * drops a non-array maxDaysSinceModification. Values are URL-encoded but keys are not, and
     * HashMap iteration makes the parameter order unpredictable. Example:
     * {"id":5,"make":"abc","year":[2010,2012]} gives "?make=abc&year=2010%2C2012" with the two
     * pairs in either order; an object with only skipped keys gives "".
     */
    @NonNull
    public static String buildQueryString(JSONObject jsonObject) throws JSONException {
        String finalUrl = "";
        Map<String, String> paramMap = new HashMap<>();
        for(Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
            String key = iter.next();
            if (key.equalsIgnoreCase("id") || key.equalsIgnoreCase("name")){
                continue;
            }
            if (jsonObject.get(key) instanceof JSONArray){
                paramMap.putAll(parseJsonArrayToMap(key, jsonObject));
            } else {
                try {
                    if (key.equalsIgnoreCase("maxDaysSinceModification")) continue;
                    // String concatenation turns JSONObject.NULL into "null" and the number 5 into
                    // "5".
                    String myVal = "" + jsonObject.get(key);
                    Log.e("mykey- ", key + " myVal- " + myVal);

                    paramMap.put(key, myVal);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        String prefix = "?";
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            try {
                // A failed encoding skips only that parameter; prefix switches to "&" only after a
                // pair has been appended.
                finalUrl += prefix + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.toString());
                prefix = "&";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return finalUrl;
    }

    /**
     * Returns a map with one entry for key, whose value joins the array's usable items with
     * commas; coolingType and status keep strings, while model and every other key keep integers.
     * Empty strings are skipped, and an empty array gives "". Example: status ["a","","b"] gives
     * "a,b"; year [2010,"x"] gives "2010", since "x" fails getInt and is skipped.
     */
    public static Map<String, String> parseJsonArrayToMap(String key, JSONObject jsonObject){
        Map<String , String> keyMap = new HashMap<>();
        JSONArray jsonArray = null;
        int modelIndex =0;
         List<Integer> integerList = new ArrayList<>();
         List<String> stringList = new ArrayList<>();
        try {
            jsonArray = jsonObject.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i=0; i<jsonArray.length(); i++){
            try {
                if (jsonArray.length()>0 && !TextUtils.isEmpty(jsonArray.getString(i))){

                    if (key.equalsIgnoreCase("model")) {
                        // all model ids are collected at once, stopping at the first non-integer
                        try {
                            // Example: model [12,"x",14] gives "12", because the getInt failure on
                            // "x" ends this inner loop and the break then ends the outer one.
                            for (int j = 0; j < jsonArray.length(); j++) {
                                integerList.add(jsonArray.getInt(j));
                                try {
                                    Log.e(key + "[" + modelIndex + "]", jsonArray.getString(j));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                modelIndex++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    else {
                        if (key.equalsIgnoreCase("coolingType") || key.equalsIgnoreCase("status")){
                            try {
                                stringList.add(jsonArray.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.e(key + "[" + i + "]", jsonArray.getString(i));
                        } else {
                            try {
                                integerList.add(jsonArray.getInt(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.e(key + "[" + i + "]", jsonArray.getString(i));
                        }
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        String val = (key.equalsIgnoreCase("coolingType") || key.equalsIgnoreCase("status") ) ? TextUtils.join(",", stringList) : TextUtils.join(",", integerList);
        keyMap.put(key, val);

        return  keyMap;
    }

    /**
     * Stores 0 under add_counter and commits at once.
     */
    public static void resetAddCounter(Context context){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("add_counter", 0);
        editor.commit();
        Log.e("Reset", "Adcounter");
    }

    public static int selectedIndex = -1;

    /**
     * Builds Url.counterUrl + counterText, adds "&id=" only for a listing id that is not blank,
     * then "&time=" with the current epoch milliseconds; neither counterText nor the id is
     * encoded. Example: counterText "x", id "42", time 1000 gives Url.counterUrl +
     * "x&id=42&time=1000". Non-200 responses and exceptions are only logged.
     */
    public static void sendCounter(String counterText, Context context, String listingID){

        String url = Url.counterUrl + counterText;

        if (listingID.trim().length()>0) {
            url += "&id=" + listingID;
        }

        long now = new Date().getTime();

        url += "&time=" + now;

        RestClient client = new RestClient(url);
        try {

               client.callCounter(url);

               if (client.getResponseCode() == 200) {
                   Log.e("Success", "Call counter sent");
               } else {
                   Log.e("Error", context.getString(R.string.noconnection));
               }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts each listing at most once per process: the id is added to viewedPageIds before the
     * request, so a failed hit is not sent again later. Example: two calls with "42" send one
     * "vif-page-view" hit.
     */
    public static void sendPageView(Context context, String listingID){

        try {
            if (viewedPageIds.contains(listingID)) {
                return;
            } else {
                viewedPageIds.add(listingID);
            }
            String queryVal = Url.counterUrl + "vif-page-view";
            queryVal += "&id=" + listingID;
            long now = new Date().getTime();
            queryVal += "&time=" + now;

            RestClient client = new RestClient(queryVal);
            client.callCounter(queryVal);

                        if (client.getResponseCode()== 200){
                               Log.e("Success", "Call counter sent");
                        } else {
                               Log.e("Error", context.getString(R.string.noconnection));}


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Names of 2 to 30 characters from ASCII letters, the listed accented letters, the acute
     * accent sign and the hyphen; spaces and digits fail, so "Ab-Cd" passes and "Ab Cd" does not.
     */
    public static final Pattern namePattern = Pattern.compile("^[a-zA-Z\u00e5\u00c5\u00e4\u00c4\u00f6\u00d6\u00fc\u00dc\u00c1\u00c0\u00c9\u00c8\u00d2\u00d3\u00d9\u00da\u00e1\u00e0\u00e8\u00e9\u00f2\u00f3\u00f9\u00fa\u00dd\u00ec\u00ed\u00fd\u00cc\u00cd\u00b4-]{2,30}$");
    /**
     * Free text of 1 to 250 characters: letters, digits, whitespace and the listed punctuation.
     */
    public static final Pattern textPattern = Pattern.compile("^[0-9a-zA-Z\u00e5\u00c5\u00e4\u00c4\u00f6\u00d6\u00fc\u00dc\u00c1\u00c0\u00c9\u00c8\u00d2\u00d3\u00d9\u00da\u00e1\u00e0\u00e8\u00e9\u00f2\u00f3\u00f9\u00fa\u00dd\u00ec\u00ed\u00fd\u00cc\u00cd,/\\.'\u00b4:()\\s!-]{1,250}$");
    /**
     * Descriptions of 2 to 250 characters allow only a literal space, not \s, so any newline makes
     * matches() fail.
     */
    public static final Pattern descriptionPattern = Pattern.compile("^[0-9a-zA-Z\u00e5\u00c5\u00e4\u00c4\u00f6\u00d6\u00fc\u00dc\u00c1\u00c0\u00c9\u00c8\u00d2\u00d3\u00d9\u00da\u00e1\u00e0\u00e8\u00e9\u00f2\u00f3\u00f9\u00fa\u00dd\u00ec\u00ed\u00fd\u00cc\u00cd_\u00b4:, -]{2,250}$");
    /**
     * Example: "a.b+c@d-e.fi" matches; "a@b" fails because the address must end with a dot and 2
     * to 26 letters.
     */
    public static final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9\\_\\-\\+]+(\\.[a-zA-Z0-9\\_\\-\\+]+)*[\\.]?@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9_-]+)*(\\.[a-zA-Z]{2,26})$");
    /**
     * Exactly five digits: "00100" passes, "1234" fails.
     */
    public static final Pattern zipPattern = Pattern.compile("^[0-9]{5}$");
    /**
     * 1 to 250 ASCII letters, digits, commas, whitespace and hyphens; accented letters such as "ä"
     * fail.
     */
    public static final Pattern addressPattern = Pattern.compile("^[0-9a-zA-Z,\\s-]{1,250}$", Pattern.CASE_INSENSITIVE);
    /**
     * Digits only, 5 to 25 of them, and phonePattern2 is identical; isValidPhone strips separators
     * first because a raw "+" or space would fail.
     */
    public static final Pattern phonePattern = Pattern.compile("[0-9]{5,25}");
    public static final Pattern phonePattern2 = Pattern.compile("[0-9]{5,25}");
    public static final Pattern titlePattern = Pattern.compile("^[0-9a-zA-Z\u00e5\u00c5\u00e4\u00c4\u00f6\u00d6\u00fc\u00dc\u00c1\u00c0\u00c9\u00c8\u00d2\u00d3\u00d9\u00da\u00e1\u00e0\u00e8\u00e9\u00f2\u00f3\u00f9\u00fa\u00dd\u00ec\u00ed\u00fd\u00cc\u00cd\u00b4_:\\s,-/\u20ac()]{2,100}$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts digits only, or 1 to 3 letters and 1 to 3 digits in either order with an optional
     * hyphen between. Examples: "ABC-123", "12AB" and "123456" pass, "ABCD-1" fails; matches()
     * anchors the unanchored first alternative too.
     */
    public static final Pattern registrationPattern = Pattern.compile("[0-9]+|^([a-zA-Z\u00e4\u00c4\u00d6\u00f6\u00c5\u00e5]{1,3})([0-9]{1,3})$|^([a-zA-Z\u00e4\u00c4\u00d6\u00f6\u00c5\u00e5]{1,3})-([0-9]{1,3})$|^([0-9]{1,3})([a-zA-ZZ\u00e4\u00c4\u00d6\u00f6\u00c5\u00e5]{1,3})$|^([0-9]{1,3})-([a-zA-ZZ\u00e4\u00c4\u00d6\u00f6\u00c5\u00e5]{1,3})$");
    public static final Pattern digitsPattern = Pattern.compile("[0-9]+");
    public static final Pattern youtubePattern = Pattern.compile("^(?:https?://)?(?:www\\.)?(?:youtu\\.be/|youtube\\.com/(?:embed/|v/|watch\\?v=|watch\\?.+&v=))((\\w|-){11})(?:\\S+)?$");
    public static final Pattern vimeoPattern = Pattern.compile("https?://(?:www\\.|player\\.)?vimeo.com/(?:channels/(?:\\w+/)?|groups/([^/]*)/videos/|album/(\\d+)/video/|video/|)(\\d+)(?:$|/|\\?)");
    public static boolean isValidEmail(String text){
        return emailPattern.matcher(text).matches();
    }

    /**
     * Example: "+12 345-678" becomes "12345678", 8 digits, which passes; the characters removed
     * are hyphen, plus, underscore and whitespace.
     */
    public static boolean isValidPhone(String text){
       String result =  text.replaceAll("[-+_\\s+]", "");
        Log.e("my result", result);
        return phonePattern.matcher(result).matches();
    }

    /**
     * Initialized to "" rather than null, so getPendingUrl returns "" before any URL is set.
     */
    public static String pendingUrl = "";

    public static String getXAccessAuthToken(Context context){
        return getPreferences(context).getString("xaccessauthtoken", "");
    }

    /**
     * Groups an int with spaces by formatting it with US commas and replacing them: "1234567"
     * gives "1 234 567", and "-1500" gives "-1 500". Input that is not an int, such as "12.5" or
     * "3000000000", comes back unchanged.
     */
    public static String formatNumber(String input){
        try {
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
            String formatted = formatter.format(Integer.parseInt(input));
            input = formatted.replace(",", " ");
        } catch (Exception e){
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Hashes the UTF-8 bytes of text into 32 bytes; toHex turns them into 64 hex characters.
     */
    public static byte[] sha256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String selectedRegion;
    public static boolean hasLocation;

    /**
     * Signum 1 keeps the value non-negative even when the first byte is 0x80 or above.
     * toString(16) drops leading zeros, so the loop pads back to 64 characters: a digest starting
     * 0x00 0x0f loses three hex zeros and gets them back. Longer input is not truncated, and an
     * empty array gives 64 zeros.
     */
    public static String toHex(byte[] bytes){
        BigInteger bigInt = new BigInteger(1,bytes);
        StringBuilder formatted = new StringBuilder(bigInt.toString(16));
        while(formatted.length() < 64 )
            formatted.insert(0, '0');
        return formatted.toString();
    }

}
