// Stand-in for the AppNexus (Xandr) SDK's SDKSettings: keeps the do-not-track flag.
package com.appnexus.opensdk;

public class SDKSettings {
    private static boolean doNotTrack;

    public static void setDoNotTrack(boolean doNotTrack) {
        SDKSettings.doNotTrack = doNotTrack;
    }

    public static boolean getDoNotTrack() {
        return doNotTrack;
    }
}
