/*
 * Runs a screen that sends a message about one ad to the inbox service, optionally with details of
 * a vehicle offered in exchange. initScreen reads the ad's data from the launching intent and
 * shapes the form by adType. onCreate then builds the manual exchange fields and, for a logged-in
 * user, starts a page-count pass over the user's own ads. Exchange details come from an own ad
 * chosen in the spinner, an ad found by id or registration number in the search dialog, or fields
 * typed by hand with make and model autocompletion fed by background tasks. Each source rewrites
 * the rows of exchangeContainer, whose fields are tagged by attribute key, and onClick validates
 * those rows before SendmailServer posts the message, with shared fields such as selectedMakeId,
 * makeIdMatches, exchangeAdId and adUrl linking dialog, filters, tasks and request builder.
 */
package com.galmetra.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.garvolix.galmetra.R;
import com.galmetra.handler.Database;
import com.galmetra.models.BeanExchangecarMailview;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks from the back button, the send button and the exchange rows itself through
 * onClick; the many other listeners are anonymous classes created in initScreen,
 * showSearchIdDialog and buildExchangeFields.
 */
public class MailToStartInbox extends BaseFragmentActivity implements
        View.OnClickListener {


    /**
     * Response of the last send, written by SendmailServer on its worker thread and read in its
     * onPostExecute; a JSON object with an "id" key counts as success.
     */
    JSONObject sendResult = null;
    /**
     * Ad type from the intent extra "adtype"; "forsale", "forrent" and "purchase" each lay out the
     * exchange section differently in initScreen, and only "forsale" gets manual exchange fields
     * and the own-ads count pass.
     */
    String adType = "";

    private LinearLayout rootLayout;

    private ImageView backButton;

    /**
     * Overlay shown while a message is sent or models load; it starts hidden and is also hidden
     * when GetMakeData finishes.
     */
    RelativeLayout loadingLayout;
    EditText nameText;
    EditText bodyText;
    InputMethodManager inputMethodManager;
    EditText firstInput;
    EditText secondInput;
    EditText thirdInput;
    ScrollView scrollView;

    private LinearLayout switchLayout;
    LinearLayout exchangeContainer;
    RelativeLayout spinnerLayout,dialogLayout;

    TextView spinnerLabel, dialogLabel;
    TextView spinnerValue, dialogValue;

    private Spinner exchangeSpinner;
    private Switch exchangeSwitch;
    TextView exchangeLabel, titleText ;

    /**
     * Id of the ad being contacted, from extra "car_id"; it forms the request uri and is compared
     * with ids typed in the search dialog.
     */
    String adId;
    String carMake;
    String carModel;
    String carEngine ;
    String carUrl;
    String carMail;
    String adTypeDisplay;
    /**
     * Labels and keys for the manual exchange fields, kept as parallel lists in the same order;
     * buildExchangeFields pairs them by index, and the model reload code takes the model row to be
     * the second child.
     */
    ArrayList<String> exchangeLabels = new ArrayList<String>();
    ArrayList<String> exchangeKeys = new ArrayList<String>();
    /**
     * Rows of the own-ads spinner, replaced wholesale by GetOwnAdsData; entries with an empty
     * attribute array are site headers.
     */
    ArrayList<BeanExchangecarMailview> exchangeItems = new ArrayList<BeanExchangecarMailview>();
    private ImageButton sendButton;

    /**
     * Fetches one page of the user's own ads for a site code and returns it as a JSON array. Every
     * key of params becomes a query pair, the first prefixed with "?" and the rest with "&", in
     * the order the JSONObject iterator gives, so rows 50 and page "1" yield "?rows=50&page=1"
     * plus the other pairs. A 200 answer is parsed, a 401 refreshes the access token and repeats
     * the request once, and any other code gives an empty array. Callers check the result for
     * null, which the failed retry path leaves.
     */
    private JSONArray fetchExchangeJson(JSONObject params, String site) throws IOException, JSONException {
        Iterator<String> iter = params.keys();

        String varString = "";
        String value = "";
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                value = params.get(key) + "";
                Log.e("mykey-myVal ", key + "-" + value);
                // query parameters
                if (varString.length() == 0) {
                    varString += "?";
                } else {
                    varString += "&";
                }
                varString += key + "=" + value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray jsonArray = null;


        // The site code picks the search endpoint; a code other than the three listed leaves the
        // base URL empty.
        String typeUrl =  "";
        if(("NA".equalsIgnoreCase(site)))
            typeUrl =  Url.carSearchUrl;
        else if(("NM".equalsIgnoreCase(site)))
            typeUrl = Url.bikeSearchUrl;
        else if(("NV".equalsIgnoreCase(site)))
            typeUrl = Url.searchUrl;


        RestClient client = new RestClient(typeUrl);
        String url = typeUrl + varString;
        String responseJson = client.getJsonArrayText(url);
        Log.e("Response ownads", "" + responseJson);

        if (client.getResponseCode() == 200) {


            jsonArray = new JSONArray(
                    responseJson);

        } else if (client.getResponseCode() == 401) {

            Log.e("ownads","Unauthorized");

            try {

                Utility.refreshAccessToken();

                // The retry uses a new client and parses its body directly; a body that is not a
                // JSON array throws, and the catch below leaves jsonArray null.
                RestClient client2 = new RestClient(typeUrl);
                String url2 = typeUrl + varString;
                String responseJson2 = client2.getJsonArrayText(url2);

                jsonArray = new JSONArray(
                        responseJson2);


            } catch (Exception e) {
                e.printStackTrace();
            }




        } else {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * Returns a watcher that removes leading zeros whenever the text changes, used on price and
     * kilometers fields. Typing "007" makes the field "7", and a lone "0" becomes empty. The
     * setText call fires the watcher again, but the new text no longer starts with "0", so the
     * second pass changes nothing and the recursion ends.
     */
    private TextWatcher createZeroStripWatcher(final AutoCompleteTextView textView) {

        TextWatcher zeroStripWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().startsWith("0")) {
                    String strVaule = StringUtils.stripStart(s.toString(), "0");
                    textView.setText(strVaule);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        return zeroStripWatcher;
    }

    /**
     * Make names and ids are parallel lists filled by GetMakeData; makeAdapterItems is the backing
     * list of makeAdapter and holds only the names of the latest filter pass. The model lists
     * mirror this for GetModelData and modelAdapter. All of them are created in onCreate after
     * initScreen returns.
     */
    private ArrayList<String> makeNames;
    private ArrayList<String> makeIds;
    private ArrayList<String> makeAdapterItems;
    private ArrayList<String> filteredMakeIds;
    private ArrayAdapter<String> makeAdapter;
    private ArrayList<String> modelNames;
    private ArrayList<String> modelIds;
    private ArrayList<String> modelAdapterItems;
    private ArrayList<String> filteredModelIds;
    private ArrayAdapter<String> modelAdapter;
    /**
     * Make id sent to the model request: a single id after a dropdown click, every id matched by
     * the last filter pass joined by "%7C", or empty when nothing matched.
     */
    String selectedMakeId="";
    /**
     * Set before GetMakeData starts from the switch so that repeated toggles start one load;
     * GetMakeData clears it again when no makes arrive, letting the next toggle retry.
     */
    private boolean makesLoaded;
    /**
     * Loads the full make list in the background. Names and ids are gathered into local lists
     * first and copied into the shared lists in one block locked on makeNames, the same lock the
     * make filter holds while reading, so a filter pass never sees names and ids of different
     * lengths. The result is the number of makes received.
     */
    public class GetMakeData extends AsyncTask<String, String, Integer> {

        android.app.Dialog progressDialog;

        @Override
        protected Integer doInBackground(String... params) {
            // These locals shadow the activity fields of the same names; the fields are reached
            // through MailToStartInbox.this.
            List<String> makeNames=new ArrayList<>();
            List<String> makeIds=new ArrayList<>();
            try{
                String url = Url.optionsUrl+"make";
                RestClient client = new RestClient(url);
                String responseString = client.getJsonArrayText(url);
                JSONArray jarray=null;
                try {
                    // A body that is not a JSON array leaves jarray null, and the shared lists
                    // keep their previous content.
                    jarray=new JSONArray(""+responseString);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                if(jarray!=null&&jarray.length()>0){

                    for(int i=0; i<jarray.length(); i++){

                        JSONObject object=jarray.getJSONObject(i);
                        String makeName=object.optString("name");
                        // optString gives an empty string for a missing key, so every name still
                        // gets an id slot and the two lists stay aligned by index.
                        String makeId=object.optString("id");
                        makeNames.add(makeName);
                        makeIds.add(makeId);
                    }
                    synchronized (MailToStartInbox.this.makeNames) {
                    MailToStartInbox.this.makeNames.clear();
                    MailToStartInbox.this.makeIds.clear();
                    MailToStartInbox.this.makeNames.addAll(makeNames);
                    MailToStartInbox.this.makeIds.addAll(makeIds);
                    }

                }


            }catch (Exception e){
                e.printStackTrace();
            }

            // Zero here, whether from an empty answer or from any exception, means nothing was
            // loaded.
            return makeNames.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Both the progress dialog and the loading overlay are hidden here, although this task
            // shows only the dialog.
            progressDialog.dismiss();
            loadingLayout.setVisibility(View.GONE);

            // A load with no makes clears makesLoaded so that checking the exchange switch again
            // tries once more.
            if(result>0){
                makeAdapter.notifyDataSetChanged();
            }else{
                makesLoaded=false;
            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full-screen progress dialog has a transparent background and can be cancelled by
            // the user, which closes only the dialog while the task keeps running.
            progressDialog = new android.app.Dialog(MailToStartInbox.this, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

    }
    /**
     * Array adapter whose filter matches typed text against the full make list and shows the
     * matching names. Its backing list is makeAdapterItems, so publishResults edits that list in
     * place and notifies the adapter.
     */
    private class CustomMakeNameAdapter extends ArrayAdapter<String> {
        public CustomMakeNameAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        @Override
        public Filter getFilter() {
            return new Filter() {
                ArrayList<String> tempCustomers;
                @Override
                protected FilterResults performFiltering(CharSequence sequence) {
                    tempCustomers = new ArrayList<>();
                    // The ids of this pass travel with its results and become makeIdMatches when
                    // published. Both make fields share makeIdMatches, and click handlers read it
                    // by dropdown position.
                    ArrayList<String> idMatches=new ArrayList<>();
                    if (sequence != null) {
                        // Held while reading so that GetMakeData cannot replace the lists
                        // mid-loop.
                        synchronized (makeNames) {
                        for (int i = 0; i < makeNames.size(); i++) {
                            String attributeName=""+makeNames.get(i);
                            if (attributeName.toLowerCase().contains(
                                    sequence.toString().toLowerCase())) {
                                tempCustomers.add(attributeName);
                                idMatches.add(makeIds.get(i));
                            }
                        }
                        }

                        FilterResults filterResults = new FilterResults();
                        filterResults.values = new Object[]{tempCustomers, idMatches};
                        filterResults.count = tempCustomers.size();
                        return filterResults;
                    } else {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence sequence,
                                              FilterResults filterResults) {
                    // Runs on the UI thread. Adapter items, filtered ids and selectedMakeId are
                    // reset before anything is added, so an empty match leaves an empty dropdown
                    // and no make id. With count zero results is never indexed, which keeps the
                    // null values of the empty case from being read.
                    Object[] results = (Object[]) filterResults.values;
                    makeAdapterItems.clear();
                    MailToStartInbox.this.filteredMakeIds.clear();
                    selectedMakeId="";
                    if (filterResults.count > 0) {

                        makeAdapterItems.addAll((ArrayList<String>) results[0]);
                        // makeIdMatches is replaced only on a non-empty match, so after an empty
                        // pass it still holds the previous ids while the dropdown is empty.
                        makeIdMatches=(ArrayList<String>) results[1];
                        filteredMakeIds.addAll(makeIdMatches);
                        // all matching make ids, joined with an encoded "|"
                        for(int i=0; i<makeIdMatches.size(); i++){
                            // With matches whose ids are "12" and "40", selectedMakeId becomes
                            // "12%7C40".
                            if(i!=0){
                                selectedMakeId+="%7C";
                            }
                            selectedMakeId+=makeIdMatches.get(i);
                        }

                    }
                    makeAdapter.notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Same filtering as the make adapter, applied to modelNames and modelIds and published into
     * modelAdapterItems; it leaves selectedMakeId alone and keeps the matched ids on the adapter
     * in modelFilterIds.
     */
    private class CustomModleNameAdapter extends ArrayAdapter<String> {
        public CustomModleNameAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        ArrayList<String> modelFilterIds;
        @Override
        public Filter getFilter() {
            return new Filter() {
                ArrayList<String> tempCustomers;
                @Override
                protected FilterResults performFiltering(CharSequence sequence) {
                    tempCustomers = new ArrayList<>();
                    // The ids of this pass travel with its results and become modelFilterIds when
                    // published.
                    ArrayList<String> idMatches=new ArrayList<>();
                    if (sequence != null) {
                        synchronized (modelNames) {
                        for (int i = 0; i < modelNames.size(); i++) {
                            String attributeName=modelNames.get(i);
                            if (attributeName.toLowerCase().contains(
                                    sequence.toString().toLowerCase())) {
                                tempCustomers.add(attributeName);
                                // The index i pairs each name with its id in the enclosing
                                // activity's modelIds.
                                idMatches.add(outerActivity().modelIds.get(i));
                            }
                        }
                        }

                        FilterResults filterResults = new FilterResults();
                        filterResults.values = new Object[]{tempCustomers, idMatches};
                        filterResults.count = tempCustomers.size();
                        return filterResults;
                    } else {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence sequence,
                                              FilterResults filterResults) {
                    Object[] results = (Object[]) filterResults.values;
                    modelAdapterItems.clear();
                    filteredModelIds.clear();
                    if (filterResults.count > 0) {
                        modelAdapterItems.addAll((ArrayList<String>) results[0]);
                        modelFilterIds=(ArrayList<String>) results[1];
                        filteredModelIds.addAll(modelFilterIds);
                    }
                    modelAdapter.notifyDataSetChanged();
                }
            };
        }
        final MailToStartInbox outerActivity() {
            return MailToStartInbox.this;
        }
    }

    /**
     * Only the own-ads load started from the spinner row is stored here so onDestroy can cancel
     * it; the count pass from onCreate is not kept.
     */
    private AsyncTask<String, String, Integer> ownAdsTask;

    /**
     * Dispatches clicks by view id. The three spinner-row views share one behaviour and so do the
     * three search-dialog views, so tapping a label, its value or its row acts the same.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {

            case R.id.back:
                finish();
                break;
            case R.id.rlexchoisedialog:
            case R.id.tvdialog:
            case R.id.tvdialogval:

                showSearchIdDialog("");
                break;

            case R.id.rlexchoisespiner:
            case R.id.tvspiner:
            case R.id.tvspinerval:
                // The own-ads spinner works only for a logged-in user. If ads are loaded and the
                // device is online the dropdown opens; if none are loaded but the count pass
                // enabled the spinner, this click starts the full page load, which opens the
                // dropdown itself when done.
                if (Utility.getLoginToken(this).length() > 0) {
                    if (exchangeItems.size() > 0) {
                        boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(this);
                        if (isInternetPresent) {
                            exchangeSpinner.performClick();
                        }
                    } else {
                        if (exchangeSpinner.isEnabled()) {
                            ownAdsTask = new GetOwnAdsData(false).execute();
                        }
                    }
                }
                break;
            case R.id.sendMail:

                boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(this);
                if (isInternetPresent) {

                    // The keyboard is hidden first; an empty body stops here, marking the body
                    // with a one-space error and skipping the other checks.
                    inputMethodManager.hideSoftInputFromWindow(bodyText.getApplicationWindowToken(), 0);
                    if (bodyText.getText().toString().trim().length() == 0) {
                        rootLayout.requestFocus();
                        bodyText.setError(" ");
                        return;
                    }
                    bodyText.setError(null);

                    boolean isValid=true;
                    // A name is required only for a user without a login token, since a logged-in
                    // user's name is filled from the local database.
                    if (Utility.getLoginToken(this).trim().length() == 0
                            && nameText.getText().toString().trim().equalsIgnoreCase("")) {
                        rootLayout.requestFocus();
                        nameText.setError(getString(R.string.car_mail_message));
                        isValid=false;
                    }

                    // Each exchange row is identified by its tag, which holds the attribute key;
                    // every failing row is marked and isValid cleared, so all errors show at once
                    // instead of stopping at the first.
                    if (exchangeSwitch.isChecked()) {
                        for (int i = 0; i < exchangeContainer.getChildCount(); i++) {

                            TextInputLayout layout = ((TextInputLayout) ((LinearLayout) exchangeContainer
                                    .getChildAt(i))
                                    .findViewById(R.id.txtInptLyout));
                            final AutoCompleteTextView valueText=  layout
                                    .findViewById(R.id.edtExcnmval);
                            // Make, model and kilometers must be non-empty; price is optional.
                            if(valueText.getTag().toString().equalsIgnoreCase("make")||valueText.getTag().toString().equalsIgnoreCase("model") || valueText.getTag().toString().equalsIgnoreCase("kilometers")) {
                                if(valueText
                                        .getText().toString().trim()
                                        .length() == 0) {
                                    layout.setError(" ");
                                    isValid=false;
                                }
                            }

                            if (valueText.getTag().toString().equalsIgnoreCase("year")) {

                                if (valueText
                                        .getText().toString().trim()
                                        .length() == 0) {
                                    layout.setError(" ");
                                    isValid=false;
                                } else {
                                    if (valueText
                                            .getText().toString().trim()
                                            .length() > 0) {
                                        // A year of "-" is accepted without a range check.
                                        if (!valueText
                                                .getText().toString().trim()
                                                .equalsIgnoreCase("-")) {
                                            int year = Integer
                                                    .parseInt(valueText
                                                            .getText().toString());
                                            Calendar rightNow = Calendar
                                                    .getInstance();
                                            int currentYear = rightNow
                                                    .get(Calendar.YEAR);
                                            // The year must lie from 1900 to one past the current
                                            // calendar year: with a current year of Y, Y+1 passes
                                            // and Y+2 fails.
                                            if ((year > currentYear + 1)
                                                    || (year < 1900)) {
                                                layout.setError(" ");
                                                isValid=false;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                    if(isValid){
                        // The request runs off the UI thread; SendmailServer shows the overlay and
                        // reports the outcome.
                        new SendmailServer().execute();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds and posts the conversation request and returns the response body; it runs inside
     * SendmailServer.doInBackground. Errors are logged, never thrown, and a readable message is
     * left in sendError for the 401-without-refresh and 422 cases. The caller decides success by
     * the presence of an "id" key in the returned object.
     */
    private JSONObject sendMailRequest() {
        titleText.getText().toString();
        String subject = nameText.getText().toString();
        String mailBody = bodyText.getText().toString();
        Log.e("Mysend body text", "" + mailBody);

        JSONObject obj = new JSONObject();

        String url = Url.inboxConversationsUrl;
        RestClient client = new RestClient(url);
        JSONObject param=new JSONObject();
        try {
            // The ad is addressed by a REST path built from Url.vertical and adId; alias carries
            // the name field and message the body text.
            param.put("uri", "/rest/"+Url.vertical+"/ad/"+adId);

            param.put("alias", subject);
            param.put("message", mailBody);
            param.put("subjectType", Url.vertical);

        }catch (JSONException e){
            e.printStackTrace();
        }

        // exchange details are appended to the message
        if(exchangeSwitch.isChecked()){
            // exchangeObj gathers exchange values by attribute key; it is used only to compose
            // text appended to the message, not sent as a field of its own.
            JSONObject exchangeObj=new JSONObject();

            if(exchangeAdId.trim().length()>0){

                try{
                    exchangeObj.put("adIdRegNo", exchangeAdId);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            if(exchangeContainer.getChildCount()>0){

                for(int i=0; i<exchangeContainer.getChildCount(); i++){

                    TextInputLayout layout = ((TextInputLayout) ((LinearLayout) exchangeContainer
                            .getChildAt(i))
                            .findViewById(R.id.txtInptLyout));

                    AutoCompleteTextView valuText= layout.findViewById(R.id.edtExcnmval);
                    try{
                        // Kilometers, year and price are stored as integers; a value that does not
                        // parse throws into the catch and that field is left out. Other keys are
                        // stored as text, and empty fields are skipped.
                        if ("kilometers".equalsIgnoreCase(valuText.getTag() + "") || "year".equalsIgnoreCase(valuText.getTag() + "") || "price".equalsIgnoreCase(valuText.getTag() + "")) {
                            if (valuText.getText().toString().length() > 0) {
                                exchangeObj.put(valuText.getTag() + "", Integer.parseInt(valuText.getText().toString()));
                            }
                        }
                        else{
                            if (valuText.getText().toString().length() > 0) {
                                exchangeObj.put(valuText.getTag().toString(), valuText.getText().toString());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                // The summary block is appended only when there are field rows. With exchangeAdId
                // "123" and kilometers 85000 it gains the lines "ID: 123" and "Mileage: 85000  km"
                // under the heading, each line added only for keys present in exchangeObj.
                try{
                    String exchangeData="Vaihtokohteen tiedot :";
                    if(exchangeObj.has("adIdRegNo"))
                        exchangeData +="\nID: "+exchangeObj.getString("adIdRegNo");
                    // adUrl is the exchange ad's address set by the spinner selection or the id
                    // search, not the address of the ad being contacted.
                    if(adUrl!=null&&adUrl.length()>0)
                        exchangeData += "\nUrl: "+adUrl;
                    if(exchangeObj.has("make")){
                        exchangeData+="\nMake: "+exchangeObj.getString("make");
                        String exchangeTitle=exchangeObj.getString("make")+" ";

                    }
                    if(exchangeObj.has("model")){
                        exchangeData+="\nModel: "+exchangeObj.getString("model");
                        String exchangeTitle=exchangeObj.getString("model");
                    }
                    if(exchangeObj.has("kilometers"))
                        exchangeData+="\nMileage: "+exchangeObj.getString("kilometers")+"  km";
                    if(exchangeObj.has("year"))
                        exchangeData+="\nYear: "+exchangeObj.getString("year");
                    if(exchangeObj.has("price"))
                        exchangeData+="\nPrice: "+exchangeObj.getString("price")+" €";
                    // The block is separated from the user's text by a blank line and replaces the
                    // message parameter put earlier.
                    mailBody=mailBody+"\n\n"+exchangeData;
                    param.put("message", mailBody);
                    Log.e("requestParams:", ""+param);


                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        try {
            obj = client.postJson(url, param);

            // On 401 the token is refreshed and the same parameters are posted once more with a
            // new client; if the refresh fails or throws, the 401 body becomes sendError.
            if (client.getResponseCode() == 401) {

                boolean res;


                try{
                    res= Utility.refreshAccessToken();
                }catch (Exception e){
                    e.printStackTrace();
                    res=false;
                }

                if (res) {

                    RestClient client2 = new RestClient(url);

                    obj = client2.postJson(url, param);

                } else {
                    sendError= obj+"";
                }

            }else if(client.getResponseCode()==422){
                try {

                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {

                        String key = iter.next();
                        if(obj.get(key) instanceof JSONObject){

                            JSONObject errorObject= (JSONObject) obj.get(key);
                            Iterator<String> saveJson= errorObject.keys();

                            while(saveJson.hasNext()){
                                String fieldKey=saveJson.next();
                                sendError = errorObject.get(fieldKey)+"";
                            }
                        }else{
                            sendError = obj.get(key)+"";
                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // obj starts as an empty object and is replaced by each post, so on failure the caller
        // receives the error body, which lacks "id".
        return obj;
    }

    /**
     * Address of the chosen exchange ad, set by a spinner selection or a successful id search and
     * added to the message text.
     */
    private String adUrl;

    /**
     * Runs sendMailRequest on a worker thread with the loading overlay visible, then reports the
     * outcome on the UI thread. sendError is reset before each run so a message from an earlier
     * send does not carry into this one.
     */
    public class SendmailServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {

            try {
                sendError = "";
                sendResult = sendMailRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingLayout.setVisibility(View.GONE);
            String msg;
            // A result with an "id" key is a created conversation: the confirmation dialog closes
            // the screen, Utility.inboxChanged is set, and a lead analytics event is logged from
            // the intent's item extras with carMake and carModel. Any other object shows sendError
            // as a toast, which may be empty text; a null result shows an alert with sendError or
            // a generic failure string.
            if (sendResult != null) {

                try {
                    if (sendResult.has("id")) {

                        msg = getString(R.string.msg_successinboxcreate);


                        showResultDialog(msg);
                        Utility.inboxChanged = true;

                        String item_ids=getIntent().getStringExtra("item_id");
                        String item_name=getIntent().getStringExtra("item_name");
                        String item_category=getIntent().getStringExtra("item_category");
                        String car_model_year=    getIntent().getStringExtra("year_model");
                        String car_price=    getIntent().getStringExtra("price");
                        String seller_type=    getIntent().getStringExtra("seller");
                        android.os.Bundle mBundle = MyApplication.buildItemBundle(item_name, item_category, carMake,
                                carModel, car_model_year, seller_type, car_price, item_ids);

                        mBundle.putString("lead_type", "contact_form");

                        MyApplication.logFirebaseEvent("generate_lead", mBundle);
                        MyApplication.trackEvent("Liidi",
                                "SähköpostiApp", "");
                    }else{
                        Toast.makeText(getApplicationContext(), sendError, Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                msg = sendError != null && sendError.length() > 0 ? sendError : getString(R.string.unabletosentmail);
                Utility.showAlert(MailToStartInbox.this, msg);
            }
        }
    }

    /**
     * Shows the outcome in a single-button dialog. Any dismissal, by OK or otherwise, sets
     * RESULT_OK and finishes the activity, so the caller learns the message was sent. The dialog
     * is not shown when the activity is already finishing.
     */
    private void showResultDialog(String msg) {
        final Dialog dialog;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        builder
                .message(msg)
                .title(getString(R.string.galmetra) + "\t\t\t\t")
                .positiveAction(getString(R.string.ok));
        dialog = builder.build(this);
        dialog.positiveActionClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        if (!this.isFinishing())
            dialog.show();

    }

    /**
     * Wires the back and send buttons to onClick; onCreate runs it before initScreen.
     */
    private void bindViews() {
        backButton = (ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        sendButton = (ImageButton) findViewById(R.id.sendMail);
        sendButton.setOnClickListener(this);

    }

    /**
     * Reads the ad's details from the intent extras, fills the sender name and message body, and
     * shapes the exchange section by adType. It needs extras with an "adtype" value, because
     * adType is compared without a null check here and in onCreate. It also installs the listeners
     * of the exchange switch and spinner and, for "forsale", starts the make list load.
     */
    private void initScreen() {
        rootLayout = (LinearLayout) findViewById(R.id.linear);
        rootLayout.requestFocus();
        scrollView=findViewById(R.id.exscrollbar);
        loadingLayout = (RelativeLayout)findViewById(R.id.myrelative_layout);
        loadingLayout.setVisibility(View.GONE);
        adType = (String) getIntent().getExtras().get("adtype");

        adId = (String) getIntent().getExtras().get("car_id");

        adTypeDisplay = (String) getIntent().getExtras().get("adtypedisplay");
        carMake = (String) getIntent().getExtras().get("car_make");
        carModel = (String) getIntent().getExtras().get("car_model");
        carEngine = (String) getIntent().getExtras().get("car_engine");
        carUrl = (String) getIntent().getExtras().get("car_url");
        carMail = (String) getIntent().getExtras().get("car_mail");
        carTitle = (String) getIntent().getExtras().get("car_title");
        carRegNo = (String) getIntent().getExtras().get("car_regno");

        titleText = (TextView) findViewById(R.id.mail_title);
        titleText.setText(getString(R.string.mail_title));
        titleText.setTypeface(Utility.fontTypeface, Typeface.BOLD);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        LinearLayout copyLayout = (LinearLayout) findViewById(R.id.llsendcopy);
        copyLayout.setVisibility(View.GONE);



        nameText = (EditText) findViewById(R.id.tvmyfullname);
        nameText.setVisibility(View.VISIBLE);

        firstInput = (EditText) findViewById(R.id.first);
        firstInput.setVisibility(View.GONE);

        secondInput = (EditText) findViewById(R.id.second);
        secondInput.setVisibility(View.GONE);

        thirdInput = (EditText) findViewById(R.id.third);
        thirdInput.setVisibility(View.GONE);


        // For a logged-in user the name comes from the local user record; the whole lookup sits in
        // a try, so a failed lookup leaves the field editable and empty.
        if (Utility.getLoginToken(MailToStartInbox.this).length() > 0) {

            try {

                Database db = new Database(MailToStartInbox.this);
                db.open();
                FullUser fuser = db.getUser(Utility.getUserId(MailToStartInbox.this));
                nameText.setText(fuser.firstname+" "+fuser.lastname);

                // the logged-in user's name is not editable
                if(nameText.getText().toString().trim().length()>0){
                    nameText.setKeyListener(null);
                    nameText.setFocusable(false);
                    nameText.setFocusableInTouchMode(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        bodyText = (EditText) findViewById(R.id.mail_body);
        bodyText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // A non-blank in-memory draft wins over the template; the template places carUrl between
        // fixed string resources.
        if (Utility.mailDraft!=null&&Utility.mailDraft.trim().length()>0)
            bodyText.setText(Utility.mailDraft);
        else
            bodyText.setText(getString(R.string.car_mailbody_part1) + "\n"
                    + getString(R.string.car_mailbody_part2) + "\n" + carUrl + "\n\n"
                    + getString(R.string.car_mailbody_part4));

        bodyText.setTypeface(Utility.fontTypeface);
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        bodyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                bodyText.setError(null);

            }
        });

        bodyText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // keeps the typed message for the next time the screen opens
                Utility.mailDraft=s.toString();
                // The draft is also committed to this activity's preferences and read straight
                // back into Utility.mailDraft; the screen restores only from Utility.mailDraft.
                Editor editor = getPreferences(MODE_PRIVATE ).edit();
                editor.putString("mailDraft", bodyText.getText().toString()).commit();
                Log.e("Check my text",""+Utility.mailDraft);
                Utility.mailDraft= getPreferences(MODE_PRIVATE ).getString("mailDraft", null);
            }
        });

        inputMethodManager = (InputMethodManager) MailToStartInbox.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        switchLayout=findViewById(R.id.llSwitch);
        exchangeSpinner = findViewById(R.id.exlstspinner);
        exchangeContainer=findViewById(R.id.llParentitemLayout);
        exchangeSwitch=findViewById(R.id.swtExcopt);
        exchangeLabel=findViewById(R.id.tvexclbl);
        exchangeLabel.setText(getResources().getString(R.string.lbl_exchinterest));
        // For "forsale" the manual fields are make, model, year and price, in that order;
        // kilometers appears only in rows built from an ad's attributes.
        if(adType.equalsIgnoreCase("forsale")){
            exchangeLabels.add("Merkki");
            exchangeLabels.add("Malli");
            exchangeLabels.add("Vuosimalli");
            exchangeLabels.add("Vaihdokin arvo");

            exchangeKeys.add("make");
            exchangeKeys.add("model");
            exchangeKeys.add("year");
            exchangeKeys.add("price");
        }
        // For "forrent" the switch is locked off and the whole exchange layout hidden. Every other
        // type except "purchase", "forsale" included, starts with the field area hidden and the
        // switch off, and the switch listener shows it when checked. "purchase" locks the switch,
        // shows switchLayout with a fixed header text and hides the views with ids switchLayout
        // and fullcarExchangelayout.
        if(adType.equalsIgnoreCase("forrent")){
            exchangeSwitch.setEnabled(false);
            exchangeSwitch.setChecked(false);
            exchangeSwitch.setOnCheckedChangeListener(null);
            exchangeSwitch.setClickable(false);
            exchangeSwitch.setFocusable(false);
            findViewById(R.id.fullcarExchangelayout).setVisibility(View.GONE);
        }
        else if(!adType.equalsIgnoreCase("purchase")){
            switchLayout.setVisibility(View.GONE);
            exchangeSwitch.setCheckedImmediately(false);
        }
        else {
            exchangeSwitch.setEnabled(false);
            exchangeSwitch.setOnCheckedChangeListener(null);
            exchangeSwitch.setClickable(false);
            exchangeSwitch.setFocusable(false);
            switchLayout.setVisibility(View.VISIBLE);
            TextView textView=findViewById(R.id.tvtitleheader);
            textView.setText("Tarjoamasi moton tiedot");
            findViewById(R.id.switchLayout).setVisibility(View.GONE);
            findViewById(R.id.fullcarExchangelayout).setVisibility(View.GONE);
        }
        spinnerLayout=findViewById(R.id.rlexchoisespiner);
        dialogLayout=findViewById(R.id.rlexchoisedialog);
        spinnerLayout.setOnClickListener(this);
        dialogLayout.setOnClickListener(this);

        spinnerLabel = findViewById(R.id.tvspiner);
        dialogLabel = findViewById(R.id.tvdialog);
        spinnerLabel.setOnClickListener(this);
        dialogLabel.setOnClickListener(this);

        spinnerValue = findViewById(R.id.tvspinerval);
        dialogValue = findViewById(R.id.tvdialogval);
        spinnerValue.setOnClickListener(this);

        dialogValue.setOnClickListener(this);
        // Checking the switch shows the exchange fields, shows the spinner row only to logged-in
        // users, and scrolls to the bottom after a 300 ms delay, giving the newly shown views time
        // to be laid out.
        exchangeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( Switch switchView, boolean isChecked) {
                if(isChecked){

                    switchLayout.setVisibility(View.VISIBLE);



                    if (Utility.getLoginToken(MailToStartInbox.this).length() > 0) {
                        spinnerLayout.setVisibility(View.VISIBLE);
                    }else{
                        spinnerLayout.setVisibility(View.GONE);
                    }
                    new Handler().postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 300);
                    // makesLoaded is set before the task starts, so toggling again while it runs
                    // starts no second load; without a connection it stays false and only a toast
                    // is shown.
                    if (!makesLoaded) {
                        boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                        if (isInternetPresent) {
                            makesLoaded=true;
                            new GetMakeData().execute();
                        }else {
                            Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{

                    switchLayout.setVisibility(View.GONE);
                }
            }
        });

        // At this point exchangeItems is still the empty list of a new activity, so the spinner
        // starts disabled and, for a logged-in user, dimmed to 30% opacity until GetOwnAdsData
        // enables it.
        if (exchangeItems.size() > 0) {
            exchangeSpinner.setEnabled(true);
        }
        else {
            exchangeSpinner.setEnabled(false);
            if (Utility.getLoginToken(MailToStartInbox.this).length() > 0) {
                spinnerLayout.setAlpha(.3f);
            }
            // The make list is requested up front for "forsale" so autocompletion can work as soon
            // as the manual fields are used.
            if(adType.equalsIgnoreCase("forsale")){
                boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                if (isInternetPresent) {
                    new GetMakeData().execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Turns the chosen own ad into exchange rows. Spinner also calls this for its initial
        // selection, and since a site's group begins with a header whose attribute array is empty,
        // such a call leaves the form unchanged.
        exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                JSONArray attributesArray=exchangeItems.get(position).getAttributes();
                findViewById(R.id.rlspinertvlayout)
                        .setBackgroundColor(getResources().getColor(
                                R.color.white));
                // Site headers (no attributes) are not copied into the labels.
                if(attributesArray.length()>0){
                    spinnerLabel.setText(exchangeItems.get(position).getTitle());
                    dialogValue.setText(exchangeItems.get(position).getId());
                }
                if (attributesArray.length() > 0) {
                    exchangeContainer.removeAllViews();
                    // The exchange id and ad address set here are later read by sendMailRequest.
                    exchangeAdId=exchangeItems.get(position).getId();

                    adUrl=exchangeItems.get(position).getAdUrl();

                    exchangeSite=exchangeItems.get(position).getSite();

                    // The site code is replaced by a display label: "NA" and "NV" get their own
                    // labels and every other code, "NM" included, gets the third.
                    exchangeSite=("NA".equalsIgnoreCase(exchangeSite))?"Nettiauto":("NV".equalsIgnoreCase(exchangeSite))?"Galmetra":"Nettimoto";

                    for(int j=0; j<attributesArray.length(); j++){

                        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_exchangenameitemval, null);
                        TextView measurementLabel=layout.findViewById(R.id.tvExcunit);
                        TextView attributeLabel = layout.findViewById(R.id.tvExcnmlabel);
                        AutoCompleteTextView attributeValue = layout
                                .findViewById(R.id.edtExcnmval);
                        final TextInputLayout inputLayout = layout.findViewById(R.id.txtInptLyout);

                        try {
                            String key=attributesArray.getJSONObject(j).getString("name");
                            String displayName=attributesArray.getJSONObject(j).getString("text");

                            String value=attributesArray.getJSONObject(j).getString("value");

                            // A value of "0", which the builders store for a missing year, price
                            // or mileage, is shown as an empty field so it counts as not filled
                            // in.
                            value=("0".equalsIgnoreCase(value))?"":value;

                            attributeValue.setText(value);
                            attributeValue.setTag(key);
                            // Every key except price gets the required suffix on its hint,
                            // matching the checks in onClick.
                            if(!key.equalsIgnoreCase("price"))
                                inputLayout.setHint(displayName+" (pakollinen)");
                            else
                                inputLayout.setHint(displayName);
                            if(key.equalsIgnoreCase("make")){
                                // The make label starts with "*", coloured by a span over the
                                // first character only.
                                attributeLabel.setText("*"+displayName, TextView.BufferType.SPANNABLE);
                                Spannable wordToSpan = (Spannable) attributeLabel.getText();
                                wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }else{
                                attributeLabel.setText(displayName);
                            }
                            attributeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    inputLayout.setError(null);

                                }
                            });
                            if(key.equalsIgnoreCase("price")){
                                measurementLabel.setVisibility(View.VISIBLE);
                                attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                                attributeValue.setFilters(new InputFilter[]{new
                                        InputFilter.LengthFilter(7)});
                                attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));

                            }

                            // Kilometers become numeric with a 7-digit limit only when empty; a
                            // filled value is made read-only below.
                            if(key.equalsIgnoreCase("kilometers")){
                                measurementLabel.setVisibility(View.VISIBLE);
                                measurementLabel.setText("km");
                                if (value.isEmpty()) {
                                    attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    attributeValue.setFilters(new InputFilter[]{new
                                            InputFilter.LengthFilter(7)});
                                    attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));

                                }
                            }
                            // Year is limited to 4 digits; INVISIBLE hides the unit label but
                            // keeps its space in the row.
                            if(key.equalsIgnoreCase("year")){
                                measurementLabel.setVisibility(View.INVISIBLE);
                                attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                                attributeValue.setFilters(new InputFilter[]{new
                                        InputFilter.LengthFilter(4)});
                            }
                            // values that came with the ad are read-only
                            if(value.trim().length()>0){
                                attributeValue.setClickable(false);
                                attributeValue.setKeyListener(null);
                                attributeValue.setFocusable(false);
                                attributeValue.setFocusableInTouchMode(false);
                            }

                            // Only the last row gets the Done IME action.
                            if(j==attributesArray.length()-1){
                                attributeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            }
                            exchangeContainer.addView(layout);
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Tapping the label toggles the switch only when it is enabled, so the locked states set
        // for "forrent" and "purchase" hold.
        exchangeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(exchangeSwitch.isEnabled()){
                    exchangeSwitch.toggle();
                }
            }
        });
    }
    /**
     * Shows a dialog for an exchange ad id or registration number, pre-filled with the current
     * dialogValue and with the cursor at its end. OK closes the dialog and branches on the trimmed
     * entry: the contacted ad's own id or registration number is refused, other entries are
     * searched by GetSpecificAdData, and an empty entry turns the current rows back into editable
     * manual fields.
     */
    private void showSearchIdDialog(String id) {

        final Dialog dialog = new Dialog(this,R.style.SimpleDialogLight);
        dialog.setContentView(R.layout.layout_dialog_searchid);
        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText editId = dialog.findViewById(R.id.edtSearchId);
        editId.setInputType(InputType.TYPE_CLASS_TEXT);
        TextView tvTitle =dialog.findViewById(R.id.title_name);
        tvTitle.setText(getResources().getString(R.string.regno_id));
        TextView tvMessage =dialog.findViewById(R.id.tvMsg_name);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(getResources().getString(R.string.search_reg_id_msg));
        editId.setHint(getResources().getString(R.string.emptyExchsrchIdMsg));
        editId.setText(""+dialogValue.getText());
        editId.setSelection((""+dialogValue.getText()).length());

        dialog.findViewById(R.id.iv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                String searchId = editId.getText().toString().trim();
                if (searchId.length() > 0) {
                    boolean sendRequest=true;
                    // The comparison ignores case, so the ad's registration number typed in lower
                    // case is refused too.
                    if (searchId.equalsIgnoreCase(adId)||searchId.equalsIgnoreCase(carRegNo)) {
                        // the ad itself cannot be offered in exchange
                        Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.sameexchangeid), Toast.LENGTH_SHORT).show();
                        sendRequest=false;
                    }

                    // A refused id clears the exchange id and site and rebuilds the blank manual
                    // fields.
                    if(!sendRequest){
                        exchangeAdId="";
                        exchangeSite="";
                        buildExchangeFields();
                        return;
                    }
                    boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                    if (isInternetPresent) {
                        new GetSpecificAdData(searchId).execute();
                    } else {
                        Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // An empty entry clears the id and sets the site label used for searchUrl
                    // results, then makes every existing row editable again, keeping values
                    // already in them, and attaches make and model autocompletion as
                    // buildExchangeFields does.
                    Utility.showAlert(MailToStartInbox.this, getResources().getString(R.string.emptyExchsrchIdMsg));
                    dialogValue.setText("");
                    exchangeAdId="";
                    exchangeSite="Galmetra";
                    for (int j = 0; j < exchangeContainer
                            .getChildCount(); j++) {
                        final TextInputLayout layout = ((TextInputLayout) ((LinearLayout) exchangeContainer
                                .getChildAt(j))
                                .findViewById(R.id.txtInptLyout));

                        final AutoCompleteTextView attribute = layout
                                .findViewById(R.id.edtExcnmval);


                        attribute.setClickable(true);
                        attribute.setFocusable(true);
                        attribute.setFocusableInTouchMode(true);
                        // TextKeyListener restores typing on rows whose key listener was set to
                        // null when they were filled from an ad.
                        attribute.setKeyListener(TextKeyListener.getInstance());

                        if(attribute.getTag().toString().equalsIgnoreCase("make")){
                            attribute.setAdapter(makeAdapter);
                            attribute.setThreshold(1);

                            attribute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // makeIdMatches is in dropdown order, so the clicked position
                                    // gives the single id of the chosen make, replacing the joined
                                    // ids from the filter pass.
                                    selectedMakeId=makeIdMatches.get(position);
                                }
                            });

                        }
                        if(attribute.getTag().toString().equalsIgnoreCase("model")){
                            attribute.setAdapter(modelAdapter);
                            attribute.setThreshold(1);
                            attribute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        layout.setError(null);
                                        // reload models only when the selected make changed
                                        if(!lastModelMakeId.equalsIgnoreCase(selectedMakeId)){
                                            // The model row is taken as child 1 of
                                            // exchangeContainer and cleared before its list
                                            // reloads, so a model of the previous make does not
                                            // stay in it.
                                            boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                                            if (isInternetPresent) {

                                                ((AutoCompleteTextView) ((LinearLayout) exchangeContainer.getChildAt(1)).findViewById(R.id.edtExcnmval)).setText("");

                                                new GetModelData().execute();
                                            } else {
                                                Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        dialog.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        editId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Search, Done or an Enter key press act as a tap on OK.
                if (actionId == EditorInfo.IME_ACTION_GO||actionId == EditorInfo.IME_ACTION_SEARCH||actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    dialog.findViewById(R.id.iv_ok).performClick();
                    return true;
                }
                return false;
            }
        });

        // The keyboard is shown with the dialog, and the window resizes around it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

    }

    /**
     * Replaces all exchange rows with empty manual fields, one per entry of exchangeLabels and
     * exchangeKeys, each tagged with its key. It attaches makeAdapter and modelAdapter, so it must
     * run after onCreate creates them; with empty label lists, as for types other than "forsale",
     * it leaves the container empty.
     */
    public void buildExchangeFields() {
        exchangeContainer.removeAllViews();
        for (int i = 0; i < exchangeLabels.size(); i++) {

            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_exchangenameitemval, null);
            TextView attributeLabel = layout.findViewById(R.id.tvExcnmlabel);
            AutoCompleteTextView attributeValue = layout
                    .findViewById(R.id.edtExcnmval);
            final TextInputLayout inputLayout = layout.findViewById(R.id.txtInptLyout);

            if(!exchangeKeys.get(i).equalsIgnoreCase("price"))
                inputLayout.setHint(exchangeLabels.get(i)+" (pakollinen)");
            else
                inputLayout.setHint(exchangeLabels.get(i)+"");

            if(exchangeKeys.get(i).equalsIgnoreCase("make")){
                // Autocompletion starts after one typed character.
                attributeValue.setAdapter(makeAdapter);
                attributeValue.setThreshold(1);

                attributeValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedMakeId=makeIdMatches.get(position);
                    }
                });
            }
            if(exchangeKeys.get(i).equalsIgnoreCase("model")){
                attributeValue.setAdapter(modelAdapter);
                attributeValue.setThreshold(1);
                // Focusing the model field reloads models when selectedMakeId differs from the
                // make id of the last load. Because lastModelMakeId starts as " ", the first focus
                // always loads, even with no make chosen, and then the request carries an empty
                // makeId.
                attributeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            inputLayout.setError(null);
                            // reload models only when the selected make changed
                            if(!lastModelMakeId.equalsIgnoreCase(selectedMakeId)){
                                boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                                if (isInternetPresent) {

                                    ((AutoCompleteTextView) ((LinearLayout) exchangeContainer.getChildAt(1)).findViewById(R.id.edtExcnmval)).setText("");

                                    new GetModelData().execute();
                                } else {
                                    Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
            attributeValue.setTag(exchangeKeys.get(i));
            try {
                if(exchangeKeys.get(i).equalsIgnoreCase("make")){
                    attributeLabel.setText("*"+exchangeLabels.get(i), TextView.BufferType.SPANNABLE);
                    Spannable wordToSpan = (Spannable) attributeLabel.getText();
                    wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }else{
                    attributeLabel.setText(""+exchangeLabels.get(i));
                }
                if(exchangeKeys.get(i).equalsIgnoreCase("price")){
                    layout.findViewById(R.id.tvExcunit).setVisibility(View.VISIBLE);
                    attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    attributeValue.setFilters(new InputFilter[]{new
                            InputFilter.LengthFilter(7)});
                    attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));
                }
                if(exchangeKeys.get(i).equalsIgnoreCase("kilometers")){
                    layout.findViewById(R.id.tvExcunit).setVisibility(View.VISIBLE);
                    ((TextView) layout.findViewById(R.id.tvExcunit)).setText("km");
                    attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    attributeValue.setFilters(new InputFilter[]{new
                            InputFilter.LengthFilter(7)});
                    attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));
                }
                if(exchangeKeys.get(i).equalsIgnoreCase("year")){
                    layout.findViewById(R.id.tvExcunit).setVisibility(View.INVISIBLE);
                    attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    attributeValue.setFilters(new InputFilter[]{new
                            InputFilter.LengthFilter(4)});
                }
                // The model row is skipped because a second setOnFocusChangeListener would replace
                // its reload listener, which clears the error itself.
                if(!exchangeKeys.get(i).equalsIgnoreCase("model")){
                    attributeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            inputLayout.setError(null);
                        }
                    });
                }
                if(i==exchangeLabels.size()-1){
                    attributeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                exchangeContainer.addView(layout);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the logged-in user's for-sale ads from three sites in two passes. With countOnly it
     * asks each site only for its total and stores page counts; without it, it downloads that many
     * pages per site and builds the spinner rows. onCreate runs the count pass and a spinner row
     * click runs the load pass, which reuses the counts stored by the first.
     */
    public class GetOwnAdsData extends AsyncTask<String, String, Integer> {

        android.app.Dialog progressDialog;
        boolean countOnly;
        ArrayList<BeanExchangecarMailview> items=new ArrayList<>();

        public GetOwnAdsData(boolean countOnly) {
            this.countOnly=countOnly;
        }
        // countOnly: returns the page count of the site's own ads; otherwise loads that many pages
        private int fetchPages(String site, boolean countOnly){
            String url;
            int pages;
            JSONArray ads;
            String siteName;
            // Each site code selects its count endpoint, its stored page count and its header
            // label; an unknown code gives zero pages.
            if("NA".equalsIgnoreCase(site)){
                url = Url.carSearchCountUrl + "?uuid="
                        + Utility.getUuid(MailToStartInbox.this)+"&adType=forsale";
                pages=nettiautoPages;
                siteName="Nettiauto";
            }else if("NM".equalsIgnoreCase(site)){
                url = Url.bikeSearchCountUrl + "?uuid="
                        + Utility.getUuid(MailToStartInbox.this)+"&adType=forsale";
                pages=nettimotoPages;
                siteName="Nettimoto";
            }else if("NV".equalsIgnoreCase(site)){
                url = Url.searchCountUrl + "?uuid="
                        + Utility.getUuid(MailToStartInbox.this)+"&adType=forsale";
                pages=nettiveneePages;
                siteName="Galmetra";
            }else{
                pages=0;
                url="";
                siteName="";
            }

            if(countOnly){
                try {
                    Log.d("Url " , url);
                    RestClient client = new RestClient(url);

                    // fetchPreparedGet(0) performs the count request, and the body is read
                    // afterwards through getResponseBody.
                    client.fetchPreparedGet(0);

                    int totalPages=0;
                    if (client.getResponseCode() == 200) {
                        JSONObject object = new JSONObject(client.getResponseBody());
                        int totalAds=object.getInt("total");
                        // Pages are the total divided by pageSize, rounded up: 120 ads with
                        // pageSize 50 give ceil(2.4) = 3. A total of zero gives zero pages, and a
                        // non-200 answer keeps the stored count.
                        if(totalAds>0)
                            totalPages = (int) Math.ceil((double)totalAds/pageSize);
                    } else {
                        totalPages=pages;
                    }
                    // An exception before this line leaves pages at the stored count.
                    pages=totalPages;
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else{
                Log.d("Received Page for "+site, ""+pages);
                // Pages are numbered from 1; a failure on one page is logged and the loop moves
                // on, but a getString failure on one ad abandons the rest of that page.
                for (int i = 1; i <= pages; i++) {

                    try {

                        JSONObject params = new JSONObject();
                        params.put("rows", pageSize);
                        params.put("page", ""+i);
                        params.put("uuid", Utility.getUuid(MailToStartInbox.this));
                        params.put("adType", "forsale");

                        ads = fetchExchangeJson(params, site);

                        if(ads!=null&&ads.length()>0){
                            // header row for the site
                            if(i==1){
                                // The header row has id "0", site "0" and an empty attribute
                                // array; the adapter and the selection listener recognise headers
                                // by that empty array.
                                BeanExchangecarMailview beanObj=new BeanExchangecarMailview();
                                beanObj.setId("0");
                                beanObj.setAttributes(new JSONArray());
                                beanObj.setTitle(siteName);
                                beanObj.setSite("0");
                                items.add(beanObj);

                            }
                            Log.e("GotArray", ""+ads.length());
                            for(int j=0; j<ads.length(); j++){
                                JSONObject adObj=ads.getJSONObject(j);
                                BeanExchangecarMailview beanObj=new BeanExchangecarMailview();
                                beanObj.setId(adObj.getString("id"));
                                beanObj.setAdUrl(adObj.getString("adUrl"));
                                JSONArray attributesArray=new JSONArray();
                                JSONObject attributeObj = new JSONObject();
                                String modelName="";
                                String title="";
                                // Make is added only when it is a JSON object, while model is
                                // always added, with an empty value if missing; year and price
                                // always appear and default to 0, kilometers only when present.
                                // For make A, model B and year 2015 the title is "A B (2015)".
                                if(adObj.has("make")&&JSONObject.NULL!=adObj.get("make")&&adObj.get("make") instanceof JSONObject){
                                    String makeName=adObj.getJSONObject("make").getString("name");

                                    attributeObj.put("name", "make");
                                    attributeObj.put("text", "Merkki");
                                    attributeObj.put("value", ""+makeName);
                                    attributesArray.put(attributeObj);

                                    title+=makeName+" ";
                                }
                                if(adObj.has("model")&&JSONObject.NULL!=adObj.get("model")&&adObj.get("model") instanceof JSONObject){
                                    modelName=adObj.getJSONObject("model").getString("name");
                                }
                                attributeObj = new JSONObject();
                                attributeObj.put("name", "model");
                                attributeObj.put("text", "Malli");
                                attributeObj.put("value", ""+modelName);

                                title+=modelName+" ";
                                attributesArray.put(attributeObj);

                                if (adObj.has("kilometers")) {
                                    int mileage = adObj.optInt("kilometers", 0);

                                    attributeObj = new JSONObject();
                                    attributeObj.put("name", "kilometers");
                                    attributeObj.put("text", "Mittarilukema");
                                    attributeObj.put("value", mileage);
                                    attributesArray.put(attributeObj);
                                }
                                int year=adObj.optInt("year",0);

                                attributeObj = new JSONObject();
                                attributeObj.put("name", "year");
                                attributeObj.put("text", "Vuosimalli");
                                attributeObj.put("value", year);
                                if(year>0)
                                    title+="("+year+")";
                                attributesArray.put(attributeObj);
                                int price=adObj.optInt("price",0);
                                attributeObj = new JSONObject();
                                attributeObj.put("name", "price");
                                attributeObj.put("text", "Vaihdokin arvo");
                                attributeObj.put("value", price);
                                attributesArray.put(attributeObj);

                                beanObj.setAttributes(attributesArray);
                                beanObj.setTitle(title);
                                beanObj.setSite(site);
                                items.add(beanObj);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return pages;
        }
        @Override
        protected Integer doInBackground(String... uri) {

            // A fresh list is filled on every run, so both passes start from no items. It is
            // handed to exchangeItems on the UI thread, which the adapter reads at call time.
            items =new ArrayList<>();
            // Sites run in a fixed order, and each result is written back into its page-count
            // field: new counts after the count pass, the same counts again after the load pass.
            nettiautoPages=fetchPages("NA", countOnly);
            nettimotoPages=fetchPages("NM", countOnly);
            nettiveneePages=fetchPages("NV", countOnly);

            // The sum is the page total across the three sites; onPostExecute uses it to enable
            // the spinner even when no items were built.
            return nettiautoPages+nettimotoPages+nettiveneePages;
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            progressDialog.dismiss();
            exchangeItems=items;
            spinnerLabel
                    .setText(getResources().getString(R.string.valitsekohde));
            // After a count pass items is empty but a positive page total still enables the
            // spinner, so the next tap on its row starts the load pass; after a load pass the
            // dropdown opens on its own unless the activity is finishing.
            if (exchangeItems.size() > 0||result>0) {
                exchangeSpinner.setAdapter(new ExchangeAdapter());
                spinnerLabel
                        .setTextColor(getResources().getColor(R.color.black));
                spinnerLayout.setAlpha(1f);
                exchangeSpinner.setEnabled(true);
                if(exchangeItems.size()>0&&exchangeSpinner!=null&&!isFinishing())
                    exchangeSpinner.performClick();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new android.app.Dialog(MailToStartInbox.this, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

    }

    /**
     * Spinner adapter over exchangeItems that draws site headers in small bold grey text and ads
     * in regular black text. getView inflates a fresh row on every call and does not reuse
     * convertView.
     */
    public class ExchangeAdapter extends BaseAdapter{

        LayoutInflater inflater;
        Viewholder holder;
        public int selectedPosition = 0;
        public  ExchangeAdapter() {
            inflater = LayoutInflater.from(MailToStartInbox.this);
        }
        @Override
        public int getCount() {
            return exchangeItems.size();
        }

        @Override
        public Object getItem(int position) {
            return exchangeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = inflater.inflate(R.layout.layout_spinerexchagelist, null);
            holder = new Viewholder();
            holder.label = vi.findViewById(R.id.txtExLbl);
            holder.label.setTag(holder);
            holder.label.setText(exchangeItems.get(position).getTitle());
            // items without attributes are site headers
            if (exchangeItems.get(position).getAttributes().length() == 0) {

                holder.label.setTypeface(Typeface.DEFAULT_BOLD);
                holder.label.setTextColor(getResources().getColor(R.color.graytext));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Headers get their own click listener, so a tap on a header row is handled here
                // and only logged.
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("Header","Clicked");
                    }
                });



            } else {

                holder.label.setTypeface(Typeface.DEFAULT);
                holder.label.setTextColor(getResources().getColor(R.color.black));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }



            return vi;
        }

        class Viewholder {
            public TextView label;
        }
    }

    /**
     * Looks up one ad by the id or registration number typed in the search dialog and, when found,
     * rebuilds the exchange rows from its make, model, kilometers, year and price. The value is
     * URL-encoded as UTF-8 into identificationList on searchUrl. Its own adUrl field shadows the
     * activity's, which is why onPostExecute assigns MailToStartInbox.this.adUrl explicitly.
     */
    public class GetSpecificAdData extends AsyncTask<String, String, String> {
        android.app.Dialog progressDialog;
        String searchId;
        JSONArray exchangeFields=new JSONArray();
        String adUrl, adTitle="", errorMessage="";

        GetSpecificAdData(String searchId){
            this.searchId=searchId;

        }
        @Override
        protected String doInBackground(String... uri) {
            try{
                JSONObject adObject = new JSONObject();
                try {
                    String url = Url.searchUrl + "?identificationList="
                            + URLEncoder.encode(searchId, "UTF-8");
                    RestClient client = new RestClient(url);
                    String responseJson = client.getJsonArrayText(url);

                    if (client.getResponseCode() == 200) {
                        JSONArray array = new JSONArray(
                                ""+responseJson);
                        // An empty 200 array means no match and returns null, leaving
                        // exchangeFields empty.
                        if(array.length()<=0)
                            return null;
                        adObject=array.getJSONObject(0);
                    } else if (client.getResponseCode() == 404) {
                        // A 404 body is parsed as an object so its "error" text can be shown.
                        adObject = new JSONObject(""+responseJson);
                    }

                    // On 401 the token is refreshed and the search repeated once; the first array
                    // element becomes the ad, and the response code of the new client decides what
                    // follows.
                    if (client.getResponseCode() == 401) {

                        try {
                            Utility.refreshAccessToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        client = new RestClient(url);

                        String responseJson1 = client.getJsonArrayText(url);

                        adObject=new JSONArray(""+responseJson1).getJSONObject(0);


                    }

                    // The attributes are built the same way GetOwnAdsData builds them, and adTitle
                    // takes the same make, model and year form.
                    if (client.getResponseCode() == 200) {

                        if (adObject.has("adUrl"))
                            adUrl = adObject.getString("adUrl");

                        JSONArray attributesArray=new JSONArray();
                        JSONObject attributeObj = new JSONObject();
                        String modelName="";
                        if(adObject.has("make")&&JSONObject.NULL!=adObject.get("make")&&adObject.get("make") instanceof JSONObject){
                            String makeName=adObject.getJSONObject("make").getString("name");

                            attributeObj.put("name", "make");
                            attributeObj.put("text", "Merkki");
                            attributeObj.put("value", ""+makeName);
                            attributesArray.put(attributeObj);

                            adTitle+=makeName+" ";
                        }
                        if(adObject.has("model")&&JSONObject.NULL!=adObject.get("model")&&adObject.get("model") instanceof JSONObject){
                            modelName=adObject.getJSONObject("model").getString("name");
                        }
                        attributeObj = new JSONObject();
                        attributeObj.put("name", "model");
                        attributeObj.put("text", "Malli");
                        attributeObj.put("value", ""+modelName);
                        adTitle+=modelName+" ";
                        attributesArray.put(attributeObj);

                        if (adObject.has("kilometers")) {
                            int mileage = adObject.optInt("kilometers", 0);

                            attributeObj = new JSONObject();
                            attributeObj.put("name", "kilometers");
                            attributeObj.put("text", "Mittarilukema");
                            attributeObj.put("value", mileage);
                            attributesArray.put(attributeObj);
                        }
                        int year=adObject.optInt("year",0);

                        attributeObj = new JSONObject();
                        attributeObj.put("name", "year");
                        attributeObj.put("text", "Vuosimalli");
                        attributeObj.put("value", year);
                        if(year>0)
                            adTitle+="("+year+")";
                        attributesArray.put(attributeObj);
                        int price=adObject.optInt("price",0);
                        attributeObj = new JSONObject();
                        attributeObj.put("name", "price");
                        attributeObj.put("text", "Vaihdokin arvo");
                        attributeObj.put("value", price);
                        attributesArray.put(attributeObj);
                        exchangeFields=attributesArray;
                        return "ok";
                    }
                    // A 404 with an "error" key keeps that message for the alert.
                    if(client.getResponseCode()==404 && adObject != null && adObject.has("error")){
                        errorMessage = adObject.getString("error");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Success is judged by exchangeFields being non-empty, not by the returned string.
            if(exchangeFields.length()>0){
                exchangeContainer.removeAllViews();
                spinnerLabel.setText(adTitle);
                // The typed search value becomes exchangeAdId, sent as the ID line of the exchange
                // text, and the site label is set to the one paired with searchUrl.
                exchangeAdId=searchId;
                MailToStartInbox.this.adUrl=adUrl;
                exchangeSite="Galmetra";
                dialogValue.setText(""+exchangeAdId);
                for(int j=0; j<exchangeFields.length(); j++){

                    LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_exchangenameitemval, null);
                    com.rey.material.widget.TextView measurementLabel=layout.findViewById(R.id.tvExcunit);
                    com.rey.material.widget.TextView attributeLabel = layout.findViewById(R.id.tvExcnmlabel);
                    AutoCompleteTextView attributeValue = layout
                            .findViewById(R.id.edtExcnmval);
                    final TextInputLayout inputLayout = layout.findViewById(R.id.txtInptLyout);

                    try {
                        String key=exchangeFields.getJSONObject(j).getString("name");
                        String displayName=exchangeFields.getJSONObject(j).getString("text");

                        String value=exchangeFields.getJSONObject(j).getString("value");

                        value=("0".equalsIgnoreCase(value))?"":value;

                        attributeValue.setText(value);
                        attributeValue.setTag(key);
                        if(!key.equalsIgnoreCase("price"))
                            inputLayout.setHint(displayName+" (pakollinen)");
                        else
                            inputLayout.setHint(displayName);
                        if(key.equalsIgnoreCase("make")){
                            attributeLabel.setText("*"+displayName, TextView.BufferType.SPANNABLE);
                            Spannable wordToSpan = (Spannable) attributeLabel.getText();
                            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            // In this builder only the make row gets an error-clearing focus
                            // listener.
                            attributeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    inputLayout.setError(null);

                                }
                            });
                        }else{
                            attributeLabel.setText(displayName);
                        }
                        if(key.equalsIgnoreCase("price")){
                            measurementLabel.setVisibility(View.VISIBLE);
                            attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                            attributeValue.setFilters(new InputFilter[]{new
                                    InputFilter.LengthFilter(7)});
                            attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));

                        }

                        if(key.equalsIgnoreCase("kilometers")){
                            measurementLabel.setVisibility(View.VISIBLE);
                            measurementLabel.setText("km");
                            if (value.isEmpty()) {
                                attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                                attributeValue.setFilters(new InputFilter[]{new
                                        InputFilter.LengthFilter(7)});
                                attributeValue.addTextChangedListener(createZeroStripWatcher(attributeValue));

                            }
                        }
                        if(key.equalsIgnoreCase("year")){
                            measurementLabel.setVisibility(View.INVISIBLE);
                            attributeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                            attributeValue.setFilters(new InputFilter[]{new
                                    InputFilter.LengthFilter(4)});
                        }
                        // values that came with the ad are read-only
                        if(value.trim().length()>0){
                            attributeValue.setClickable(false);
                            attributeValue.setKeyListener(null);
                            attributeValue.setFocusable(false);
                            attributeValue.setFocusableInTouchMode(false);
                        }

                        if(j==exchangeFields.length()-1){
                            attributeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                        exchangeContainer.addView(layout);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }else{

                // exchange ad not found

                String message;
                // The server's error text wins over the generic not-found string.
                if(errorMessage!=null&&errorMessage.length()>0)
                    message=errorMessage;
                else
                    message=getResources().getString(R.string.nosuchexchangeid);
                Utility.showAlert(MailToStartInbox.this, message);
                // a non-numeric id is kept as a registration number with manually filled fields
                if (!searchId.matches("^[0-9]*$")) {
                    // For example "ABC-123" is kept this way, while "12345" is only reported as
                    // not found and the rows stay as they were.
                    dialogValue.setText(searchId);
                    exchangeAdId=""+searchId;
                    exchangeSite="Galmetra";
                    buildExchangeFields();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new android.app.Dialog(MailToStartInbox.this, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Unlike the other progress dialogs this one cannot be cancelled, so it stays until
            // onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Loads the models of selectedMakeId with the loading overlay visible and refreshes
     * modelAdapter when any arrive. lastModelMakeId is recorded first, so refocusing the model
     * field with the same make starts no other load.
     */
    public class GetModelData extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try{
                lastModelMakeId=selectedMakeId;
                String url = Url.optionsUrl+"model?makeId=";

                // selectedMakeId may hold several ids joined by "%7C" when no dropdown item was
                // clicked and is appended as is; an empty id leaves "makeId=" with no value.
                if(selectedMakeId.length()>0){
                    url+=selectedMakeId;
                }
                RestClient client = new RestClient(url);
                String responseString = client.getJsonArrayText(url);
                JSONArray jarray=null;
                try {
                    jarray=new JSONArray(""+responseString);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                if(jarray!=null&&jarray.length()>0){
                    // The lists are cleared and refilled inside the lock the model filter holds,
                    // so filtering never sees a half-filled pair of lists. An empty or unparsable
                    // answer keeps the previous models.
                    synchronized (modelNames) {

                    modelNames.clear();
                    modelIds.clear();
                    for(int i=0; i<jarray.length(); i++){

                        JSONObject object=jarray.getJSONObject(i);
                        String id=object.optString("id");
                        // Ids containing a comma are left out together with their names, keeping
                        // both lists aligned.
                        if(!id.contains(",")){
                            String modelName=object.optString("name");
                            modelNames.add(modelName);
                            modelIds.add(id);
                        }

                    }
                    }


                }


            }catch (Exception e){
                e.printStackTrace();
            }
            // The count is read after any exception, so it reflects whatever model list is
            // current.
            return modelNames.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            loadingLayout.setVisibility(View.GONE);
            if(result>0){
                modelAdapter.notifyDataSetChanged();
            }

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the screen in a fixed order: views are bound and initScreen fills the form, then the
     * make and model lists and adapters are created, and only then are the manual exchange fields
     * built, because buildExchangeFields attaches those adapters. For a logged-in user on a
     * "forsale" ad the own-ads count pass starts when online.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.pull_in_from_left,
                R.anim.hold);
        setContentView(R.layout.cardetail_mailview);
        bindViews();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initScreen();


        makeNames=new ArrayList<>();
        makeAdapterItems=new ArrayList<>();
        filteredMakeIds=new ArrayList<>();

        makeIds=new ArrayList<>();
        // Each adapter wraps its items list, so the filters' in-place edits of makeAdapterItems
        // and modelAdapterItems change the rows shown.
        makeAdapter = new CustomMakeNameAdapter(MailToStartInbox.this, R.layout.row_autocompitem, R.id.autoCompleteItem, makeAdapterItems);

        modelNames=new ArrayList<>();
        modelAdapterItems=new ArrayList<>();
        filteredModelIds=new ArrayList<>();

        modelIds=new ArrayList<>();
        modelAdapter = new CustomModleNameAdapter(MailToStartInbox.this, R.layout.row_autocompitem, R.id.autoCompleteItem, modelAdapterItems);

        if (adType.equalsIgnoreCase("forsale")) {
            buildExchangeFields();

            if (Utility.getLoginToken(MailToStartInbox.this).length() > 0) {
                boolean isInternetPresent = InternetConnectionChangeReceiver.isNetworkAvailable(MailToStartInbox.this);
                if (isInternetPresent) {
                    new GetOwnAdsData(true).execute();
                } else {
                    Toast.makeText(MailToStartInbox.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }



        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cast below holds because ownAdsTask is only ever assigned a GetOwnAdsData.
        if(ownAdsTask!=null) {
            ownAdsTask.cancel(true);
            // a cancelled task skips onPostExecute, so its progress dialog is closed here
            if (((GetOwnAdsData) ownAdsTask).progressDialog != null)
                ((GetOwnAdsData) ownAdsTask).progressDialog.dismiss();
        }
    }


    /**
     * Make ids matching the last non-empty filter pass, in dropdown order; the click handlers of
     * both make fields index it by position.
     */
    ArrayList<String> makeIdMatches;

    /**
     * Make id of the last model load; its initial " " cannot equal the empty starting
     * selectedMakeId, so the first focus on a model field always loads.
     */
    String lastModelMakeId=" ";

    /**
     * Exchange id put under "adIdRegNo" and shown in the message; it holds a chosen own ad's id or
     * the typed search value.
     */
    private String exchangeAdId="";
    /**
     * Display label of the exchange ad's site, set whenever the exchange source changes.
     */
    private String exchangeSite="";
    /**
     * Page counts per site, kept between the count pass and the load pass of GetOwnAdsData.
     */
    private int nettiautoPages;
    private int nettimotoPages;
    private int nettiveneePages;
    /**
     * Rows requested per page and the divisor of the page count.
     */
    private int pageSize=50;
    private String carTitle="";
    /**
     * Registration number of the contacted ad from extra "car_regno"; the search dialog refuses it
     * as an exchange id.
     */
    private String carRegNo="";
    /**
     * Readable error from the last send, reset by SendmailServer before each request.
     */
    private String sendError="";

}
