// Stand-in for the AppNexus (Xandr) SDK's DSA (Digital Services Act) settings: keeps them in memory.
package com.appnexus.opensdk;

import java.util.ArrayList;

public class ANDSASettings {
    private static int dsaRequired;
    private static int pubRender;
    private static ArrayList<ANDSATransparencyInfo> transparencyList = new ArrayList<>();

    public static void setDSARequired(int required) {
        dsaRequired = required;
    }

    public static void setPubRender(int render) {
        pubRender = render;
    }

    public static void setTransparencyList(ArrayList<ANDSATransparencyInfo> list) {
        transparencyList = list;
    }

    public static int getDSARequired() {
        return dsaRequired;
    }

    public static int getPubRender() {
        return pubRender;
    }

    public static ArrayList<ANDSATransparencyInfo> getTransparencyList() {
        return transparencyList;
    }
}
