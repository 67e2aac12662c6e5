// Stand-in for the AppNexus (Xandr) SDK's XandrAd: init contacts nothing and reports success.
package com.appnexus.opensdk;

import android.content.Context;

public class XandrAd {
    public static void init(int memberId, Context context, boolean preCacheContent, InitListener listener) {
        if (listener != null) {
            listener.onInitFinished(true);
        }
    }
}
