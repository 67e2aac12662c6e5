package com.galmetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.garvolix.galmetra.R;

import org.json.JSONObject;

/**
 * Asks the server for a one-time login token of the signed-in user (POST Url.SSL_TOKEN_URL) and
 * opens pageUrl with it as the "token" parameter, so that the web page opens signed in. Without a
 * token fallbackUrl is opened as it is. external picks the browser over InAppWeb.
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
            RestClient client = new RestClient(Url.SSL_TOKEN_URL);
            JSONObject response = client.postJson(Url.SSL_TOKEN_URL, new JSONObject());
            // An expired access token gets one refresh and one more try.
            if (client.getResponseCode() == 401 && Utility.refreshAccessToken()) {
                response = client.postJson(Url.SSL_TOKEN_URL, new JSONObject());
            }
            if (client.getResponseCode() == 200) {
                return response.optString("token", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        if (progressDialog != null)
            progressDialog.dismiss();
        String url = fallbackUrl;
        if (token.length() > 0) {
            url = pageUrl + (pageUrl.contains("?") ? "&" : "?") + "token=" + Utility.urlEncode(token);
        }
        Utility.openUrl(activity, url, external);
    }
}
