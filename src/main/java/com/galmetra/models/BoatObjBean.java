/*
 * Holds one ad's values, set one at a time and read back by the screens. Strings start null, ints
 * 0 except adStatus, and booleans false. Most String getters pass through text(), which turns null
 * into "", so callers can call length() or equalsIgnoreCase without a null check; getImageUrl is
 * the one exception. Several getters and setters are aliases over one field, so a value written
 * under one name can be read under another. Being Serializable lets the bean travel in a Bundle,
 * as in CarPager's newInstance.
 */
package com.galmetra.models;

import java.io.Serializable;

/**
 * One ad as the lists, the pager and the own-ads screen show it. FullBoatObj.parseBoat fills it
 * from the ad JSON. The String getters give "" for a value that was never set.
 */
public class BoatObjBean implements Serializable {

    /**
     * Public, unlike the other fields; getId and getAdId both read it through text() and give ""
     * while it is null.
     */
    public String id;
    /**
     * All null until their setter runs; the ones that have getters mostly map null to "" through
     * text().
     */
    private String adUrl, status, statusText, adType, adTypeLabel, saleLabel, uuid, boatType, boatTypeEn, userName, rekkariUrl, streetAddress, subType, subTypeEn, color, availability, firstRegistration, accessories, description, postedBy, contactName, contactEmail, contactMemberSince, contactTime, contactMobile, contactWhatsapp, contactPhone, contactCity, contactTown, contactZip, contactAddress, contactWebsite, contactLogoUrl, contactMapAddress, contactPeople, adLocation, locationText, deliveryCost, sellerLabel, makeId, makeName, model, modelSpecification, trailerMake, bodyMaterial, bodyMaterialId, price, details, year, registerNumber, registerNumberText, sailSteering, sailDescription, boatLength, boatLengthValue, boatHeight, boatWidth, boatWeight, boatDraft, warranty, storageEquipment, noOfBeds, sails, engineMake, enginePower, engineStroke, engineType, coolingType, engineRig, fuelType, fuelTypeEn, engineModel, engineModelSpecification, engineMfgYear, engineHours, engineDescription, heatingMake, heatingFuelType, heatingMfgYear, heatingModel, heatingModelSpecification, heatingDescription, dateCreated, lastModified, countryId, countryName, statistics, questionList, images, image360Url, region, townName, regionText, townText, outsideFinland, location, label, imageUrl, videoUrl, videoType, soldText, soldSellerText, insuranceInfo, tags;
    private int totalOwners, userId, boatTypeId, subTypeId, adCount, priceValue, enginePowerValue, townId, index, listPosition;
    /**
     * Starts at 11 instead of 0, so getAdStatus returns 11 for an ad whose status was never set.
     */
    private int adStatus = 11;
    /**
     * All false until set; favourite and hidden each have two setters, and isPriceHidden reads
     * priced inverted.
     */
    private boolean showExactLocation, showContactButton, showLastUpdateDate, trailerIncluded, priced, showPostingDate, unused, showEngine, showHeating, showRegisterNumber, favourite, hidden, hiddenInList, fastLane, adSlot, statsLoaded, selected, viewed, firstInList, expanded;

    public void setId(String id) {
        this.id = id;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    /**
     * CarPager shows the contact block only when this equals forsale, ignoring case.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Read back through three getters: getAdType, getSaleType and getListingType.
     */
    public void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * Read through getAdTypeName, the first line of CarPager's details text.
     */
    public void setAdTypeLabel(String adTypeLabel) {
        this.adTypeLabel = adTypeLabel;
    }

    public void setSaleLabel(String saleLabel) {
        this.saleLabel = saleLabel;
    }

    /**
     * CarPager sends this as the only field of the dealer-ads search.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Read through both getCategory and getAdCategory; CarPager sends it as the item category.
     */
    public void setBoatType(String boatType) {
        this.boatType = boatType;
    }

    public void setBoatTypeEn(String boatTypeEn) {
        this.boatTypeEn = boatTypeEn;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setRekkariUrl(String rekkariUrl) {
        this.rekkariUrl = rekkariUrl;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setSubTypeEn(String subTypeEn) {
        this.subTypeEn = subTypeEn;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public void setFirstRegistration(String firstRegistration) {
        this.firstRegistration = firstRegistration;
    }

    public void setAccessories(String accessories) {
        this.accessories = accessories;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * CarPager compares this with dealer, ignoring case, to show the dealer-ads button and to
     * choose the map address.
     */
    public void setPostedBy(String postedBy) {
        this.postedBy = postedBy;
    }

    /**
     * Read through getDealerName, which CarPager puts in the seller text for every ad, not just
     * dealer ads.
     */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactMemberSince(String contactMemberSince) {
        this.contactMemberSince = contactMemberSince;
    }

    public void setContactTime(String contactTime) {
        this.contactTime = contactTime;
    }

    /**
     * Preferred over the value of setContactPhone when CarPager picks the number to dial.
     */
    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public void setContactWhatsapp(String contactWhatsapp) {
        this.contactWhatsapp = contactWhatsapp;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContactCity(String contactCity) {
        this.contactCity = contactCity;
    }

    public void setContactTown(String contactTown) {
        this.contactTown = contactTown;
    }

    /**
     * Read through getPostalCode.
     */
    public void setContactZip(String contactZip) {
        this.contactZip = contactZip;
    }

    public void setContactAddress(String contactAddress) {
        this.contactAddress = contactAddress;
    }

    /**
     * An empty or unset website hides CarPager's website button.
     */
    public void setContactWebsite(String contactWebsite) {
        this.contactWebsite = contactWebsite;
    }

    public void setContactLogoUrl(String contactLogoUrl) {
        this.contactLogoUrl = contactLogoUrl;
    }

    /**
     * Used for the map only when the ad is posted by a dealer.
     */
    public void setContactMapAddress(String contactMapAddress) {
        this.contactMapAddress = contactMapAddress;
    }

    public void setContactPeople(String contactPeople) {
        this.contactPeople = contactPeople;
    }

    /**
     * The map address for ads not posted by a dealer, and one line of the seller text.
     */
    public void setAdLocation(String adLocation) {
        this.adLocation = adLocation;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public void setDeliveryCost(String deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    /**
     * Read through getBusinessLabel.
     */
    public void setSellerLabel(String sellerLabel) {
        this.sellerLabel = sellerLabel;
    }

    public void setMakeId(String makeId) {
        this.makeId = makeId;
    }

    /**
     * Read through both getMake and getBrand; it forms the first part of CarPager's title.
     */
    public void setMakeName(String makeName) {
        this.makeName = makeName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelSpecification(String modelSpecification) {
        this.modelSpecification = modelSpecification;
    }

    public void setTrailerMake(String trailerMake) {
        this.trailerMake = trailerMake;
    }

    public void setBodyMaterial(String bodyMaterial) {
        this.bodyMaterial = bodyMaterial;
    }

    public void setBodyMaterialId(String bodyMaterialId) {
        this.bodyMaterialId = bodyMaterialId;
    }

    /**
     * getPrice and getPriceHtml both return this text as given; isPriceEmpty tests it after
     * trimming.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Read through both getYear and getYearModel.
     */
    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Read through getRegNumber; setRegisterNumberText writes a separate field.
     */
    public void setRegisterNumber(String registerNumber) {
        this.registerNumber = registerNumber;
    }

    public void setRegisterNumberText(String registerNumberText) {
        this.registerNumberText = registerNumberText;
    }

    public void setSailSteering(String sailSteering) {
        this.sailSteering = sailSteering;
    }

    public void setSailDescription(String sailDescription) {
        this.sailDescription = sailDescription;
    }

    public void setBoatLength(String boatLength) {
        this.boatLength = boatLength;
    }

    public void setBoatLengthValue(String boatLengthValue) {
        this.boatLengthValue = boatLengthValue;
    }

    public void setBoatHeight(String boatHeight) {
        this.boatHeight = boatHeight;
    }

    public void setBoatWidth(String boatWidth) {
        this.boatWidth = boatWidth;
    }

    public void setBoatWeight(String boatWeight) {
        this.boatWeight = boatWeight;
    }

    public void setBoatDraft(String boatDraft) {
        this.boatDraft = boatDraft;
    }

    public void setWarranty(String warranty) {
        this.warranty = warranty;
    }

    public void setStorageEquipment(String storageEquipment) {
        this.storageEquipment = storageEquipment;
    }

    public void setNoOfBeds(String noOfBeds) {
        this.noOfBeds = noOfBeds;
    }

    public void setSails(String sails) {
        this.sails = sails;
    }

    /**
     * CarPager joins this with the engine power by a space and trims the pair, so a make with no
     * power shows no trailing space.
     */
    public void setEngineMake(String engineMake) {
        this.engineMake = engineMake;
    }

    public void setEnginePower(String enginePower) {
        this.enginePower = enginePower;
    }

    public void setEngineStroke(String engineStroke) {
        this.engineStroke = engineStroke;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public void setCoolingType(String coolingType) {
        this.coolingType = coolingType;
    }

    public void setEngineRig(String engineRig) {
        this.engineRig = engineRig;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setFuelTypeEn(String fuelTypeEn) {
        this.fuelTypeEn = fuelTypeEn;
    }

    public void setEngineModel(String engineModel) {
        this.engineModel = engineModel;
    }

    public void setEngineModelSpecification(String engineModelSpecification) {
        this.engineModelSpecification = engineModelSpecification;
    }

    /**
     * Read through getEngineYear.
     */
    public void setEngineMfgYear(String engineMfgYear) {
        this.engineMfgYear = engineMfgYear;
    }

    public void setEngineHours(String engineHours) {
        this.engineHours = engineHours;
    }

    public void setEngineDescription(String engineDescription) {
        this.engineDescription = engineDescription;
    }

    public void setHeatingMake(String heatingMake) {
        this.heatingMake = heatingMake;
    }

    public void setHeatingFuelType(String heatingFuelType) {
        this.heatingFuelType = heatingFuelType;
    }

    public void setHeatingMfgYear(String heatingMfgYear) {
        this.heatingMfgYear = heatingMfgYear;
    }

    public void setHeatingModel(String heatingModel) {
        this.heatingModel = heatingModel;
    }

    public void setHeatingModelSpecification(String heatingModelSpecification) {
        this.heatingModelSpecification = heatingModelSpecification;
    }

    public void setHeatingDescription(String heatingDescription) {
        this.heatingDescription = heatingDescription;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Read back through getDetailsJson.
     */
    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    public void setQuestionList(String questionList) {
        this.questionList = questionList;
    }

    /**
     * CarPager parses this as a JSON array whose entries carry largeThumbnail.url, and shows no
     * thumbnails when the parse fails.
     */
    public void setImages(String images) {
        this.images = images;
    }

    public void setImage360Url(String image360Url) {
        this.image360Url = image360Url;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTownName(String townName) {
        this.townName = townName;
    }

    public void setRegionText(String regionText) {
        this.regionText = regionText;
    }

    /**
     * Read through getTown; setTownName writes a different field.
     */
    public void setTownText(String townText) {
        this.townText = townText;
    }

    public void setOutsideFinland(String outsideFinland) {
        this.outsideFinland = outsideFinland;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Read through getUpdateLabel.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public void setSoldText(String soldText) {
        this.soldText = soldText;
    }

    public void setSoldSellerText(String soldSellerText) {
        this.soldSellerText = soldSellerText;
    }

    public void setInsuranceInfo(String insuranceInfo) {
        this.insuranceInfo = insuranceInfo;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTotalOwners(int totalOwners) {
        this.totalOwners = totalOwners;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setBoatTypeId(int boatTypeId) {
        this.boatTypeId = boatTypeId;
    }

    public void setSubTypeId(int subTypeId) {
        this.subTypeId = subTypeId;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setPriceValue(int priceValue) {
        this.priceValue = priceValue;
    }

    public void setEnginePowerValue(int enginePowerValue) {
        this.enginePowerValue = enginePowerValue;
    }

    public void setTownId(int townId) {
        this.townId = townId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    /**
     * CarPager sends N to its map when this is true and Y when it is false.
     */
    public void setShowExactLocation(boolean showExactLocation) {
        this.showExactLocation = showExactLocation;
    }

    public void setShowContactButton(boolean showContactButton) {
        this.showContactButton = showContactButton;
    }

    public void setShowLastUpdateDate(boolean showLastUpdateDate) {
        this.showLastUpdateDate = showLastUpdateDate;
    }

    public void setTrailerIncluded(boolean trailerIncluded) {
        this.trailerIncluded = trailerIncluded;
    }

    /**
     * isPriceHidden returns the opposite, so the price counts as hidden until this is set to true.
     */
    public void setPriced(boolean priced) {
        this.priced = priced;
    }

    public void setShowPostingDate(boolean showPostingDate) {
        this.showPostingDate = showPostingDate;
    }

    public void setUnused(boolean unused) {
        this.unused = unused;
    }

    public void setShowEngine(boolean showEngine) {
        this.showEngine = showEngine;
    }

    public void setShowHeating(boolean showHeating) {
        this.showHeating = showHeating;
    }

    public void setShowRegisterNumber(boolean showRegisterNumber) {
        this.showRegisterNumber = showRegisterNumber;
    }

    /**
     * Writes the same field as setFavorite; CarPager flips it when the star is tapped.
     */
    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Writes the same field as setHiddenAd; setHiddenInList sets a separate flag.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHiddenInList(boolean hiddenInList) {
        this.hiddenInList = hiddenInList;
    }

    /**
     * Read by both isFastLane and isFastlane.
     */
    public void setFastLane(boolean fastLane) {
        this.fastLane = fastLane;
    }

    public void setAdSlot(boolean adSlot) {
        this.adSlot = adSlot;
    }

    public void setStatsLoaded(boolean statsLoaded) {
        this.statsLoaded = statsLoaded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public void setFirstInList(boolean firstInList) {
        this.firstInList = firstInList;
    }

    /**
     * A spelling alias of setFavourite, so whichever of the two runs last wins.
     */
    public void setFavorite(boolean favorite) {
        this.favourite = favorite;
    }

    /**
     * Writes hidden, the field that isHidden reads.
     */
    public void setHiddenAd(boolean hiddenAd) {
        this.hidden = hiddenAd;
    }

    /**
     * Replaces the starting value of 11.
     */
    public void setAdStatus(int adStatus) {
        this.adStatus = adStatus;
    }

    /** Everything the rows show is set by parseBoat, so there is nothing left to derive here. */
    public void prepareDisplay() {
    }

    /**
     * Maps null to "" and returns any other value unchanged, blanks included: text(null) gives ""
     * and text(" ") gives " ".
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getId() {
        return text(id);
    }

    /**
     * Returns the same value as getId.
     */
    public String getAdId() {
        return text(id);
    }

    public String getStatus() {
        return text(status);
    }

    public String getAdType() {
        return text(adType);
    }

    /**
     * This and getListingType are aliases of getAdType over the same field.
     */
    public String getSaleType() {
        return text(adType);
    }

    public String getListingType() {
        return text(adType);
    }

    public String getAdTypeName() {
        return text(adTypeLabel);
    }

    public String getMake() {
        return text(makeName);
    }

    /**
     * Alias of getMake.
     */
    public String getBrand() {
        return text(makeName);
    }

    public String getModel() {
        return text(model);
    }

    public String getModelSpecification() {
        return text(modelSpecification);
    }

    public String getYear() {
        return text(year);
    }

    /**
     * Alias of getYear.
     */
    public String getYearModel() {
        return text(year);
    }

    public String getCategory() {
        return text(boatType);
    }

    /**
     * Alias of getCategory.
     */
    public String getAdCategory() {
        return text(boatType);
    }

    public String getSellerType() {
        return text(postedBy);
    }

    /**
     * Alias of getSellerType.
     */
    public String getPostedBy() {
        return text(postedBy);
    }

    public String getDealerName() {
        return text(contactName);
    }

    public String getBusinessLabel() {
        return text(sellerLabel);
    }

    public String getUpdateLabel() {
        return text(label);
    }

    public String getPrice() {
        return text(price);
    }

    /**
     * Returns the same text as getPrice; no markup is added here.
     */
    public String getPriceHtml() {
        return text(price);
    }

    public String getRegNumber() {
        return text(registerNumber);
    }

    public String getEngineMake() {
        return text(engineMake);
    }

    public String getEnginePower() {
        return text(enginePower);
    }

    public String getEngineYear() {
        return text(engineMfgYear);
    }

    public String getEngineType() {
        return text(engineType);
    }

    public String getTown() {
        return text(townText);
    }

    public String getPostalCode() {
        return text(contactZip);
    }

    public String getDetailsJson() {
        return text(statistics);
    }

    public String getLocationText() {
        return text(locationText);
    }

    public String getCountryId() {
        return text(countryId);
    }

    public String getCountryName() {
        return text(countryName);
    }

    /**
     * Skips text(), so this returns null when no image URL was set.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns 11 when setAdStatus was never called.
     */
    public int getAdStatus() {
        return adStatus;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isHiddenInList() {
        return hiddenInList;
    }

    public boolean isFastLane() {
        return fastLane;
    }

    /**
     * Alias of isFastLane.
     */
    public boolean isFastlane() {
        return fastLane;
    }

    public boolean isAdSlot() {
        return adSlot;
    }

    public boolean isStatsLoaded() {
        return statsLoaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isTrailerIncluded() {
        return trailerIncluded;
    }

    public boolean isUnused() {
        return unused;
    }

    /**
     * True by default, because priced starts false.
     */
    public boolean isPriceHidden() {
        return !priced;
    }

    /**
     * Blank counts as empty: null, "" and "  " all give true, while "0" gives false.
     */
    public boolean isPriceEmpty() {
        return text(price).trim().length() == 0;
    }

    /**
     * Gives "" when unset; that is not a JSON array, so CarPager shows no thumbnails.
     */
    public String getImages() {
        return text(images);
    }

    public String getDescription() {
        return text(description);
    }

    public String getUuid() {
        return text(uuid);
    }

    public String getAdUrl() {
        return text(adUrl);
    }

    public String getContactEmail() {
        return text(contactEmail);
    }

    public String getContactMobile() {
        return text(contactMobile);
    }

    public String getContactPhone() {
        return text(contactPhone);
    }

    public String getContactWebsite() {
        return text(contactWebsite);
    }

    public String getContactMapAddress() {
        return text(contactMapAddress);
    }

    public String getAdLocation() {
        return text(adLocation);
    }

    public boolean isShowExactLocation() {
        return showExactLocation;
    }
}
