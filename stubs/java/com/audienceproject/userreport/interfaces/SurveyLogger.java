// Stand-in for the AudienceProject UserReport SDK's logger interface.
package com.audienceproject.userreport.interfaces;

public interface SurveyLogger {
    void error(String message, Exception exception);

    void message(String message);

    void networkActivity(String url, String requestAsString, String responseAsString);
}
