/*
 * Records one earlier search as strings: its query, category, title and last used date.
 */
package com.galmetra.models;

public class BeanPreviousSearch {
    public String query;
    public String category;
    public String title;
    public String lastUsedDate;

    public String getQuery() {
        return query;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * lastUsedDate has no getter in this class, so it is read through the public field.
     */
    public void setLastUsedDate(String lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }
}
