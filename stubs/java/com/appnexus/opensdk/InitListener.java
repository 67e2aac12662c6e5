// Stand-in for the AppNexus (Xandr) SDK's init callback.
package com.appnexus.opensdk;

public interface InitListener {
    void onInitFinished(boolean success);
}
