// Stand-in for Google Mobile Ads' Ad Manager request (no served version fits the app). The
// builder takes the request settings and sends nothing anywhere.
package com.google.android.gms.ads.admanager;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.List;

public class AdManagerAdRequest {
    public static class Builder {
        public Builder addCategoryExclusion(String categoryExclusion) {
            // Every builder method here drops its argument and only returns this.
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle extras) {
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder addNetworkExtras(NetworkExtras networkExtras) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public Builder setHttpTimeoutMillis(int timeoutMillis) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        /**
         * Returns a request with none of the builder's settings, while in Google Mobile Ads the
         * built request carries each of them.
         */
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
