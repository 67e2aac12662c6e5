// Stand-in for the AppNexus (Xandr) SDK's native ad request: keeps its keywords.
package com.appnexus.opensdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class NativeAdRequest {
    private final List<Pair<String, String>> customKeywords = new ArrayList<>();

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public List<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
