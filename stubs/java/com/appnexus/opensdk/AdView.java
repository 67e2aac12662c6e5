// Stand-in for the AppNexus (Xandr) SDK's AdView, which no registry serves. No ad network is
// contacted: loadAd "serves" an empty creative on the next main-loop turn and reports it to the
// listener, with response info that carries the placement, a fresh auction id and the DSA
// transparency entries the app set in ANDSASettings.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AdView extends FrameLayout {
    public enum GENDER { UNKNOWN, MALE, FEMALE }

    private String placementID;
    private AdListener adListener;
    private GENDER gender = GENDER.UNKNOWN;
    private final List<Pair<String, String>> customKeywords = new ArrayList<>();
    private ANAdResponseInfo adResponseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setGender(GENDER gender) {
        this.gender = gender;
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public List<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }

    public ANAdResponseInfo getAdResponseInfo() {
        return adResponseInfo;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adResponseInfo = new ANAdResponseInfo(placementID, UUID.randomUUID().toString(),
                        new ANDSAResponseInfo(null, null, ANDSASettings.getTransparencyList()));
                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
        return true;
    }

    public void activityOnPause() {
    }

    public void activityOnResume() {
    }

    public void activityOnDestroy() {
        adListener = null;
    }
}
