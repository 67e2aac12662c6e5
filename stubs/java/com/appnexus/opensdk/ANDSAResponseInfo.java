// Stand-in for the AppNexus (Xandr) SDK's DSA part of an ad response.
package com.appnexus.opensdk;

import java.util.ArrayList;

public class ANDSAResponseInfo {
    private final String behalf;
    private final String paid;
    private final ArrayList<ANDSATransparencyInfo> transparencyList;

    public ANDSAResponseInfo(String behalf, String paid, ArrayList<ANDSATransparencyInfo> transparencyList) {
        this.behalf = behalf;
        this.paid = paid;
        this.transparencyList = transparencyList;
    }

    public String getBehalf() {
        return behalf;
    }

    public String getPaid() {
        return paid;
    }

    public ArrayList<ANDSATransparencyInfo> getTransparencyList() {
        return transparencyList;
    }
}
