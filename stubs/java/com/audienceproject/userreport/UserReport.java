// Stand-in for the AudienceProject UserReport survey SDK, which no registry serves. It sends
// nothing; it keeps the anonymous-tracking flag and reports screen views to the logger.
package com.audienceproject.userreport;

import android.content.Context;

import com.audienceproject.userreport.interfaces.SurveyLogger;

public class UserReport {
    private boolean anonymousTracking;
    private SurveyLogger logger;

    public static UserReport configure(Context context, String publisherId, String mediaId, boolean anonymousTracking) {
        UserReport userReport = new UserReport();
        userReport.anonymousTracking = anonymousTracking;
        return userReport;
    }

    public void setLogger(SurveyLogger logger) {
        this.logger = logger;
    }

    public void setAnonymousTracking(boolean anonymousTracking) {
        this.anonymousTracking = anonymousTracking;
    }

    public boolean isAnonymousTracking() {
        return anonymousTracking;
    }

    public void trackScreenView() {
        if (logger != null) {
            logger.message("screen view");
        }
    }
}
