// Stand-in for the AppNexus (Xandr) SDK's BannerAdView: the AdView stand-in plus the banner
// settings the app makes. They change nothing here.
package com.appnexus.opensdk;

import android.content.Context;

import java.util.ArrayList;

public class BannerAdView extends AdView {
    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(ArrayList<AdSize> adSizes) {
    }

    public void setAllowVideoDemand(boolean allow) {
    }

    public void setShouldServePSAs(boolean shouldServePSAs) {
    }

    public void setResizeAdToFitContainer(boolean resize) {
    }

    public void setAutoRefreshInterval(int interval) {
    }
}
