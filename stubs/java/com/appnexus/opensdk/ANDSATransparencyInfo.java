// Stand-in for the AppNexus (Xandr) SDK's DSA transparency entry: a domain and its params.
package com.appnexus.opensdk;

import java.util.ArrayList;

public class ANDSATransparencyInfo {
    private final String domain;
    private final ArrayList<Integer> dsaParams;

    public ANDSATransparencyInfo(String domain, ArrayList<Integer> dsaParams) {
        this.domain = domain;
        this.dsaParams = dsaParams;
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<Integer> getDSAParams() {
        return dsaParams;
    }
}
