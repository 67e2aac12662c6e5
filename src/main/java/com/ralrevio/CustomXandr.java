/*
 * Turns a search-filter JSON object into two outputs: custom keywords on a BannerAdView and
 * EventProperties for analytics. setXandrAdCustomKeyFromObj walks the object's keys and adds
 * keywords for each filter it recognises. It then derives price-bucket and per-year keywords from
 * paired from/to values. The bucket work goes through checkPriceFrom, checkPriceTo and
 * getRangeOfPrice, which share the rangeOfPrice table. setAutomotiveEventPropertiesFromObj maps
 * the same filters to differently named properties, and setUniversalEventPropertiesFromObj adds
 * location and login data read from shared preferences.
 */
package com.ralrevio;

import android.content.Context;

import com.appnexus.opensdk.BannerAdView;
import com.galmetra.main.MyApplication;
import com.galmetra.util.Utility;
import com.welredor.android.EventProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that turn a search-filter JSON object into banner keywords and Welredor event
 * properties. Keywords ending in _CT are always added, and the _RE twin is added only when
 * AlmaGDPR reports purpose consent.
 */
public class CustomXandr {
    /**
     * Bucket labels for base price. Position i must match the index that checkPriceFrom and
     * checkPriceTo return for a price in that bucket, so reordering or adding entries means
     * changing both methods too.
     */
    private static String [] rangeOfPrice = {"1-9999", "10000-29999", "30000-99999", "100000-999999", "1000000-max"};

    // Returns the index into rangeOfPrice, or -1 for prices below 1
    private static int checkPriceFrom(int priceFrom){
        int priceFromIndex = -1;

        // Thresholds run from highest down, so the first true test picks the bucket whose lower
        // bound the price reaches. For example 30000 gives 2, 9999 gives 0, and 0 or any negative
        // value gives -1.
        if(priceFrom >= 1000000){
            priceFromIndex = 4;
        } else if(priceFrom >= 100000){
            priceFromIndex = 3;
        } else if(priceFrom >= 30000){
            priceFromIndex = 2;
        } else if(priceFrom >= 10000){
            priceFromIndex = 1;
        } else if(priceFrom >= 1) {
            priceFromIndex = 0;
        }

        return priceFromIndex;
    }

    // Returns the index into rangeOfPrice, or -1 for prices below 1
    private static int checkPriceTo(int priceTo){
        int priceToIndex = -1;

        // Uses the same thresholds as checkPriceFrom, so a given price gets the same index at
        // either end of a range; 120000 gives 3.
        if(priceTo >= 1000000){
            priceToIndex = 4;
        } else if(priceTo >= 100000){
            priceToIndex = 3;
        } else if(priceTo >= 30000){
            priceToIndex = 2;
        } else if(priceTo >= 10000){
            priceToIndex = 1;
        } else if(priceTo >= 1) {
            priceToIndex = 0;
        }

        return priceToIndex;
    }

    /**
     * Tags the one price bucket that contains price. Consent is read through getRangeOfPrice, and
     * nothing is added when the price is below 1.
     */
    public static void getPriceRangeByPrice(int price, BannerAdView bannerAdView){

        // Both ends use one index, so at most one bucket is tagged. For example, 250000 gives
        // "100000-999999".
        int priceIndex = checkPriceFrom(price);

       // Skipping -1 keeps getRangeOfPrice from reading before the start of rangeOfPrice.
       if(priceIndex >= 0)
           getRangeOfPrice(priceIndex, priceIndex, bannerAdView);

    }

    /**
     * Adds a basePrice keyword for every bucket from indexFrom through indexTo inclusive, so a
     * range spanning several buckets tags each of them. When indexTo is below indexFrom, the loop
     * does not run and nothing is added.
     */
    private static void getRangeOfPrice(int indexFrom, int indexTo, BannerAdView bannerAdView){
        // Consent is read once per call rather than once per bucket, so all buckets tagged in one
        // call get the same _RE treatment.
        boolean hasPurposeConsent = AlmaGDPR.hasPurposeConsent(MyApplication.getAppContext());

        // Example: indices 1 and 3 add "10000-29999", "30000-99999" and "100000-999999".
        for(int i = indexFrom; i <= indexTo; i++){
            bannerAdView.addCustomKeywords("nv_app_basePrice"+"_CT", rangeOfPrice[i]);
            if(hasPurposeConsent)
                bannerAdView.addCustomKeywords("nv_app_basePrice"+"_RE", rangeOfPrice[i]);
        }
    }

    /**
     * Builds analytics properties from the filter object and renames keys on the way: make becomes
     * brand, town becomes locationCity, region becomes locationRegion, postedBy becomes seller,
     * bodyType becomes type and boatType becomes class. Keys with no case are ignored. Each case
     * has its own try, so a value that fails to parse drops only that property and the rest are
     * still built.
     */
    public static EventProperties setAutomotiveEventPropertiesFromObj(JSONObject json){

        EventProperties.Builder eventBuilder = new EventProperties.Builder();

        // Properties are added in the object's key order. A JSONObject holds each key once, so no
        // case runs twice.
        Iterator<?> keys = json.keys();

        while( keys.hasNext() ){
            // JSONObject keys are strings, so the cast holds.
            String key = (String)keys.next();
            switch(key){
                case "make": {
                    String modelString = "";
                    try {
                        // The value is turned into text and parsed again as an array, so this
                        // works whether make holds a JSONArray or a string of array text. A plain
                        // word makes the JSONArray constructor throw, and brand is left out.
                        modelString = ""+json.get(key);

                        JSONArray modelArray = new JSONArray(modelString);
                        List<String> modelList = new ArrayList<>();
                        // Example: ["Audi","BMW"] gives a two-entry brand list in the same order.
                        for (int i = 0; i < modelArray.length(); i++) {
                            modelList.add(modelArray.getString(i));
                        }

                        eventBuilder.withStrings("brand", modelList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "model": {
                    String modelString = "";
                    try {
                        // Model is single-valued: the whole value's text becomes the one list
                        // entry, with no array parsing.
                        modelString = ""+json.get(key);

                        List<String> modelList = new ArrayList<>();
                        modelList.add(modelString);
                        eventBuilder.withStrings("model", modelList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "adType":{
                    String adTypeString   = "";
                    try {
                        adTypeString = ""+json.get(key);
                        List<String> adTypeList = new ArrayList<>();
                        adTypeList.add(adTypeString);
                        eventBuilder.withStrings("adType", adTypeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "town": {
                    String townString = "";
                    try {
                        townString = ""+json.get(key);

                        // Parsed the same way as make; a value that is not array text leaves
                        // locationCity out.
                        JSONArray townArray = new JSONArray(townString);
                        List<String> townList = new ArrayList<>();
                        for (int i = 0; i < townArray.length(); i++) {
                            townList.add(townArray.getString(i));
                        }

                        eventBuilder.withStrings("locationCity", townList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "postedBy": {
                    String postedByString = "";
                    try {
                        postedByString = ""+json.get(key);
                        List<String> postedByList = new ArrayList<>();
                        postedByList.add(postedByString);
                        eventBuilder.withStrings("seller", postedByList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "region":{
                    String regionString = "";
                    try {
                        regionString = ""+json.get(key);

                        // Parsed the same way as make; a value that is not array text leaves
                        // locationRegion out.
                        JSONArray regionArray = new JSONArray(regionString);
                        List<String> regionList = new ArrayList<>();
                        for (int i = 0; i < regionArray.length(); i++) {
                            regionList.add(regionArray.getString(i));
                        }

                        eventBuilder.withStrings("locationRegion", regionList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "priceFrom": {
                    try {
                        // The value is read as text and then passed to parseInt, so a fraction or
                        // any non-digit text throws and priceMin is left out; "15000" gives 15000.
                        String priceFrom = json.getString(key);
                        eventBuilder.with("priceMin", Integer.parseInt(priceFrom));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "priceTo": {
                    try {
                        String priceTo = json.getString(key);
                        // Parsed the same way as priceFrom. priceMax is set on its own, so a
                        // missing or bad priceFrom does not stop it.
                        eventBuilder.with("priceMax", Integer.parseInt(priceTo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "bodyType": {
                    String bodyTypeString = "";
                    try {
                        bodyTypeString = ""+json.get(key);

                        // Body types are parsed as an array, like make, and sent under the
                        // property name type.
                        JSONArray bodyTypeArray = new JSONArray(bodyTypeString);
                        List<String> bodyTypeList = new ArrayList<>();
                        for (int i = 0; i < bodyTypeArray.length(); i++) {
                            bodyTypeList.add(bodyTypeArray.getString(i));
                        }

                        eventBuilder.withStrings("type", bodyTypeList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case "enginePowerFrom": {
                    try {
                        String enginePowerFromString = json.getString(key);
                        // The value is scaled by 1000 and the int cast drops any remaining
                        // fraction, so "1.5" becomes 1500 and "0.0005" becomes 0.
                        float enginePowerFrom = Float.parseFloat(enginePowerFromString);
                        enginePowerFrom = enginePowerFrom * 1000;
                        eventBuilder.with("enginePowerMin", (int) enginePowerFrom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "enginePowerTo": {
                    try {
                        String enginePowerToString = json.getString(key);
                        // Scaled the same way as enginePowerFrom, so both bounds share one unit.
                        float enginePowerTo = Float.parseFloat(enginePowerToString);
                        enginePowerTo = enginePowerTo * 1000;
                        eventBuilder.with("enginePowerMax", (int) enginePowerTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "boatType": {
                    try {
                        String boatTypeString = ""+json.get(key);
                        List<String> boatTypeList = new ArrayList<>();
                        boatTypeList.add(boatTypeString);
                        // Boat type is single-valued and sent under class as a one-entry list.
                        eventBuilder.withStrings("class", boatTypeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "undrivenBoat": {
                    try {
                        // A value that is not a boolean throws, and undriven is left out.
                        boolean driven = json.getBoolean(key);
                        eventBuilder.with("undriven", driven);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

            }
        }

        return eventBuilder.build();
    }

    /**
     * Builds page-level properties from stored preferences, the login token and fixed page values.
     */
    public static EventProperties setUniversalEventPropertiesFromObj(JSONObject json, Context context){

        EventProperties.Builder eventBuilder = new EventProperties.Builder();

        // GetGeoAlma writes pref_city and pref_region after a location lookup. Both location
        // properties are added only once a non-empty city is stored, so before any lookup neither
        // appears.
        if(Utility.preferences.getString("pref_city", "").length() > 0){
            eventBuilder.with("locationApproximationCity", Utility.preferences.getString("pref_city", ""));
            eventBuilder.with("locationApproximationRegion", Utility.preferences.getString("pref_region", ""));
        }

        // loginStatus is true when a non-empty login token is stored for this context.
        eventBuilder.with("loginStatus", (Utility.getLoginToken(context).length() > 0));

        //constant values, always these
        eventBuilder.with("pageType", "searchresultpage");
        eventBuilder.with("primaryCategory", "Used car");
        eventBuilder.with("subCategory", "");
        eventBuilder.with("subCategory2", "Vehicle information");

        return eventBuilder.build();
    }
    /**
     * Adds banner keywords for each recognised filter in key order, then the price-bucket and
     * production-year keywords, and returns the same BannerAdView it was given. Keys with no case
     * are ignored. Each case has its own try, so one value that fails to parse drops only its own
     * keywords.
     */
    public static BannerAdView setXandrAdCustomKeyFromObj(JSONObject json, BannerAdView bannerAdView){

        // Consent is read once before the loop, so every keyword added in this call, including the
        // bucket and year ones, uses the same answer.
        boolean hasPurposeConsent = AlmaGDPR.hasPurposeConsent(MyApplication.getAppContext());

        Iterator<?> keys = json.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            switch(key){
                case "adType": {
                    String adTypeString = "";
                    try {
                        // Single-valued filters add the value's text as one keyword pair.
                        adTypeString = "" + json.get(key);
                        bannerAdView.addCustomKeywords("nv_app_adType_CT", adTypeString);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_adType_RE", adTypeString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "make": {
                    String modelString = "";
                    try {
                        modelString = ""+json.get(key);
                        // Array filters are parsed from the value's text and add one keyword per
                        // element. For example, ["Audi","BMW"] adds two vehicleBrand_CT keywords,
                        // plus two _RE ones when consent holds.
                        JSONArray modelArray = new JSONArray(modelString);
                        for (int i = 0; i < modelArray.length(); i++){
                            String custKey = modelArray.getString(i);
                            bannerAdView.addCustomKeywords("nv_app_vehicleBrand"+"_CT",  custKey);
                            if(hasPurposeConsent)
                                bannerAdView.addCustomKeywords("nv_app_vehicleBrand"+"_RE",  custKey);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "model": {
                    String modelString = "";
                    try {
                        modelString = ""+json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_vehicleModel"+"_CT", modelString);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_vehicleModel"+"_RE", modelString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "boatType": {
                    String boatTypeString = "";
                    try {
                        boatTypeString = ""+json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_vehicleClass"+"_CT", boatTypeString);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_vehicleClass"+"_RE", boatTypeString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "town": {
                    String townString = "";
                    try {
                        townString = ""+json.get(key);
                        JSONArray townArray = new JSONArray(townString);
                        for (int i = 0; i < townArray.length(); i++){
                            String custKey = townArray.getString(i);
                            bannerAdView.addCustomKeywords("nv_app_vehicleLocationCity"+"_CT",  custKey);
                            if(hasPurposeConsent)
                                bannerAdView.addCustomKeywords("nv_app_vehicleLocationCity"+"_RE",  custKey);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "postedBy": {
                    String postedByString = "";
                    try {
                        postedByString = ""+json.get(key);
                        bannerAdView.addCustomKeywords("nv_app_sellerType_CT", postedByString);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_sellerType_RE", postedByString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "region":{
                    String regionString = "";
                    try {
                        regionString = ""+json.get(key);
                        JSONArray regionArray = new JSONArray(regionString);
                        for (int i = 0; i < regionArray.length(); i++){
                            String custKey = regionArray.getString(i);
                            bannerAdView.addCustomKeywords("nv_app_vehicleLocationRegion"+"_CT",  custKey);
                            if(hasPurposeConsent)
                                bannerAdView.addCustomKeywords("nv_app_vehicleLocationRegion"+"_RE",  custKey);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "priceFrom": {
                    String priceFrom = "";
                    try {
                        // The raw priceFrom text is sent as it is, alongside the bucket keywords
                        // added after the loop.
                        priceFrom = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_priceMin"+"_CT", priceFrom);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_priceMin"+"_RE", priceFrom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "priceTo": {
                    String priceTo = "";
                    try {
                        priceTo = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_priceMax"+"_CT", priceTo);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_priceMax"+"_RE", priceTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "yearFrom": {
                    String yearFrom = "";
                    try {
                        // yearFrom is sent here as a bound and also drives the per-year list after
                        // the loop.
                        yearFrom = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_productionDateMin"+"_CT", yearFrom);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_productionDateMin"+"_RE", yearFrom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "yearTo": {
                    String yearTo = "";
                    try {
                        yearTo = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_productionDateMax"+"_CT", yearTo);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_productionDateMax"+"_RE", yearTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "enginePowerFrom": {
                    String enginePowerFrom = "";
                    try {
                        // Engine power bounds are sent as given, without the scaling by 1000 that
                        // the event properties apply.
                        enginePowerFrom = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_enginePowerMin"+"_CT", enginePowerFrom);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_enginePowerMin"+"_RE", enginePowerFrom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "enginePowerTo": {
                    String enginePowerTo = "";
                    try {
                        enginePowerTo = json.getString(key);
                        bannerAdView.addCustomKeywords("nv_app_enginePowerMax"+"_CT", enginePowerTo);
                        if(hasPurposeConsent)
                            bannerAdView.addCustomKeywords("nv_app_enginePowerMax"+"_RE", enginePowerTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case "engineFuelType":{
                    String engineFuelTypeString = "";
                    try {
                        engineFuelTypeString = ""+json.get(key);
                        // Fuel types follow the array pattern used for make, with one keyword per
                        // element.
                        JSONArray engineFuelTypeArray = new JSONArray(engineFuelTypeString);
                        for (int i = 0; i < engineFuelTypeArray.length(); i++){
                            String custKey = engineFuelTypeArray.getString(i);
                            bannerAdView.addCustomKeywords("nv_app_fuelType"+"_CT",  custKey);
                            if(hasPurposeConsent)
                                bannerAdView.addCustomKeywords("nv_app_fuelType"+"_RE",  custKey);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "subType":{
                    String subTypeString = "";
                    try {
                        subTypeString = ""+json.get(key);

                        // Each subType element becomes a vehicleType keyword.
                        JSONArray subTypeArray = new JSONArray(subTypeString);
                        for (int i = 0; i < subTypeArray.length(); i++){
                            String custKey = subTypeArray.getString(i);
                            bannerAdView.addCustomKeywords("nv_app_vehicleType"+"_CT",  custKey);
                            if(hasPurposeConsent)
                                bannerAdView.addCustomKeywords("nv_app_vehicleType"+"_RE",  custKey);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

            }
        }

        //PRICE RANGE
        if(json.has("priceFrom") && json.has("priceTo")){
            // Bucket tagging needs both ends. If getInt fails on a value that is not a number,
            // tagging is skipped and keywords already added stay. Example: 15000 and 120000 give
            // indices 1 and 3, so three buckets are tagged. A priceTo in a lower bucket than
            // priceFrom tags none.
            try {
                getRangeOfPrice(checkPriceFrom(json.getInt("priceFrom")), checkPriceTo(json.getInt("priceTo")), bannerAdView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //END PRICE RANGE

        //YEAR
        if(json.has("yearFrom") && json.has("yearTo")){
            try {
                // Individual production years are listed from 2014 onward at the earliest
                int yearStart = 2014;

                // Example: yearFrom 2010 and yearTo 2016 start at 2014 and add 2014, 2015 and
                // 2016; yearFrom 2018 starts at 2018.
                if(json.getInt("yearFrom") >= yearStart){
                    yearStart = json.getInt("yearFrom");
                }

                int yearEnd = json.getInt("yearTo");

                // When yearTo is before the start year, the loop runs zero times and no
                // productionDate keyword is added.
                for(int i = yearStart; i <= yearEnd; i++){
                    bannerAdView.addCustomKeywords("nv_app_productionDate"+"_CT", i + "");
                    if(hasPurposeConsent)
                        bannerAdView.addCustomKeywords("nv_app_productionDate"+"_RE", i + "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }



        return bannerAdView;
    }
}
