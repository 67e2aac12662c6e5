/*
 * Holds one sort choice. Its setters are named after the fields, but the getters use other names:
 * getPosition returns id, getLabel returns name and getSortBy returns sortField. The Strings start
 * as "" and id as 0, so a choice that was never set reads as empty, not null.
 */
package com.galmetra.models;

/** One sort choice: its position (id), label, field and order. */
public class BeanSortoption {
    private int id;
    private String name = "", sortField = "", sortOrder = "";

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPosition() {
        return id;
    }

    public String getLabel() {
        return name;
    }

    public String getSortBy() {
        return sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
