// Stand-in for Google Mobile Ads' custom event type.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
}
