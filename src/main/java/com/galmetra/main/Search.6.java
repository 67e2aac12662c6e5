/*
 * Activity screen where the user builds a boat ad search. The criteria live in the searchParams
 * JSON object, with display text in displayValues and two more filter maps (displayFilters and
 * adFilters). The methods toggle which criteria groups are enabled for a chosen equipment group,
 * reset and validate criteria, format values with units and start searchCounter tasks that refresh
 * the result count. The screen also routes notification taps, offers a search-by-id dialog, shows
 * an app-update prompt that either backgrounds the task or schedules reminders, and handles
 * double-press-to-exit. The layout fields declared at the end must be assigned before these
 * methods run, or they throw NullPointerException.
 */
package com.galmetra.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.AdvertisingIdClient;
import com.galmetra.util.AlmaLocationInfo;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.ListData;
import com.galmetra.util.LocalDataStoredUtil;
import com.galmetra.util.Log;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseFragmentActivity
        implements android.view.View.OnClickListener {

    /**
     * Left empty, so location updates delivered to this screen are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    // Shows the disabled overlays of the criteria groups that the selected equipment group covers
    // and clears the criteria of every group that gets disabled.
    private void updateCriteriaVisibility(final int selectedGroup)
            throws JSONException {
        // Every overlay is first hidden and made fully opaque so that each call starts from a
        // clean state; without this, overlays shown for an earlier group would stay visible.
        technicalInfoLayout.setVisibility(View.INVISIBLE);
        accessoriesLayout.setVisibility(View.INVISIBLE);
        engineCriteriaLayout.setVisibility(View.INVISIBLE);
        filterPanel.setVisibility(View.INVISIBLE);
        accessoriesLayout2.setVisibility(View.INVISIBLE);

        technicalInfoLayout.setAlpha(1);
        accessoriesLayout.setAlpha(1);
        engineCriteriaLayout.setAlpha(1);
        filterPanel.setAlpha(1);
        accessoriesLayout2.setAlpha(1);

        // Each matching branch shows an overlay at half alpha over its criteria group. Example:
        // selectedGroup 8 (technicalCode) shows technicalInfoLayout, engineCriteriaLayout,
        // filterPanel and accessoriesLayout2, but not accessoriesLayout, whose list leaves
        // technicalCode out.
        if (selectedGroup == technicalCode) {
            technicalInfoLayout.setVisibility(View.VISIBLE);
            technicalInfoLayout.setAlpha(0.5f);
        }
        if (selectedGroup == cabinCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == accessoryCode || selectedGroup == sailCode
                || selectedGroup == heatingCode || selectedGroup == engineCode) {
            accessoriesLayout.setVisibility(View.VISIBLE);
            accessoriesLayout.setAlpha(0.5f);
        }

        if (selectedGroup == cabinCode || selectedGroup == technicalCode
                || selectedGroup == hullCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == accessoryCode || selectedGroup == powerCode
                || selectedGroup == sailCode || selectedGroup == heatingCode
                || selectedGroup == engineCode
                || selectedGroup == sailBoatCode
                || selectedGroup == motorBoatCode) {
            engineCriteriaLayout.setVisibility(View.VISIBLE);
            engineCriteriaLayout.setAlpha(0.5f);
        }
        if (selectedGroup == cabinCode || selectedGroup == technicalCode
                || selectedGroup == hullCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == basicCode
                || selectedGroup == accessoryCode || selectedGroup == powerCode
                || selectedGroup == sailCode || selectedGroup == trailerCode
                || selectedGroup == engineCode
                || selectedGroup == sailBoatCode
                || selectedGroup == motorBoatCode) {
            filterPanel.setVisibility(View.VISIBLE);
            filterPanel.setAlpha(0.5f);
        }
        if (selectedGroup == safetyCode || selectedGroup == accessoryCode
                || selectedGroup == technicalCode || selectedGroup == engineCode) {
            accessoriesLayout2.setVisibility(View.VISIBLE);
            accessoriesLayout2.setAlpha(0.5f);
        }

        // The steering row is shown only when the steering group (3) is selected and removed from
        // layout for every other group.
        if (selectedGroup != steeringCode)
            findViewById(R.id.RltechinfoSteering).setVisibility(View.GONE);
        else
            findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);

        // These checks read the visibility set just above, so they must stay after it. Each
        // visible overlay clears the criteria group paired with it here; for example, a visible
        // accessoriesLayout clears "llEngineCriteria" in engineLayout.
        if (technicalInfoLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llTechnicalInformation", conditionSectionLayout);
        }
        if (accessoriesLayout2.getVisibility() == View.VISIBLE) {
            clearGroup("llAccessories", accessoriesCriteriaLayout);
        }
        if (accessoriesLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llEngineCriteria", engineLayout);
        }
        if (engineCriteriaLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llHeatingCriteria", featuresSectionLayout);
        }
        if (filterPanel.getVisibility() == View.VISIBLE) {
            clearGroup("llSailCriteria", extrasSectionLayout);
        }

    }

    @NonNull
    private Intent createNotificationIntent(String fullAdId, String goToScreen, BeanSaveSearchList notifAgent) {
        // Chooses the target screen by comparing goToScreen case-insensitively, and any unmatched
        // value falls through to a fresh Search task. goToScreen must not be null, or
        // equalsIgnoreCase throws NullPointerException.
        Intent intent;
        if (goToScreen.equalsIgnoreCase("favorite")) {
            intent = new Intent(this, FavMainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an instance of the target already on the
            // back stack instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fullAdId", fullAdId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);
        } else if (goToScreen.equalsIgnoreCase("searchagent")) {
            intent = new Intent(this, Savedsearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);
            intent.putExtra("notifAgent", notifAgent);
        } else if (goToScreen.equalsIgnoreCase("question")) {
            intent = new Intent(this, OwnAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fullAdId", fullAdId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);

            // Unlike the other branches, the question case has a side effect: it broadcasts the ad
            // id while the intent is being built, before the caller starts anything.
            Intent i = new Intent();
            i.setAction("com.garvolix.galmetra.question");
            i.putExtra("adID", fullAdId);
            sendBroadcast(i);
        } else if (goToScreen.equalsIgnoreCase("inboxweb")) {
            // Opens an external viewer for Url.inboxWebUrl with the ad id appended. No flags are
            // set on this intent.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Url.inboxWebUrl + fullAdId));
        } else {
            // NEW_TASK combined with CLEAR_TASK replaces the whole task with one new Search
            // instance.
            intent = new Intent(this, Search.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    private void showSearchIdDialog(String strEnteredId) {
        final Dialog dialog = new Dialog(Search.this,
                R.style.SimpleDialogLight);
        dialog.setContentView(R.layout.layout_dialog_searchid);
        dialog.K(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText text = (EditText) dialog.findViewById(R.id.edtSearchId);
        // The keyboard's search, done and go actions and a hardware Enter all fire the OK button's
        // click. Every submission therefore goes through the same validation.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO || ((event != null)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    dialog.findViewById(R.id.iv_ok).performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.findViewById(R.id.iv_ok)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (InternetConnectionChangeReceiver
                                .isNetworkAvailable(Search.this)) {

                            // Blank input shows a message and returns without dismissing, so the
                            // user can retry. Input that fails matchesPatternV is handled the same
                            // way below.
                            if (text.getText().toString().trim().length() <= 0) {
                                Toast.makeText(Search.this,
                                        getString(R.string.emptysrchIdMsg),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The trimmed text is kept in the enteredId field rather than a local
                            // variable, so it outlives this click.
                            enteredId = text.getText().toString().trim();
                            if (!matchesPatternV(enteredId)) {
                                Toast.makeText(
                                        Search.this,
                                        getResources()
                                                .getString(R.string.wrongID),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Input that also matches matchesPatternW opens that ad and logs an
                            // item_id search with the id itself. Anything else logs a reg_no
                            // search without the value and counts results for the text on the
                            // thread pool.
                            if (matchesPatternW(enteredId)) {

                                openAdView(enteredId);
                                Bundle bundle = new Bundle();
                                bundle.putString("search_type", "item_id");
                                bundle.putString("item_id", enteredId);
                                MyApplication.logFirebaseEvent("search", bundle);

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("search_type", "reg_no");
                                MyApplication.logFirebaseEvent("search", bundle);

                                new searchCounter(enteredId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        } else {
                            Toast.makeText(Search.this,
                                    getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Reached after a successful submission or when offline; in the offline
                        // case the dialog closes after the toast.
                        dialog.dismiss();
                    }
                });

        dialog.findViewById(R.id.iv_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

        // Opens the keyboard together with the dialog and resizes the window so the field stays
        // visible above it.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    private void saveLocationInfo(String latitude, String longitude) {
        // Any exception from storing the location is printed and swallowed, so callers never see a
        // failure.
        try {
            AlmaLocationInfo almaCm = new AlmaLocationInfo();
            almaCm.setGeoAlmaLocationPref(latitude, longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showUpdateDialog(final String msg, String title, String priority, final String min) {

        // The old dialog's dismiss listener is removed before dismissing it. Otherwise its handler
        // would run and could background the app or overwrite the reminder times.
        if (loadingDialog != null) {
            loadingDialog.setOnDismissListener(null);
            loadingDialog.dismiss();
        }

        // canExitOnDismiss decides what closing this prompt does: move the task to the back, or
        // schedule reminders. It starts true and is cleared below when a decline choice exists.
        canExitOnDismiss = true;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        // Prefixing with "" turns a null title or message into the text "null" instead of
        // throwing.
        builder.s("" + title).p("" + msg)
                .o(MyApplication.getAppContext()
                        .getResources().getString(R.string.lblupdate));

        // Only a high-priority update leaves out the "no thanks" choice
        if(!"High".equalsIgnoreCase(""+priority)) {
            builder.i(MyApplication.getAppContext()
                            .getResources().getString(R.string.lblnothanks));
            // Only in this branch does canExitOnDismiss become false. Example: priority null
            // becomes "null", which is not "High", so the prompt can be declined. A "High" prompt
            // keeps the flag true, so any dismissal moves the task to the back.
            canExitOnDismiss = false;
        }
        loadingDialog = builder.build(Search.this);
        loadingDialog
                .k0(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before dismissing, so the dismiss listener schedules
                        // reminders instead of backgrounding the app. Only then is the store
                        // opened.
                        canExitOnDismiss = false;
                        loadingDialog.dismiss();
                        final String appPackageName = getPackageName(); // package name of the app
                        // The market: scheme targets an installed store app. If no activity
                        // handles it, the web store page for the same package is opened instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        MyApplication.trackEvent(
                                "Muistutus",
                                "P\u00e4ivitys",
                                "P\u00e4ivit\u00e4 sovellus");

                    }
                });

        // To dismiss the dialog

        loadingDialog.S(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing here leaves canExitOnDismiss as it was when the dialog was built.
                loadingDialog.dismiss();

            }
        });

        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // True only for a high-priority prompt that was not left through the update
                // button.
                if (canExitOnDismiss) {
                    moveTaskToBack(true);
                }else {
                    // The next update check is set 24 hours ahead (24*60*60*1000 = 86,400,000 ms,
                    // which fits in an int).
                    long nextUpdateTime = new Date().getTime() + 24 * 60 * 60 * 1000;
                    Utility.setNextUpdateTime(
                            MyApplication.getAppContext(), nextUpdateTime);
                    Log.e("Next Update time set to:", "" + new Date(nextUpdateTime));
                try {
                    // A null or non-numeric min throws and is caught here. In that case only the
                    // dialog time is skipped, because the update time was already saved.
                    int extraTime = Integer.parseInt(min);
                    // Example: min "3" gives now + 3*24*60*60*1000 = now + 259,200,000 ms. The 24L
                    // keeps the product in long arithmetic, so large day counts do not overflow
                    // int.
                    long nextDialogTime = new Date().getTime() + (extraTime * 24L * 60 * 60 * 1000);
                    Utility.setNextDialogTime(
                            MyApplication.getAppContext(), nextDialogTime);
                    Log.e("Next dialog time set to:", "" + new Date(nextDialogTime));
                }catch(Exception e){
                    e.printStackTrace();
                }}
            }
        });
        loadingDialog.show();
    }

    private void validatePriceRange(String topKey, String fromKey, EditText toEdit, EditText fromEdit, Dialog dialog, com.rey.material.widget.TextView textView) {
        // Both range keys are dropped from searchParams and the filter maps before checking. In
        // displayValues, topKey is set to an empty string rather than removed, and fromKey is left
        // as it is there.
        searchParams.remove(topKey);
        searchParams.remove(fromKey);

        try {
            displayValues.put(topKey, "");
            displayFilters.remove(topKey);
            displayFilters.remove(fromKey);
            adFilters.remove(topKey);
            adFilters.remove(fromKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Despite the parameter names, toEdit's text becomes minValue and fromEdit's becomes
        // maxValue.
        minValue = toEdit.getText().toString();
        maxValue = fromEdit.getText().toString();

        // An empty field counts as 0, so a missing bound never blocks closing.
        if (TextUtils.isEmpty(minValue)) {
            minValue = "0";
        }
        if (TextUtils.isEmpty(maxValue)) {
            maxValue = "0";
        }

        // The dialog closes when max >= min or max <= 0, meaning there is no upper bound;
        // otherwise the error view is shown and the dialog stays open. Examples: min 1000 with max
        // empty gives max 0, which closes; min 1000 with max 500 shows the error. Non-numeric text
        // makes parseDouble throw NumberFormatException, which is not caught here.
        if ((Double.parseDouble(maxValue) >= Double.parseDouble(minValue))
                || (0 >= Double.parseDouble(maxValue))) {
            dialog.dismiss();

        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hold the raw range texts from the last validatePriceRange call, with "0" in place of an
     * empty field.
     */
    String minValue = "", maxValue = "";
    private LinearLayout disableEngineLayout;

    /**
     * Appends a unit chosen by the criteria key, and returns the text unchanged for keys not
     * listed. Prices get euros, engine power hv, hours h and weights kg, all through
     * Utility.formatNumber.
     */
    public String formatValueWithUnit(String fieldKey, String valueText) {
        String formattedValue = valueText;
        switch (fieldKey) {
            case "priceFrom":
            case "priceTo":
            case "weekPriceFrom":
            case "weekPriceTo":
            case "dayPriceFrom":
            case "dayPriceTo": {
                formattedValue = Utility.formatNumber(valueText) + " \u20ac";
                break;
            }
            case "enginePowerFrom":
            case "enginePowerTo": {
                formattedValue = Utility.formatNumber(valueText) + " hv";
                break;
            }
            case "engineHoursFrom":
            case "engineHoursTo": {
                formattedValue = Utility.formatNumber(valueText) + " h";
                break;
            }
            case "boatLengthFrom":
            case "boatWidthFrom":
            case "boatHeightFrom":
            case "boatDraftFrom":
            case "boatLengthTo":
            case "boatWidthTo":
            case "boatDraftTo":
            case "boatHeightTo": {
                // Only dimension values containing a dot are rounded, to at most two decimals. The
                // result then gets " m" and every dot becomes a comma. Example: "7.456" becomes
                // "7.46", then "7,46 m", and "12" becomes "12 m". DecimalFormat uses the default
                // locale's symbols.
                if (formattedValue.contains(".")) {
                    DecimalFormat df3 = new DecimalFormat("#.##");
                    formattedValue = "" + df3.format(Double.parseDouble(valueText));
                }
                formattedValue = (formattedValue + " m").replace(".", ",");
                break;
            }
            case "boatWeightFrom":
            case "boatWeightTo": {
                formattedValue = Utility.formatNumber(valueText) + " kg";
                break;
            }
        }
        return formattedValue;
    }

    public void fetchAdvertisingId() {
        // Fetches only when no id is stored yet. The lookup runs on a new thread, off the main
        // thread. The id is saved only on success and exceptions are swallowed, so a failed fetch
        // is retried on the next call.
        if (Utility.getAdvertisingId(this).trim().length() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(Search.this).getId();
                        Log.debug("aaaaaa", advertisingId);
                        Utility.saveAdvertisingId(Search.this, advertisingId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void refreshSearchCount() {
        // The count is refreshed only while btnEdtSrchAgts is not visible, on the thread pool so
        // that it does not queue behind other AsyncTasks.
        if (findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
            new searchCounter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Returns true when the search still has only the default criteria; otherwise shows the
    // clear-criteria view.
    public boolean hasDefaultCriteria() {
        // The clear view is hidden first and shown again by either check below. Criteria count as
        // default only when searchParams has exactly 7 keys, with no region or excludeCountry,
        // adType forsale and both conditions "and". Example: resetCriteria("All") puts adType,
        // sailCondition, accessoriesCondition, country, includeMakeModel, sortOrder and sortBy,
        // which is exactly 7 keys.
        clearCriteriaText.setVisibility(View.INVISIBLE);
        boolean isDefault = true;
        try {
            if (!(searchParams.length() == 7 && !searchParams.has("region")
                    && !searchParams.has("excludeCountry")
                    && searchParams.optString("adType", "").equalsIgnoreCase("forsale")
                    && searchParams.getString("accessoriesCondition").equalsIgnoreCase("and")
                    && searchParams.getString("sailCondition").equalsIgnoreCase("and"))) {
                clearCriteriaText.setVisibility(View.VISIBLE);
                isDefault = false;
            }
            // An undriven-only filter marks the criteria as non-default whatever the first check
            // found.
            if (searchParams.has("undrivenBoat")
                    && searchParams.getString("undrivenBoat").equalsIgnoreCase("true")) {
                clearCriteriaText.setVisibility(View.VISIBLE);
                return false;
            }
            return isDefault;
        } catch (Exception e) {
            e.printStackTrace();
            return isDefault;
        }
    }

    public void resetCriteria(String group) throws JSONException {
        // Group names match case-insensitively. "All" restores the default criteria and their
        // labels, two named groups reset a single criterion each, and any other name does nothing.
        // A null group throws NullPointerException.
        if (group.equalsIgnoreCase("All")) {
            freeTextValue.setText("");
            searchParams.put("adType", "forsale");
            displayValues.put("adType", getString(R.string.adtype_forsale));
            adTypeText.setText(getString(R.string.adtype_forsale));
            searchParams.put("sailCondition", "and");
            searchParams.put("accessoriesCondition", "and");
            // The country filter is replaced with a one-element array holding the id 73.
            JSONArray countries = new JSONArray();
            countries.put(73);
            searchParams.put("country", countries);
            displayValues.put("country", getResources().getString(R.string.def_country));
            countryText.setText(getResources().getString(R.string.def_country));
            countryText.setVisibility(View.VISIBLE);
            undrivenCheckBox.setChecked(false);
            findViewById(R.id.diblevarustee).setVisibility(View.VISIBLE);
            findViewById(R.id.diblemotmerk).setVisibility(View.GONE);
            findViewById(R.id.rlKunta).setVisibility(View.GONE);
            regionLabel.setText(getResources().getString(R.string.label_sijanti));
            locationValueText.setText(getString(R.string.kaikki));
            disableEngineLayout.setVisibility(View.INVISIBLE);
            engineMakeText.setText("");
            boatHeightLabel.setText("");
            boatDraftLabel.setText("");
            selectedRegionLayout.setVisibility(View.GONE);
            countryRowLayout.setVisibility(View.VISIBLE);
            // With includeMakeModel and the two sort keys, a full reset leaves exactly the 7 keys
            // that hasDefaultCriteria expects, provided no other keys were present.
            searchParams.put("includeMakeModel", true);
            String sortSetting = Utility.getSortOption(this);
            String sortLabel = LocalDataStoredUtil.getSortOptionLabel(this, sortSetting);
            sortOrderText.setText(sortLabel);
            // The sort setting is stored as "order##field"
            String[] sortParts = sortSetting.split("##");
            // Example: "a##b" gives sortOrder "a" and sortBy "b". A setting without "##" makes
            // sortParts[1] throw ArrayIndexOutOfBoundsException, which this JSONException catch
            // does not handle.
            try {
                searchParams.put("sortOrder", sortParts[0]);
                searchParams.put("sortBy", sortParts[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (group.equalsIgnoreCase("llTechnicalInformation")) {
            // The technical group only clears the undriven flag, and the sail group below only
            // resets sailCondition to "and".
            searchParams.remove("undrivenBoat");
            displayValues.remove("undrivenBoat");
            undrivenCheckBox.setChecked(false);
        } else if (group.equalsIgnoreCase("llSailCriteria")) {
            searchParams.put("sailCondition", "and");
            sailConditionText.setText(getResources().getString(R.string.pitaa));
        }
    }

    public void initBoatTypeIds() {
        (boatTypeIds = new ArrayList<>()).add(Integer.valueOf(1));
        boatTypeIds.add(Integer.valueOf(3));
        boatTypeIds.add(Integer.valueOf(9));
        boatTypeIds.add(Integer.valueOf(8));
        boatTypeIds.add(Integer.valueOf(10));
        boatTypeIds.add(Integer.valueOf(11));
        boatTypeIds.add(Integer.valueOf(15));
        boatTypeIds.add(Integer.valueOf(22));
        boatTypeIds.add(Integer.valueOf(25));
        boatTypeIds.add(Integer.valueOf(7));
    }

    void applyTextFilter(String label, EditText input, String key, TextView valueView) {
        String value = input.getText().toString();
        try {
            // The key is removed first, so a blank input clears the filter and leaves an empty
            // display string. Non-blank text is stored both raw and with the hakusana prefix.
            searchParams.remove(key);
            displayValues.put(key, "");
            if (value.trim().length() > 0) {
                searchParams.put(key, value);
                displayValues.put(key, getResources().getString(R.string.hakusana) + ": " + value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The view shows the raw text even when it is blank.
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
        // Unlike the other count refreshes, this one runs on AsyncTask's default serial executor.
        new searchCounter().execute();
    }

    @Override
    public void onBackPressed() {
        try {
            // While btnEdtSrchAgts is visible, back acts as a click on it instead of exiting.
            if (findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                // A second back press within two seconds exits
                backPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.backtoexitmsg), Toast.LENGTH_SHORT).show();
                // Handler() binds to the calling thread's looper. After 2000 ms it clears the
                // flag, so a later press starts over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000L);
            } else {
                findViewById(R.id.btnEdtSrchAgts).performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TextView boatTypeText;
    public LinearLayout selectedRegionLayout;
    public TextView brandText;
    public TextView freeTextValue;
    public RelativeLayout countryRowLayout;
    /**
     * Null until initBoatTypeIds runs.
     */
    ArrayList<Integer> boatTypeIds;
    /**
     * Shared by showUpdateDialog, which dismisses and replaces whatever dialog is held here.
     */
    Dialog loadingDialog;
    public TextView modelLabelText;
    LinearLayout technicalInfoLayout;
    LinearLayout accessoriesLayout;
    LinearLayout engineCriteriaLayout;
    LinearLayout filterPanel;
    LinearLayout accessoriesLayout2;
    public TextView productionYearText;
    public TextView priceEditText;
    public TextView lengthEditText;
    public TextView regNoText;
    LinearLayout conditionSectionLayout;
    LinearLayout engineLayout;
    CheckBox undrivenCheckBox;
    LinearLayout featuresSectionLayout;
    public TextView conditionText;
    LinearLayout extrasSectionLayout;
    LinearLayout accessoriesCriteriaLayout;
    public TextView engineTypeField;
    public TextView clearCriteriaText;
    public TextView coolingTypeText;
    public TextView engineMakeText;
    public TextView bedsValue;
    public TextView sortOrderText;
    public TextView toiletsField;
    TextView regionLabel;
    TextView heatingText2;
    Button countLabelButton;
    LinearLayout bottomLayout;
    public TextView equipmentText;
    TextView countryText;
    public MultiCHKBoxDialog checkBoxDialog;
    public TextView engineMfgYearText;
    TextView countText;
    TextView dayText;
    public TextView boatLengthLabel;
    TextView sailConditionText;
    /**
     * Not initialised here, unlike searchParams, so it must be assigned before validatePriceRange,
     * resetCriteria or applyTextFilter runs.
     */
    public JSONObject displayValues;
    public TextView adTypeText;
    TextView locationValueText;
    public TextView boatWidthLabel;
    public TextView boatDraftLabel;
    public TextView boatHeightLabel;
    public List<ListData.MyData> dataList = new ArrayList<>();
    /**
     * Last id or registration number submitted in the search-id dialog.
     */
    String enteredId = "";
    // Equipment group ids
    int sailBoatCode = 7;
    int motorBoatCode = 22;
    int trailerCode = 25;
    int engineCode = 20;
    int heatingCode = 4;
    int sailCode = 2;
    int powerCode = 15;
    int steeringCode = 3;
    int accessoryCode = 21;
    int basicCode = 1;
    int technicalCode = 8;
    int equipCode = 17;
    int cabinCode = 12;
    int galleyCode = 16;
    int navigationCode = 6;
    int hullCode = 10;
    int safetyCode = 19;
    /**
     * Its key count matters: hasDefaultCriteria compares it with 7, so changing the default keys
     * changes that rule.
     */
    public JSONObject searchParams = new JSONObject();
    public JSONObject displayFilters = new JSONObject();
    public JSONObject adFilters = new JSONObject();
    /**
     * Set by the first back press and cleared 2000 ms later by the posted runnable.
     */
    boolean backPressedOnce = false;
    /**
     * Read by the update dialog's dismiss listener; its initial value is overwritten every time
     * showUpdateDialog runs.
     */
    boolean canExitOnDismiss = true;
}
