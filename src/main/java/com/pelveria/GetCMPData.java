/*
 * Asks a config endpoint for the consent status of the stored TC string and acts on the answer in
 * the background. A CONSENT_OK status reapplies stored consent to the user report, ad and Firebase
 * settings through AlmaGDPR, while DISPLAY_CMP opens CMPWebView with the returned URL. A response
 * other than 200 denies every Firebase consent type and opts out of analytics. The task always
 * returns 1, and its pre- and post-execute steps add nothing.
 */
package com.pelveria;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.appnexus.opensdk.SDKSettings;
import com.audienceproject.userreport.UserReport;
import com.ralrevio.AlmaGDPR;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galmetra.main.MyApplication;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Takes no used parameters or progress values; the Integer result is always 1.
 */
public class GetCMPData extends AsyncTask<String, String, Integer> {
    /**
     * Serves as the context for preferences and SDK instances and as the starter of CMPWebView.
     */
    private Activity activity;

    public GetCMPData(final Activity context) {
        this.activity = context;
    }

    @Override
    protected Integer doInBackground(final String... params) {

        final SharedPreferences sp = Utility.getPreferences(this.activity);
        // The stored TC string is appended as is, and is empty until a save in CMPWebView has
        // written it.
        String actionUrl = Url.initConfigUrl + "?platform=android&hostName=app.marketplace.example&appId=YOUR_APP_ID&appVersion=4.2.7&environment=prod&tcString=" + sp.getString("IABTCF_TCString", "");
        try {
            final RestClient rc = new RestClient(actionUrl);
            rc.fetchPreparedGet(0); // Load data from url
            final int response_code = rc.getResponseCode();
            // Only a 200 response is parsed; any other code takes the deny branch below.
            if (response_code == 200) {
                final JSONObject jsonObj = new JSONObject(rc.getResponseBody());

                // A body without "status" changes nothing, though no exception is raised either.
                if (jsonObj.has("status")) {
                    final String status = jsonObj.getString("status");
                    // The "url" field is optional; only DISPLAY_CMP needs it.
                    final String url = jsonObj.optString("url");
                    // The URL is stored whenever present, whatever the status.
                    if (jsonObj.has("url")) {
                        Utility.setTcfUrl(this.activity, url);
                    }
                    final Intent intent = new Intent();
                    if (status.equalsIgnoreCase("CONSENT_OK")) {
                        try {
                            UserReport usrRpt = MyApplication.getInstance().getUserReport();

                            // Each step has its own try, so a failure in one does not skip the
                            // next.
                            if (AlmaGDPR.hasUserReportConsent(activity)) {
                                usrRpt.setAnonymousTracking(false);
                            } else {
                                usrRpt.setAnonymousTracking(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            boolean doNotTrack = AlmaGDPR.doNotTrackConsent(activity);

                            SDKSettings.setDoNotTrack(doNotTrack);
                        } catch (Exception e)   {
                            e.printStackTrace();
                        }

                        try {
                            AlmaGDPR.setFirebaseConsent(activity);
                        } catch (Exception e) {
                            // The RuntimeException is caught by the outer catch, so it is printed
                            // and the task still returns 1.
                            throw new RuntimeException(e);
                        }

                    } else if (status.equalsIgnoreCase("DISPLAY_CMP")) {
                        intent.setClass(this.activity, CMPWebView.class);
                        // getString throws when "url" is missing, and the outer catch then skips
                        // starting the activity.
                        intent.putExtra("shareurl", jsonObj.getString("url"));
                        this.activity.startActivity(intent);
                    }
                }

            } else {
                // Denies the same four consent types that CMPWebView sets on a save.
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings =
                        new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                        FirebaseAnalytics.ConsentStatus.DENIED);
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                        FirebaseAnalytics.ConsentStatus.DENIED);
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                        FirebaseAnalytics.ConsentStatus.DENIED);
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                        FirebaseAnalytics.ConsentStatus.DENIED);

                FirebaseAnalytics fba = FirebaseAnalytics.getInstance( this.activity );
                fba.setConsent(consentSettings);

                GoogleAnalytics.getInstance( this.activity ).setAppOptOut(true);
                fba.setAnalyticsCollectionEnabled(false);

            }

        } catch (final Exception e) {
            // Any failure, including a body that is not JSON, is printed; settings changed before
            // the failure stay changed.
            e.printStackTrace();
        }

        return 1;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



}
