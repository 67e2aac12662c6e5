/*
 * Runs in the background to record one user action on an ad. The numeric action code picks an
 * analytics event and a counter suffix, and the suffix is then passed with the ad id to
 * Utility.sendCounter, but only when a network is available. The caller's Bundle is written into
 * before each event is logged.
 */
package com.galmetra.main;

import android.os.AsyncTask;
import android.os.Bundle;

import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Utility;

public class CallCountAsync extends AsyncTask<Void, Void, Void> {

    int actionCode;
    String adId;
    Bundle params;
    /**
     * Keeps a reference to params rather than a copy, so the caller's Bundle gains the lead_type
     * or method key written below; for any handled code params must not be null.
     */
    public CallCountAsync(int actionCode, String adId, Bundle params){
        this.actionCode = actionCode;
        this.adId = adId;
        this.params = params;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        String actionPostFix = "";
        // Handles codes 301-303, 305, 307 and 308. Any other code, such as 304, logs no event and
        // leaves actionPostFix empty, but it still reaches the counter call below.
        switch (actionCode){
            case 301:
                params.putString("lead_type", "call");
                MyApplication.logFirebaseEvent("generate_lead", params);
                MyApplication.trackEvent("Liidi","PuheluApp", "");
                actionPostFix = "vif-phone-android";
                break;
            case 302:
                params.putString("method", "Facebook");
                MyApplication.logFirebaseEvent("share", params);
                MyApplication.trackEvent("Social Ad Share","Facebook", "");
                actionPostFix = "vif-facebook-android";
                break;
            case 303:
                params.putString("method", "Twitter");
                MyApplication.logFirebaseEvent("share", params);
                MyApplication.trackEvent("Social Ad Share","Twitter", "");
                actionPostFix = "vif-twitter-android";
                break;
            case 305 :
                params.putString("method", "Whatsapp");
                MyApplication.logFirebaseEvent("share", params);
                MyApplication.trackEvent("Social Ad Share","Whatsapp", "");
                actionPostFix = "vif-whatsapp-android";
                break;
            case 307 :
                params.putString("method", "SMS");
                MyApplication.logFirebaseEvent("share", params);
                MyApplication.trackEvent("Social Ad Share","SMS", "");
                actionPostFix = "vif-sms-android";
                break;
            case 308 :
                params.putString("method", "Share Link to Friends");
                MyApplication.logFirebaseEvent("share", params);
                MyApplication.trackEvent("Social Ad Share","Share Link to Friends", "");
                actionPostFix = "send-link-to-friend-android";
                break;
        }

        // Checked on the worker thread at send time. With no network the count is dropped rather
        // than retried, while the analytics calls above have already run.
        if(InternetConnectionChangeReceiver.isNetworkAvailable(MyApplication.getAppContext())){
            Utility.sendCounter(actionPostFix, MyApplication.getAppContext(), adId);
        }

        return null;
    }

}
