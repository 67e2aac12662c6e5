package com.galmetra.models;

/** A dealer the user follows, as the favourite-dealers list shows it. */
public class FavDealer {
    private String domicile = "", hasSite = "", name = "", town = "", uuid = "";
    private int totalAds, userId;

    public String getDomicile() {
        return domicile;
    }

    public void setDomicile(String domicile) {
        this.domicile = domicile;
    }

    public String getHasSite() {
        return hasSite;
    }

    public void setHasSite(String hasSite) {
        this.hasSite = hasSite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getTotalAds() {
        return totalAds;
    }

    public void setTotalAds(int totalAds) {
        this.totalAds = totalAds;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
