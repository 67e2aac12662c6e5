/*
 * Shows a consent page in a WebView and turns the choices the page reports back into stored
 * preferences and SDK consent settings. onCreate loads the "shareurl" extra with JavaScript on,
 * keeps a loading panel up until a page finishes, and hands every clicked link to an outside
 * viewer. The page talks to the app through WebAppInterface, exposed to its scripts as "Android":
 * it can read the last saved consent data and, with a "save" message, send back the full consent
 * state. That save writes the IABTCF_* preference keys, reconfigures ad, analytics, tracking and
 * login settings from the granted IDs, and then closes the activity.
 */
package com.pelveria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appnexus.opensdk.ANDSASettings;
import com.appnexus.opensdk.ANDSATransparencyInfo;
import com.appnexus.opensdk.SDKSettings;
import com.audienceproject.userreport.UserReport;
import com.ralrevio.AlmaGDPR;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.galmetra.main.MyApplication;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a "shareurl" extra and an optional "showNavigation" boolean; that flag decides both
 * whether the action bar shows and whether back can leave the screen.
 */
public class CMPWebView extends BaseFragmentActivity {
    private WebView webView;
    String initialUrl;
    private RelativeLayout rl;
    /**
     * Starts true, is set false whenever a link is intercepted, and is set back to true by
     * onPageFinished whenever no redirect is pending.
     */
    boolean hideLayoutOnLoad = true;
    private boolean showNavigation;
    String shareUrl;
    /**
     * Set when a link is intercepted while hideLayoutOnLoad is already false, meaning a second
     * link since the last finished page; the next onPageFinished clears it instead of hiding the
     * loading panel.
     */
    boolean pendingRedirect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        this.setTheme(R.style.MyActivityTheme);

        this.setContentView(R.layout.webview);
        findViewById(R.id.panelTop).setVisibility(View.GONE);

        // Defaults to false, so an intent without the extra hides the action bar and makes back
        // unable to close the screen.
        this.showNavigation = getIntent().getBooleanExtra("showNavigation", false);

        if (this.showNavigation) {
            // The Up arrow shown here is handled by the android.R.id.home case in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().hide();
        }

        // loading layout shown until the page has finished
        rl = (RelativeLayout) findViewById(R.id.myrelative_layout);
        rl.setVisibility(View.VISIBLE);

        String urlText;
        // The intent must carry extras; getExtras() returns null when it has none, and this line
        // then throws.
        urlText = (String) this.getIntent().getExtras().get("shareurl");
        initialUrl = shareUrl = urlText;
        this.webView = (WebView) this.findViewById(R.id.web_viewer);
        // JavaScript must be on for the page to reach the bridge registered on the next line.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The page's scripts reach the bridge as a global named "Android", for example
        // Android.getValueFromStorage().
        this.webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // With no pending redirect the panel is always hidden. Example: link A sets
                // hideLayoutOnLoad false, link B then sets pendingRedirect true, and the next
                // finished page only clears pendingRedirect; the page after that hides the panel.
                if (!pendingRedirect) {
                    hideLayoutOnLoad = true;
                }
                if (hideLayoutOnLoad && !pendingRedirect) {
                    rl.setVisibility(View.GONE);
                } else {
                    pendingRedirect = false;
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // Appending "" makes a null description show as the text "null" rather than
                // passing null to the toast.
                Toast.makeText(CMPWebView.this.getApplicationContext(), description + "", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                try {
                    final URI uri = new URI(url);
                    final String domain = uri.getHost();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // The check runs before hideLayoutOnLoad is cleared, so only a second intercepted
                // link before a page finishes marks a pending redirect.
                if (!hideLayoutOnLoad) {
                    pendingRedirect = true;
                }
                hideLayoutOnLoad = false;
                // links are opened outside of the web view
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                // Returning true stops the WebView from loading the link itself, so the consent
                // page stays in place while the link opens elsewhere.
                return true;
            }
        });

        this.webView.loadUrl(this.initialUrl);

        // Checking SharedPreference instance has change or not
        final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                Log.e("Change done in:", key);
            }
        };
        // Logs the key of each later change to the app's preferences, which includes the IABTCF_*
        // writes made by the save handler below.
        SharedPreferences prefs = Utility.getPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    // Goes back in the web view history; otherwise leaves only when navigation is shown
    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            // When there is no history and navigation is hidden, the press is swallowed, so back
            // never dismisses the consent screen.
            if (this.showNavigation) {
                super.onBackPressed();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishes the activity instead of navigating to a parent screen.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //Class for getting string data from JAVA and callback in JS
    public class WebAppInterface {
        /**
         * Set to the activity itself; used to open the preferences and get the analytics
         * instances.
         */
        Context context;

        // Instantiate the interface and set the context
        WebAppInterface(Context c) {
            this.context = c;
        }

        /**
         * Returns a fixed JSON object with a background colour, logo URL and a false close-button
         * flag; on a JSONException the fields added before it are still returned.
         */
        @JavascriptInterface
        public String getServiceBranding() {
            final JSONObject oo = new JSONObject();
            try {
                oo.put("backgroundColor", "#3366AA");
                oo.put("logoUrl", "https://cdn.brand.example/webview/app-logo.png");
                oo.put("displayPreferencesCloseBtn", false);
                oo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return oo.toString();
        }

        /**
         * Returns the raw message last stored under "CMPData" by a save, or an empty string when
         * nothing is stored or the stored text is only whitespace.
         */
        @JavascriptInterface
        public String getValueFromStorage() {
            final JSONObject oo = new JSONObject();
            String data;

            final SharedPreferences sp = Utility.getPreferences(this.context);
            data = sp.getString("CMPData", "");
            try {
                if (data.trim().length() > 0) {
                    return data;
                } else {
                    return "";
                }
            } catch (final Exception e) {
                e.printStackTrace();
                return "";
            }

        }

        /**
         * Called from the page with a JSON string; text that is not valid JSON leaves oo empty, so
         * "type" is absent and nothing changes. Only a type of "save", in any letter case, stores
         * data, reapplies consent and closes the screen.
         */
        @JavascriptInterface
        public void getValueFromWebView(final String changedData) {
            Log.e("ChangedVal", changedData);
            JSONObject oo = new JSONObject();
            try {
                oo = new JSONObject(changedData);
            }
            catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (oo.has("type")) {
                String type = oo.optString("type");
                if ("save".equalsIgnoreCase(type)) {
                    final SharedPreferences sp = Utility.getPreferences(this.context);
					final SharedPreferences.Editor editor = sp.edit();
                    // The whole message is kept as is so getValueFromStorage can hand it back to
                    // the page later; commit writes it before the parsing below starts.
                    editor.putString("CMPData", changedData);
                    editor.commit();
                    JSONObject inAppTCData = null;
                    try {
                        // A missing "inAppTCData" jumps straight to the outer catch, so neither
                        // the TC string nor the purpose consents string is written.
                        inAppTCData = oo.getJSONObject("inAppTCData");
                        try {	
							// A missing "nontcfdata" throws after the TC string is stored, and the
							// purpose consents below are still tried.
							editor.putString("IABTCF_TCString", inAppTCData.optString("tcString", ""));
							editor.commit();
							editor.putString("IABTCF_nontcfdata", oo.getString("nontcfdata"));
							editor.commit();
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Reached even when the inner block failed, but needs "purpose" with its
                        // own object; a missing "purpose" is caught below and leaves the key
                        // unchanged.
                        editor.putString("IABTCF_PurposeConsents", inAppTCData.getJSONObject("purpose").optString("consents", ""));
                        editor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    MyApplication.initGdprConsent();

                    // Each list stays empty when its section is missing or malformed, and every
                    // check below that needs an ID from an empty list then fails.
                    List<Integer> altWhiteListConsent = new ArrayList<>();
                    List<Integer> purposeConsents = new ArrayList<>();
                    List<Integer> nontcfdataConsents = new ArrayList<>();
                    List<Integer> specialFeaturesConsents = new ArrayList<>();
                    try {
                        // Without "currentstate" every block below is skipped, all lists stay
                        // empty and each setting below takes its denied or disabled branch.
                        JSONObject currentStateJson = oo.getJSONObject("currentstate");

                        JSONObject purposesObject = null;
                        try {
                            // Keys are numeric strings mapped to booleans;
                            // {"1":true,"2":false,"9":true} gives [1, 9]. A non-numeric key
                            // throws, ends the loop and skips the write, but IDs added before it
                            // stay in the list.
                            purposesObject = currentStateJson.getJSONObject("purposes");
                            JSONObject consentObject = purposesObject.getJSONObject("consent");
                            Iterator<?> keys = consentObject.keys();
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();

                                if ( consentObject.getBoolean(key) == true ) {
                                    purposeConsents.add(Integer.parseInt(key));
                                }
                            }

                            // Gson writes the list as a JSON array, such as "[1,9]"; apply saves
                            // in the background, unlike the commit calls above.
                            editor.putString("IABTCF_currentstate_purposes_consent", new Gson().toJson(purposeConsents));
                            editor.apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            JSONArray nonTCFVendorsJsonArray = currentStateJson.getJSONArray("nonTCFVendors");

                            for (int i = 0; i < nonTCFVendorsJsonArray.length(); i++) {
                                JSONObject obj2 = nonTCFVendorsJsonArray.getJSONObject(i);
                                // Only entries with a true "consent" add their "id";
                                // [{"id":3,"consent":true},{"id":15,"consent":false}] gives [3].
                                // An entry without an "id" throws and skips the rest of the array
                                // and the write.
                                if (obj2.has("consent") && obj2.getBoolean("consent") == true) {
                                    nontcfdataConsents.add(obj2.getInt("id"));
                                }
                            }

                            // Stored under the key AlmaGDPR.nonTCFVendorsList reads, so a restart
                            // applies the same non-TCF consent as this save.
                            editor.putString("IABTCF_nontcfdata", nonTCFVendorsJsonArray.toString());
                            editor.apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Same key-to-boolean pattern as the purposes block, read from
                            // whiteListVendors.consent.
                            JSONObject whiteListVendors = currentStateJson.getJSONObject("whiteListVendors");
                            JSONObject consentObject = whiteListVendors.getJSONObject("consent");
                            Iterator<?> keys = consentObject.keys();
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();

                                if ( consentObject.getBoolean(key) == true ) {
                                    altWhiteListConsent.add(Integer.parseInt(key));
                                }
                            }

                            editor.putString("IABTCF_currentstate_whiteListVendors_consent", new Gson().toJson(altWhiteListConsent));
                            editor.apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            JSONObject specialFeatures = null;
                            // Unlike the other sections, special features map IDs to booleans
                            // directly, with no "consent" level.
                            specialFeatures = currentStateJson.getJSONObject("specialFeatures");

                            Iterator<?> keys = specialFeatures.keys();
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();

                                if ( specialFeatures.getBoolean(key) == true ) {
                                    specialFeaturesConsents.add(Integer.parseInt(key));
                                }
                            }

                            editor.putString("IABTCF_currentstate_specialFeatures", new Gson().toJson(specialFeaturesConsents));
                            editor.apply();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            JSONObject customPurposes = currentStateJson.getJSONObject("customPurposes");
                            JSONObject consentObject = customPurposes.getJSONObject("consent");

                            // Only stored; no setting below reads this list.
                            List<Integer> customPurposesConsents = new ArrayList<>();

                            Iterator<?> keys = consentObject.keys();
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();

                                if ( consentObject.getBoolean(key) == true ) {
                                    customPurposesConsents.add(Integer.parseInt(key));
                                }
                            }

                            editor.putString("IABTCF_currentstate_customPurposes_consent", new Gson().toJson(customPurposesConsents));
                            editor.apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    AlmaGDPR.sendRequests();

                    // DSA transparency purposes derived from the given consents
                    ArrayList<Integer> purposeList = new ArrayList<>();
                    // Example: purposes [2, 4] with special feature 1 give the list [2, 1, 3], in
                    // the order the checks run.
                    if (purposeConsents.contains(2)) {
                        purposeList.add(2);
                    }
                    if (purposeConsents.contains(4)) {
                        purposeList.add(1);
                    }
                    if (specialFeaturesConsents.contains(1)) {
                        purposeList.add(3);
                    }
                    com.appnexus.opensdk.ANDSASettings.setDSARequired(1);
					
					com.appnexus.opensdk.ANDSASettings.setPubRender(2);
					
					// A single transparency entry carries the whole purpose list built above.
					ArrayList<ANDSATransparencyInfo> transparency = new ArrayList<ANDSATransparencyInfo>();
									transparency.add(
									   new ANDSATransparencyInfo("marketplace.example", purposeList));
									ANDSASettings.setTransparencyList(transparency);

                    UserReport usrRpt = MyApplication.getInstance().getUserReport();

                    // user report tracking needs whitelisted vendor 394 and purposes 1 and 9
                    if (altWhiteListConsent.contains(394) && purposeConsents.contains(1) && purposeConsents.contains(9)) {
                        usrRpt.setAnonymousTracking(false);
                    } else {
                        usrRpt.setAnonymousTracking(true);
                    }

                    // do not track checking
                    if (purposeConsents.contains(1) == true ||
                            purposeConsents.contains(2) == true ||
                            purposeConsents.contains(3) == true ||
                            purposeConsents.contains(4) == true ||
                            purposeConsents.contains(5) == true ||
                            purposeConsents.contains(6) == true ||
                            purposeConsents.contains(7) == true ||
                            purposeConsents.contains(8) == true ||
                            purposeConsents.contains(9) == true ||
                            purposeConsents.contains(10) == true ) {
                        SDKSettings.setDoNotTrack(false);
                    } else {
                        SDKSettings.setDoNotTrack(true);
                    }


                    // if everything is accepted
                    if (purposeConsents.contains(1) && purposeConsents.contains(2) && purposeConsents.contains(3) && purposeConsents.contains(4) && purposeConsents.contains(5) &&
                            purposeConsents.contains(6) && purposeConsents.contains(7) && purposeConsents.contains(8) && purposeConsents.contains(9) && purposeConsents.contains(10) &&
                            purposeConsents.contains(11) && specialFeaturesConsents.contains(1) && specialFeaturesConsents.contains(2) &&
                            nontcfdataConsents.contains(1)) {

                        Utility.setFacebookLoginEnabled( this.context, true );
                    } else {
                        Utility.setFacebookLoginEnabled( this.context, false );
                    }

                    // google login
                    if (purposeConsents.contains(1) && nontcfdataConsents.contains(3)) {
                        Utility.setGoogleLoginEnabled( this.context, true );
                    } else {
                        Utility.setGoogleLoginEnabled( this.context, false );
                    }

                    // apple login
                    if (purposeConsents.contains(1) && nontcfdataConsents.contains(27)) {
                        Utility.setAppleLoginEnabled( this.context, true );
                    } else {
                        Utility.setAppleLoginEnabled( this.context, false );
                    }

                    // linkedin login
                    if (purposeConsents.contains(1) && nontcfdataConsents.contains(15)) {
                        Utility.setLinkedinLoginEnabled( this.context, true );	
                    } else {
                        Utility.setLinkedinLoginEnabled( this.context, false );
                    }

                    FirebaseAnalytics fba = FirebaseAnalytics.getInstance( this.context );
                    // Both branches below fill the EnumMap, so setConsent always receives all four
                    // consent types.
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings =
                            new EnumMap<>(FirebaseAnalytics.ConsentType.class);

                    // Enable / disable analitics
                    if (nontcfdataConsents.contains(3) && purposeConsents.contains(1) && purposeConsents.contains(2) && purposeConsents.contains(3) && purposeConsents.contains(5) &&
                            purposeConsents.contains(7) && purposeConsents.contains(8) && purposeConsents.contains(9) && purposeConsents.contains(10) &&
                            purposeConsents.contains(11) && specialFeaturesConsents.contains(1) && specialFeaturesConsents.contains(2)) {
                        fba.setAnalyticsCollectionEnabled(true);
                        // The Google Analytics opt-out is always the inverse of Firebase
                        // collection, so the two stay in step.
                        GoogleAnalytics.getInstance( this.context ).setAppOptOut(false);

                        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                                FirebaseAnalytics.ConsentStatus.GRANTED);

                        Log.c("pppppp", "firebaseanalitics true");
                    } else {
                        fba.setAnalyticsCollectionEnabled(false);
                        GoogleAnalytics.getInstance( this.context ).setAppOptOut(true);

                        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                                FirebaseAnalytics.ConsentStatus.DENIED);

                        Log.c("pppppp", "firebaseanalitics false");
                    }

                    // enable or disable google ads
                    if (nontcfdataConsents.contains(3) && purposeConsents.contains(1) && purposeConsents.contains(2) && purposeConsents.contains(3) && purposeConsents.contains(4) && purposeConsents.contains(7) &&
                            specialFeaturesConsents.contains(1) && specialFeaturesConsents.contains(2) && altWhiteListConsent.contains(755)) {
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                                FirebaseAnalytics.ConsentStatus.GRANTED);
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                                FirebaseAnalytics.ConsentStatus.GRANTED);
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                                FirebaseAnalytics.ConsentStatus.GRANTED);

                        Log.c("pppppp", "Consent true");
                    } else {
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                                FirebaseAnalytics.ConsentStatus.DENIED);
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                                FirebaseAnalytics.ConsentStatus.DENIED);
                        consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                                FirebaseAnalytics.ConsentStatus.DENIED);

                        Log.c("pppppp", "Consent false");
                    }
                    // Applies analytics and ad consent in one call after both decisions are made.
                    fba.setConsent(consentSettings);

                    // Closes the screen only after a save message; other messages leave the page
                    // open.
                    CMPWebView.this.finish();
                }
            }

        }
    }

}
