// Stand-in for the AppNexus (Xandr) SDK's ANGDPRSettings: keeps the consent values in memory.
package com.appnexus.opensdk;

import android.content.Context;

public class ANGDPRSettings {
    private static boolean consentRequired;
    private static String consentString = "";
    private static String purposeConsents = "";

    /**
     * The context is ignored here; the Xandr SDK uses it to store these values in shared
     * preferences.
     */
    public static void setConsentRequired(Context context, boolean required) {
        consentRequired = required;
    }

    public static void setConsentString(Context context, String consent) {
        consentString = consent;
    }

    public static void setPurposeConsents(Context context, String purposes) {
        purposeConsents = purposes;
    }

    public static boolean getConsentRequired(Context context) {
        return consentRequired;
    }

    public static String getConsentString(Context context) {
        return consentString;
    }

    public static String getPurposeConsents(Context context) {
        return purposeConsents;
    }
}
