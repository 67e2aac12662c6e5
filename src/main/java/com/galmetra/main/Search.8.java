/*
 * Runs the search screen of the app. onCreate builds the layout, seeds the working criteria, and
 * then takes one of two paths: an edit mode when the intent carries an "editadvResponse" extra, or
 * the normal search mode, which fetches CMP data, resets all criteria and registers for push. Two
 * JSON objects shared by all methods hold the state: searchParams keeps the raw criterion values
 * and displayValues keeps the text shown for each criterion, both under the same keys. Criterion
 * rows are found by a view tag equal to the key, and each row's second child TextView shows its
 * value. onResume reloads the banner when none is loaded and reapplies the stored sort option, and
 * onPause removes the banner so the next resume always starts a fresh load.
 */
package com.galmetra.main;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.XandrAd;
import com.pelveria.GetCMPData;
import com.garvolix.galmetra.R;
import com.galmetra.gcmcode.GCMClientManager;
import com.galmetra.handler.Database;
import com.galmetra.handler.WidthTypeAdv;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.GetSSLToken;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.LocalDataStoredUtil;
import com.galmetra.util.Log;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garnoro.WelcomeFragment;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for its own buttons; onCreate and onNewIntent register
 * it on the edit-search button.
 */
public class Search extends BaseFragmentActivity implements View.OnClickListener {
    int totalCount = 0;
    public String searchInput = "";
    /**
     * Raw criterion values keyed by field name. clearGroup deletes keys from here, and onResume
     * writes sortOrder and sortBy into it on every normal resume.
     */
    public JSONObject searchParams = new JSONObject();
    TextView badgeCount, regionText, regionLabel, conditionLabel, townText;
    TextView dayText;
    public TextView heatingText, criteriaText, widthText, engineOptionText;

    /**
     * Set when CMP data could not be fetched in onCreate for lack of network. onResume retries the
     * fetch once a connection exists and then clears the flag, so the fetch runs at most once per
     * retry.
     */
    private boolean expandedFlag;
    public WidthTypeAdv currentAdvDialog;
    /**
     * Display text per criterion key. clearGroup stores empty strings here instead of removing
     * keys, so the location checks in onNewIntent have to treat a present but blank value the same
     * as a missing one.
     */
    public JSONObject displayValues;
    /**
     * Read from the saved search JSON only on the agent edit path. Outside that path both stay
     * empty.
     */
    String advertId = "", advertName = "";
    /**
     * Filled asynchronously by the push registration callback. It stays empty until onSuccess
     * runs, and stays empty if registration fails.
     */
    private String gcmRegistrationId = "";
    public RelativeLayout filterLayout;
    LinearLayout agentsLayout, makeModelTagLayout;
    public JSONObject adFilters = new JSONObject();
    public TextView countryText;
    private Database database;

    public TextView boatLengthToText, freeTextValue, draftValue, widthTypeText, fuelText, countText2, engineMakeText, coolingValue, conditionText, adTypeText,
            engineTypeText, engineMfgYearText, accessoriesText, draftToText;
    /**
     * The banner listener sets this on a successful load and clears it on failure, and onPause
     * also clears it. onResume starts a new banner load only while it is false.
     */
    public boolean adLoaded = false;
    LinearLayout filterPanel;
    BannerAdView bannerAd;
    private LinearLayout bannerContainer;
    LinearLayout adClickArea;
    private LinearLayout dsaMainLayout;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. The granted or denied result is passed to consumeBoolean.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            b -> consumeBoolean(b)
    );
    /**
     * When true, the next onResume skips updateCriteriaVisibility once and then resets the flag.
     */
    private boolean boatTypeChanged;

    /**
     * Launches the system prompt only when the permission is not already granted; 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    public void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            permissionLauncher.launch(
                    "android.permission.POST_NOTIFICATIONS"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setPendingUrl("Search");
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.MyActivityTheme);
        setContentView(com.garvolix.galmetra.R.layout.main);
        initLayout();

        // displayValues starts from the default search JSON, and the ad type filter defaults to
        // "forsale". A parse failure is only logged.
        try {
            displayValues = new JSONObject(defaultSearchJson);
            adFilters.put("adType", "forsale");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Screen density is cached in Utility so other code can convert dp to pixels. For example,
        // a density of 2.75 gives thirtyDpInPx = (int) 82.5 = 82.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        Utility.screenDensity = metrics.density;
        Log.e("My Screen Density:-", Utility.screenDensity + "");
        Utility.thirtyDpInPx = (int) (Utility.screenDensity * 30);

        initTabButtons();

        bindViews();

        // Initialises the ad SDK before onResume requests any banner. The completion callback
        // ignores its result.
        XandrAd.init(6931, this, true, new InitListener() {
            @Override
            public void onInitFinished(boolean b) {

            }
        });

        requestNotificationPermission();

        // Edit mode: the clear-all section, the quick panel and the clear bar are hidden, and the
        // edit-search button is shown instead.
        if (getIntent().getStringExtra("editadvResponse") != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // For edit search
            findViewById(R.id.rlClearAllSec).setVisibility(View.GONE);
            findViewById(R.id.panelQuickTop).setVisibility(View.GONE);
            findViewById(R.id.llSrchClrBar).setVisibility(View.GONE);
            findViewById(R.id.btnEdtSrchAgts).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdtSrchAgts).setOnClickListener(this);
            // For agent
            if (getIntent().getBooleanExtra("fromActAgent", false)) {
                String result = getIntent().getStringExtra("editadvResponse");
                try {
                    searchParams = new JSONObject(result);
                    advertId = searchParams.getString("id");
                    advertName = searchParams.getString("name");
                    getSupportActionBar().setTitle(advertName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String fullSrchJsonfortxtvalue = getIntent().getStringExtra("fullSrchJsonfortxtvalue");
                try {
                    displayValues = new JSONObject(fullSrchJsonfortxtvalue);
                    // A stored ad type of "purchase" is removed from searchParams, and the display
                    // text "Ostetaan" is removed from displayValues, so the edited search carries
                    // neither.
                    if (searchParams.has("adType")) {
                        if (searchParams.get("adType") != JSONObject.NULL
                                && searchParams.getString("adType").equalsIgnoreCase("purchase")) {
                            searchParams.remove("adType");
                        }
                    }
                    if (displayValues.has("adType")) {
                        if (displayValues.get("adType") != JSONObject.NULL
                                && displayValues.getString("adType").equalsIgnoreCase("Ostetaan")) {
                            displayValues.remove("adType");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every display key whose tagged row is a RelativeLayout gets that row's second
                // TextView made visible and filled with the value. Keys without such a row are
                // skipped. An error on one key is logged and does not stop the loop.
                Iterator<String> keys = displayValues.keys();
                while (keys.hasNext()) {
                    String key = keys
                            .next();
                    try {
                        Log.e(key, displayValues
                                .get(key) + "");
                        if (agentsLayout
                                .findViewWithTag(key) instanceof RelativeLayout) {
                            RelativeLayout parent = (RelativeLayout) agentsLayout
                                    .findViewWithTag(key);
                            if (parent != null && parent.getChildAt(1) instanceof TextView) {
                                TextView childTxtView = (TextView) parent.getChildAt(1);
                                childTxtView.setVisibility(View.VISIBLE);
                                childTxtView.setText(displayValues.get(key) + "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Edit requests that do not come from an agent apply the JSON through
                // applySearchJson instead.
                applySearchJson(getIntent().getStringExtra("editadvResponse"));
            }
            // Runs the edit button's click handler at once, exactly as a tap would, after the rows
            // have been filled.
            findViewById(R.id.btnEdtSrchAgts).performClick();
        } else {
            // CMP data is fetched on the thread pool only when online. Otherwise expandedFlag is
            // set so that onResume retries the fetch later.
            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
                new GetCMPData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                expandedFlag = false;
            } else {
                expandedFlag = true;
            }
            try {
                // The normal path starts from a reset of all criteria. Any exception is logged and
                // creation continues.
                resetCriteria("All");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyApplication.trackScreen("Haku");
            this.showRateAlertIfNeeded();

            // Show dialog for welcome text
            long old = Utility
                    .getWelcomeTime(this);
            long now = (new Date())
                    .getTime();
            long diff = (now - old)
                    / (1000 * 60 * 60 * 24);
            if (diff > 30 && !Utility.welcomeDisabled) {
                WelcomeFragment
                        .newInstance(0, "WEL")
                        .show(getSupportFragmentManager(), "dialog");
                Utility.setWelcomeTime(this, now);
            }

            // GCM registration
            GCMClientManager pushClientManager = new GCMClientManager(this);

            // The registration result is only stored in gcmRegistrationId. A failure is logged and
            // nothing else happens.
            pushClientManager.register(new GCMClientManager.RegistrationCompletedHandler() {
                @Override
                public void onSuccess(String registrationId, boolean isNewRegistration) {
                    Log.debug("Registration id", registrationId);
                    gcmRegistrationId = registrationId;
                }

                @Override
                public void onError(String errorId) {
                    super.onError(errorId);
                    // If any error occur
                    Log.debug("Registration Failed", errorId + "");
                }
            });
            try {
                // The action bar is hidden only in normal mode; edit mode keeps it for the title
                // and the up arrow.
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utility.searchScreenOpened = true;

        }

        // The database is opened on both paths, after the mode-specific setup.
        database = (new Database(this));
        database.open();

        // call userinfo task
        if (Utility.isLoggedIn(com.galmetra.main.MyApplication
                .getAppContext()) && Utility.getAuthToken(com.galmetra.main.MyApplication
                .getAppContext())
                .length() > 0) {
            new Search.GetUserInfoTask(this).execute();
        } else {
            Utility.setLoggedIn(this, false);
        }
        // Deep linking in ads
        try {
            // Any intent that has both an action and a data URI opens the single ad screen, with
            // the URI's last path segment as the ad id. For example, a path ending in "/12345"
            // passes "12345". A launcher intent has an action but no data, so it is skipped.
            Intent intent = getIntent();
            String action = intent
                    .getAction();
            if (action != null) {
                Uri data = intent.getData();
                // If opened from a link.
                if (data != null) {
                    String path = data
                            .getLastPathSegment();

                    String longId = path;
                    if (path != null) {
                        Intent singleAdIntent = new Intent(this, CarAdviewSingle.class);
                        singleAdIntent.putExtra("fullAdId", longId);
                        startActivity(singleAdIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Failures in the advertising-id lookup and in notification handling are logged so
            // they do not abort creation.
            loadAdvertisingId();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            handleNotificationIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Utility.setCurrentUrl("Search");
        // The banner is told about the destroy only if onResume ever created one.
        if (null != bannerAd) {
            bannerAd.activityOnDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the edit-mode setup from onCreate. It also shows the action bar, which normal
        // mode hid, and hides the sort row. Unlike onCreate, it does not strip a "purchase" ad
        // type.
        if (intent.getStringExtra("editadvResponse") != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            findViewById(R.id.rlClearAllSec).setVisibility(View.GONE);
            findViewById(R.id.panelQuickTop).setVisibility(View.GONE);
            findViewById(R.id.llSrchClrBar).setVisibility(View.GONE);
            findViewById(R.id.btnEdtSrchAgts).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdtSrchAgts).setOnClickListener(this);
            findViewById(R.id.rlqsort).setVisibility(View.GONE);
            if (intent.getBooleanExtra("fromActAgent", false)) {
                String result = intent.getStringExtra("editadvResponse");
                try {
                    searchParams = new JSONObject(result);
                    advertId = searchParams.getString("id");
                    advertName = searchParams.getString("name");
                    getSupportActionBar().setTitle(advertName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String fullSrchJsonfortxtvalue = intent.getStringExtra("fullSrchJsonfortxtvalue");
                try {
                    displayValues = new JSONObject(fullSrchJsonfortxtvalue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Iterator<String> keys = displayValues.keys();
                while (keys.hasNext()) {
                    String key = keys
                            .next();
                    try {
                        Log.e(key, displayValues
                                .get(key) + "");
                        if (agentsLayout
                                .findViewWithTag(key) instanceof RelativeLayout) {
                            RelativeLayout parent = (RelativeLayout) agentsLayout
                                    .findViewWithTag(key);
                            if (parent != null && parent.getChildAt(1) instanceof TextView) {
                                TextView childTxtView = (TextView) parent.getChildAt(1);
                                childTxtView.setVisibility(View.VISIBLE);
                                // Trims stored values before display. For priceTo, searchText, any
                                // key ending in "To", and keys containing inspection,
                                // firstRegistration or consumption, only the text after the first
                                // ":" is kept; for example, "max:5000" becomes "5000". Without a
                                // colon, indexOf gives -1 and the whole string stays. An empty
                                // priceTo still reaches the second check because its key ends in
                                // "To".
                                String val = displayValues.get(key) + "";
                                if ("priceTo".equalsIgnoreCase(key) && !val.trim().isEmpty()) {
                                    val = val.substring(val.indexOf(":") + 1, val.length());
                                }

                                if (("searchText").equalsIgnoreCase(key) || key.endsWith("To") || key.contains("inspection")
                                        || key.contains("firstRegistration") || key.contains("consumption")) {
                                    val = val.substring(val.indexOf(":") + 1, val.length());
                                }
                                if (("searchText").equalsIgnoreCase(key)) {
                                    // searchText is URL-decoded as UTF-8 after the colon trim, so
                                    // encoded characters show as typed.
                                    val = URLDecoder.decode(val, "UTF-8");
                                }

                                // When includeMakeModel is "false" and the make or model text
                                // starts with "Poissuljetut", only the part after the first "-" is
                                // shown. If includeMakeModel is missing, getString throws. The row
                                // has already been made visible at that point, and its text is not
                                // updated.
                                if (("make").equalsIgnoreCase(key) && (searchParams.getString("includeMakeModel").equalsIgnoreCase("false"))
                                        && val.startsWith("Poissuljetut")) {
                                    val = val.substring(val.indexOf("-") + 1, val.length());
                                }

                                if (("model").equalsIgnoreCase(key) && (searchParams.getString("includeMakeModel").equalsIgnoreCase("false"))
                                        && val.startsWith("Poissuljetut")) {
                                    val = val.substring(val.indexOf("-") + 1, val.length());
                                }
                                childTxtView.setText(val);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // For location
            try {
                String town = "", country = "", county = "";
                // A non-empty region list shows the location row with the location label;
                // otherwise the row is hidden. Country handling below may show it again.
                if (searchParams.has("region") && searchParams.getJSONArray("region").length() > 0) {
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                } else {
                    findViewById(R.id.rlKunta).setVisibility(View.GONE);
                }
                if (displayValues.has("country")) {
                    country = displayValues.getString("country");
                }
                if (displayValues.has("town")) {
                    town = displayValues.getString("town");
                }
                if (displayValues.has("region")) {
                    county = displayValues.getString("region");
                }

                // Country handling without a region: a single code equal to 73 shows the
                // default-country text, clears the country string and hides the row. Any other
                // single code, or several codes, shows the out-of-country label. With a region
                // present, the text becomes the county, a ", " when the county is non-empty, then
                // the out-of-country label, and excludeCountry is set to 73.
                if (searchParams.has("country") && searchParams.getJSONArray("country").length() > 0) {
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                    if (!searchParams.has("region")) {
                        if (searchParams.getJSONArray("country").length() == 1) {
                            if (searchParams.getJSONArray("country")
                                    .getInt(0) == 73) {
                                regionText.setText(getResources().getString(R.string.def_country));
                                regionText.setVisibility(View.VISIBLE);
                                country = "";
                                findViewById(R.id.rlKunta).setVisibility(View.GONE);
                            } else {
                                regionText.setText(getResources().getString(R.string.lbl_outoffinland));
                                regionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            regionText.setText(getResources().getString(R.string.lbl_outoffinland));
                            regionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        regionText.setText(county);
                        if (!county.isEmpty()) {
                            regionText.append(", ");
                        }
                        regionText.append(getResources().getString(R.string.lbl_outoffinland));
                        searchParams.put("excludeCountry", 73);
                    }
                }
                // excludeCountry alone, with neither region nor country, shows only the
                // out-of-country label and an empty town line.
                if (searchParams.has("excludeCountry") && !searchParams.has("region")
                        && !searchParams.has("country")) {
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                    regionText.append(getResources().getString(R.string.lbl_outoffinland));
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    townText.setText("");
                    townText.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise the town line reads "town, country" when both are non-empty. When
                    // either is empty and displayValues has neither a non-blank country nor a
                    // non-blank region, the region text falls back to the "kaikki" string.
                    townText.setText(town);
                    if (!town.isEmpty() && !country.isEmpty()) {
                        townText.append(", ");
                    } else {
                        if ((!displayValues.has("country")
                                || (displayValues.has("country") && displayValues
                                .getString("country").trim().length() == 0))
                                && (!displayValues.has("region") || (displayValues
                                .has("region") && displayValues
                                .getString("region").trim().length() == 0))) {
                            regionText.setText(getString(R.string.kaikki));
                        }
                    }
                    townText.append(country);
                    townText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An "action" extra starts ad posting. A registered or verified user gets adPostPending
        // set and an SSL token request for adPostUrl when online, or a no-internet toast when
        // offline. Any other user gets a sketch named "sketch-" plus the sketch user id.
        if (intent.getStringExtra("action") != null) {
            try {
                if (Utility.isUserRegistered(this) || Utility.isUserVerified(com.galmetra.main.MyApplication
                        .getAppContext())) {
                    Utility.adPostPending = true;
                    try {
                        if (InternetConnectionChangeReceiver.isNetworkAvailable(
                                this)) {
                            new GetSSLToken(this, Url.adPostUrl, Url.adPostUrl, true)
                                    .execute();
                        } else {
                            Toast.makeText(this, getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    SketchOperation application = new SketchOperation(this);
                    application.loadSketch("sketch-"
                            + Utility.getSketchUserId(com.galmetra.main.MyApplication
                            .getAppContext()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in edit mode behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing adLoaded and removing the banner views makes the next onResume build a new
        // banner. The DSA layout and dialog are hidden meanwhile.
        adLoaded = false;
        if (null != bannerAd) {
            bannerAd.activityOnPause();
        }
        bannerContainer.removeAllViews();
        dsaMainLayout.setVisibility(View.INVISIBLE);
        Utility.dismissDsaDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.currentTab = 1;
        Utility.setPendingUrl("Search");
        // load banner ad
        if (!adLoaded) {
            bannerContainer.removeAllViews();
            dsaMainLayout.setVisibility(View.INVISIBLE);
            loadBannerAd();
        }
        // In edit mode, a pending close request finishes the activity and consumes the flag.
        // Outside edit mode the flag is left set and the normal refresh runs.
        if (Utility.closeSearchOnResume && findViewById(R.id.btnEdtSrchAgts).getVisibility() == View.VISIBLE) {
            Utility.closeSearchOnResume = false;
            finish();
        } else {
            // The stored sort option has the form "order##by". For example, "desc##price" gives
            // sortOrder "desc" and sortBy "price". The readable description is shown in
            // engineMfgYearText.
            String srchOption = Utility
                    .getUserSortOpt(this);
            String sortDesc = LocalDataStoredUtil.getSortDescription(this, srchOption);
            engineMfgYearText.setText(sortDesc);
            srchOption = srchOption.toString();
            String[] sortArr = srchOption.split("##");
            try {
                searchParams.put("sortOrder", sortArr[0]);
                searchParams.put("sortBy", sortArr[1]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (!boatTypeChanged) updateCriteriaVisibility();
            boatTypeChanged = false;
            // countryText is usable only when a previous search exists. When disabled it is drawn
            // at half opacity.
            if (Utility.isPrevSearch(this)) {
                countryText.setAlpha(1.0f);
                countryText.setEnabled(true);
                countryText.setClickable(true);
            } else {
                countryText.setAlpha(0.5f);
                countryText.setEnabled(false);
                countryText.setClickable(false);
            }
            refreshViews();
            // A location chosen elsewhere while this screen was in the background is saved here on
            // return.
            if (Utility.pendingLocation != null) {
                saveLocationInfo(Utility.pendingLocation, Utility.pendingLocationValue);
            }
            // Retries the CMP fetch that onCreate skipped while offline, once a network is
            // available.
            if (expandedFlag && InternetConnectionChangeReceiver
                    .isNetworkAvailable(this)) {
                new GetCMPData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                expandedFlag = false;
            }

        }
    }

    /**
     * Maps a group name, matched without regard to case, to the criterion keys it owns. An unknown
     * group gives an empty list, so clearGroup then only calls resetCriteria.
     */
    public ArrayList<String> fieldsForGroup(String group) {
        ArrayList<String> fields = new ArrayList<>();
        if (group.equalsIgnoreCase("llvenetypelaji")) {
            fields.add("boatType");
            fields.add("subType");
        } else if (group.equalsIgnoreCase("llTechnicalInformation")) {
            fields.add("boatLengthTo");
            fields.add("boatLengthFrom");
            fields.add("boatWidth");
            fields.add("boatWidthTo");
            fields.add("boatWeightTo");
            fields.add("boatWeightFrom");
            fields.add("noOfBedsTo");
            fields.add("noOfBedsFrom");
            fields.add("boatHeightTo");
            fields.add("boatHeightFrom");
            fields.add("boatDraftTo");
            fields.add("boatDraftFrom");
            fields.add("yearTo");
            fields.add("yearFrom");
            fields.add("undrivenBoat");
            fields.add("bodyMaterial");
            fields.add("sailSteering");
        } else if (group.equalsIgnoreCase("llEngineCriteria")) {
            fields.add("boatWithoutEngine");
            fields.add("enginePowerTo");
            fields.add("enginePowerFrom");
            fields.add("engineMfgYearTo");
            fields.add("engineMfgYearFrom");
            fields.add("engineRig");
            fields.add("engineStroke");
            fields.add("engineType");
            fields.add("engineFuelType");
            fields.add("coolingType");
            fields.add("engineMake");
        } else if (group.equalsIgnoreCase("llHeatingCriteria")) {
            fields.add("heatingMake");
            fields.add("heatingFuelType");
        } else if (group.equalsIgnoreCase("llSailCriteria")) {
            fields.add("sailCondition");
            fields.add("sailType");
            fields.add("sailMake");
            fields.add("sailMaterial");
        } else if (group.equalsIgnoreCase("llAccessories")) {
            fields.add("accessories");
        } else if (group.equalsIgnoreCase("llsijanta")) {
            fields.add("town");
            fields.add("region");
        } else if (group.equalsIgnoreCase("llmarkkimalli")) {
            fields.add("make");
            fields.add("model");
            fields.add("priceFrom");
            fields.add("priceTo");
            fields.add("priceDayFrom");
            fields.add("priceDayTo");
        } else if (group.equalsIgnoreCase("llSrchtxtAndPstngMdfctnDate")) {
            fields.add("searchText");
            fields.add("maxDaysSinceModification");
        }
        return fields;
    }

    /**
     * For each key of the group, this blanks the row's value text when the row is a
     * RelativeLayout, removes the key from searchParams and stores "" in displayValues, then
     * resets the group. The row's visibility is not changed, and a JSONException from put reaches
     * the caller.
     */
    public void clearGroup(String groupName, LinearLayout layout) throws JSONException {
        ArrayList<String> fields = fieldsForGroup(groupName);
        for (int i = 0; i < fields.size(); i++) {
            if (layout
                    .findViewWithTag(fields.get(i)) instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) layout
                        .findViewWithTag(fields.get(i));
                if (parent != null && parent.getChildAt(1) instanceof TextView) {
                    TextView childTxtView = (TextView) parent.getChildAt(1);
                    childTxtView.setText("");
                }
            }
            searchParams.remove(fields.get(i));
            displayValues.put(fields.get(i), "");
        }
        resetCriteria(groupName);
    }

    /**
     * Each call builds a new BannerAdView that replaces the field. It asks for a single 300x100
     * size with no video and no public service ads, and sets an auto-refresh interval of 0. Any
     * exception is logged, and no banner is shown.
     */
    public void loadBannerAd() {
        try {
            ArrayList<AdSize> sizeList = new ArrayList<AdSize>();
            sizeList.add(new AdSize(300, 100));
            bannerAd = new BannerAdView(this);
            bannerAd
                    .setPlacementID(getResources().getString(
                            R.string.com_search_page_1_app_android));
            bannerAd.setAllowVideoDemand(false);
            bannerAd.setAdSizes(sizeList);
            bannerAd.setShouldServePSAs(false);
            bannerAd.setAutoRefreshInterval(0);
            bannerContainer.addView(bannerAd);
            bannerAd.loadAd();

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdExpanded(AdView adView) {
                }

                @Override
                public void onAdLoaded(NativeAdResponse nativeAdResponse) {
                    // Both load callbacks mark the ad loaded and show the container and the DSA
                    // info area.
                    adLoaded = true;
                    if (bannerContainer.getVisibility() == View.GONE) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    dsaMainLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded(AdView adView) {
                    adLoaded = true;
                    if (bannerContainer.getVisibility() == View.GONE) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    dsaMainLayout.setVisibility(View.VISIBLE);
                    // Only the AdView variant wires the info area, so a tap opens DSA details for
                    // that particular ad.
                    adClickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utility.openDsaAdInfo(Search.this, adView);
                        }
                    });
                }

                @Override
                public void onAdRequestFailed(AdView adView, ResultCode resultCode) {
                    // A failed request hides the container and leaves adLoaded false, so the next
                    // onResume tries again.
                    adLoaded = false;
                    bannerContainer.setVisibility(View.GONE);
                    dsaMainLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdCollapsed(AdView adView) {
                }

                @Override
                public void onAdClicked(AdView adView) {
                }

                @Override
                public void onAdImpression(AdView adView) {
                }

                @Override
                public void onLazyAdLoaded(AdView adView) {
                }

                @Override
                public void onAdClicked(AdView adView, String s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method that updates the badge value
    public void updateBadgeCount() {
        // The badge shows the count only when it is positive; zero or less hides it.
        if (Utility.notificationCount > 0) {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText(Utility.notificationCount + "");
        } else {
            badgeCount.setVisibility(View.GONE);
        }
    }
}
