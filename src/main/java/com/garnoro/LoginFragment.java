/*
 * Shows the dealer sign-in dialog, checks the typed name and password, and signs the user in on a
 * background task. The sign-in first gets an access token, then loads the user's record with that
 * token. The record is stored in preferences and in the local Database, and the user is then sent
 * on according to the pending URL. A name of "test" or "live" with the switch password set in the
 * system property changes the server and restarts the app at the splash screen instead. The
 * dialog's Cancel button, the back key and the forgot-password link hand control back to the host
 * activity through OnFragmentInteractionListener.
 */
package com.garnoro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galmetra.handler.Database;
import com.galmetra.main.FavMainActivity;
import com.galmetra.main.InAppWeb;
import com.galmetra.main.JWTUtils;
import com.galmetra.main.MyApplication;
import com.galmetra.main.Savedsearch;
import com.galmetra.main.Search;
import com.galmetra.main.SearchResult;
import com.galmetra.main.SketchOperation;
import com.galmetra.main.SplashScreen;
import com.galmetra.main.UserFeedback;
import com.galmetra.main.UserOptions;
import com.galmetra.models.FullUser;
import com.galmetra.util.AsyncRegIdToServer;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that depends on its host activity for callbacks. The Database it opens in
 * onCreate is written by LoginTask and is closed in onDestroy.
 */
public class LoginFragment extends DialogFragment {
    /**
     * The setting (a Java system property) that holds the password of the hidden switch between the
     * test and the live server. Without it, "test" and "live" sign in as any other name.
     */
    public static final String SERVER_SWITCH_SETTING = "galmetra.server_switch_password";
    private Button loginButton;
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    /**
     * Shown while LoginTask runs and hidden again in onPostExecute, whatever the outcome.
     */
    LinearLayout progressView;
    TextView forgotPasswordView;
    /**
     * The host activity, kept from onAttach. The background task uses it for error strings and
     * alerts.
     */
    Activity activity;
    /**
     * Set in onAttach and cleared in onDetach, so every callback checks it for null before calling
     * it.
     */
    private OnFragmentInteractionListener listener;
    private TextInputLayout emailLayout, passwordLayout;
    private LinearLayout loginForm;
    /**
     * Opened in onCreate and closed in onDestroy. LoginTask saves the signed-in user into it from
     * its background thread.
     */
    private Database database;

    /**
     * Defaults to empty when no arguments were given. After sign-in, "OA" reloads the sketch in
     * UserOptions, and an empty value reloads it in Search or SearchResult.
     */
    private String actParam = "";

    /**
     * Uses the password field's window token. Any failure, such as a detached activity, is only
     * printed so the click handling goes on.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the action code under "actparam", which onCreate reads back. Arguments survive the
     * fragment being recreated, unlike constructor fields.
     */
    public static LoginFragment newInstance(String _actParam, String secondParam) {

        LoginFragment fragment = new LoginFragment();

        // provide arguments to fragment
        Bundle args = new Bundle();
        args.putString("actparam", _actParam);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Tries an external viewer first. When no activity can handle ACTION_VIEW, it falls back to
     * InAppWeb with the link in the "shareurl" extra.
     */
    private void openUrl(String linkUrl, Context context1) {
        try {
            Intent searchIntent = new Intent(Intent.ACTION_VIEW);
            searchIntent.setData(Uri.parse(linkUrl));
            context1.startActivity(searchIntent);

        } catch (ActivityNotFoundException anf) {
            // no browser available, open the link in the in-app web view
            Intent intent = new Intent();
            intent.setClass(getActivity(), InAppWeb.class);
            intent.putExtra("shareurl", linkUrl);
            context1.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public com.rey.material.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.e("onCreate Dialog", "called");
        Dialog.Builder builder = null;
        builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        // The layout is inflated with no parent because the rey dialog receives it later through
        // contentView.
        LayoutInflater inflater2 = getActivity().getLayoutInflater();
        final View view = inflater2.inflate(R.layout.fragment_login, null);
        progressView = (LinearLayout) view.findViewById(R.id.pvLogin);
        emailLayout = (TextInputLayout) view.findViewById(R.id.tilsignlog);
        emailField = (TextInputEditText) view.findViewById(R.id.edtEmail);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.tilsignpwd);
        passwordField = (TextInputEditText) view.findViewById(R.id.edtPassword);

        forgotPasswordView = (TextView) view.findViewById(R.id.tv_forgpass);

        loginForm = (LinearLayout) view.findViewById(R.id.email_login_form);

        // Clears the field's error as soon as it gains focus, so a shown error lasts only until
        // the user returns to the field.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View b, boolean hasFocus) {
                if (hasFocus) {
                    emailLayout.setError(null);
                    emailLayout.setErrorEnabled(false);
                }
            }
        });

        // Clears the password error as soon as the field gains focus, as the name field does
        // above.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View b, boolean hasFocus) {
                if (hasFocus) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
            }
        });

        loginButton = (Button) view.findViewById(R.id.btn_logemail);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideKeyboard();
                // If the system property is unset, getProperty gives null and
                // equalsIgnoreCase(null) is false. Only with the property set does this branch, or
                // the live one, run.
                if (emailField.getText().toString().equalsIgnoreCase("test")
                        && passwordField.getText().toString().equalsIgnoreCase(System.getProperty(SERVER_SWITCH_SETTING))) {
                    //test mode

                    Utility.setFromLiveServer(getActivity(), false);
                    // CLEAR_TOP with SINGLE_TOP restarts at the splash screen over the existing
                    // stack, and finish closes this host. The app therefore reloads against the
                    // server just chosen.
                    Intent splashIntent = new Intent(getActivity(), SplashScreen.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(splashIntent);
                    Toast.makeText(getActivity(), getResources().getString(R.string.test_app_configed), Toast.LENGTH_SHORT).show();
                    getActivity().finish();

                } else if (emailField.getText().toString().equalsIgnoreCase("live")
                        && passwordField.getText().toString().equalsIgnoreCase(System.getProperty(SERVER_SWITCH_SETTING))) {


                    //live mode
                    Utility.setFromLiveServer(getActivity(), true);
                    Intent splashIntent = new Intent(getActivity(), SplashScreen.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(splashIntent);
                    Toast.makeText(getActivity(), getResources().getString(R.string.live_app_configed), Toast.LENGTH_SHORT).show();
                    getActivity().finish();

                } else {

                    // Checks run in order: name, then password, then network. Only the first
                    // failing one is reported. The checks use untrimmed text, so a field of only
                    // spaces passes here and is sent trimmed to empty.
                    if (emailField.getText().toString().contentEquals("")) {
                        // Moving focus to the form keeps focus off the field, so its focus
                        // listener does not clear the error that is set next.
                        loginForm.requestFocus();
                        emailLayout.setErrorEnabled(true);
                        try {
                            emailLayout.setError(getActivity().getString(R.string.error_loginIdblank));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (passwordField.getText().toString().contentEquals("")) {
                        loginForm.requestFocus();
                        passwordLayout.setErrorEnabled(true);
                        try {
                            passwordLayout.setError(getActivity().getString(R.string.error_pswblank));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())) {

                        // Both values are trimmed before the request, so spaces around a name or
                        // password are never sent.
                        String loginName = emailField.getText().toString().trim();
                        String loginPass = passwordField.getText().toString().trim();

                        LoginTask loginTask = new LoginTask(loginName, loginPass);
                        loginTask.execute();
                    } else {

                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        // The text's tail is made into a link to the dealer contact page. LinkMovementMethod below
        // is what makes the span react to taps.
        TextView contactDealerView = (TextView) view.findViewById(R.id.tvDealerContactHere);

        String strContactInfo = getString(R.string.contact_info_for_dealer);
        SpannableString spannableString = new SpannableString(strContactInfo);
        ClickableSpan redSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://contact.example/ota-yhteytta/", getActivity());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);

                ds.setColor(getResources().getColor(R.color.colorControlActivated));
            }
        };
        // the link covers the last 18 characters of the text
        int endIndex = strContactInfo.length() - 1;
        // The text must have at least 18 characters, or the start index goes negative. For a
        // 40-character text, endIndex is 39, stIndex is 22 and the span covers 22 to 40.
        int stIndex = endIndex - 17;
        spannableString.setSpan(redSpan, stIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contactDealerView.setText(spannableString);
        contactDealerView.setMovementMethod(LinkMovementMethod.getInstance());

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the host is told, so the host can show its next
                // screen without this dialog on top. Params are always empty here.
                dismissAllowingStateLoss();
                HashMap<String, String> params = new HashMap<String, String>();
                if (listener != null)
                    listener.onAction("FORGOTPASS", params, getActivity());

            }
        });

        // Set Dialog Title

        builder.title(getString(R.string.dealer_login_title))
                .negativeAction(getActivity().getString(R.string.cancelCaps));
        // Create Dialog

        Dialog dialog = builder.build(getActivity());
        dialog.contentView(view);
        // rey's DialogFragment hands dismiss and cancel to the builder it keeps
        mBuilder = builder;
        // Panning keeps the focused field visible above the keyboard without resizing the dialog's
        // layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissAllowingStateLoss();
            }
        }).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                HashMap<String, String> params = new HashMap<String, String>();
                if (listener != null)
                    listener.onAction("WELCOME", params, getActivity());
            }
        });
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            actParam = getArguments().getString("actparam");
        }
        Log.e("OnCreate", "called");

        // Opened here and closed in onDestroy, so it stays open for the fragment's whole life,
        // including a running LoginTask.
        database = new Database(getActivity());
        database.open();

    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (database != null)
            database.close();
    }

    /**
     * This dialog sends "FORGOTPASS" and "WELCOME", each with an empty map, and always passes the
     * current activity.
     */
    public interface OnFragmentInteractionListener {
        public void onAction(String actionType,
                             Map<String, String> requiredParam,
                             FragmentActivity activity);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set in onResume because getDialog is available by then. The listener consumes every back
        // event: key-up is swallowed, and key-down dismisses and sends "WELCOME". The dialog's own
        // cancel handling never sees the back key.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    else
                        dismissAllowingStateLoss();
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (listener != null)
                        listener.onAction("WELCOME", params, getActivity());

                    return true; // pretend we've processed it
                } else
                    return false; // pass on to be processed as normal
            }
        });

    }

    /**
     * Returns true when the profile still needs address details. That is the case for null input,
     * for a JSON error, and for any non-dealer user lacking a required field. It returns false
     * when userType is absent or "dealer".
     */
    public boolean hasMissingFields(JSONObject userObj) {

        if (userObj == null)
            return true;

        try {

            // only non-dealer users with a known type are checked
            if (!userObj.has("userType") || "dealer".equalsIgnoreCase("" + userObj.get("userType")))
                return false;

            ArrayList<String> fields = Utility.getAddressFieldNames();
            for (int i = 0; i < fields.size(); i++) {
                String obj = fields.get(i);
                // A field counts as filled only if it exists, is not JSON null, is not blank, and
                // is not the literal text "null".
                if (userObj.has(obj) && JSONObject.NULL != userObj.get(obj)
                        && userObj.getString(obj).trim().length() > 0 && !userObj.getString(obj).equalsIgnoreCase("null"))
                    continue;
                // region and town are only required for country id 73
                if ("region"
                        .equalsIgnoreCase(obj)
                        || "town".equalsIgnoreCase(obj)) {
                    // For example, with country id 73 an empty "region" makes the method return
                    // true. With country id 10 or no country, an empty "region" is skipped. A
                    // country that is not an object makes getJSONObject throw, which returns true.
                    if (!userObj.has("country") || JSONObject.NULL == userObj.get("country")
                            || userObj.getJSONObject("country")
                            .getInt("id") != 73)
                        continue;
                }
                // city is only required for a given country other than id 73
                if ("city".equalsIgnoreCase(obj))
                    if (!userObj.has("country") || JSONObject.NULL == userObj.get("country")
                            || userObj.getJSONObject("country")
                            .getInt("id") == 73)
                        continue;
                // Reached only for a missing field that is required under the country rules above.
                // The first such field ends the check.
                Log.debug("missingObj", obj);
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        return false;

    }

    /**
     * Runs the two-request sign-in off the main thread. doInBackground fills resultCode, userInfo
     * and needsProfileCompletion, and onPostExecute reads them on the main thread. resultCode
     * stays 0 unless the user record arrives with status 200.
     */
    public class LoginTask extends AsyncTask<String, String, JSONObject> {
        String loginId;
        final String password;
        RestClient restClient;
        JSONObject userInfo;

        /**
         * Body of the token request. A non-200 body is returned so that its error_description can
         * be shown.
         */
        JSONObject tokenResponse;
        int resultCode = 0;
        boolean needsProfileCompletion = false;

        public LoginTask(String loginId, String password) {
            this.loginId = loginId;
            this.password = password;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... Param) {
            try {
                restClient = new RestClient(Url.tokenUrl);

                Map<String, String> loginDetails = new HashMap<>(6);
                loginDetails.put("grant_type", "password");
                loginDetails.put(Utility.isValidEmail(loginId) ? "email" : "username", loginId);
                loginDetails.put("password", password);
                loginDetails.put("client_id", Url.clientId);
                loginDetails.put("client_secret", Url.clientSecret);
                loginDetails.put("scope", "read write-user");

                tokenResponse = restClient.loginPost(getActivity(), loginDetails);
                if (restClient.getResponseCode() != 200) {
                    return tokenResponse;
                }
                // The tokens are saved before the user request, so they are kept even if that
                // request later fails.
                String accessToken = tokenResponse.getString("access_token");
                Utility.setXAccessToken(getActivity(), accessToken);
                String refreshToken = tokenResponse.getString("refresh_token");
                Utility.setRefreshToken(getActivity(), refreshToken);
                // The uuid needed for the user query comes from the access token's decoded body,
                // not from the token response.
                String jwtDecoded = JWTUtils.decodeJwtBody(accessToken);
                JSONObject userObj = new JSONObject(jwtDecoded);

                String uuid = userObj.getString("uuid");

                this.userInfo = new JSONObject();

                RestClient userRestClient = new RestClient(Url.internalUserUrl + "?uuid=" + uuid + "&includePeople=true&includePermissions=true&sites=Galmetra");
                userRestClient.putHeader("X-Access-Token", accessToken);
                userRestClient.fetchPreparedGet(0);

                String userResponse = userRestClient.getResponseBody();
                // A 401 repeats the same request once. Any other status leaves userInfo as an
                // empty object.
                if (userRestClient.getResponseCode() == 200) {
                    this.userInfo = new JSONObject(userResponse);
                } else if (userRestClient.getResponseCode() == 401) {

                    try {
                        userRestClient = new RestClient(Url.internalUserUrl + "?uuid=" + uuid + "&includePeople=true&includePermissions=true&sites=Galmetra");
                        userRestClient.putHeader("X-Access-Token", accessToken);
                        userRestClient.fetchPreparedGet(0);

                        String userStr = userRestClient.getResponseBody();
                        userInfo = new JSONObject(userStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Checks the status of whichever user request ran last. Only a 200 marks success
                // and stores the user.
                if (userRestClient.getResponseCode() == 200) {
                    resultCode = 200;

                    // store the user's details locally
                    Utility.setUserEmail(getActivity(), this.userInfo.getString("email"));
                    Utility.setUserId(getActivity(), this.userInfo.getString("id"));
                    Utility.setUuid(getActivity(), this.userInfo.getString("uuid"));
                    Utility.setUserType(getActivity(), this.userInfo.getString("userType"));

                    Utility.isLoggedIn = true;
                    FullUser fUser = new FullUser(this.userInfo);
                    database.saveUser(fUser);
                    Utility.setMaxImageLimit(getActivity(), fUser.maxImageLimit);
                    Utility.setMobileVerificationRequired(getActivity(), fUser.mobileVerificationRequired);

                    // A user type of "d", in any case, marks the session as a dealer. Every other
                    // type clears the flag.
                    if ("d".equalsIgnoreCase(fUser.userType)) {
                        Utility.isDealer = true;
                    } else {
                        Utility.isDealer = false;
                    }

                    // Computed here so that onPostExecute can set the missing-details flag.
                    // Analytics user ids are set only for complete profiles.
                    needsProfileCompletion = hasMissingFields(this.userInfo);
                    if (!needsProfileCompletion) {
                        MyApplication app = MyApplication.getInstance();
                        // The analytics id is the hex SHA-256 of the user identifier, so the raw
                        // identifier is not passed to the trackers.
                        app.getFirebaseAnalytics().setUserId(Utility.toHex(Utility.sha256(Utility.getUserIdentifier(getActivity()))));
                        app.getTracker().set("&uid", Utility.toHex(Utility.sha256(Utility.getUserIdentifier(getActivity()))));
                    }

                    //Set the time limit of authentication
                    if (tokenResponse.has("expires_in")) {
                        // The expiry is held in milliseconds since the epoch. For example,
                        // expires_in "3600" gives the current time plus 3,600,000 ms.
                        int expiresInSeconds = Integer.parseInt(tokenResponse.getString("expires_in"));
                        long currentTime = (new Date()).getTime();
                        long expiryTime = currentTime + (1000L * expiresInSeconds);

                        Utility.setAuthTimeOut(MyApplication.getAppContext(), expiryTime);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Any failure in either request or in parsing becomes a generic timeout
                    // message under error_description. onPostExecute then shows it in an alert.
                    return new JSONObject().put("error_description", activity.getString(R.string.contimeout));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            // Also reached when the user request did not return 200. In that case the empty object
            // gives no error_description, so no alert is shown.
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The spinner is hidden before branching, so it disappears on both success and
            // failure.
            progressView.setVisibility(View.GONE);
            if (resultCode == 200) {

                if (needsProfileCompletion) {
                    Utility.setMissingDetails(getActivity(), true);
                }
                try {
                    // The pending URL names the screen that asked for sign-in. A cast or a missing
                    // pending value is caught, so a different host does not stop the steps below.
                    if (Utility.getPendingUrl().contains("UserOptions")) {
                        ((UserOptions) getActivity()).refreshLoginState(getActivity());

                        if (actParam != null && "OA".equalsIgnoreCase(actParam)) {
                            try {
                                SketchOperation operation = new SketchOperation((UserOptions) getActivity());
                                // The sketch id is "sketch-" followed by the newly stored uuid, so
                                // the user's own saved sketch is loaded.
                                String uuid = "sketch-" + Utility.getUuid(MyApplication.getAppContext());
                                operation.loadSketch(uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (Utility.getPendingUrl().contains("UserFeedback")) {
                        ((UserFeedback) getActivity()).loadUserInfo(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                MyApplication.trackEvent("Kirjautuminen", getActivity().getResources().getString(R.string.ga_usr_login), "");

                MyApplication.logFirebaseEvent("login", new Bundle());


                // Favourites opens its screen and finishes the host. Savedsearch opens its screen
                // over a cleared stack. Search or SearchResult reloads the sketch in place when no
                // action code was given.
                String whichUrl = Utility.getPendingUrl();
                if ("Favourites".equalsIgnoreCase(whichUrl)) {
                    Intent favView = new Intent(getActivity(), FavMainActivity.class);
                    startActivity(favView);
                    getActivity().finish();
                } else if ("Savedsearch"
                        .equalsIgnoreCase(whichUrl)) {

                    Intent savedSearchIntent = new Intent(getActivity(),
                            Savedsearch.class);
                    savedSearchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(savedSearchIntent);
                } else if ("SearchResult"
                        .equalsIgnoreCase(whichUrl)
                        || "Search".equalsIgnoreCase(whichUrl)) {

                    if (actParam != null && actParam.length() == 0) {
                        BaseFragmentActivity sketchActivity = null;

                        if ("SearchResult".equalsIgnoreCase(whichUrl)) {
                            // The host is cast to match the pending screen. A mismatch throws a
                            // ClassCastException here, outside the try below.
                            sketchActivity = (SearchResult) getActivity();
                        } else {
                            sketchActivity = (Search) getActivity();
                        }

                        try {
                            SketchOperation operation = new SketchOperation(sketchActivity);
                            String uuid = "sketch-" + Utility.getUuid(MyApplication.getAppContext());
                            operation.loadSketch(uuid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // These steps run after any routing. They start the unread count, announce
                // success, and send the stored push registration id to the server, then close the
                // dialog.
                Utility.startUnreadCountTask(getActivity());
                String regId = Utility.getRegistrationId(getActivity());
                Toast.makeText(getActivity(), "" + getActivity().getString(R.string.loginsuccess), Toast.LENGTH_LONG).show();
                AsyncRegIdToServer regId2server = new AsyncRegIdToServer();
                regId2server.execute(regId);
                dismissAllowingStateLoss();

            } else {
                // This is the token request's status, because the user request uses its own
                // client. A 410 goes to Utility.showErrorMessage, and other failures show
                // error_description only when it is non-empty.
                if (restClient.getResponseCode() == 410)
                    Utility.showErrorMessage(getActivity(), result);
                else {
                    try {
                        String errorMsg = result.optString("error_description", "");
                        if (errorMsg.length() > 0) {
                            Utility.showAlert(activity, errorMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Runs after success and failure alike, so the app's identity is refreshed from
                // whatever sign-in state now exists.
                MyApplication.getInstance().updateWelredorIdentity();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
