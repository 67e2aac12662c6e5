// Stand-in for Google Mobile Ads' mediation extras receiver type.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
