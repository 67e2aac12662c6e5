// Stand-in for the AppNexus (Xandr) SDK's native ad response: only a type the listener names.
package com.appnexus.opensdk;

public interface NativeAdResponse {
}
