/*
 * Holds a boat search form's criteria in four shared JSON objects: searchParams carries the ids
 * sent to the server, displayValues the labels shown for them, and displayFilters and adFilters
 * label arrays. Picker screens started through the three result launchers hand back selections,
 * and each callback rewrites these objects and the matching text views. The remaining helpers run
 * the startup update and unread-badge checks, decide when to show the rate-app dialog, reveal form
 * fields in an animated chain, fetch a result count with one retry after a token refresh, route
 * notification launches and open a single ad.
 */
package com.galmetra.main;

import android.animation.Animator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for the form's views is declared through View.OnClickListener, and the region
 * label is clicked from code after a town result.
 */
public class Search extends BaseFragmentActivity implements View.OnClickListener {

    TextView badgeCount;
    ImageButton boatTypeClearButton;
    ImageButton makeClearButton;
    ImageButton favouriteButton;
    ImageButton moreOptionsButton;
    /**
     * Boat type ids for which the rig field is also revealed in the animation chain; it has no
     * initializer here, so it must hold a list before that chain reaches the engine make field.
     */
    ArrayList<Integer> rigBoatTypeIds;
    public TextView boatTypeText;
    public TextView subTypeText;
    public TextView priceText;
    public TextView engineMakeText;
    public TextView yearText;
    public TextView lengthText;
    public TextView widthText;
    public TextView modelText;
    public TextView engineTypeText;
    public TextView engineFuelText;
    public TextView enginePowerText;
    public TextView engineYearText;
    LinearLayout filterLayout;
    public TextView engineHoursText;
    public TextView conditionText;
    TextView regionLabel;
    TextView countrySelector;
    private TextView headerText;
    TextView regionText;
    public MultiCHKBoxDialog checkBoxDialog;
    TextView townText;
    /**
     * Set to true by every OK result from the make and engine make pickers, even one with no data.
     */
    private boolean boatTypeChanged;
    TextView titleText;
    TextView subtitleText;
    /**
     * Has no initializer here, so it must be assigned before any picker result arrives; the puts
     * into it sit inside try blocks that catch the failure.
     */
    public JSONObject displayValues;
    public TextView categoryText;
    public TextView brandView;
    public TextView freeTextView;
    public List<ListData.MyData> dataList = new ArrayList<>();
    public String searchInput = "";
    public JSONObject searchParams = new JSONObject();
    public JSONObject displayFilters = new JSONObject();
    public JSONObject adFilters = new JSONObject();
    /**
     * Replaced wholesale by the map the town picker returns, not merged with earlier results.
     */
    HashMap<Integer, List<String>> domesticTownMap = new HashMap<>();
    /**
     * Town and country picker result: rewrites the town and country criteria, the combined
     * location label and the region and town filters, then may chain into country selection.
     */
    ActivityResultLauncher<Intent> townPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Stays false unless an OK result carries data with doStartDomicile set; it
                    // decides at the end whether the region label is clicked again.
                    boolean selectCountry = false;
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // The previous town is dropped before the result is read, so an OK result
                        // with no town ids leaves no town criterion at all.
                        searchParams.remove("town");
                        try {
                            displayValues.put("town", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (data != null) {
                            try {
                                JSONArray jsonarray = new JSONArray(data.getIntegerArrayListExtra("selectedList"));
                                JSONArray jsonarrayCountry = new JSONArray(data.getIntegerArrayListExtra("selectedCtryList"));
                                domesticTownMap = (HashMap<Integer, List<String>>) data.getSerializableExtra("comboDomTown");
                                selectCountry = data.getBooleanExtra("doStartDomicile", false);

                                // Town id and label are stored only when at least one id came
                                // back; otherwise the removal above stands.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("town", jsonarray);
                                    displayValues.put("town", data.getStringExtra("tvsetval"));
                                }
                                // Country is kept in step with the result: set when ids came back,
                                // otherwise removed from both objects.
                                if (jsonarrayCountry.length() > 0) {
                                    searchParams.put("country", jsonarrayCountry);
                                    displayValues.put("country", data.getStringExtra("tvsetvalCtry"));
                                } else {
                                    searchParams.remove("country");
                                    displayValues.remove("country");
                                }

                                townText.setVisibility(View.VISIBLE);

                                // The label reads "city, country", with the comma only when both
                                // parts are non-empty; for "A" and "" it is just "A". If either
                                // extra is null, isEmpty throws, the catch below takes it and the
                                // rest of the label work is skipped.
                                String cityName = data.getStringExtra("tvsetval");
                                String countryName = data.getStringExtra("tvsetvalCtry");
                                townText.setText(cityName);
                                if (!cityName.isEmpty() && !countryName.isEmpty()) {
                                    townText.append(", ");
                                }
                                townText.append(countryName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sits outside the try, so it runs even when reading the result failed
                            // part way.
                            refreshFilters();

                            try {
                                // A blank region label, or one equal to the R.string.kaikki text,
                                // means no region filter; any other label text becomes the filter.
                                if (regionText.getText().toString().trim().length() == 0 ||
                                        regionText.getText().toString().equalsIgnoreCase(getString(R.string.kaikki))) {
                                    displayFilters.remove("region");
                                    adFilters.remove("region");
                                } else {
                                    // The label text is wrapped in brackets and parsed leniently
                                    // as a JSON array, so unquoted words become strings and commas
                                    // split elements.
                                    displayFilters.put("region", new JSONArray("[" + regionText.getText().toString() + "]"));
                                    adFilters.put("region", new JSONArray("[" + regionText.getText().toString() + "]"));
                                }

                                if (townText.getText().toString().trim().length() == 0) {
                                    displayFilters.remove("town");
                                    adFilters.remove("town");
                                } else {
                                    // Because the town label joins city and country with ", ", a
                                    // label "A, B" parses to the two-element array ["A","B"]; a
                                    // label the parser rejects throws JSONException, caught below.
                                    displayFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
                                    adFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every OK result, even one without data; the tag is set before
                        // performClick so the region label's click handling sees it.
                        View regionLabelView = regionLabel;
                        if (selectCountry) {
                            regionLabelView.setTag(true);
                            regionLabel.performClick();
                        } else {
                            regionLabelView.setTag(false);
                            countrySelector.setTag(false);
                        }
                    }
                }
            }
    );
    /**
     * Make and model picker result: rewrites make ids, model text, the includeMakeModel flag,
     * searchInput and the make and model filters.
     */
    ActivityResultLauncher<Intent> makePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        boatTypeChanged = true;
                        if (data != null) {
                            // The returned Integer list is copied into a JSON array; a missing
                            // list leaves it empty, which later clears the make filters.
                            JSONArray jsonarray = new JSONArray();
                            ArrayList<Integer> loadedList = data.getIntegerArrayListExtra("selectedList");
                            if (loadedList != null) {
                                for (int i = 0; i < loadedList.size(); i++) {
                                    try {
                                        jsonarray.put(loadedList.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The old make is removed first and its label blanked, so an empty
                            // selection ends with no make id and an empty label.
                            searchParams.remove("make");
                            try {
                                displayValues.put("make", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            brandView.setVisibility(View.VISIBLE);
                            brandView.setText(data.getStringExtra("settext"));

                            modelText.setText(data.getStringExtra("model"));
                            modelText.setVisibility(View.VISIBLE);

                            try {
                                // The flag defaults to false when the picker did not send it.
                                searchParams.put("includeMakeModel", data.getBooleanExtra("includeMakeModel", false));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            searchInput = data.getStringExtra("settext");

                            try {
                                // A non-blank model is written to all four objects; a null or
                                // blank one is removed from all four.
                                if (data.getStringExtra("model") != null && data.getStringExtra("model").trim().length() > 0) {
                                    searchParams.put("model", data.getStringExtra("model"));
                                    displayValues.put("model", data.getStringExtra("model"));
                                    try {
                                        displayFilters.put("model", data.getStringExtra("model"));
                                        adFilters.put("model", data.getStringExtra("model"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    searchParams.remove("model");
                                    displayValues.remove("model");

                                    displayFilters.remove("model");
                                    adFilters.remove("model");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // With ids present, searchParams gets the ids and the filters get
                                // the label wrapped as a one-element list; List.toString gives
                                // "[A]", parsed to ["A"], while a label containing commas splits
                                // into several elements. Unlike the engine make callback, no
                                // searchCounter task is started here.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("make", jsonarray);
                                    String make = data.getStringExtra("settext");
                                    displayValues.put("make", make);

                                    ArrayList<String> makeList = new ArrayList<>();
                                    makeList.add(make);

                                    displayFilters.put("make", new JSONArray(makeList.toString()));
                                    adFilters.put("make", new JSONArray(makeList.toString()));
                                } else {
                                    displayFilters.remove("make");
                                    adFilters.remove("make");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
    );
    /**
     * Engine make picker result: replaces the engine make ids and label, then starts a new
     * searchCounter task.
     */
    ActivityResultLauncher<Intent> engineMakePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        boatTypeChanged = true;
                        // Cleared before the data check, so an OK result without data still
                        // removes the engine make and blanks its label.
                        searchParams.remove("engineMake");
                        try {
                            displayValues.put("engineMake", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (data != null) {
                            try {
                                JSONArray jsonarray = new JSONArray();
                                ArrayList<Integer> loadedList = data.getIntegerArrayListExtra("selectedList");
                                if (loadedList != null) {
                                    for (int i = 0; i < loadedList.size(); i++) {
                                        try {
                                            jsonarray.put(loadedList.get(i));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Ids and label are stored only for a non-empty selection; the
                                // text view is updated either way.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("engineMake", jsonarray);
                                    displayValues.put("engineMake", data.getStringExtra("tvsetval"));
                                }

                                engineMakeText.setVisibility(View.VISIBLE);
                                engineMakeText.setText(data.getStringExtra("tvsetval"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Started after every OK result with data, even when reading the
                            // result above failed.
                            new searchCounter().execute();
                        }
                    }
                }
            }
    );
    public boolean adLoaded = false;

    /**
     * Both checks run only while their Utility flags are set, and each clears its flag so it does
     * not run again until the flag is set elsewhere.
     */
    private void runStartupChecks() {
        // The update check is skipped while the R.id.btnEdtSrchAgts view is visible; in that case
        // the flag stays set for a later call.
        if (Utility.appUpdateCheckPending && findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
            Utility.appUpdateCheckPending = false;
            long currentTime = new Date().getTime();
            long prevAppUpdateCheckTime = Utility.getAppUpdateCheckTime(MyApplication.getAppContext());
            long prevAppTimeOut = Utility.getAppTimeOut(MyApplication.getAppContext());
            long timeFromPrevAppTimeOut = currentTime - prevAppTimeOut;
            long prevTimeFromCurrentTime = currentTime - prevAppUpdateCheckTime;
            // A stored timeout of 0 or one already passed makes the check forced; otherwise it
            // runs non-forced when the stored check time lies in the past. With both stored times
            // in the future no task starts.
            if (prevTimeFromCurrentTime > 0 || prevAppTimeOut == 0 || timeFromPrevAppTimeOut > 0) {
                boolean isForceUpdate = prevAppTimeOut == 0 || timeFromPrevAppTimeOut > 0;
                // Runs on the shared thread pool executor, so it does not wait behind other
                // AsyncTasks on the serial executor.
                new AppUpdateCheck(isForceUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }


        if (Utility.unreadCheckPending) {
            // badgeCount must already be bound by initTabButtons; without a stored login token the
            // badge is just hidden.
            if (Utility.getSavedLoginToken(MyApplication.getAppContext()).length() > 0) {
                Utility.callUnreadMsgCnt(this);
            } else {
                badgeCount.setVisibility(View.GONE);
            }
            Utility.unreadCheckPending = false;
        }
    }

    /**
     * Binds the tab image buttons to the search, savedsearch, favourite and moreopt views and sets
     * their icons; the badge starts hidden until the unread count check decides.
     */
    private void initTabButtons() {
        boatTypeClearButton = findViewById(R.id.search);
        boatTypeClearButton.setImageDrawable(getResources().getDrawable(R.drawable.tab1));
        makeClearButton = findViewById(R.id.savedsearch);
        makeClearButton.setImageDrawable(getResources().getDrawable(R.drawable.tab2));
        favouriteButton = findViewById(R.id.favourite);
        favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.tab3));
        moreOptionsButton = findViewById(R.id.moreopt);
        moreOptionsButton.setImageDrawable(getResources().getDrawable(R.drawable.tab5));
        badgeCount = (TextView) findViewById(R.id.tvmnubadge);
        badgeCount.setVisibility(View.GONE);
    }

    /**
     * Returns false only when the like-app dialog was shown, and true otherwise. Every time it is
     * shown the stored time is reset to now, so the day counts below restart from that moment.
     */
    private boolean showRateAlertIfNeeded() {
        long currentTime = new Date().getTime();
        int rateAlertDays = 30;
        // The value is not read afterwards, but the call records the first-run time when none is
        // stored yet.
        int afterAppInstallRateAlertDays = daysSinceFirstRun();
        long lastRateAppInsertTime = Utility.getRateAppTime(Search.this);

        // A stored time of 0 means no earlier record: the current time is saved and nothing is
        // shown.
        if (lastRateAppInsertTime == 0) {
            Utility.setRateAppTime(Search.this, currentTime);
            Log.e("AppUpdate", "Fresh install so avoid it rateAlert");
        } else {
            int currentTimeFromRateAppInsertTime = daysBetween(currentTime, lastRateAppInsertTime);
            // Fewer than 30 whole days since the stored time always means no dialog.
            if (currentTimeFromRateAppInsertTime >= rateAlertDays) {
                String rateAlertAction = Utility.getRateAlertAction(Search.this);
                // An action containing "Cancel-LikeApp" shows the dialog again once the 30 days
                // have passed; the inner check repeats the same comparison.
                if (rateAlertAction.contains("Cancel-LikeApp")) {
                    int currentTimeFromRateAppInsertCancelTime = daysBetween(currentTime, lastRateAppInsertTime);
                    if (currentTimeFromRateAppInsertCancelTime >= rateAlertDays) {
                        Utility.setRateAppTime(Search.this, currentTime);
                        Utility.showLikeAppDialog(Search.this);
                        return false;
                    } else
                        Log.e("AppUpdate", " Already show rate alert in this version within " + rateAlertDays + " days rateAlertDays: Last Rate Alert Canceled");

                } else {
                    // Any other recorded action waits 9 × 30 = 270 days; for example at 100 days
                    // nothing is shown, at 270 days the dialog appears.
                    if (rateAlertAction.length() > 0) {
                        int waitingTime = 9 * rateAlertDays;
                        if (currentTimeFromRateAppInsertTime < waitingTime) {
                            Log.e("AppUpdate", "Wait for 270 days");
                        } else {
                            Log.e("AppUpdate", "Lets show again rateAlert");
                            Utility.setRateAppTime(Search.this, currentTime);
                            Utility.showLikeAppDialog(Search.this);
                            return false;
                        }
                    } else {
                        // With no recorded action the dialog is shown as soon as 30 days have
                        // passed.
                        Log.e("AppUpdate", "Lets show again rateAlert");
                        Utility.setRateAppTime(Search.this, currentTime);
                        Utility.showLikeAppDialog(Search.this);
                        return false;
                    }
                }
            } else {
                Log.e("AppUpdate", "past version Already show rate alert within " + rateAlertDays + " days so avoid it rateAlertDays");
            }
        }
        return true;
    }

    // Shows the given field with an animation, then reveals the next field of the chain.
    private void animateFieldIn(int viewId, int duration) {
        // The view is made visible before the animation starts, so it shows even if the animation
        // never plays.
        findViewById(viewId).setVisibility(View.VISIBLE);
        // The second argument is used as the start delay, while the animation length is fixed at
        // 100 ms; every follow-up call passes 0, so chained fields follow each other without
        // delay.
        YoYo.with(Techniques.Landing).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int nextViewId = 0;
                switch (viewId) {
                    // Starts two chains at once: the Rl body material field and, through
                    // nextViewId, the Rw body material field.
                    case R.id.chkundrivenBoat:
                        animateFieldIn(R.id.RltechinfoBodyMaterial, 0);
                        nextViewId = R.id.RwtechinfoBodyMaterial;
                        break;
                    // The steering field is also revealed when no boatType is set or when it
                    // equals 3; a failing getInt is caught and the chain still moves on to
                    // chkundrivenBoat.
                    case R.id.RltechinfoDraught:
                        try {
                            if (searchParams.has("boatType")) {
                                int boatType = searchParams.getInt("boatType");
                                if (3 == boatType) {
                                    animateFieldIn(R.id.RltechinfoSteering, 0);
                                }
                            } else {
                                animateFieldIn(R.id.RltechinfoSteering, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nextViewId = R.id.chkundrivenBoat;
                        break;
                    case R.id.RltechinfoHeight:
                        nextViewId = R.id.RltechinfoDraught;
                        break;
                    // The technical-info chain runs NuOfBeds, Height, Draught, chkundrivenBoat,
                    // then the body material fields.
                    case R.id.RltechinfoNuOfBeds:
                        nextViewId = R.id.RltechinfoHeight;
                        break;
                    case R.id.Rlpurjeetmerkki:
                        nextViewId = R.id.Rlpurjeetmateriaali;
                        break;
                    case R.id.Rlpurjeettyyppi:
                        nextViewId = R.id.Rlpurjeetmerkki;
                        break;
                    // The sail chain runs Rlpurjeetopt, Rlpurjeettyyppi, Rlpurjeetmerkki and ends
                    // at Rlpurjeetmateriaali, which has no case of its own.
                    case R.id.Rlpurjeetopt:
                        nextViewId = R.id.Rlpurjeettyyppi;
                        break;
                    case R.id.RlEngineHours:
                        nextViewId = R.id.Rwmoottorinmerkki;
                        break;
                    // The engine chain runs RlengineYear, RlengineType, Rlmoottoripolttoaine,
                    // Rljaahdytys, Rlmoottorinmerkki, RlEngineHours and stops at
                    // Rwmoottorinmerkki, which has no case.
                    case R.id.RlengineYear:
                        nextViewId = R.id.RlengineType;
                        break;
                    case R.id.RlengineType:
                        nextViewId = R.id.Rlmoottoripolttoaine;
                        break;
                    // The rig field is added beside the chain only when a boatType is set and
                    // listed in rigBoatTypeIds; with no boatType it is not shown.
                    case R.id.Rlmoottorinmerkki:
                        try {
                            if (searchParams.has("boatType")) {
                                int boatType = searchParams.getInt("boatType");
                                if (rigBoatTypeIds.contains(boatType)) {
                                    animateFieldIn(R.id.RlRig, 0);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nextViewId = R.id.RlEngineHours;
                        break;
                    case R.id.Rlmoottoripolttoaine:
                        nextViewId = R.id.Rljaahdytys;
                        break;
                    case R.id.Rljaahdytys:
                        nextViewId = R.id.Rlmoottorinmerkki;
                        break;
                    case R.id.Rllammitysmerkki:
                        nextViewId = R.id.Rllammityspolttoaine;
                        break;
                }

                // Zero means the finished view has no successor, which ends the chain for every id
                // missing from the switch.
                if (nextViewId != 0) {
                    animateFieldIn(nextViewId, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        })
                .duration(100)
                .delay(duration)
                .playOn(findViewById(viewId));
    }

    /**
     * Changes the object it is given, adding excludeHidden and possibly removing excludeCountry,
     * so callers should pass a copy of searchParams. It returns an empty JSONObject whenever no
     * usable response arrives.
     */
    private JSONObject requestSearchCount(JSONObject paramsCopy) throws IOException, JSONException {
        JSONObject jView = new JSONObject();

        String response_string = "{}";

        // Hidden ads are excluded only for a logged-in user whose stored id is not "0".
        if (Utility.getSavedLoginToken(MyApplication.getAppContext()).length() > 0 && !Utility.getUserId(MyApplication.getAppContext()).equalsIgnoreCase("0")) {
            paramsCopy.put("excludeHidden", Utility.getUserId(MyApplication.getAppContext()));
        }

        // A region criterion takes over from excludeCountry, so that key is left out of the query.
        if (paramsCopy.has("region")) {
            paramsCopy.remove("excludeCountry");
        }


        String queryString = Utility.buildQueryString(paramsCopy);
        RestClient client = new RestClient(Url.searchCountUrl);
        boolean tokenRefreshed = false;
        try {
            client.appendToUrl(queryString);

            client.fetchPreparedGet(0);
            // A 401 triggers one token refresh and one retry with a fresh client; the retry's body
            // is used whatever its status, and a failed refresh leaves the "{}" default.
            if (client.getResponseCode() == 401) {
                try {
                    tokenRefreshed = Utility.refreshAccessToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tokenRefreshed) {
                    RestClient repeatClient = new RestClient(Url.searchCountUrl);
                    repeatClient.appendToUrl(queryString);
                    repeatClient.fetchPreparedGet(0);
                    response_string = repeatClient.getResponseBody();
                }
            } else if (client.getResponseCode() == 200) {
                response_string = client.getResponseBody();
            }
            jView = new JSONObject(response_string);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.e("SearchCounter Response", "" + jView);
        return jView;
    }

    /**
     * Parses the text as a double and formats it with thousands grouping, for example "1234567"
     * gives "1,234,567" and then "1 234 567". The comma replacement only has effect where the
     * default locale's grouping separator is a comma, and non-numeric text throws
     * NumberFormatException.
     */
    private String formatPrice(String rangePrice) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        double price = Double.parseDouble(rangePrice);
        return formatter.format(price).replaceAll(",", " ");
    }

    /**
     * Returns whole days from secondDate to firstDate, truncated toward zero: 36 hours gives 1,
     * and a firstDate earlier than secondDate gives a negative count. The millisecond divisor,
     * 86,400,000, fits in an int.
     */
    private int daysBetween(long firstDate, long secondDate) {
        long diff = firstDate - secondDate;
        long diffDays = diff / (1000 * 60 * 60 * 24);
        return (int) diffDays;
    }

    /**
     * The first call with no stored time saves the current time and returns 0; later calls count
     * whole days from that saved moment.
     */
    private int daysSinceFirstRun() {
        long insertTimeMillisec = Utility.getInsertTime(this);
        long currentTime = new Date().getTime();
        if (insertTimeMillisec == 0) {
            Utility.setInsertTime(this, currentTime);
            return 0;
        }
        long diff = currentTime - insertTimeMillisec;
        long diffDays = diff / (1000 * 60 * 60 * 24);
        return (int) diffDays;

    }

    /**
     * Builds a one-line summary from make, model, priceTo, yearTo and engineFuelType, joined with
     * single spaces. For the first four, only the text after the first colon is kept, so "12:Name"
     * gives "Name"; without a colon indexOf returns -1 and the whole value is kept. Missing keys
     * give empty parts, leaving double spaces, while engineFuelType is copied as it is.
     */
    private String describeSearch(JSONObject jsonSearch) {
        try {
            String make = jsonSearch.optString("make", "");
            if (!make.trim().isEmpty()) {
                make = make.substring(make.indexOf(":") + 1, make.length());
            }
            String model = jsonSearch.optString("model", "");
            if (!model.trim().isEmpty()) {
                model = model.substring(model.indexOf(":") + 1, model.length());
            }
            String price = jsonSearch.optString("priceTo", "");
            if (!price.trim().isEmpty()) {
                price = price.substring(price.indexOf(":") + 1, price.length());
            }
            String year = jsonSearch.optString("yearTo", "");
            if (!year.trim().isEmpty()) {
                year = year.substring(year.indexOf(":") + 1, year.length());
            }
            String engine = jsonSearch.optString("engineFuelType", "");
            String simpleDescription = make + " " + model + " " + price + " " + year + " " + engine;
            return simpleDescription;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }


    /**
     * Opens ActSubMakeModel with the current selection, and makePickerLauncher receives its
     * result.
     */
    private void openMakeModelPicker(boolean gotoList) {
        Intent makeModelIntent = new Intent(this, ActSubMakeModel.class);
        ArrayList<Integer> selectedList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        try {
            if (searchParams.has("make")) {
                jsonArray = searchParams.getJSONArray("make");
                // Each make id is read with getInt; a non-integer element throws, the catch ends
                // the loop, and the ids read so far are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedList.add(jsonArray.getInt(i));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String apiUrl = "";
            // With a boatType the option list URL is filtered by it, otherwise the bare make query
            // is used; if reading boatType throws, neither apiUrl nor selectedList is added
            // because both puts share this try.
            if (searchParams.has("boatType")) {
                apiUrl = Url.optionsUrl + "make?boatTypeId=" + searchParams.getString("boatType").toString();
            } else {
                apiUrl = Url.optionsUrl + "make?";
            }
            makeModelIntent.putExtra("apiUrl", apiUrl);
            makeModelIntent.putExtra("selectedList", selectedList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (searchParams.has("model")) {
            try {
                makeModelIntent.putExtra("mallitxt", searchParams.getString("model"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            makeModelIntent.putExtra("mallitxt", "");
        }

        try {
            // optBoolean gives false when includeMakeModel was never set.
            makeModelIntent.putExtra("includeMakeModel", searchParams.optBoolean("includeMakeModel"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The make label is sent as shown on screen, empty text included.
        String merkki = brandView.getText() + "";
        makeModelIntent.putExtra("merkkitxt", merkki);
        makeModelIntent.putExtra("GotoList", gotoList);
        makePickerLauncher.launch(makeModelIntent);
    }

    /**
     * Acts only when the launching intent has isFromNotification set and carries extras. The
     * navigate value picks which extra is used as the id: adId for favorite and question, id for
     * searchagent and inboxweb; any other value leaves the id empty.
     */
    private void handleNotificationIntent() {
        String notificationId = "";
        if (getIntent().getBooleanExtra("isFromNotification", false)) {
            BeanSaveSearchList bundledSrchList = new BeanSaveSearchList();
            Intent intent;
            String coverActionText = "";
            if (getIntent().getExtras() != null) {
                BaseBundle data = getIntent().getExtras();
                try {
                    if (data.containsKey("navigate")) {
                        coverActionText = data.getString("navigate");
                    }
                    if (coverActionText.equalsIgnoreCase("favorite")) {
                        if (data.containsKey("adId")) {
                            notificationId = data.getString("adId");

                        }
                    } else if (coverActionText.equalsIgnoreCase("searchagent")) {
                        if (data.containsKey("id")) {
                            notificationId = data.getString("id");

                        }
                        String srchName = "";
                        if (data.containsKey("agentName")) {
                            srchName = data.getString("agentName");
                        }
                        // A search agent launch is described as a saved search sorted by
                        // lastModified in descending order, with the agent name and id, and a date
                        // filter only when dateField is present.
                        bundledSrchList.setSortOrder("DESC");
                        bundledSrchList.setSortBy("lastModified");
                        bundledSrchList.setName(srchName);
                        bundledSrchList.setId(notificationId);
                        if (data.containsKey("dateField")) {
                            bundledSrchList.setDateField(data.getString("dateField"));
                            bundledSrchList.setDateValue(data.getString("dateValue"));
                        }

                    } else if (coverActionText.equalsIgnoreCase("question")) {
                        // Unlike the other cases this reads adId without a containsKey check.
                        notificationId = data.getString("adId");

                    } else if (coverActionText.equalsIgnoreCase("inboxweb")) {
                        if (data.containsKey("id")) {
                            notificationId = data.getString("id");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when reading the extras threw part way, so the activity starts with
                // whatever id and action were read so far.
                intent = createNotificationIntent(notificationId, coverActionText, bundledSrchList);
                startActivity(intent);
            }
        }
    }

    /**
     * Resets the Utility add counter, then opens CarAdviewSingle for the given id with an empty
     * classname and imagesFrom set to "Search".
     */
    private void openAdView(String fullAdId) {
        Utility.resetAddCounter(this);
        Intent adIntent = new Intent(this, CarAdviewSingle.class);
        adIntent.putExtra("fullAdId", fullAdId);
        adIntent.putExtra("classname", "");
        adIntent.putExtra("imagesFrom", "Search");
        startActivity(adIntent);
    }

}
