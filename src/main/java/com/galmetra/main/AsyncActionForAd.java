/*
 * Runs one favourites REST request off the main thread, chosen by actionCode, and applies the
 * outcome on the main thread. onPreExecute shows a transparent loading dialog. doInBackground
 * calls requestAction and repeats the whole request once if the reply names an expired or invalid
 * token and Utility.refreshAccessToken succeeds. onPostExecute dismisses the dialog, then either
 * tracks an event and clears cached favourites or shows the server error. The second constructor
 * leaves actionCode at 0, which selects the list-clearing branch; that branch uses the two pager
 * fragments and adInfo.title to choose which lists to empty.
 */
package com.galmetra.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galmetra.models.BoatObjBean;
import com.galmetra.models.MarkAdInfo;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AsyncActionForAd extends AsyncTask<String, JSONObject, JSONObject> {

    int actionCode = 0;
    String requestUrl = "";
    Activity activity;
    MarkAdInfo adInfo;
    Dialog progressDialog;
    /**
     * Set only by the second constructor; both are cast to FavoritePager when a list-clearing
     * request succeeds.
     */
    Fragment favoritesAllPager, favoritesSoldPager;

    public AsyncActionForAd(Activity activity, int actionCode, MarkAdInfo adInfo) {
        this.activity = activity;
        this.actionCode = actionCode;
        this.adInfo = adInfo;
    }

    public AsyncActionForAd(Activity activity, MarkAdInfo adInfo, Fragment favoritesAllPager, Fragment previousAllPager) {
        this.activity = activity;
        this.adInfo = adInfo;
        this.favoritesAllPager=favoritesAllPager;
        this.favoritesSoldPager =previousAllPager;
    }

    private JSONObject requestAction() {

        JSONObject jsonObject = null;
        Map<String, String> requestParams = null;
        jsonObject = new JSONObject();

        // Code 768 sends a DELETE to myFavoriteUrl with the ad id as the ad_id query parameter.
        if (this.actionCode == 768) {

            requestUrl = Url.myFavoriteUrl+"?ad_id="+adInfo.adId;

            RestClient restClient = new RestClient(requestUrl);
            try {

                jsonObject = restClient.deleteItem(requestUrl, false);

                Log.e("Delete Post Response", "" + jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (this.actionCode == 625) {

            // Code 625 sends a PUT form carrying ad_id to favoriteUrl, with the ad id also
            // appended directly to that URL.
            requestUrl = Url.favoriteUrl;

            Log.e("Mark URL:", "" + requestUrl);

            RestClient restClient = new RestClient(requestUrl);
            requestParams = new HashMap<String, String>();
            requestParams.put("ad_id", "" + adInfo.adId);

            try {

                jsonObject = restClient.putForm(requestUrl + adInfo.adId, requestParams);

                Log.e("Response", "" + jsonObject);

                // The usage counter is sent only when putForm ends with HTTP 200; an exception
                // before this line skips it.
                int responseCode=restClient.getResponseCode();

                if(responseCode==200)
                {
                    Utility.sendCounter("favorite-android", MyApplication.getAppContext(), "");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {

            // Stays empty unless title is "ads", so the second DELETE below is skipped for every
            // other title.
            String removeUrlAll="";

            // Here title picks the lists: "ads", in any case, targets the forsale list and then
            // the sold list, and any other value targets only the sold list.
            if("ads".equalsIgnoreCase(adInfo.title))
            {
                requestUrl = Url.favoriteListUrl+"?status=forsale";
                removeUrlAll = Url.favoriteListUrl+"?status=sold";
            }
            else
            {
                requestUrl = Url.favoriteListUrl+"?status=sold";
            }

            Log.e("Mark URL:", "" + requestUrl);

            RestClient restClient = new RestClient(requestUrl);

            try {

                jsonObject = restClient.deleteItem(requestUrl, false);

                Log.e("Delete Ad Response", "" + jsonObject);

                // The second DELETE runs only in the "ads" case once the first one succeeded, and
                // its reply replaces the first one.
                if(removeUrlAll.length()>0 && jsonObject != null && "true".equalsIgnoreCase(jsonObject.optString("success")))
                    jsonObject = restClient.deleteItem(removeUrlAll, false);



            } catch (Exception e) {
                // An exception leaves jsonObject at its last value: the empty object, or the first
                // DELETE's reply if only the second call failed.
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject response = new JSONObject();
        boolean result = false;
        try {
            // If requestAction returns null, has() throws, the catch swallows it, and null reaches
            // onPostExecute, which checks for it.
            response = requestAction();

            // Only these two error strings start a refresh, and the retry runs once; its reply is
            // returned even if it fails again.
            if(response.has("error") && (response.getString("error").equalsIgnoreCase("expired_token") || response.getString("error").equalsIgnoreCase("invalid_token")))
            {

                result = Utility.refreshAccessToken();
                if(result)
                {
                    response = requestAction();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(final JSONObject response) {
        super.onPostExecute(response);

        try {

            // The dismissal has its own try so a failure here still lets the result handling below
            // run.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            if (response != null && response.has("success") && response.getString("success").equalsIgnoreCase("true")) {
                Log.e("Success Fav Ad", "Get result in main thread");

                // A successful add only tracks an event; Utility.favouriteIds is not changed by
                // this task for code 625.
                if(this.actionCode == 625)
                {
                    MyApplication.trackEvent("Suosikit","Lisää suosikkeihin","");
                }
                else {
                    String item = "";
                    if(this.actionCode == 768)
                    {
                        item = "Poista suosikeista";
                    }
                    else
                    {
                        // For list clears, "ads" empties Utility.favouriteIds and both pagers,
                        // "sold" empties only the sold pager, and any other title returns before
                        // an event is tracked.
                        if (adInfo.title.equalsIgnoreCase("ads")) {

                            item = "Poista suosikeista - All";
                            Utility.favouriteIds.clear();
                            ((FavoritePager) favoritesAllPager).clearResults();
                            ((FavoritePager) favoritesSoldPager).clearResults();
                        } else if (adInfo.title.equalsIgnoreCase("sold")) {
                            item = "Poista suosikeista - Sold";
                            ((FavoritePager) favoritesSoldPager).clearResults();
                        } else {
                            return;
                        }
                    }

                    MyApplication.trackEvent("Suosikit", item, "");
                }



            }
            else {

                if(response!=null && response.has("error"))
                {

                    String errorMsg="";

                    try {

                        errorMsg = ""+response.get("error");

                        // The status is turned into a string before comparing, so a numeric 422
                        // and a string "422" both match. On 422 the ad is dropped from the cached
                        // favourite ids; when the host is a SearchResult, the item at
                        // adInfo.sortIndex is unmarked and its adapter and current page are
                        // refreshed.
                        if("422".equalsIgnoreCase(""+response.get("status")))
                        {
                            Utility.favouriteIds.remove(""+adInfo.adId);
                            if(activity instanceof SearchResult)
                            {
                                BoatObjBean item = (BoatObjBean) ((SearchResult) activity).listAdapter
                                        .getItem(adInfo.sortIndex);
                                item.setFavourite(false);

                                ((SearchResult) activity).listAdapter.notifyDataSetChanged();

                                ((SearchResult) activity).onCarPageChanged(adInfo.sortIndex, false);
                            }
                        }
                    }
                    catch (Exception ee)
                    {ee.printStackTrace();}

                    // The toast shows the raw error value, and a blank value is skipped.
                    if(errorMsg.trim().length()>0)
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();

                }
                else {
                    // A reply with neither a success flag nor an error key, including a null
                    // response, only leads to a log entry.
                    Log.e("Problem Favourite Ad", "Try again later");
                }
            }

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //Create a progressbar
        progressDialog = new Dialog(activity, com.rey.material.R.style.Material_App);
        progressDialog.setContentView(R.layout.transloading);

        progressDialog.getWindow()
                .setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.setCancelable(true);

        progressDialog.show();
    }
}
