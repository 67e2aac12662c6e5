package com.galmetra.main;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;
import java.util.HashMap;
import java.util.Iterator;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Ad posting form. The nested background tasks send, update, create, remove and reload the
// ad sketch and its images, together with the result handling for each of them.
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {
    JSONObject pendingJson = new JSONObject();
    private LinearLayout basicInfoLayout, detailsContainer;
    private GridViewAdapter imageAdapter;
    public String adType;
    public JSONObject postData;
    /**
     * Its keys decide which fields a published-ad update sends. Its images are replaced after an
     * images-only save.
     */
    public JSONObject originalAdData;
    /**
     * Compared with PutSketch's adId; only the checkById task whose adId equals this value applies
     * its response to the form.
     */
    long timestamp;
    LayoutInflater inflater;
    private ScrollView scrollView;
    private TextView messageText;
    private LinearLayout contentLayout;
    public boolean hasChanges;
    private LinearLayout basInfoHeader, footerLayout, detailsSection, accessoriesLayout, basInfoChildSection, engineChildSection;
    Button submitButton;
    private String adDescription;
    /**
     * Field name to server message, filled from failed responses and shown through
     * refreshFormState.
     */
    public HashMap<String, String> errorMessages;

    private SingleMakeChoiceListAdapter choiceAdapter;
    /**
     * Highest number of images the images list may hold after an append in
     * FetchFullsketchFromserver.
     */
    private int maxImages = 0;
    private String emptyText = "";
    /**
     * Final publish. It posts the form with status "forsale", deletes the device sketch on a 200,
     * and either shows the success dialog or spreads the server's errors over the form.
     */
    public class FinalPostSketch extends AsyncTask<String, String, JSONObject> {


        public String errorMessage = "";
        public JSONObject result, requestData;
        int statusCode = 0;
        String adId = "";
        String adUrl = "";

        public FinalPostSketch(JSONObject requestData) {
            try {
                // filterPostData gets a copy made by a string round trip, so the puts in
                // doInBackground do not reach the caller's object.
                this.requestData = filterPostData(new JSONObject("" + requestData));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                requestData.put("status", "forsale");
                requestData.put("adType", adType);
                RestClient client = new RestClient(Url.adsUrl);
                result = client.postJson(Url.adsUrl, requestData);
                statusCode = client.getResponseCode();
                // statusCode keeps the code of the first response, even when the post is resent
                // after a token refresh.
                if (statusCode == 401) {
                    boolean isSuccess = false;
                    try {
                        isSuccess = Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The post is resent through sendRequest only if the refresh reported success.
                    // Otherwise the 401 body becomes errorMessage and is shown later.
                    if (isSuccess) {
                        result = sendRequest(requestData);
                    } else {
                        errorMessage = "" + result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a failed request, is shown as the timeout text.
                errorMessage = getString(com.garvolix.galmetra.R.string.contimeout);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            contentLayout.setVisibility(View.GONE);
            try {
                if (statusCode == 200) {
                    // The device sketch is deleted as soon as the final post is accepted, before
                    // the response body is inspected.
                    new RemoveSketch().execute();

                    // Without both id and adUrl, a 200 response leaves adId empty. No success
                    // dialog is shown and submit stays as it was.
                    if (result.has("adUrl") && result.has("id")) {
                        adId = result.getString("id");
                        adUrl = result.getString("adUrl");
                        errorMessage = "";
                    }

                } else {
                    if (result.has("error")) {
                        String error = "";
                        if (result.get("error") instanceof String) {
                            error = result.getString("error");


                        } else if (result.get("error") instanceof JSONObject) {
                            JSONObject errorObj = result.getJSONObject("error");
                            Iterator<String> nameItr = errorObj.keys();


                            while (nameItr.hasNext()) {
                                String fieldName = nameItr.next();

                                try {
                                    error += errorObj.get(fieldName) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                        Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                    } else {
                        // A body without an error key is read as field name to message pairs. They
                        // are collected in errorMessages and shown through refreshFormState.
                        Iterator<String> nameItr = result.keys();
                        while (nameItr.hasNext()) {
                            String fieldName = nameItr.next();
                            String message = result.getString(fieldName);

                            try {
                                errorMessages.put(fieldName, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (errorMessages.size() > 0) {

                            refreshFormState();
                        }

                    }
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
            // errorMessage is set above by an exception or an unrecovered 401. Field messages then
            // take precedence over the toast, and submit is enabled again either way.
            if (errorMessage.trim().length() > 0) {
                contentLayout.setVisibility(View.GONE);
                if (errorMessages.size() > 0) {

                    refreshFormState();
                } else {
                    Toast.makeText(AdNewPostActivity.this, "" + errorMessage, Toast.LENGTH_LONG).show();
                }
                try {

                    submitButton.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Success is signalled only by a non-empty adId, taken from a 200 response
                // carrying both id and adUrl.
                if (adId.length() > 0) {
                    Utility.adsUpdated = true;
                    contentLayout.setVisibility(View.VISIBLE);
                    showSuccessDialog(adId, adUrl);

                    MyApplication.trackScreen("AdPostSuccessModel");
                }
            }

        }


    }

    /**
     * Fetches the ad named by adDescription behind a non-cancelable loading dialog. The device
     * sketch is deleted when the ad has no images.
     */
    public class getsketchfromBackpress extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        String errorMessage = "";

        public JSONObject result;
        String id = "";
        final android.app.Dialog dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsUrl + "/" + adDescription;
                client = new RestClient(url);
                client.fetchPreparedGet(0);
                // The body is parsed before the status check, so a 401 whose body is not JSON ends
                // in the catch without a retry.
                result = new JSONObject(client.getResponseBody());

                // The GET is repeated once on a new client after a 401, whatever the refresh
                // returned.
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client = new RestClient(url);
                    client.fetchPreparedGet(0);
                    result = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getResources().getString(com.garvolix.galmetra.R.string.somethingwrong);
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            JSONObject response = result;
            if (result == null) {
                response = new JSONObject();
            }
            if (client.getResponseCode() == 200) {
                try {
                    // A fetched ad without an images key triggers RemoveSketch, which deletes the
                    // device sketch URL. One with images is kept.
                    if (!response.has("images")) {
                        new RemoveSketch().execute();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Non-200 replies are only logged; the dialog is already closed.
                Log.e("nettive", "issue is=> " + response);
            }
        }

    }

    /**
     * PUTs the form; the constructor picks the mode. isFinal only re-checks submit. checkById with
     * adId applies the reply only while adId equals timestamp. imagesOnly sends just the images
     * list through filterPostFields.
     */
    public class PutSketch extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        JSONObject result, requestData;
        boolean isFinal, checkById = false, imagesOnly = false;
        long adId;

        public PutSketch(JSONObject requestData, boolean isFinal) {
            try {
                this.requestData = filterPostData(new JSONObject("" + requestData));

                this.isFinal = isFinal;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /**
         * adId is the value later compared with timestamp to tell whether this response is still
         * current.
         */
        public PutSketch(JSONObject requestData, boolean checkById, long adId) {
            try {

                this.adId = adId;
                this.requestData = filterPostData(new JSONObject("" + requestData));

                this.checkById = checkById;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        public PutSketch(JSONObject requestData, boolean imagesOnly, String marker) {
            try {

                this.requestData = filterPostFields(new JSONObject("" + requestData), imagesOnly);
                this.imagesOnly = imagesOnly;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = "";
                if (imagesOnly) {
                    url = Url.adsPrefix + adDescription;
                    requestData.put("adType", adType);
                } else {
                    if (adDescription != null && adDescription.startsWith("sketch-")) {
                        // The sketch URL is built from Utility.getUuid, not from adDescription,
                        // and matches the URL that RemoveSketch deletes.
                        url = Url.adsPrefix + "sketch-" + Utility.getUuid(AdNewPostActivity.this);

                    } else {
                        // Any update to a published ad marks the form as changed. This happens
                        // before the request is sent, whatever its outcome.
                        hasChanges = true;
                        url = Url.adsPrefix + adDescription;

                        // fields of the original ad: listing fields missing from the request are sent as null,
                        // all other fields are dropped from the request

                        Iterator<String> nameItr = originalAdData.keys();
                        // Keys in requestData that originalAdData does not have are left as they
                        // are.
                        while (nameItr.hasNext()) {
                            String fieldName = nameItr.next();
                            if (Utility.listingFields.contains(fieldName)) {
                                if (!requestData.has(fieldName)) {
                                    // JSONObject.NULL serializes as null, so the key stays present
                                    // in the body.
                                    requestData.put(fieldName, JSONObject.NULL);
                                }

                            } else {
                                requestData.remove(fieldName);
                            }
                        }

                        requestData.put("adType", adType);
                    }
                }
                client = new RestClient(url);
                result = client.putJson(url, requestData);

                // After a 401 a token refresh is attempted and the same request is repeated once,
                // whatever the refresh returned. A second 401 is passed on as the result.
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = client.putJson(url, requestData);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields an empty object, so no error text or field messages can come
                // from it.
                return new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (client != null) {
                client.getResponseCode();
                try {
                    if (checkById) {
                        // A checkById response is applied to the form only while its adId still
                        // equals the activity's timestamp. Once timestamp has moved on, the older
                        // response skips parsing and only refreshes accessories in the else branch
                        // below.
                        if (adId == timestamp) {
                            if (client.getResponseCode() == 200) {

                                parseListingData(result);
                                refreshAllSections();
                            } else {
                                if (result != null) {
                                    if (result.has("status")) {
                                        // A 404 status on a sketch URL is answered by creating the
                                        // sketch from the full current postData instead of showing
                                        // an error.
                                        if (result.getString("status").equalsIgnoreCase("404") && ((adDescription != null) && adDescription.startsWith("sketch-"))) {
                                            new CreateSketch(postData).execute();

                                        } else {
                                            String error = "";
                                            if (result.has("error")) {
                                                if (result.get("error") instanceof String) {
                                                    error = result.getString("error");


                                                } else if (result.get("error") instanceof JSONObject) {
                                                    JSONObject errorObj = result.getJSONObject("error");
                                                    Iterator<String> nameItr = errorObj.keys();


                                                    while (nameItr.hasNext()) {
                                                        String fieldName = nameItr.next();
                                                        try {
                                                            error += errorObj.get(fieldName) + "\n";
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }


                                                }
                                                Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                            } else {

                                                Iterator<String> nameItr = result.keys();
                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    String message = result.getString(fieldName);

                                                    try {
                                                        errorMessages.put(fieldName, message);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }

                                                if (errorMessages.size() > 0) {
                                                    refreshFormState();
                                                }

                                            }

                                        }
                                    } else {

                                        String error = "";
                                        if (result.has("error")) {
                                            if (result.get("error") instanceof String) {
                                                error = result.getString("error");


                                            } else if (result.get("error") instanceof JSONObject) {
                                                JSONObject errorObj = result.getJSONObject("error");
                                                Iterator<String> nameItr = errorObj.keys();


                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    try {
                                                        error += errorObj.get(fieldName) + "\n";
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }


                                            }
                                            Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                        } else {

                                            Iterator<String> nameItr = result.keys();
                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                String message = result.getString(fieldName);

                                                try {
                                                    errorMessages.put(fieldName, message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }

                                            if (errorMessages.size() > 0) {
                                                refreshFormState();
                                            }

                                        }

                                    }

                                }
                            }
                        } else {
                            // Response that no longer matches timestamp: when it carries a
                            // non-null accessories value, postData's accessories are rebuilt from
                            // toInfoJsonArray rather than taken from the response.
                            if (result.has("accessories")) {

                                if (JSONObject.NULL != result.get("accessories")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        JSONArray jsonArray = toInfoJsonArray();
                                        jsonObject.put("accessories", jsonArray);
                                        postData.put("accessories", jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                        }
                    } else {
                        if (client.getResponseCode() == 200) {
                            if ((adDescription != null) && (!adDescription.startsWith("sketch-"))) {
                                // For a published ad, a save response whose userId text differs
                                // from emptyText sets Utility.adsUpdated and closes the form.
                                // Nothing below runs for that response.
                                if (result.has("userId") && (!emptyText.equalsIgnoreCase("" + result.get("userId")))) {
                                    Utility.adsUpdated = true;

                                    AdNewPostActivity.this.finish();
                                    return;
                                }


                            }
                            // Only full updates are handed to parseListingData. A reply to an
                            // images-only change does not overwrite the form fields.
                            if (!imagesOnly) {

                                parseListingData(result);
                            }
                            if (imagesOnly) {
                                // optJSONArray gives null when images is missing or not an array.
                                // JSONObject.put with a null value removes the key, so both copies
                                // then drop images.
                                postData.put("images", result.optJSONArray("images"));
                                originalAdData.put("images", result.optJSONArray("images"));
                                loadDraft();
                            } else {
                                // A final save only decides whether submit is enabled; the
                                // sections are not rebuilt.
                                if (isFinal) {

                                    if (isValidForPost()) {
                                        submitButton.setEnabled(true);
                                    } else {
                                        submitButton.setEnabled(false);
                                    }
                                } else {
                                    refreshAllSections();

                                }
                            }
                        } else {
                            if (result != null) {
                                if (result.has("status")) {
                                    if (result.getString("status").equalsIgnoreCase("404") && ((adDescription != null) && adDescription.startsWith("sketch-"))) {
                                        new CreateSketch(postData).execute();

                                    } else {
                                        String error = "";
                                        if (result.has("error")) {
                                            if (result.get("error") instanceof String) {
                                                error = result.getString("error");


                                            } else if (result.get("error") instanceof JSONObject) {
                                                JSONObject errorObj = result.getJSONObject("error");
                                                Iterator<String> nameItr = errorObj.keys();


                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    try {
                                                        error += errorObj.get(fieldName) + "\n";
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }


                                            }
                                            Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                        } else {

                                            Iterator<String> nameItr = result.keys();
                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                String message = result.getString(fieldName);

                                                try {
                                                    errorMessages.put(fieldName, message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }

                                            if (errorMessages.size() > 0) {
                                                refreshFormState();
                                            }

                                        }

                                    }
                                } else {

                                    String error = "";
                                    if (result.has("error")) {
                                        if (result.get("error") instanceof String) {
                                            error = result.getString("error");


                                        } else if (result.get("error") instanceof JSONObject) {
                                            JSONObject errorObj = result.getJSONObject("error");
                                            Iterator<String> nameItr = errorObj.keys();


                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                try {
                                                    error += errorObj.get(fieldName) + "\n";
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }


                                        }
                                        Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                    } else {

                                        Iterator<String> nameItr = result.keys();
                                        while (nameItr.hasNext()) {
                                            String fieldName = nameItr.next();
                                            String message = result.getString(fieldName);

                                            try {
                                                errorMessages.put(fieldName, message);
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                            }
                                        }

                                        if (errorMessages.size() > 0) {
                                            refreshFormState();
                                        }

                                    }

                                }

                            }


                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

        }
    }

    /**
     * Posts the form with status "sketch" behind a loading dialog. On success it loads the
     * returned data into the form.
     */
    public class CreateSketch extends AsyncTask<String, String, JSONObject> {

        public String errorMessage = "";
        RestClient client;
        public JSONObject requestData;
        android.app.Dialog dialog;

        public CreateSketch(JSONObject requestData) {

            // Unlike the other tasks, no string copy is made here; the object goes to
            // filterPostData as passed.
            this.requestData = filterPostData(requestData);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = new JSONObject();
            try {
                requestData.put("status", "sketch");
                client = new RestClient(Url.adsUrl);
                result = client.postJson(Url.adsUrl, requestData);
                if (client.getResponseCode() == 401) {
                    boolean isSuccess = false;
                    try {
                        isSuccess = Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The post is repeated on a new client only when the refresh succeeded.
                    if (isSuccess) {
                        client = new RestClient(Url.adsUrl);
                        result = client.postJson(Url.adsUrl, requestData);

                    } else {
                        errorMessage = "" + result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getString(com.garvolix.galmetra.R.string.contimeout);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);


            // A 200 with an empty body is treated as a failure with a generic message.
            if (client.getResponseCode() == 200) {
                if (result.length() > 0) {
                    try {
                        parseListingData(result);
                        refreshAllSections();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AdNewPostActivity.this, "" + getResources().getString(com.garvolix.galmetra.R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                }

            } else {

            /*
             * showing error message
             * */

                if (result.has("error")) {
                    // Only an error key is shown here. A body of per-field messages is not copied
                    // into errorMessages, as the other tasks do.
                    String error = "";
                    try {
                        if (result.get("error") instanceof String) {
                            error = result.getString("error");


                        } else if (result.get("error") instanceof JSONObject) {
                            JSONObject errorObj = result.getJSONObject("error");
                            Iterator<String> nameItr = errorObj.keys();


                            while (nameItr.hasNext()) {
                                String fieldName = nameItr.next();

                                try {
                                    error += errorObj.get(fieldName) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(AdNewPostActivity.this, "" + error.trim()
                            , Toast.LENGTH_LONG).show();
                }


            }
            // The dialog is dismissed only while the activity is not finishing.
            if (!isFinishing() && (dialog != null)) {
                dialog.dismiss();
            }

        }


    }

    /**
     * Deletes the device sketch; it runs after a final post and when a fetched ad has no images.
     */
    public class RemoveSketch extends AsyncTask<String, String, JSONObject> {

        public String errorMessage = "";
        JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsPrefix + "sketch-" + Utility.getUuid(AdNewPostActivity.this);
                RestClient client = new RestClient(url);
                // Deletes the same sketch URL that PutSketch writes to for sketches; the result is
                // not acted on.
                result = client.deleteItem(url, true);
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Repeated once on the same client after a 401, whatever the refresh returned.
                    result = client.deleteItem(url, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Reloads the ad, appends one picked image to postData and saves the images list while it
     * stays within maxImages.
     */
    public class FetchFullsketchFromserver extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        String errorMessage = "";

        public JSONObject result;
        JSONObject image;
        String id = "";
        final android.app.Dialog dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);

        /**
         * image is the entry appended to the images list after the reload.
         */
        public FetchFullsketchFromserver(JSONObject image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsUrl + "/" + adDescription;
                client = new RestClient(url);
                client.fetchPreparedGet(0);
                result = new JSONObject(client.getResponseBody());

                if (client.getResponseCode() == 401) {
                    try {
                        // After a 401 the GET is repeated once on a new client. A non-JSON first
                        // body ends in the catch instead.
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client = new RestClient(url);
                    client.fetchPreparedGet(0);
                    result = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getResources().getString(com.garvolix.galmetra.R.string.somethingwrong);
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            JSONObject response = result;
            if (result == null) {
                response = new JSONObject();
            }
            if (client.getResponseCode() == 200) {
                try {
                    // For a sketch the whole server response goes to parseListingData before the
                    // image is added. For a published ad only its images list is taken over, and
                    // the rest of postData stays as edited.
                    if (adDescription.startsWith("sketch-")) {
                        parseListingData(response);
                    } else if (response.has("images")) {
                        postData.put("images", response.getJSONArray("images"));
                    }
                    JSONArray jsonArray;
                    if (postData.has("images")) {
                        // getJSONArray returns the array held by postData, so put appends in
                        // place. Putting it back under "images" keeps the same array.
                        jsonArray = postData.getJSONArray("images");
                        jsonArray.put(image);
                        postData.put("images", jsonArray);

                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(image);
                        postData.put("images", jsonArray);
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("images", postData.getJSONArray("images"));

                    // The limit is checked after the append, so maxImages is the highest allowed
                    // count. With maxImages 5 and four stored images, the fifth gives length 5 and
                    // is saved; a sixth gives 6 and is not. While maxImages is 0, no append
                    // passes.
                    if (postData.has("images") && maxImages >= postData.getJSONArray("images").length()) {
                        if (adDescription != null && adDescription.startsWith("sketch-")) {
                            saveDraft(jsonObject);

                        } else {
                            // A published ad sends only the images list, through PutSketch's
                            // images-only constructor. Sketches go through saveDraft instead.
                            new PutSketch(jsonObject, true, "").execute();
                        }

                        Log.e("Galmetra:here putsketch", " " + jsonObject.length());
                    } else {
                        Log.e("Galmetra:here reloadputtaks", " " + jsonObject.length());
                        // Over the limit nothing is sent. loadDraft runs instead, while the
                        // appended image is still in postData's array.
                        loadDraft();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Non-200 replies are only logged, so the picked image is not added.
                Log.e("nettive", "issue is=> " + response);
            }
        }

    }

}
