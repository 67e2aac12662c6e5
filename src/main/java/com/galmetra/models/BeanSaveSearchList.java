/*
 * Models a saved search and its alert agent, filled either through setters or from a JSON object.
 * The JSON constructor reads top-level name, id, ad type, sort and query keys, then a nested
 * agentInfo object with result counts, email frequency and an active flag. The total result count
 * passes through setSearchResults, which reformats a plain integer for display.
 */
package com.galmetra.models;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class BeanSaveSearchList implements Serializable {

    public boolean active;
    public String name;
    private String description;

    public String id;

    private String queryString;
    private String dateField = "";
    private String dateValue = "";

    public String adType;

    public String sortBy = "";

    public String sortOrder = "";

    /**
     * searchResults starts empty, while the seven-day count starts null.
     */
    public String searchResults = "", searchResultsLastSevenDays;

    public String emailFrequency;

    /**
     * Package-private and only changed through setNotificationsEnabled; the JSON constructor never
     * sets it.
     */
    boolean notificationsEnabled;

    public boolean dummyUnused;

    public BeanSaveSearchList(){}

    /**
     * name, id, agentInfo and the three agentInfo strings are read with get methods, so a missing
     * one throws; the catch only prints it, and every field after the failing step keeps its
     * default. Optional keys fall back: sortBy to "id", sortOrder to "desc", and adType and the
     * query and date strings to empty.
     */
    public BeanSaveSearchList(JSONObject json) {
        try
        {
            setName(json.getString("name"));
            setId(json.getString("id"));
            setAdType(json.optString("adType", ""));

            setSortBy(json.optString("sortBy", "id"));
            setSortOrder(json.optString("sortOrder", "desc"));

            JSONObject agentInfoJson = json.getJSONObject("agentInfo");
            setSearchResults(agentInfoJson.getString("searchResults"));
            setSearchResultsLastSevenDays(agentInfoJson.getString("searchResultsLastSevenDays"));
            setEmailFrequency(agentInfoJson.getString("emailFrequency"));
            // optBoolean gives false when isActive is absent.
            setActive(agentInfoJson.optBoolean("isActive"));

            setQueryString(json.optString("queryString"));
            setDateField(json.optString("dateField"));
            setDateValue(json.optString("dateValue"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setSearchResultsLastSevenDays(String searchResultsLastSevenDays) {
        this.searchResultsLastSevenDays = searchResultsLastSevenDays;
    }

    public String getAdType() {
        return adType;
    }

    public String getDateField() {
        return dateField;
    }

    public String getDateValue() {
        return dateValue;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Nothing in this class assigns description, so this returns null.
     */
    public String getDescription() {
        return description;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getSearchResults() {
        return searchResults;
    }

    /**
     * Returns searchResultsLastSevenDays, which is stored as given and not reformatted like
     * searchResults.
     */
    public String getSearchResultsLastSevenDaysValue() {
        return searchResultsLastSevenDays;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    public void setEmailFrequency(String emailFrequency) {
        this.emailFrequency = emailFrequency;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSearchResults(String searchResults) {
        // The raw value is stored first, so null, empty, "..." and unparsable input all stay
        // exactly as passed in.
        this.searchResults = searchResults;

        // numeric counts are shown with spaces as thousands separators
        if(searchResults != null && !searchResults.isEmpty()
            && !searchResults.equalsIgnoreCase("..."))
        {
            try{
                // Parses as an int, formats it with US grouping, then swaps commas for spaces:
                // "1234567" becomes "1,234,567" and then "1 234 567". A non-integer or a value
                // beyond int range throws, and the catch leaves the raw string stored above.
                this.searchResults = NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(searchResults)).replace(",", " ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
