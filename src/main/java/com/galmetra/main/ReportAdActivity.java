/*
 * Lets the user report an ad, identified by the "reportAdId" intent extra, by picking one report
 * type and adding an optional message. On creation a background task reads three pairs of string
 * arrays. Back on the UI thread it fills three radio groups that share one flat button array, and
 * tabs switch which group is visible. A shared check listener keeps only one button checked across
 * all groups and stores its tag in reportType. Submit needs a network and a chosen type, then
 * posts a JSON body through a second task that retries once after a token refresh and ends in a
 * success dialog that closes the screen, or an error dialog.
 */
package com.galmetra.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.TextView;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both form buttons; onClick tells them apart by view id.
 */
public class ReportAdActivity extends AppCompatActivity implements View.OnClickListener {

    Button submitButton, resetButton;
    EditText messageInput;
    LayoutInflater inflater;
    Dialog dialog;
    /**
     * reportType holds the tag of the checked button, or "" when none is checked, and submit
     * refuses a blank value. reportSection is set to "V", "S" or "O" by tab changes.
     */
    String reportSection = "", reportType = "";
    /**
     * Stays "" unless the intent carries "reportAdId"; it is sent as idAd.
     */
    private String adId = "";
    private RadioGroup vehicleRadioGroup, sellerRadioGroup, otherRadioGroup;
    /**
     * AsyncRadioByType fills this in order: vehicle, then seller, then other. The check listener
     * and clearForm dereference every slot, so the three arrays together are meant to supply
     * exactly 16 buttons.
     */
    final RadioButton[] radioButtons = new RadioButton[16];
    ScrollView scrollView;

    /**
     * Shows the server message in a custom layout with the share icons and the extra bold text
     * hidden. Any dismissal, including the cancel action, finishes the activity, so a successful
     * report always leaves this screen.
     */
    private void showSuccessDialog(String msg) {

        Dialog.Builder itemsbuilder = new SimpleDialog.Builder(
                R.style.SimpleDialogLight);

        LayoutInflater inflater = getLayoutInflater();
        View dialogview = inflater.inflate(R.layout.dialog_adpostsuccss, null);

        TextView textView = (TextView) dialogview
                .findViewById(R.id.tv_okdialogtitle);
        textView.setText(R.string.appname);

        TextView msgDesc = (TextView) dialogview
                .findViewById(R.id.tvdlgpostscssdesc);
        msgDesc.setText(msg);

        // LinkMovementMethod makes links in the message clickable; the transparent highlight
        // avoids a colored flash when one is tapped.
        msgDesc.setMovementMethod(LinkMovementMethod.getInstance());
        msgDesc.setHighlightColor(android.graphics.Color.TRANSPARENT);

        ((com.rey.material.widget.TextView) dialogview.findViewById(R.id.otherboldtext)).setVisibility(View.GONE);

        ((ImageView) dialogview.findViewById(R.id.imgfbsharepost)).setVisibility(View.GONE);
        ((ImageView) dialogview.findViewById(R.id.imgtwtrsharepost)).setVisibility(View.GONE);

        itemsbuilder
                .negativeAction(getResources().getString(R.string.promodialogcancel));

        // Stored in the activity field, which the cancel click listener below uses to dismiss this
        // instance.
        dialog = itemsbuilder.build(this);
        dialog.contentView(dialogview);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.negativeActionClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The parameter shadows the field; finish() runs however the dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();

    }

    /**
     * Makes the buttons act as one group across three separate RadioGroups. When a button is
     * checked, its tag becomes reportType, the type section's background is reset to white, and
     * every other slot is unchecked without animation. Calls with isChecked false, including those
     * caused by this loop, do nothing.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {

            if (isChecked) {

                for (int i = 0; i < radioButtons.length; i++) {
                    if (radioButtons[i] == button) {
                        try {
                            reportType = radioButtons[i].getTag().toString();

                            findViewById(R.id.llreportradiosec).setBackgroundColor(getResources().getColor(R.color.white));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // True only for the button just checked. For example, checking slot 3 leaves
                    // slot 3 on and clears slots 0–2 and 4–15.
                    radioButtons[i].setCheckedImmediately(radioButtons[i] == button);
                }
            }

        }
    };

    /**
     * Loads the report types. Labels and tags come from matching arrays, so each tags array must
     * be at least as long as its labels array.
     */
    public class AsyncRadioByType extends AsyncTask<String, String, String> {

        android.app.Dialog progressDialog;
        private String[] vehicleTypes, vehicleTags;
        private String[] sellerTypes, sellerTags;
        private String[] otherTypes, otherTags;

        /**
         * subtype is not used.
         */
        public AsyncRadioByType(String subtype) {

        }

        /**
         * Only reads resources here; all view work waits for onPostExecute on the UI thread.
         */
        @Override
        protected String doInBackground(String... arg0) {

            vehicleTypes = getResources().getStringArray(R.array.arr_report_vehicle);
            vehicleTags = getResources().getStringArray(R.array.arr_report_vehicle_tag);

            sellerTypes = getResources().getStringArray(R.array.arr_report_seller);
            sellerTags = getResources().getStringArray(R.array.arr_report_seller_tag);

            otherTypes = getResources().getStringArray(R.array.arr_report_other);
            otherTags = getResources().getStringArray(R.array.arr_report_other_tag);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // index keeps counting across all three loops, so the seller buttons follow the
            // vehicle ones in radioButtons and the other buttons follow those.
            int index = 0;

            for (int i = 0; i < vehicleTypes.length; i++) {

                // Each button is inflated without a parent, given a unique generated id and then
                // added to its group.
                RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.row_report_radio_button, null);
                rdbtn.setId(View.generateViewId());
                rdbtn.setText(vehicleTypes[i]);
                // The tag, not the visible text, is what gets sent as reportType.
                rdbtn.setTag(vehicleTags[i]);
                rdbtn.setChecked(false);
                rdbtn.setOnCheckedChangeListener(checkChangeListener);
                vehicleRadioGroup.addView(rdbtn);

                radioButtons[index++] = rdbtn;
            }

            for (int i = 0; i < sellerTypes.length; i++) {

                RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.row_report_radio_button, null);
                rdbtn.setId(View.generateViewId());
                rdbtn.setText(sellerTypes[i]);
                rdbtn.setTag(sellerTags[i]);
                rdbtn.setChecked(false);
                rdbtn.setOnCheckedChangeListener(checkChangeListener);
                sellerRadioGroup.addView(rdbtn);

                radioButtons[index++] = rdbtn;
            }

            for (int i = 0; i < otherTypes.length; i++) {

                RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.row_report_radio_button, null);
                rdbtn.setId(View.generateViewId());
                rdbtn.setText(otherTypes[i]);
                rdbtn.setTag(otherTags[i]);
                rdbtn.setChecked(false);
                rdbtn.setOnCheckedChangeListener(checkChangeListener);
                otherRadioGroup.addView(rdbtn);

                radioButtons[index++] = rdbtn;
            }

            // Dismissed only after every button exists, so the user cannot pick before the list is
            // complete.
            progressDialog.dismiss();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable full-window overlay with a transparent background blocks input
            // while the arrays load.
            progressDialog = new android.app.Dialog(
                    ReportAdActivity.this,
                    com.rey.material.R.style.Material_App);
            progressDialog.setContentView(
                    R.layout.transloading);

            progressDialog.getWindow()
                    .setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Posts payload to the report endpoint and returns the parsed reply. I/O and JSON failures
     * propagate to the caller, which treats them as a timeout.
     */
    private JSONObject postRequest(JSONObject payload) throws IOException, JSONException {

        JSONObject jsonResponse = new JSONObject();

        RestClient client1 = new RestClient(Url.REPORT_AD);

        jsonResponse = client1.postJson(Url.REPORT_AD, payload);

        Log.e("Response", "" + jsonResponse);

        return jsonResponse;
    }

    /**
     * Hides the soft keyboard for the focused view. With no focused view it does nothing, and any
     * failure is only logged.
     */
    private void hideKeyboard() {

        try {

            if (this.getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), 0);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Unchecks every slot immediately and empties the message; the caller resets reportType.
     */
    private void clearForm() {
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setCheckedImmediately(false);
        }
        messageInput.setText("");
    }

    /**
     * Sends one report. doInBackground posts once, and if the reply's error is "expired_token" or
     * "invalid_token" (case ignored) it refreshes the token and posts once more. onPostExecute
     * turns the reply into a success or error dialog.
     */
    public class SendReportAdToServer extends AsyncTask<Void, Void, JSONObject> {

        JSONObject payload, response;
        android.app.Dialog progressDialog;
        String errorMessage;

        public SendReportAdToServer(JSONObject payload) {
            super();
            this.payload = payload;
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            try {

                response = postRequest(payload);

                // Only these two error values trigger a refresh; any other error reply is passed
                // on unchanged.
                if (response.has("error") && (response.getString("error").equalsIgnoreCase("expired_token") || response.getString("error").equalsIgnoreCase("invalid_token"))) {

                    boolean tokenrefreshed = false;
                    try {
                        tokenrefreshed = Utility.refreshAccessToken();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    if (tokenrefreshed) {

                        response = postRequest(payload);// retry with new token

                    } else {
                        // Keeps the rejected reply as text when the refresh fails.
                        errorMessage = response + "";
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one from the retry, lands here. response keeps whatever
                // was set before the failure, so it is null only when the first post threw.
                errorMessage = getString(R.string.contimeout);
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            progressDialog.dismiss();

            if (result == null) {
                // A null result means the first post failed; the timeout text is used when no
                // message was recorded.
                showErrorDialog(errorMessage != null && errorMessage.length() > 0 ? errorMessage : getString(R.string.contimeout));
                return;
            }

            try {

                // Success needs a "success" key holding true; a reply with "success": false goes
                // to the error branch.
                if (result.has("success")
                        && result.getBoolean("success") == true) {

                    String message = "";

                    if (result.has("message")) {
                        message = "" + result.getString("message");
                    }

                    // Cleared so the check below shows no error dialog after a success.
                    errorMessage = "";
                    showSuccessDialog(message);

                } else {

                    // Error text is picked by priority: error_description, then error, then
                    // invalid_parameters.
                    if (result.has("error_description")) {

                        errorMessage = result.getString("error_description");

                    } else if (result.has("error")) {

                        errorMessage = result.getString("error");

                    } else if (result.has("invalid_parameters")) {

                        errorMessage = result.getString("invalid_parameters");

                    } else {

                        // Last resort: the whole reply as text, replaced by the first key's value
                        // if it can be read. For example, {"msg":"Ad already reported"} yields "Ad
                        // already reported", while {} stays "{}".
                        errorMessage = result.toString();
                        Iterator keys = result.keys();
                        while (keys.hasNext()) {
                            // take the value of the first key
                            String currentKey = (String) keys.next();

                            try {

                                errorMessage = "" + result.get(currentKey);

                                break;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                // The error dialog appears only for non-empty text; an error value of "" shows
                // nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    showErrorDialog(errorMessage);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new android.app.Dialog(
                    ReportAdActivity.this,
                    com.rey.material.R.style.Material_App);
            progressDialog.setContentView(
                    R.layout.transloading);

            progressDialog.getWindow()
                    .setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * A one-button dialog; unlike the success dialog, dismissing it leaves the activity open so
     * the user can retry.
     */
    private void showErrorDialog(String error) {
        SimpleDialog.Builder itemsbuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        itemsbuilder.message(error)
                .title(getString(R.string.galmetra))
                .positiveAction(getString(R.string.ok));

        final Dialog dialog = itemsbuilder.build(ReportAdActivity.this);

        dialog.positiveActionClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reportSubmit:
                hideKeyboard();

                if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
                    // Type is checked before the payload is built; blank means no button is
                    // checked.
                    if (TextUtils.isEmpty(reportType.trim())) {
                        showErrorDialog(getResources().getString(R.string.err_select_reporttype));

                        // Highlights the type section and scrolls it into view. The listener clears
                        // the highlight once a type is checked.
                        final View view = findViewById(R.id.llreportradiosec);
                        view.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                        // Posted to the scroll view's queue so the smooth scroll runs after the
                        // current click handling, bringing the section's top edge into view.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, view.getTop());
                            }
                        });
                        return;
                    }


                    // Body fields: description is the free text and may be empty, reportType is
                    // the checked tag, and idAd is "" when no extra was given.
                    JSONObject valuesToSend = new JSONObject();

                    try {

                        valuesToSend.put("description", messageInput.getText().toString());
                        valuesToSend.put("reportType", reportType);
                        valuesToSend.put("siteName", "Galmetra");

                        valuesToSend.put("idAd", adId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A new task is made for each click because an AsyncTask instance can be
                    // executed only once.
                    SendReportAdToServer sendReportAdToServer = new SendReportAdToServer(valuesToSend);
                    sendReportAdToServer.execute();

                    break;
                } else {
                    // Without a network nothing is sent and the form stays as it is.
                    Toast.makeText(this,
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }

                break;

            // Reset unchecks all types and clears both the message and the stored type.
            case R.id.btn_reportReset:
                hideKeyboard();
                clearForm();
                reportType = "";
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme must be set before super.onCreate and setContentView to affect the inflated
        // views, so the extra is read here first.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().get("reportAdId") != null) {
            setTheme(R.style.MyActivityTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_ad);

         getSupportActionBar().setElevation(0);

        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        if (i != null) {
            if (i.getExtras() != null) {
                if (i.getExtras().get("reportAdId") != null) {

                    adId = i.getExtras().getString("reportAdId");
                }
            }
        }

        // Prefixes the label with "* " and colors only the first character. For "* Report type",
        // the span from 0 to 1 covers just the asterisk.
        String txttype = getResources().getString(R.string.lbl_select_report_type);
        TextView userTypelbl = findViewById(R.id.tvselreporttype);
        userTypelbl.setText("* " + txttype, TextView.BufferType.SPANNABLE);
        Spannable sb = (Spannable) userTypelbl.getText();
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        scrollView = (ScrollView) findViewById(R.id.svreport);

        vehicleRadioGroup = (RadioGroup) findViewById(R.id.rgrptvehicinfo);
        sellerRadioGroup = (RadioGroup) findViewById(R.id.rgrptsellerinfo);
        otherRadioGroup = (RadioGroup) findViewById(R.id.rgrptother);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_report_vehicle)), true);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_report_seller)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_report_other)));

        messageInput = (EditText) findViewById(R.id.edtUserreportMsg);

        submitButton = (Button) findViewById(R.id.btn_reportSubmit);
        submitButton.setOnClickListener(this);

        resetButton = (Button) findViewById(R.id.btn_reportReset);
        resetButton.setOnClickListener(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Runs on the thread pool rather than the default serial executor; the constructor
        // argument is ignored.
        AsyncRadioByType asyncTaskRunner = new AsyncRadioByType(
                "");
        asyncTaskRunner.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        // Only the vehicle group starts visible, matching the first tab, which was added as
        // selected.
        otherRadioGroup.setVisibility(View.GONE);
        sellerRadioGroup.setVisibility(View.GONE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                // Position 1 shows the seller group, 2 the other group, and any other position the
                // vehicle group. Switching tabs does not clear a type already checked in another
                // group.
                if (tab.getPosition() == 1) {

                    reportSection = "S";

                    vehicleRadioGroup.setVisibility(View.GONE);
                    sellerRadioGroup.setVisibility(View.VISIBLE);

                } else if (tab.getPosition() == 2) {

                    reportSection = "O";
                    vehicleRadioGroup.setVisibility(View.GONE);
                    sellerRadioGroup.setVisibility(View.GONE);
                    otherRadioGroup.setVisibility(View.VISIBLE);
                    // Returns early because the other group must stay visible; the line after the
                    // if chain would hide it.
                    return;
                } else {

                    reportSection = "V";
                    vehicleRadioGroup.setVisibility(View.VISIBLE);
                    sellerRadioGroup.setVisibility(View.GONE);
                }

                // Reached only for the vehicle and seller tabs.
                otherRadioGroup.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    // Clears any error marker on the message field when it gains focus.
                    messageInput.setError(null);
                }

            }
        });

        // Lets the message field scroll its own text inside the ScrollView: the parent stops
        // intercepting touches while the finger is down.
        messageInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                if (v.getId() == R.id.edtUserreportMsg) {
                    // Disallow the touch request for parent scroll on
                    // touch of child view
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    // 255 is the action mask
                    if ((event.getAction() & 255) == MotionEvent.ACTION_UP) {
                        // On release, control goes back to the ScrollView so page scrolling works
                        // again.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                }

                // Returning false lets the EditText still handle the touch itself, such as cursor
                // placement and focus.
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action bar up arrow closes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
