// Stand-in for Google Mobile Ads' network extras type.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
