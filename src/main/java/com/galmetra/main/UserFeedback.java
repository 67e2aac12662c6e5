/*
 * Collects a feedback message, contact details and an issue type, checks them, and posts them as
 * JSON to the feedback endpoint on a background task. A loading dialog runs until the server
 * replies, and a success reply closes the screen. The fields userType and issueType are shared by
 * several parts: the tab listener, loadUserInfo and the issue picker task write them, and the
 * submit branch of onClick reads them to build the payload. onCreate attaches the tab listener
 * before calling loadUserInfo, so when a dealer account switches to the second tab the same reset
 * runs as for a tap. The screen also expands and collapses contact sections and starts phone and
 * mail intents from them.
 */
package com.galmetra.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.tabs.TabLayout;
import com.galmetra.handler.Database;
import com.galmetra.models.Bean_Userfeedback;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.TextView;
import com.garnoro.WelcomeFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the submit button, the phone numbers, the section headers, the
 * issue row and the contact link. It is also the checked listener for the three account radio
 * buttons, so onCheckedChanged can keep only one of them checked.
 */
public class UserFeedback extends BaseFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the success dialog so its anonymous listeners can dismiss it.
     */
    Dialog dialog;

    /**
     * For contact info.
     */
    EditText nameField, emailField, phoneField, messageField;
    /**
     * Arrow icons for the two collapsible sections; the tab listener sets both back to the down
     * arrow.
     */
    private ImageView sellArrow, contactArrow;
    /**
     * GetContactListData fills these titles, numbers and tips from the contact JSON, and a tap on
     * a number calls it through callPhone.
     */
    TextView sellerNumber, sellerTips, dealerNumber, dealerNumberTips, issueTypeText, sellerTitle, dealerTitle;
    /**
     * The two hidden layouts are the collapsible bodies that GetContactListData adds contact rows
     * to. The toggle layouts are their header rows, and toggleSection reads child index 1 of a
     * header as its arrow ImageView.
     */
    LinearLayout sellHiddenLayout, sellToggleLayout, contactHiddenLayout, contactToggleLayout;
    /**
     * Only one of these two sections is visible at a time, depending on userType.
     */
    private LinearLayout sellerSection, dealerSection;
    /**
     * Shown on the dealer tab and hidden on the seller tab.
     */
    private RelativeLayout sellerContactSection;
    Button submitButton;
    /**
     * GetContactListData uses this inflater to build one row per contact entry.
     */
    LayoutInflater inflater;
    /**
     * GetContactListData fills this list on its background thread and reads it in onPostExecute to
     * add rows to sellHiddenLayout.
     */
    public ArrayList<Bean_Userfeedback> salesList;
    /**
     * GetContactListData fills this list in the same way; its rows go into contactHiddenLayout.
     */
    ArrayList<Bean_Userfeedback> contactList;
    /**
     * Holds comma-separated identifiers sent as identificationList. It is hidden and cleared while
     * issue type "Z" is chosen.
     */
    EditText identificationField;
    LinearLayout contactInfoLink;
    /**
     * Shown only while issue type "R" or "F" is chosen; the tab listener hides it.
     */
    private TextView noteType;

    /**
     * Compared case-insensitively with FullUser.userType and with userType.
     */
    private final String USER_TYPE_SELLER = "S";
    private final String USER_TYPE_DEALER = "D";

    /**
     * Set to dealer by the second tab or by a dealer login. It decides the postedBy value and
     * which issue list GetTypeOfIssue builds.
     */
    String userType = USER_TYPE_SELLER;

    /**
     * Stays null when no login token exists; GetTypeOfIssue checks it before reading the account
     * type.
     */
    private FullUser user;

    /**
     * Visible only while issue type "Z" is active. While it is visible, a submit requires one of
     * the three account radio buttons to be checked.
     */
    private LinearLayout accountFeedbackLayout;

    /**
     * Stays empty until an issue is picked or preset. The tab listener sets it back to empty, and
     * submitting with it empty only highlights the issue row.
     */
    String issueType = "";

    /**
     * Read from the "isForAcctClose" intent extra. When true, onCreate presets issue type "Z" and
     * shows the account options.
     */
    private boolean isAccountClose = false;

    ScrollView feedbackScroll;

    /**
     * These radio buttons are not in a group; onCheckedChanged unchecks the other two whenever one
     * is checked.
     */
    private RadioButton allowMarketingButton, deactivateButton, removeAccountButton;

    /**
     * For contacting service number - calls directly when the device has telephony.
     *
     * @param number the phone number
     */
    private void callPhone(String number) {

        // Without the permission the method only asks for it and returns without calling. The user
        // has to tap the number again after granting, because onRequestPermissionsResult does not
        // retry the call.
        if (!CheckPermission.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    CheckPermission.locationRequestCode);
        } else {
            Uri uri;
            Intent intent;
            // On a device with telephony, ACTION_CALL dials at once. Without telephony,
            // ACTION_VIEW hands the tel: URI to whichever app can open it.
            if (getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // Trimming drops spaces around the number that the TextView text may carry.
                uri = Uri.parse("tel:" + number.trim());
                intent = new Intent(Intent.ACTION_CALL);
            } else {
                uri = Uri.parse("tel:" + number.trim());
                intent = new Intent(Intent.ACTION_VIEW);
            }

            intent.setData(uri);
            startActivity(intent);

            // The analytics event is recorded only once the call intent has started.
            MyApplication.trackEvent("Palaute", "Soita asiakaspalveluun", "");
        }
    }

    /**
     * Send request to REST API.
     */
    private JSONObject sendRequest(JSONObject jsonData) throws JSONException {
        JSONObject json = new JSONObject();
        // The POST is a blocking network call, so it must run off the main thread. Only
        // SendUserFeedbackToServer.doInBackground calls it.
        json = new RestClient(Url.FEEDBACK_URL)
                .postJson(Url.FEEDBACK_URL, jsonData);
        Log.e("Response", "" + json);
        return json;
    }

    /**
     * Hide keyboard for edittext.
     */
    private void hideKeyboard() {
        try {
            // Without a focused view there is no window token and no keyboard to hide. Any
            // exception is printed rather than thrown.
            if (getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check the email address.
     */
    private boolean isValidEmail(String email) {
        // matches() needs the whole string to fit the pattern. Callers trim the address first, so
        // surrounding spaces do not cause a failure.
        return Utility.emailPattern.matcher(email).matches();
    }

    /**
     * Posts the payload in the background behind a blocking loading dialog. If the server reports
     * an expired or invalid token, it refreshes the token and posts once more, then shows either a
     * success dialog or the first error text it can find.
     */
    public class SendUserFeedbackToServer extends AsyncTask<Void, Void, JSONObject> {
        android.app.Dialog d;
        JSONObject payload, response;
        /**
         * Set during the background step and read in onPostExecute. It stays null when neither the
         * request nor the refresh fails.
         */
        String errorMessage;

        public SendUserFeedbackToServer(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                response = sendRequest(payload);

                // Only "expired_token" and "invalid_token" trigger a refresh. Any other error
                // response goes on to onPostExecute unchanged.
                if (response.has("error")) {
                    if (response.getString("error").equalsIgnoreCase("expired_token") || response.getString("error").equalsIgnoreCase("invalid_token")) {

                        boolean accessTokenRefreshSuccess = false;
                        try {
                            // An exception during the refresh is handled as a failed refresh.
                            accessTokenRefreshSuccess = Utility.refreshAccessToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (accessTokenRefreshSuccess) {
                            // The payload is sent again only once. An error in this second reply
                            // is passed on as it is, with no further refresh.
                            response = sendRequest(payload);
                        } else {

                            // When the refresh fails, the whole first response text becomes the
                            // message, and that response is still returned.
                            errorMessage = "" + response;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a network or JSON failure, gives the time-out text.
                // response keeps its last value, which is null if the first request threw.
                errorMessage = getString(R.string.contimeout);
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The loading dialog is dismissed before any other work, so it closes even if parsing
            // below throws.
            d.dismiss();

            try {
                // No response at all: show the error collected in the background
                if (jsonObject == null) {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showMessageDialog(errorMessage);
                    }
                    return;
                }

                // Success needs a "success" key whose value is boolean true. A missing key or
                // false falls to the error branch.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                    String successMessage = "";

                    if (jsonObject.has("message"))
                        successMessage += jsonObject.getString("message");
                    // Clearing the message stops the check at the end from also opening a message
                    // dialog over the success dialog.
                    errorMessage = "";
                    showSuccessDialog(successMessage);
                } else {
                    // The error text is chosen in this order: error_description, then
                    // invalid_parameters, then the value of the first key the iterator returns.
                    if (jsonObject.has("error_description"))
                        errorMessage = jsonObject.getString("error_description");
                    else if (jsonObject.has("invalid_parameters"))
                        errorMessage = jsonObject.getString("invalid_parameters");
                    else {
                        // This is the fallback when the object has no keys. For example, {} leaves
                        // the message as "{}".
                        errorMessage = jsonObject.toString();

                        // Example: {"success":false} has no description keys, so the loop takes
                        // the value of "success" and the message becomes "false".
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                errorMessage = "" + jsonObject.get(key);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (errorMessage != null && errorMessage.length() > 0) {
                    showMessageDialog(errorMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A full-screen, non-cancelable dialog with a transparent background blocks input
            // until onPostExecute dismisses it.
            d = new android.app.Dialog(UserFeedback.this, com.rey.material.R.style.Material_App);
            d.setContentView(R.layout.transloading);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.setCancelable(false);
            d.show();
        }
    }

    private void scrollToView(final View view) {
        // A null target is ignored, so callers can pass any field.
        if (view == null) {
            return;
        }
        Rect scrollBounds = new Rect();
        feedbackScroll.getHitRect(scrollBounds);
        // getLocalVisibleRect returns false when no part of the view is on screen, and only then
        // does the view scroll. The call also overwrites scrollBounds with the view's visible
        // rectangle.
        if (!view.getLocalVisibleRect(scrollBounds)) {
            // Posting the scroll runs it after the work already queued, such as setting an error,
            // has been handled.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // getTop is measured in the view's parent, so the scroll target is the view's
                    // offset inside that parent.
                    feedbackScroll.smoothScrollTo(0, view.getTop());
                }
            });
        }
    }

    /**
     * A single-button dialog used for validation and server messages; its OK button only dismisses
     * it.
     */
    private void showMessageDialog(String message) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        ((SimpleDialog.Builder) builder).message(message).title(getString(R.string.galmetra))
                .positiveAction(getString(R.string.ok));

        final Dialog notificationDialog = ((SimpleDialog.Builder) builder).build(this);

        notificationDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationDialog.dismiss();
            }
        });
        notificationDialog.show();
    }

    /**
     * Builds the success dialog from the shared post-success layout and hides that layout's bold
     * text and two share icons. The body text comes from a string resource.
     */
    private void showSuccessDialog(String message) {
        Dialog.Builder builder = null;

        builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        LayoutInflater li = getLayoutInflater();

        View updateView = li.inflate(R.layout.dialog_adpostsuccss, null);

        TextView title = (TextView) updateView.findViewById(R.id.tv_okdialogtitle);
        title.setText(R.string.feedbackdonedialogtitle);
        TextView messageTextView = (TextView) updateView.findViewById(R.id.tvdlgpostscssdesc);
        messageTextView.setText(getResources().getString(R.string.feedbacksuccessdialogmessage));
        // With LinkMovementMethod, links in the resource text can be tapped; the transparent
        // highlight hides the tap color.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setHighlightColor(Color.TRANSPARENT);

        TextView boldTextView = (TextView) updateView.findViewById(R.id.otherboldtext);
        boldTextView.setVisibility(View.GONE);
        ImageView imgfbshare = (ImageView) updateView.findViewById(R.id.imgfbsharepost);
        imgfbshare.setVisibility(View.GONE);
        ImageView imgTwtrShare = (ImageView) updateView.findViewById(R.id.imgtwtrsharepost);
        imgTwtrShare.setVisibility(View.GONE);
        builder.negativeAction(getResources().getString(R.string.promodialogcancel));

        // Kept in the dialog field so the anonymous negative-action listener can dismiss it.
        dialog = ((SimpleDialog.Builder) builder).build(this);
        dialog.contentView(updateView);
        dialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // However the dialog is closed, dismissing it finishes the activity, so the feedback
        // screen closes after a success.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
        // The success analytics event is recorded after the dialog is shown.
        MyApplication.trackEvent("Palaute", "Palaute lähetetty", "");
    }

    /**
     * For toggle button
     */
    void toggleSection(final int sectionId, final LinearLayout view, boolean isVisible) {
        Animation slideUp;
        if (isVisible) {
            findViewById(sectionId).setVisibility(View.VISIBLE);
            slideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slidedown);
            slideUp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    LinearLayout mLinearLayout = (LinearLayout) UserFeedback.this
                            .findViewById(sectionId);
                    ImageView mImageView = (ImageView) view.getChildAt(1);
                    mImageView.setImageResource(R.drawable.up_arrow);

                }
            });

        } else {
            slideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slideup);
            slideUp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    ImageView mImageView = (ImageView) view.getChildAt(1);
                    mImageView.setImageResource(R.drawable.down_arrow);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    findViewById(sectionId).setVisibility(View.GONE);

                }
            });

        }
        // The same call starts either animation on the body view.
        findViewById(sectionId).startAnimation(slideUp);
    }

    /**
     * Runs only when a login token exists. It loads the stored user by id from the local database,
     * fills in the contact fields and locks them, then shows the sections for the resulting
     * userType.
     */
    public void loadUserInfo(Activity activity) {
        if (Utility.getLoginToken(UserFeedback.this).length() > 0) {
            Database db = new Database(UserFeedback.this);
            db.open();
            user = db.getUser(Utility.getUserId(UserFeedback.this));
            try {
                nameField.setText(user.firstname + " " + user.lastname);
                emailField.setText(user.email);
                // The key listener is saved in the view tag before being removed. A null key
                // listener together with no focus makes the field read-only while it still shows
                // its text.
                nameField.setTag(nameField.getKeyListener());
                nameField.setKeyListener(null);
                nameField.setFocusable(false);
                nameField.setFocusableInTouchMode(false);
                emailField.setTag(emailField.getKeyListener());
                emailField.setKeyListener(null);
                emailField.setFocusable(false);
                emailField.setFocusableInTouchMode(false);
                // For a logged-in user the phone field shows the stored mobile number and is
                // locked like the others.
                phoneField.setVisibility(View.VISIBLE);
                phoneField.setText(user.mobile);
                phoneField.setTag(phoneField.getKeyListener());
                phoneField.setKeyListener(null);
                phoneField.setFocusable(false);
                phoneField.setFocusableInTouchMode(false);
                if (user != null) {
                    // For a dealer account the name field shows the company instead. Selecting the
                    // second tab fires the tab listener, which resets the issue type, the sections
                    // and the arrows.
                    if (user.userType != null && user.userType.equalsIgnoreCase(USER_TYPE_DEALER)) {
                        nameField.setText(user.company);
                        userType = USER_TYPE_DEALER;

                        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
                        tabs.getTabAt(1).select();
                    } else {
                        userType = USER_TYPE_SELLER;
                    }
                } else {
                    userType = USER_TYPE_SELLER;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Applies the section layout and tracks the screen for the current userType. Without a
        // login this is always the seller layout.
        if (USER_TYPE_DEALER.equalsIgnoreCase(userType)) {
            phoneField.setVisibility(View.VISIBLE);
            dealerSection.setVisibility(View.VISIBLE);
            sellerSection.setVisibility(View.GONE);
            sellerContactSection.setVisibility(View.VISIBLE);
            MyApplication.trackScreen(getString(R.string.feedbackandtitle) + " - " + getResources().getString(R.string.businesuser));
        } else {
            phoneField.setVisibility(View.VISIBLE);
            dealerSection.setVisibility(View.GONE);
            sellerSection.setVisibility(View.VISIBLE);
            sellerContactSection.setVisibility(View.GONE);
            MyApplication.trackScreen(getString(R.string.feedbackandtitle) + " - " + getResources().getString(R.string.privateuser));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        // The screen name is stored here and again in onResume.
        Utility.setPendingUrl("UserFeedback");

        if (getIntent() != null) {
            // Missing extras give false, so the normal feedback form is shown.
            isAccountClose = getIntent().getBooleanExtra("isForAcctClose", false);
        }

        getSupportActionBar().setElevation(0f);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feedbackScroll = (ScrollView) findViewById(R.id.svfeedback);

        sellerContactSection = (RelativeLayout) findViewById(R.id.rlSellerCtcSec);

        contactInfoLink = (LinearLayout) findViewById(R.id.llContactInfoLink);
        contactInfoLink.setOnClickListener(this);

        sellArrow = (ImageView) findViewById(R.id.imgArrSell);
        contactArrow = (ImageView) findViewById(R.id.imgArrCtc);

        sellToggleLayout = (LinearLayout) findViewById(R.id.sellhide_showlayout);
        sellToggleLayout.setOnClickListener(this);
        sellToggleLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                }
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // The first tab is added already selected, before any listener is attached, so adding it
        // triggers no callback. Position 0 is the seller tab and position 1 the dealer tab, and
        // the listener relies on these positions.
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.privateuser)), true);
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.businesuser)));

        identificationField = (EditText) findViewById(R.id.edtUseradIds);

        contactToggleLayout = (LinearLayout) findViewById(R.id.ll_contacthide_showlayout);
        contactToggleLayout.setOnClickListener(this);
        sellHiddenLayout = (LinearLayout) findViewById(R.id.ll_sellhidelayout);
        sellHiddenLayout.setOnClickListener(this);
        contactHiddenLayout = (LinearLayout) findViewById(R.id.ll_contacthiddenlayout);
        phoneField = (EditText) findViewById(R.id.edtUserphno);
        nameField = (EditText) findViewById(R.id.edtUsername);
        emailField = (EditText) findViewById(R.id.edtUserEmail);
        messageField = (EditText) findViewById(R.id.edtUserfeedbackMsg);
        submitButton = (Button) findViewById(R.id.btn_feedbackSubmit);
        submitButton.setOnClickListener(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tapping the issue row opens the picker built by GetTypeOfIssue.
        findViewById(R.id.rlIssueType).setOnClickListener(this);

        sellerNumber = (TextView) findViewById(R.id.tvsellerNumber);
        sellerNumber.setOnClickListener(this);
        dealerSection = (LinearLayout) findViewById(R.id.llDealerSec);
        sellerSection = (LinearLayout) findViewById(R.id.llSellerSec);
        sellerTitle = (TextView) findViewById(R.id.tvSellertitle);
        sellerTips = (TextView) findViewById(R.id.tvsellertips);
        dealerTitle = (TextView) findViewById(R.id.tvdealertitle);
        dealerNumber = (TextView) findViewById(R.id.tvdealerNumber);
        dealerNumber.setOnClickListener(this);
        dealerNumberTips = (TextView) findViewById(R.id.tvdealernumbertips);
        issueTypeText = (TextView) findViewById(R.id.tvissueTypetxt);
        noteType = (TextView) findViewById(R.id.tvnoteType);
        accountFeedbackLayout = (LinearLayout) findViewById(R.id.llaccountfeedback);

        allowMarketingButton = (RadioButton) findViewById(R.id.chkallowmarketing);
        allowMarketingButton.setOnCheckedChangeListener(this);

        deactivateButton = (RadioButton) findViewById(R.id.chkdeact);
        deactivateButton.setOnCheckedChangeListener(this);

        removeAccountButton = (RadioButton) findViewById(R.id.chkrmvact);
        removeAccountButton.setOnCheckedChangeListener(this);

        // Every tab selection switches userType and the visible sections. It also clears the
        // chosen issue, collapses both contact sections, hides the account options and shows the
        // identification field, so an issue from one list never stays active on the other tab.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                if (tab.getPosition() == 1) {
                    userType = USER_TYPE_DEALER;
                    phoneField.setVisibility(View.VISIBLE);
                    dealerSection.setVisibility(View.VISIBLE);
                    sellerSection.setVisibility(View.GONE);
                    noteType.setVisibility(View.GONE);
                    sellerContactSection.setVisibility(View.VISIBLE);
                    MyApplication.trackScreen(getString(R.string.feedbackandtitle) + " - " + getResources().getString(R.string.businesuser));
                } else {
                    userType = USER_TYPE_SELLER;
                    phoneField.setVisibility(View.VISIBLE);
                    dealerSection.setVisibility(View.GONE);
                    sellerSection.setVisibility(View.VISIBLE);
                    sellerContactSection.setVisibility(View.GONE);
                    noteType.setVisibility(View.GONE);
                    MyApplication.trackScreen(getString(R.string.feedbackandtitle) + " - " + getResources().getString(R.string.privateuser));
                }
                // Clearing the issue is needed because the two tabs use different code lists.
                issueTypeText.setText("");
                issueType = "";

                contactHiddenLayout.setVisibility(View.GONE);
                sellHiddenLayout.setVisibility(View.GONE);
                sellArrow.setImageResource(R.drawable.down_arrow);
                contactArrow.setImageResource(R.drawable.down_arrow);

                accountFeedbackLayout.setVisibility(View.GONE);
                identificationField.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs after the tab listener is attached above on purpose: when a dealer account calls
        // select() on tab 1, the listener fires and resets the issue type, the sections and the
        // arrows, just as a user tap would.
        loadUserInfo(UserFeedback.this);

        // Focusing a field clears the error that the submit check placed on it.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    nameField.setError(null);
            }
        });
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    emailField.setError(null);
            }
        });
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    messageField.setError(null);
            }
        });
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    phoneField.setError(null);
            }
        });

        // This runs after loadUserInfo, so the tab reset that a dealer login triggers cannot clear
        // the preset "Z" issue.
        if (isAccountClose) {
            issueTypeText.setText("Käyttäjätunnuksen sulkeminen");
            issueType = "Z";

            accountFeedbackLayout.setVisibility(View.VISIBLE);
            identificationField.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar up arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        Utility.setPendingUrl("UserFeedback");
        super.onResume();
    }

    public void opengmail(View v) {
        // The mail address is read from the view's tag. GetContactListData sets that tag on each
        // email row.
        String url = v.getTag().toString();
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + url));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // When no app handles mailto:, a toast is shown instead of the chooser.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, ""));
        } else {
            Toast.makeText(this, getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check is acted on. Unchecking the other two fires this method again with false,
        // and that call does nothing, so the calls do not loop.
        if (isChecked) {
            if (buttonView.getId() == R.id.chkallowmarketing) {
                removeAccountButton.setChecked(false);
                deactivateButton.setChecked(false);
            } else if (buttonView.getId() == R.id.chkdeact) {
                removeAccountButton.setChecked(false);
                allowMarketingButton.setChecked(false);
            } else if (buttonView.getId() == R.id.chkrmvact) {
                allowMarketingButton.setChecked(false);
                deactivateButton.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvsellerNumber:
                hideKeyboard();
                callPhone(sellerNumber.getText().toString());
                break;
            case R.id.tvdealerNumber:
                hideKeyboard();
                callPhone(dealerNumber.getText().toString());
                break;
            case R.id.btn_feedbackSubmit:
                hideKeyboard();
                JSONObject jsonFeedbackObject;
                String name = nameField.getText().toString();
                // Email and phone are trimmed here, while name is trimmed only for the empty
                // check.
                String email = emailField.getText().toString().trim();
                String phoneNumber = phoneField.getText().toString().trim();
                // Without a connection nothing is checked or sent; only a toast appears.
                if (InternetConnectionChangeReceiver.isConnected(this)) {
                    // Checks run in this order and stop at the first failure: issue type, account
                    // option, name, email present, email format, phone format, message. Only the
                    // first problem is reported each time.
                    if (TextUtils.isEmpty(issueType.trim())) {
                        findViewById(R.id.rlIssueType).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                    } else if (accountFeedbackLayout.getVisibility() == View.VISIBLE && (!allowMarketingButton.isChecked() && !deactivateButton.isChecked() && !removeAccountButton.isChecked())) {
                        scrollToView(accountFeedbackLayout);
                        showMessageDialog(getString(R.string.select_on_acctchkbox));
                    } else if (TextUtils.isEmpty(name.trim())) {
                        // Moving focus to the section header takes it away from the text field,
                        // and that header's focus listener hides the keyboard so the error can be
                        // seen.
                        sellToggleLayout.requestFocus();

                        nameField.setError(getResources().getString(R.string.error_username));
                        scrollToView(nameField);
                    } else if (TextUtils.isEmpty(email)) {
                        sellToggleLayout.requestFocus();
                        emailField.setError(getString(R.string.email_field_required));
                        scrollToView(emailField);
                    } else if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
                        sellToggleLayout.requestFocus();
                        emailField.setError(getString(R.string.error_invalid_email));
                        scrollToView(emailField);
                    } else if (!TextUtils.isEmpty(phoneNumber) && !Utility.isValidPhone(phoneNumber)) {
                        sellToggleLayout.requestFocus();
                        phoneField.setError(getString(R.string.invalidmobfbvw));
                        scrollToView(phoneField);
                    } else if (TextUtils.isEmpty(messageField.getText().toString().trim())) {
                        sellToggleLayout.requestFocus();
                        messageField.setError(getString(R.string.mandatoryt_field_require));
                        scrollToView(messageField);
                    } else {

                        jsonFeedbackObject = new JSONObject();

                        try {
                            // Name, email and message are sent as typed, without trimming; mobile
                            // is sent trimmed.
                            jsonFeedbackObject.put("name", nameField.getText().toString());
                            jsonFeedbackObject.put("email", emailField.getText().toString());
                            jsonFeedbackObject.put("message", messageField.getText().toString());
                            jsonFeedbackObject.put("postedBy", userType.equalsIgnoreCase(USER_TYPE_SELLER) ? "seller" : "dealer");
                            jsonFeedbackObject.put("issueType", issueType);
                            jsonFeedbackObject.put("mobile", phoneNumber);
                            jsonFeedbackObject.put("site", "Galmetra");

                            // The list is sent only when the field is not empty.
                            String identificationIds = identificationField.getText().toString();
                            if (identificationIds.length() > 0) {
                                // Items are split on commas and are not trimmed. For example, "12,
                                // 34" gives "12" and " 34", "12,,34" keeps an empty item, and a
                                // trailing comma adds nothing because split drops trailing empty
                                // strings.
                                String[] ids = identificationIds.split(",");
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < ids.length; i++) {
                                    jsonArray.put(ids[i]);
                                }
                                jsonFeedbackObject.put("identificationList", jsonArray);
                            }

                            // accountOption goes out only for issue "Z". The submit check above has
                            // already ensured one of the three buttons is checked while that
                            // section is visible, so one of these branches always runs.
                            if ("Z".equalsIgnoreCase(issueType)) {
                                if (allowMarketingButton.isChecked())
                                    jsonFeedbackObject.put("accountOption", "MP");
                                else if (deactivateButton.isChecked())
                                    jsonFeedbackObject.put("accountOption", "DA");
                                else if (removeAccountButton.isChecked())
                                    jsonFeedbackObject.put("accountOption", "RI");
                            }
                        } catch (Exception e) {
                            // A JSON error is only printed, and the task still sends whatever was
                            // added before it.
                            e.printStackTrace();
                        }

                        new SendUserFeedbackToServer(jsonFeedbackObject).execute();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sellhide_showlayout:
                hideKeyboard();
                // The current visibility of the body decides whether the tap expands or collapses
                // it.
                if (findViewById(R.id.ll_sellhidelayout).getVisibility() == View.GONE) {
                    toggleSection(R.id.ll_sellhidelayout, sellToggleLayout, true);
                } else {
                    toggleSection(R.id.ll_sellhidelayout, sellToggleLayout, false);
                }
                break;
            case R.id.ll_contacthide_showlayout:
                hideKeyboard();
                if (findViewById(R.id.ll_contacthiddenlayout).getVisibility() == View.GONE) {
                    toggleSection(R.id.ll_contacthiddenlayout, contactToggleLayout, true);
                } else {
                    toggleSection(R.id.ll_contacthiddenlayout, contactToggleLayout, false);
                }
                break;
            case R.id.rlIssueType:
                hideKeyboard();
                // The picker opens only with a connection; without one a toast is shown.
                if (InternetConnectionChangeReceiver.isConnected(this)) {
                    // Resets the highlight that a submit without an issue type set.
                    findViewById(R.id.rlIssueType).setBackgroundColor(getResources().getColor(R.color.white));
                    new GetTypeOfIssue().execute();
                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llContactInfoLink:
                // Opens the contact information page through Utility.openUrl.
                Utility.openUrl(UserFeedback.this, Url.CONTACT_INFO_URL, true);
                break;
        }
    }

    /**
     * Builds two parallel arrays whose indexes match, codes and their labels, chosen by userType
     * and the stored account type. It then shows them as a single-choice dialog that writes
     * issueType and issueTypeText.
     */
    public class GetTypeOfIssue extends AsyncTask<String, String, String> {
        private String[] labels;
        private String[] codes;
        android.app.Dialog d;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            d = new android.app.Dialog(UserFeedback.this, com.rey.material.R.style.Material_App);
            d.setContentView(R.layout.transloading);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.setCancelable(false);
            d.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // On the seller tab, a dealer account gets five entries without "Z", while every other
            // user, including one not logged in, gets six with "Z" last. The dealer tab gets its
            // own list of six codes.
            if (userType.equalsIgnoreCase(USER_TYPE_SELLER)) {
                if (user != null && user.userType != null && user.userType.equalsIgnoreCase(USER_TYPE_DEALER)) {
                    codes = new String[5];
                    labels = new String[5];

                    codes[0] = "R";
                    codes[1] = "F";
                    codes[2] = "P";
                    codes[3] = "O";
                    codes[4] = "T";

                    labels[0] = "Rekisteröityminen";
                    labels[1] = "Kirjautuminen";
                    labels[2] = "Ilmoituksen jättö";
                    labels[3] = "Muu palaute ja neuvonta";
                    labels[4] = "Tekninen virhe";
                } else {
                    codes = new String[6];
                    labels = new String[6];

                    codes[0] = "R";
                    codes[1] = "F";
                    codes[2] = "P";
                    codes[3] = "O";
                    codes[4] = "T";
                    codes[5] = "Z";

                    labels[0] = "Rekisteröityminen";
                    labels[1] = "Kirjautuminen";
                    labels[2] = "Ilmoituksen jättö";
                    labels[3] = "Muu palaute ja neuvonta";
                    labels[4] = "Tekninen virhe";
                    labels[5] = "Käyttäjätunnuksen sulkeminen";

                }
            } else {
                codes = new String[6];
                labels = new String[6];

                codes[0] = "N";
                codes[1] = "H";
                codes[2] = "C";
                codes[3] = "O";
                codes[4] = "A";
                codes[5] = "T";

                labels[0] = "Uusi asiakas";
                labels[1] = "Eräsiirtoihin liittyvät asiat";
                labels[2] = "Liikkeen tietojen muutokset";
                labels[3] = "Muu palaute ja neuvonta";
                labels[4] = "Sopimuksen päättäminen";
                labels[5] = "Tekninen virhe";
            }
            // The result is not used; onPostExecute reads the arrays built in this step.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            int preSelection = -1;
            // The current issue is preselected by its index in codes. For example, "T" is index 4
            // in the seller list and 5 in the dealer list, and a code that is not in the list
            // gives -1, which selects nothing.
            if (!TextUtils.isEmpty(issueType.trim())) {
                preSelection = new ArrayList<>(Arrays.asList(codes)).indexOf(issueType);
            }
            if (labels != null) {
                final Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment dialog) {
                        super.onPositiveActionClicked(dialog);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment dialog) {
                        super.onNegativeActionClicked(dialog);
                    }
                };

                ((SimpleDialog.Builder) builder).items(labels, preSelection);
                ((SimpleDialog.Builder) builder).title(getResources().getString(R.string.valitse))
                        .positiveAction(getString(R.string.ok))
                        .negativeAction(getString(R.string.cancel));

                final Dialog dialog = builder.build(UserFeedback.this);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The index is -1 when no item was picked, and then OK leaves the issue
                        // unchanged.
                        int which = ((SimpleDialog.Builder) builder).getSelectedIndex();
                        if (which >= 0) {
                            // Picking "Z" without a login token opens the welcome dialog instead,
                            // and the issue type stays as it was.
                            if ("Z".equalsIgnoreCase(codes[which]) && Utility.getLoginToken(UserFeedback.this).length() == 0) {
                                WelcomeFragment welcomeFragment = WelcomeFragment.newInstance(0, "");
                                welcomeFragment.show(getSupportFragmentManager(), "dialog");
                            } else {
                                issueTypeText.setText(labels[which]);
                                issueType = codes[which];

                                // "Z" shows the account options, then hides and clears the
                                // identification field so no identifiers are sent.
                                if ("Z".equalsIgnoreCase(issueType)) {
                                    accountFeedbackLayout.setVisibility(View.VISIBLE);
                                    identificationField.setVisibility(View.GONE);
                                    identificationField.setText("");
                                } else {
                                    accountFeedbackLayout.setVisibility(View.GONE);
                                    identificationField.setVisibility(View.VISIBLE);
                                }

                                // The note is shown only for "R" and "F".
                                if ("R".equalsIgnoreCase(issueType) || "F".equalsIgnoreCase(issueType)) {
                                    noteType.setVisibility(View.VISIBLE);
                                } else {
                                    noteType.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            // The loading dialog is dismissed after the picker is shown.
            d.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, and a grant does nothing more here. After a denial, a
        // false rationale (the user chose not to be asked again) opens the permission dialog from
        // Utility, and otherwise a toast is shown.
        if (requestCode == CheckPermission.locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    Utility.showPermissionDialog(this, permissions);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads contact data in the background, fills salesList and contactList, then inflates one row
     * per entry into the two collapsible sections. feedbackActivity must be set before execute,
     * because every step reads the activity through it.
     */
    public class GetContactListData extends AsyncTask<String, String, JSONObject> {
        android.app.Dialog progressDialog;
        UserFeedback feedbackActivity;

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject contactjson = new JSONObject();
            try {
                RestClient cClient = new RestClient("");
                try {
                    // A failed fetch is only printed; the response code check below decides
                    // whether the body is parsed.
                    cClient.fetchPreparedGet(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a 200 reply is parsed. Otherwise contactjson stays an empty object and no
                // list is built.
                if (cClient.getResponseCode() == 200) {
                    contactjson = new JSONObject("" + cClient.getResponseBody());
                }
                if (!("" + contactjson).equalsIgnoreCase("null")) {
                    // Both lists are built only when the reply has no "error" key. A missing array
                    // or field throws, and the catch below leaves the lists partly filled.
                    if (!contactjson.has("error")) {
                        feedbackActivity.salesList = new ArrayList<>();
                        feedbackActivity.contactList = new ArrayList<>();
                        JSONArray salesjSONArray = contactjson.getJSONArray("sales");

                        for (int i = 0; i < salesjSONArray.length(); i++) {
                            Bean_Userfeedback data = new Bean_Userfeedback();
                            data.setEmail(salesjSONArray.getJSONObject(i).getString("email"));
                            data.setAddress(salesjSONArray.getJSONObject(i).getString("address"));
                            data.setName(salesjSONArray.getJSONObject(i).getString("name"));
                            data.setPhone(salesjSONArray.getJSONObject(i).getString("phone"));
                            // The designation is passed through Html.fromHtml and turned back into
                            // a string, which removes its markup.
                            data.setDesignation(Html.fromHtml(salesjSONArray.getJSONObject(i).getString("designation")) + "");
                            data.setWeekdays(salesjSONArray.getJSONObject(i).getString("weekdays"));
                            feedbackActivity.salesList.add(data);
                        }

                        JSONArray contactjSONArray = contactjson.getJSONArray("contact");

                        for (int i = 0; i < contactjSONArray.length(); i++) {
                            Bean_Userfeedback data = new Bean_Userfeedback();
                            data.setEmail(contactjSONArray.getJSONObject(i).getString("email"));
                            data.setAddress(contactjSONArray.getJSONObject(i).getString("address"));
                            data.setName(contactjSONArray.getJSONObject(i).getString("name"));
                            data.setPhone(contactjSONArray.getJSONObject(i).getString("phone"));
                            data.setDesignation(Html.fromHtml(contactjSONArray.getJSONObject(i).getString("designation")) + "");
                            data.setWeekdays(contactjSONArray.getJSONObject(i).getString("weekdays"));
                            feedbackActivity.contactList.add(data);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return contactjson;
        }

        @Override
        protected void onPostExecute(JSONObject contactjson) {
            super.onPostExecute(contactjson);
            // The progress dialog is dismissed first, before the contact data is applied.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (contactjson != null) {
                try {
                    // These header values share one try, so the first missing key skips the
                    // remaining texts while the rows below are still built.
                    feedbackActivity.sellerTitle.setText(contactjson.getString("sellerHeader"));
                    feedbackActivity.dealerTitle.setText(contactjson.getString("dealerHeader"));
                    feedbackActivity.sellerNumber.setText(contactjson.getString("sellerPhone"));
                    feedbackActivity.dealerNumber.setText(contactjson.getString("dealerPhone"));
                    feedbackActivity.sellerTips.setText(Html.fromHtml(contactjson.getString("sellerInstructions")));
                    feedbackActivity.dealerNumberTips.setText(Html.fromHtml(contactjson.getString("dealerInstructions")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each sales entry inflates layout_feedbackhidden. A field whose value is blank
                // after trimming is hidden instead of shown empty.
                for (int i = 0; i < feedbackActivity.salesList.size(); i++) {
                    LinearLayout salesUser = (LinearLayout) feedbackActivity.inflater.inflate(R.layout.layout_feedbackhidden,
                            null);
                    TextView itme1 = (TextView) salesUser.findViewById(R.id.itme1);
                    TextView itme2Sub1 = (TextView) salesUser.findViewById(R.id.itme2sub1);
                    TextView itme3 = (TextView) salesUser.findViewById(R.id.itme3);
                    TextView itme4 = (TextView) salesUser.findViewById(R.id.itme4);
                    TextView tvWeekday = (TextView) salesUser.findViewById(R.id.tvweekday);
                    final TextView itme2Sub2 = (TextView) salesUser.findViewById(R.id.itme2sub2);
                    // Tapping the phone text calls it through the activity's callPhone, including
                    // its permission request.
                    itme2Sub2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            feedbackActivity.callPhone(itme2Sub2.getText().toString());
                        }
                    });

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getName().trim())) {
                        itme2Sub1.setVisibility(View.GONE);
                    } else {
                        itme2Sub1.setText(feedbackActivity.salesList.get(i).getName());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getPhone().trim())) {
                        itme2Sub2.setVisibility(View.GONE);
                    } else {
                        itme2Sub2.setText(feedbackActivity.salesList.get(i).getPhone());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getWeekdays().trim())) {
                        tvWeekday.setVisibility(View.GONE);
                    } else {
                        tvWeekday.setText(feedbackActivity.salesList.get(i).getWeekdays());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getDesignation().trim())) {
                        itme3.setVisibility(View.GONE);
                    } else {
                        itme3.setText(feedbackActivity.salesList.get(i).getDesignation());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getAddress().trim())) {
                        itme1.setVisibility(View.GONE);
                    } else {
                        itme1.setText(feedbackActivity.salesList.get(i).getAddress());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.salesList.get(i).getEmail().trim())) {
                        itme4.setVisibility(View.GONE);
                    } else {
                        itme4.setText(feedbackActivity.salesList.get(i).getEmail());
                        // The email is also stored as the tag, and opengmail reads that tag as the
                        // mailto address.
                        itme4.setTag(feedbackActivity.salesList.get(i).getEmail());
                    }
                    // Rows are added to the existing children of the section without removing any
                    // first.
                    feedbackActivity.sellHiddenLayout.addView(salesUser);
                }
                // Contact entries use the same row layout and blank-field rules and go into
                // contactHiddenLayout.
                for (int i = 0; i < feedbackActivity.contactList.size(); i++) {
                    LinearLayout contactUser = (LinearLayout) feedbackActivity.inflater.inflate(R.layout.layout_feedbackhidden,
                            null);
                    TextView itme1 = (TextView) contactUser.findViewById(R.id.itme1);
                    TextView itme2Sub1 = (TextView) contactUser.findViewById(R.id.itme2sub1);
                    TextView itme3 = (TextView) contactUser.findViewById(R.id.itme3);
                    TextView itme4 = (TextView) contactUser.findViewById(R.id.itme4);
                    TextView tvWeekday = (TextView) contactUser.findViewById(R.id.tvweekday);
                    final TextView itme2Sub2 = (TextView) contactUser.findViewById(R.id.itme2sub2);
                    itme2Sub2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            feedbackActivity.callPhone(itme2Sub2.getText().toString());
                        }
                    });

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getName().trim())) {
                        itme2Sub1.setVisibility(View.GONE);
                    } else {
                        itme2Sub1.setText(feedbackActivity.contactList.get(i).getName());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getWeekdays().trim())) {
                        tvWeekday.setVisibility(View.GONE);
                    } else {
                        tvWeekday.setText(feedbackActivity.contactList.get(i).getWeekdays());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getPhone().trim())) {
                        itme2Sub2.setVisibility(View.GONE);
                    } else {
                        itme2Sub2.setText(feedbackActivity.contactList.get(i).getPhone());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getDesignation().trim())) {
                        itme3.setVisibility(View.GONE);
                    } else {
                        itme3.setText(feedbackActivity.contactList.get(i).getDesignation());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getAddress().trim())) {
                        itme1.setVisibility(View.GONE);
                    } else {
                        itme1.setText(feedbackActivity.contactList.get(i).getAddress());
                    }

                    if (TextUtils.isEmpty(feedbackActivity.contactList.get(i).getEmail().trim())) {
                        itme4.setVisibility(View.GONE);
                    } else {
                        itme4.setText(feedbackActivity.contactList.get(i).getEmail());
                        itme4.setTag(feedbackActivity.contactList.get(i).getEmail());
                    }
                    feedbackActivity.contactHiddenLayout.addView(contactUser);
                }

            } else {
                Context context = feedbackActivity;
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show();
                // This branch shows a no-connection toast and closes the screen.
                feedbackActivity.finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new android.app.Dialog(feedbackActivity, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Unlike the other loading dialogs, this one can be cancelled by the user.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
