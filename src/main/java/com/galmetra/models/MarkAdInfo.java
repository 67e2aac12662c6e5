/*
 * Plain record of one marked ad. enabled starts true, sortIndex starts at -1 and the extra strings
 * start empty, while adId, url, price, title, imageUrl and adCategory start null.
 */
package com.galmetra.models;

import java.io.Serializable;

public class MarkAdInfo implements Serializable {

    public String adId, url, price, title, imageUrl, adCategory;
    public boolean enabled = true, highlighted = false;
    public int sortIndex = -1;
    public String notes = "";
    public String currency = "", location = "", sellerName = "";

    public MarkAdInfo(){}


}
