package com.welredor.android;

import androidx.annotation.Nullable;

import com.welredor.android.logging.Logger;
import com.welredor.android.metrics.ApiFunction;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * What the ad helpers read from the SDK. Written in Java so that Kotlin callers may use both
 * getCurrentReactions() and the property form currentReactions.
 */
public interface WelredorSdk {

    /** Segments per ad server ("appnexus_adserver", "dfp") that the engine currently places the user in. */
    Map<String, List<Number>> getCurrentReactions();

    Logger logger();

    String currentUserId();

    String workspaceId();

    @Nullable
    String viewId();

    @Nullable
    String sessionId();

    <T> T trackApiCall(ApiFunction function, Function0<? extends T> block);
}
