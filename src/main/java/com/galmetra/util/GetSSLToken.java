package com.galmetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.garvolix.galmetra.R;

import org.json.JSONObject;

/**
 * Asks the server for a one-time web login of the signed-in user (POST restInternalUrl +
 * "ssl-token") and opens that login page, which signs the browser in and goes on to pageUrl.
 * Without a login it opens fallbackUrl as it is. external picks the browser over InAppWeb.
 */
public class GetSSLToken extends AsyncTask<Void, Void, String> {

    Activity activity;
    String pageUrl, fallbackUrl;
    boolean external;
    Dialog progressDialog;

    public GetSSLToken(Activity activity, String pageUrl, String fallbackUrl, boolean external) {
        this.activity = activity;
        this.pageUrl = pageUrl;
        this.fallbackUrl = fallbackUrl;
        this.external = external;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new Dialog(activity, com.rey.material.R.style.Material_App);
        progressDialog.setContentView(R.layout.transloading);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String url = Url.restInternalUrl + "ssl-token";
            RestClient client = new RestClient(url);
            JSONObject response = client.postJson(url, new JSONObject());
            // An expired access token gets one refresh and one more try.
            if (client.getResponseCode() == 401 && Utility.refreshAccessToken()) {
                response = client.postJson(url, new JSONObject());
            }
            if (client.getResponseCode() == 200) {
                return response.optString("loginUrl", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String loginUrl) {
        super.onPostExecute(loginUrl);
        if (progressDialog != null)
            progressDialog.dismiss();
        String url = fallbackUrl;
        if (loginUrl.length() > 0) {
            url = loginUrl + (loginUrl.contains("?") ? "&" : "?") + "returnUrl=" + Utility.urlEncode(pageUrl);
        }
        Utility.openUrl(activity, url, external);
    }
}
