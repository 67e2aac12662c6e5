/*
 * Sends one request about an ad's hidden state, picked by actionCode, and reports failures on the
 * main thread. Code 644 issues a prepared GET to hiddenAdUrl/<id> and parses the body as JSON.
 * Code 756 issues a DELETE to the same URL, and any other code sends nothing and yields an empty
 * object. doInBackground repeats the request once after a successful token refresh when the reply
 * names an expired or invalid token. onPostExecute dismisses the dialog shown in onPreExecute,
 * then only logs success, or shows error text from result.error_messages (status "ERROR") or from
 * the error field (status "422").
 */
package com.galmetra.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galmetra.models.BoatObjBean;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AsyncActionForHideAd extends AsyncTask<String, JSONObject, JSONObject> {

    int actionCode = 0;
    String requestUrl = "";
    Activity activity;
    BoatObjBean boatAd;
    Dialog progressDialog;

    public AsyncActionForHideAd(Activity activity, int actionCode, BoatObjBean boatAd) {
        this.activity = activity;
        this.actionCode = actionCode;
        this.boatAd = boatAd;
    }

    private JSONObject requestHide() throws IOException, JSONException {

        // Each branch catches its own exceptions, so a failed call or parse returns this empty
        // object rather than throwing.
        JSONObject jsonObject = new JSONObject();

        if (actionCode == 644) {
            requestUrl = Url.hiddenAdUrl + "/" + boatAd.id;

            Log.e("Mark URL:", "" + requestUrl);

            RestClient restClient = new RestClient(requestUrl);
            try {
                // The body is parsed only after the GET finishes; a body that is not JSON throws
                // here and the empty object is kept.
                restClient.fetchPreparedGet(0);
                jsonObject = new JSONObject(
                        restClient.getResponseBody());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (actionCode == 756) {

            requestUrl = Url.hiddenAdUrl + "/" + boatAd.id;

            RestClient restClient = new RestClient(requestUrl);

            try {

                jsonObject = restClient.deleteItem(requestUrl, false);

                Log.e("Delete Hide Response", "" + jsonObject);

            } catch (Exception e) {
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
            // If deleteItem returns null, has() throws, the catch returns null, and onPostExecute
            // checks for that.
            response = requestHide();

            // Only these two error strings lead to a refresh, and the request is repeated at most
            // once.
            if(response.has("error") && (response.getString("error").equalsIgnoreCase("expired_token") || response.getString("error").equalsIgnoreCase("invalid_token")))
            {

                result = Utility.refreshAccessToken();
                if(result)
                {
                    response = requestHide();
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

            // The dismissal has its own try so a failure here still lets the reply handling below
            // run.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // A successful reply has no visible effect beyond this log entry.
            if (response != null && response.has("success") && response.getString("success").equalsIgnoreCase("true")) {
                Log.e("Success Hide Ad", "Get result in main thread");

            }
            else {

                String resultMessage = "";

                //Check to see error message
                if (response!= null && response.has("status") && response.getString("status").equalsIgnoreCase("ERROR")) {

                    // With status "ERROR" but no result object, nothing is shown or logged and the
                    // method just ends.
                    if (response.has("result")) {
                        JSONObject result = response.getJSONObject("result");

                        if (result.has("error_messages")) {
                            JSONObject messagesObject = result.getJSONObject("error_messages");

                            Iterator<String> messageKeys = messagesObject.keys();

                            // Only the first readable message is shown
                            while (messageKeys.hasNext()) {

                                String keyName = messageKeys.next();
                                // A key whose value cannot be read is skipped and the next key is
                                // tried.
                                try {
                                    resultMessage = "" + messagesObject.get(keyName);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    continue;
                                }

                                if (resultMessage.trim().length() > 0) {
                                    Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                return;
                            }
                            return;
                        }
                        else
                        {
                            return;
                        }

                    }


                }
                else if(response!=null && response.has("status") && response.getString("status").equalsIgnoreCase("422"))
                {

                    try {

                        // A missing error field is caught here, leaving the message empty so no
                        // toast appears.
                        resultMessage = ""+response.get("error");
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if(resultMessage.trim().length()>0)
                        Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();

                }
                else {
                    // Any other failure, including a null response or an unknown status, is only
                    // logged.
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
