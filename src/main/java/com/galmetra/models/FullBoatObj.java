/*
 * Turns one ad's full-detail JSON object into a BoatObjBean and builds its Finnish display strings
 * along the way. parseBoat creates a new bean, copies raw values into it, and derives texts such
 * as price, year, register number, warranty, location, region and town, label and sold texts. It
 * chooses them by status, adType, the poster's type and boatTypeId. Many intermediate values live
 * in this object's public fields, so a later step reads what an earlier one wrote (status, adType,
 * userType, boatTypeId, countryId), and fields that are not reset carry their values into the next
 * call on the same instance. formatDecimal turns numeric text into a one-decimal, comma-separated
 * form used for lengths and engine power.
 */
package com.galmetra.models;

import com.galmetra.util.Utility;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the intermediate values of one parse as public fields. Those initialised to "" act as
 * defaults when a key is absent. The others start null and are filled only by parseBoat: status
 * and adType come from required keys, while userType is set only when postedBy or a contact
 * userType is present.
 */
public class FullBoatObj implements Serializable {
    /**
     * registerNumberText, countryId, countryName, labelText, imageUrl and location are compared or
     * appended to with String methods later. Their "" start values matter on a fresh object, and
     * on a reused object they hold what the previous call left.
     */
    public String id, status, makeId = "", makeName = "", model = "",
            registerNumberText = "", saleLabel = "", statusText, detailText = "", modelYear,
                countryId = "", countryName = "", labelText = "", location = "", imageUrl = "",
                videoUrl = "", videoType = "", priceText, adType, adTypeLabel, userType,
            sellerLabel, tags, image360Url = "", questionList, statistics;
    /**
     * The bean built by the latest parseBoat call; each call replaces it with a new instance
     * before filling it.
     */
    public BoatObjBean boat;
    /**
     * Set from boatType.id and then used to decide which sections apply: sails, engine, heating
     * and the fixed register text for unused boats. When boatType is absent it keeps its previous
     * value, 0 on a new object, and 0 matches none of the tested ids.
     */
    public int boatTypeId = 0;

    /**
     * Fills the bean in stages, most wrapped in their own try blocks that print the stack trace
     * and move on. A failure anywhere in the first large block skips the rest of that block and
     * resumes at the images step. Boolean flags read with optBoolean default to false instead of
     * throwing.
     */
    public BoatObjBean parseBoat(JSONObject fullDetailJson) {
        // A fresh bean per call, so bean values never carry over between calls; this object's own
        // fields, by contrast, are not cleared here.
        boat = new BoatObjBean();
        try {
            // id, adUrl, status and adType are read with getString and no has check, so a missing
            // key throws and the outer handler skips everything up to the images step. status then
            // keeps its earlier value (null on a new object), and the later status tests fail
            // inside their own handlers.
            id = fullDetailJson.getString("id");
            boat.setId(id);
            boat.setAdUrl(fullDetailJson.getString("adUrl"));

            status = fullDetailJson.getString("status");
            boat.setStatus(status);

            // statusText reads the same status key, so both bean fields hold the same raw value.
            statusText = fullDetailJson.getString("status");
            boat.setStatusText(statusText);

            adType = fullDetailJson.getString("adType");
            boat.setAdType(adType);


            // Missing showExactLocation means false, so the bean always gets an explicit value
            // here.
            if (fullDetailJson.has("showExactLocation"))
                boat.setShowExactLocation(fullDetailJson.getBoolean("showExactLocation"));
            else
                boat.setShowExactLocation(false);

            // Matches adType case-insensitively. forsale gives an empty adTypeLabel, while
            // purchase and forrent get Finnish labels. Any other value only sets saleLabel to
            // "Sold" and leaves adTypeLabel as it was, null on a new object.
            if (fullDetailJson.getString("adType").equalsIgnoreCase("forsale")) {
                adTypeLabel = "";
                saleLabel = "For sale";
            } else if (fullDetailJson.getString("adType").equalsIgnoreCase("purchase")) {
                adTypeLabel = "Ostetaan";
                saleLabel = "Purchase";
            } else if (fullDetailJson.getString("adType").equalsIgnoreCase("forrent")) {
                adTypeLabel = "Vuokrataan";
                saleLabel = "Rent";
            } else {
                saleLabel = "Sold";
            }
            boat.setAdTypeLabel(adTypeLabel);
            boat.setSaleLabel(saleLabel);

            // Counts, ids and uuid share one guard: the key must exist and not be JSON null,
            // otherwise 0 or "" is stored. This keeps JSON null out of these bean fields.
            if (fullDetailJson.has("totalOwners") && JSONObject.NULL != fullDetailJson.get("totalOwners"))
                boat.setTotalOwners(fullDetailJson.getInt("totalOwners"));
            else
                boat.setTotalOwners(0);

            if (fullDetailJson.has("userId") && JSONObject.NULL != fullDetailJson.get("userId"))
                boat.setUserId(fullDetailJson.getInt("userId"));
            else
                boat.setUserId(0);

            if (fullDetailJson.has("uuid") && JSONObject.NULL != fullDetailJson.get("uuid"))
                boat.setUuid(fullDetailJson.getString("uuid"));
            else
                boat.setUuid("");

            // boatType supplies both language names and the id. The id is copied to boatTypeId
            // because the sails, engine, heating and register-text steps branch on it.
            if (fullDetailJson.has("boatType") && JSONObject.NULL != fullDetailJson.get("boatType")) {
                boat.setBoatType(fullDetailJson.getJSONObject("boatType").getString("fi"));
                boat.setBoatTypeEn(fullDetailJson.getJSONObject("boatType").getString("en"));
                boatTypeId = fullDetailJson.getJSONObject("boatType").getInt("id");
                boat.setBoatTypeId(boatTypeId);
            }

            if (fullDetailJson.has("userName") && JSONObject.NULL != fullDetailJson.get("userName")) {
                boat.setUserName(fullDetailJson.getString("userName"));
            }

            if (fullDetailJson.has("rekkariUrl") && JSONObject.NULL != fullDetailJson.get("rekkariUrl")) {
                boat.setRekkariUrl(fullDetailJson.getString("rekkariUrl"));
            }

            if (fullDetailJson.has("streetAddress") && JSONObject.NULL != fullDetailJson.get("streetAddress")) {
                boat.setStreetAddress(fullDetailJson.getString("streetAddress"));
            }

            if (fullDetailJson.has("subType") && JSONObject.NULL != fullDetailJson.get("subType")) {
                boat.setSubType(fullDetailJson.getJSONObject("subType").getString("fi"));
                boat.setSubTypeEn(fullDetailJson.getJSONObject("subType").getString("en"));
                boat.setSubTypeId(fullDetailJson.getJSONObject("subType").getInt("id"));
            }

            // A color made only of whitespace is treated like a missing one and leaves the bean's
            // color unset.
            if (fullDetailJson.has("color") && JSONObject.NULL != fullDetailJson.get("color") && fullDetailJson.getString("color").trim().length() > 0) {
                boat.setColor(fullDetailJson.getString("color"));
            }

            if (fullDetailJson.has("availability") && JSONObject.NULL != fullDetailJson.get("availability"))
                boat.setAvailability(fullDetailJson.getJSONObject("availability").getString("fi"));

            // With both month and year present, month 5 and year 2010 give "käyt.ott. 5-2010".
            // With only one of them, the bare value is stored. With neither, firstRegistration is
            // not set.
            if (fullDetailJson.has("firstRegistrationMonth") && fullDetailJson.has("firstRegistrationYear")
                    && JSONObject.NULL != fullDetailJson.get("firstRegistrationMonth") && JSONObject.NULL != fullDetailJson.get("firstRegistrationYear")) {
                boat.setFirstRegistration("käyt.ott. " + fullDetailJson.getString("firstRegistrationMonth") + "-" + fullDetailJson.getString("firstRegistrationYear"));
            } else if (fullDetailJson.has("firstRegistrationMonth") && JSONObject.NULL != fullDetailJson.get("firstRegistrationMonth")) {
                boat.setFirstRegistration(fullDetailJson.getString("firstRegistrationMonth"));
            } else if (fullDetailJson.has("firstRegistrationYear") && JSONObject.NULL != fullDetailJson.get("firstRegistrationYear")) {
                boat.setFirstRegistration(fullDetailJson.getString("firstRegistrationYear"));
            }

            // When accessories is missing, the text of an empty JSONArray, "[]", is stored, so
            // readers can always parse the value as an array.
            if (fullDetailJson.has("accessories") && JSONObject.NULL != fullDetailJson.get("accessories"))
            boat.setAccessories(fullDetailJson.getString("accessories"));
            else
                boat.setAccessories(""+new JSONArray());

            if (fullDetailJson.has("description") && JSONObject.NULL != fullDetailJson.get("description"))
                boat.setDescription(fullDetailJson.getString("description"));
            // postedBy sets userType first. A userType inside adContactInfo, read just below,
            // overrides it, and the seller label, price, warranty and region steps all read the
            // final value.
            if (fullDetailJson.has("postedBy")) {
                userType = fullDetailJson.getString("postedBy");
                boat.setPostedBy(userType);
            }
            // This inner handler catches only JSONException. Other exceptions raised in the
            // contact block reach the outer handler and skip the rest of the first block.
            try {
                if (fullDetailJson.has("adContactInfo") && fullDetailJson.get("adContactInfo") != JSONObject.NULL) {
                    JSONObject adContactInfoJson = fullDetailJson.getJSONObject("adContactInfo");

                    if (adContactInfoJson.has("userType") && adContactInfoJson.get("userType") != JSONObject.NULL) {
                        userType = adContactInfoJson.getString("userType");
                        boat.setPostedBy(userType);
                    }
                    // Each contact field falls back to "", so once this block completes the bean's
                    // contact strings are non-null.
                    if (adContactInfoJson.has("userName") && adContactInfoJson.get("userName") != JSONObject.NULL)
                        boat.setContactName(adContactInfoJson.getString("userName"));
                    else
                        boat.setContactName("");

                    if (adContactInfoJson.has("email") && adContactInfoJson.get("email") != JSONObject.NULL)
                        boat.setContactEmail(adContactInfoJson.getString("email"));
                    else
                        boat.setContactEmail("");

                    if (adContactInfoJson.has("memberSince") && adContactInfoJson.get("memberSince") != JSONObject.NULL)
                        boat.setContactMemberSince(adContactInfoJson.getString("memberSince"));
                    else
                        boat.setContactMemberSince("");

                    if (adContactInfoJson.has("contactTime") && adContactInfoJson.get("contactTime") != JSONObject.NULL)
                        boat.setContactTime(adContactInfoJson.getString("contactTime"));
                    else
                        boat.setContactTime("");

                    if (adContactInfoJson.has("mobile") && adContactInfoJson.get("mobile") != JSONObject.NULL)
                        boat.setContactMobile(adContactInfoJson.getString("mobile"));
                    else
                        boat.setContactMobile("");

                    if (adContactInfoJson.has("whatsappMobile") && adContactInfoJson.get("whatsappMobile") != JSONObject.NULL)
                        boat.setContactWhatsapp(adContactInfoJson.getString("whatsappMobile"));
                    else
                        boat.setContactWhatsapp("");
                    if (adContactInfoJson.has("phone") && adContactInfoJson.get("phone") != JSONObject.NULL) {
                        boat.setContactPhone(adContactInfoJson.getString("phone"));
                    } else
                        boat.setContactPhone("");

                    if (adContactInfoJson.has("city") && adContactInfoJson.get("city") != JSONObject.NULL) {
                        boat.setContactCity(adContactInfoJson.getString("city"));
                    } else
                        boat.setContactCity("");

                    if (adContactInfoJson.has("town") && adContactInfoJson.get("town") != JSONObject.NULL) {
                        boat.setContactTown(adContactInfoJson.getString("town"));
                    } else
                        boat.setContactTown("");

                    if (adContactInfoJson.has("zip") && adContactInfoJson.get("zip") != JSONObject.NULL) {
                        boat.setContactZip(adContactInfoJson.getString("zip"));
                    } else
                        boat.setContactZip("");

                    // This value does not last: the address split further down sets contactAddress
                    // and contactZip again in each of its branches.
                    if (adContactInfoJson.has("address") && adContactInfoJson.get("address") != JSONObject.NULL) {
                        boat.setContactAddress(adContactInfoJson.getString("address"));
                    } else {
                        boat.setContactAddress("");
                    }

                    if (adContactInfoJson.has("website") && adContactInfoJson.get("website") != JSONObject.NULL)
                        boat.setContactWebsite(adContactInfoJson.getString("website"));
                    else
                        boat.setContactWebsite("");

                    if (adContactInfoJson.has("logoUrl") && adContactInfoJson.get("logoUrl") != JSONObject.NULL) {
                        boat.setContactLogoUrl(adContactInfoJson.getString("logoUrl"));
                    } else
                        boat.setContactLogoUrl("");

                    if (adContactInfoJson.has("mapAddress") && adContactInfoJson.get("mapAddress") != JSONObject.NULL)
                        boat.setContactMapAddress(adContactInfoJson.getString("mapAddress"));
                    else
                        boat.setContactMapAddress("");

                    if (adContactInfoJson.has("people") && adContactInfoJson.get("people") != JSONObject.NULL)
                        boat.setContactPeople(adContactInfoJson.getString("people"));
                    else
                        boat.setContactPeople("");

                    // Closed ads (status sold, expired or removed, any case) never show the
                    // contact button, whatever the server flag says. Open ads follow
                    // showContactButton, which defaults to hidden.
                    if (boat.getStatus().equalsIgnoreCase("sold") || boat.getStatus().equalsIgnoreCase("expired") || boat.getStatus().equalsIgnoreCase("removed"))
                        boat.setShowContactButton(false);
                    else if (adContactInfoJson.has("showContactButton") && adContactInfoJson.get("showContactButton") != JSONObject.NULL)
                        boat.setShowContactButton(adContactInfoJson.getBoolean("showContactButton"));
                    else
                        boat.setShowContactButton(false);


                    if (adContactInfoJson.has("showLastUpdateDate") && adContactInfoJson.get("showLastUpdateDate") != JSONObject.NULL)
                        boat.setShowLastUpdateDate(adContactInfoJson.getBoolean("showLastUpdateDate"));
                    else
                        boat.setShowLastUpdateDate(false);

                    if (adContactInfoJson.has("adCount") && adContactInfoJson.get("adCount") != JSONObject.NULL)
                        boat.setAdCount(adContactInfoJson.getInt("adCount"));
                    else
                        boat.setAdCount(0);


                    // location from contact info
                    if (adContactInfoJson.has("adLocation") && adContactInfoJson.get("adLocation") != JSONObject.NULL) {
                        // The full adLocation text is kept in adLocation. The shorter locationText
                        // is its part before the first comma, so "Town, Region" gives "Town", and
                        // closed ads show "Myyty" instead.
                        String locationString = adContactInfoJson.getString("adLocation");
                        boat.setAdLocation(locationString);

                        if (status.equalsIgnoreCase("sold") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("removed")) {
                            locationString = "Myyty";
                            boat.setLocationText(locationString);
                        } else if (locationString.contains(",")) {
                            String locationArr[] = locationString.split(",");
                            locationString = "" + locationArr[0];
                            boat.setLocationText(locationString);
                        } else
                            boat.setLocationText(locationString);
                    }

                    // The text to split comes from mapAddress for dealers and from adLocation for
                    // everyone else. With neither key, address stays "" and both contact fields
                    // end up empty.
                    String address = "", zipCity = "";
                    if (boat.getPostedBy().equalsIgnoreCase("dealer")) {
                        if (adContactInfoJson.has("mapAddress") && adContactInfoJson.get("mapAddress") != JSONObject.NULL) {
                            address = adContactInfoJson.getString("mapAddress");
                        }
                    } else {
                        if (adContactInfoJson.has("adLocation") && adContactInfoJson.get("adLocation") != JSONObject.NULL) {
                            address = adContactInfoJson.getString("adLocation");
                        }
                    }

                    // Splits at the first comma: "Street 1, 00100 Town" gives address "Street 1"
                    // and zip " 00100 Town", with its leading space kept. A trailing comma, as in
                    // "Street 1,", gives a one-element split because split drops trailing empty
                    // strings, so zip becomes "".
                    if (address.contains(",")) {
                        String addressArr[] = address.split(",");
                        boat.setContactAddress(addressArr[0]);

                        if (addressArr.length > 1) {
                            zipCity = address.substring(address.indexOf(",") + 1, address.length());
                            boat.setContactZip(zipCity);
                        } else
                            boat.setContactZip("");
                    } else {
                        boat.setContactAddress(address);
                        boat.setContactZip("");
                    }

                    // Delivery cost defaults to the text "0", not "", when it is absent.
                    if (adContactInfoJson.has("deliveryCost") && adContactInfoJson.get("deliveryCost") != JSONObject.NULL) {
                        String deliveryCost = adContactInfoJson.getString("deliveryCost");
                        boat.setDeliveryCost(deliveryCost);
                    } else
                        boat.setDeliveryCost("0");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Condition to set user type text in boat page
            //Seller type
            if ("seller".equalsIgnoreCase(userType))
                sellerLabel = "";
            else if ("dealer".equalsIgnoreCase(userType)) {
                sellerLabel = "Liike";
            }

            boat.setSellerLabel(sellerLabel);


            // make is used only when it is a JSON object. Any other form, such as a plain string,
            // is ignored, and makeId and makeName keep their earlier values.
            if (fullDetailJson.has("make") && JSONObject.NULL != fullDetailJson.get("make") && fullDetailJson.get("make") instanceof JSONObject) {
                makeId = fullDetailJson.getJSONObject("make").getString("id");
                makeName = fullDetailJson.getJSONObject("make").getString("name");
                boat.setMakeId(makeId);
                boat.setMakeName(makeName);
            }

            if (fullDetailJson.has("model") && JSONObject.NULL != fullDetailJson.get("model")) {
                model = fullDetailJson.getString("model");
                boat.setModel(model);
            }
            if (fullDetailJson.has("modelSpecification") && JSONObject.NULL != fullDetailJson.get("modelSpecification")) {
                boat.setModelSpecification(fullDetailJson.getString("modelSpecification"));
            }

            // The trailer make is read only when trailerIncluded is present and true; otherwise
            // trailerIncluded is set to false and no trailer make is stored.
            if (fullDetailJson.has("trailerIncluded") && fullDetailJson.getBoolean("trailerIncluded")) {
                boat.setTrailerIncluded(true);
                if (fullDetailJson.has("trailerMake") && JSONObject.NULL != fullDetailJson.get("trailerMake"))
                    boat.setTrailerMake(fullDetailJson.getString("trailerMake"));
            } else
                boat.setTrailerIncluded(false);

            if (fullDetailJson.has("bodyMaterial") && JSONObject.NULL != fullDetailJson.get("bodyMaterial") && fullDetailJson.get("bodyMaterial") instanceof JSONObject) {
                // This local id shadows the field id, so the ad id kept in the field is not
                // touched.
                String id = fullDetailJson.getJSONObject("bodyMaterial").getString("id");
                String fi = fullDetailJson.getJSONObject("bodyMaterial").getString("fi");
                boat.setBodyMaterial(fi);
                boat.setBodyMaterialId(id);
            }

            //Condition for price
            try {
                // Closed ads from a private seller show no price. Otherwise, a pricePerDay
                // produces a weekly and daily pair "X €/Vk, Y €/Vrk" from price and pricePerDay.
                // Rent ads get a weekly price, and other ads a plain euro price for which
                // priceValue is also stored.
                if ((status.equalsIgnoreCase("sold") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("removed")) && "seller".equalsIgnoreCase(userType)) {
                    priceText = "";
                } else if (fullDetailJson.has("pricePerDay") && JSONObject.NULL != fullDetailJson.get("pricePerDay")) {
                    priceText = Utility.formatNumber(fullDetailJson.getString("price")) + " €/Vk, " + Utility.formatNumber(fullDetailJson.getString("pricePerDay")) + " €/Vrk";
                } else if (JSONObject.NULL != fullDetailJson.get("price")) {
                    if (fullDetailJson.getString("adType").equalsIgnoreCase("forrent")) {
                        priceText = Utility.formatNumber(fullDetailJson.getString("price")) + " €/Vk";
                    } else {
                        priceText = Utility.formatNumber(fullDetailJson.getString("price")) + " €";
                        // priceValue is stored only when getInt can read price. A value it cannot
                        // convert leaves priceValue unset while the text price is still kept.
                        try {
                            boat.setPriceValue(fullDetailJson.getInt("price"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    priceText = "";
                boat.setPrice(priceText);

                boat.setPriced(fullDetailJson.optBoolean("isPriced", false));
                //Show posting date field
                boat.setShowPostingDate(fullDetailJson.optBoolean("showPostingDate", false));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Condition for detail text
            detailText = "";
            // Details are always reset to "", so the bean's details never come from the JSON in
            // this method.
            boat.setDetails("");

            try {
                modelYear = "";
                // Purchase ads describe a wanted year range and read yearModelFrom and
                // yearModelTo. All other ads read a single year. With no usable key, year is "".
                if (adType.equalsIgnoreCase("purchase")) {
                    if (fullDetailJson.has("yearModelFrom") && JSONObject.NULL != fullDetailJson.get("yearModelFrom")) {
                        modelYear = fullDetailJson.getString("yearModelFrom");
                        // Only a non-empty from year is wrapped: yearModelFrom "2005" with
                        // yearModelTo "2010" gives "(2005-2010)". A from year without a
                        // yearModelTo key stays bare.
                        if (fullDetailJson.has("yearModelTo") && modelYear.length() > 0) {
                            modelYear = "(" + modelYear + "-" + fullDetailJson.getString("yearModelTo") + ")";
                        }
                    }
                } else if (fullDetailJson.has("year") && JSONObject.NULL != fullDetailJson.get("year")) {
                    modelYear = fullDetailJson.getString("year");
                }

                boat.setYear(modelYear);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // unused flag, false when missing
            boat.setUnused(fullDetailJson.optBoolean("unused", false));

            // The raw register number is stored for every status. Only the display text below
            // depends on whether the ad is closed.
            if (fullDetailJson.has("registerNumber") && fullDetailJson.get("registerNumber") != JSONObject.NULL) {
                boat.setRegisterNumber(fullDetailJson.optString("registerNumber", ""));
            }

            // Closed ads get an empty register text. Open ads start from the register number, or
            // from the field's earlier value when the key is absent. An unused boat with a number
            // appends " (Ajamaton vene)", as in "ABC-123 (Ajamaton vene)". Without a number the
            // text becomes a fixed phrase, chosen by whether boatTypeId is 8.
            if (!boat.getStatus().equalsIgnoreCase("sold") && !boat.getStatus().equalsIgnoreCase("expired") && !boat.getStatus().equalsIgnoreCase("removed")) {
                if (fullDetailJson.has("registerNumber") && fullDetailJson.get("registerNumber") != JSONObject.NULL) {
                    registerNumberText = fullDetailJson.optString("registerNumber", "");
                }

                if (boat.isUnused()) {
                    if (registerNumberText.trim().length() > 0)
                        registerNumberText += " (Ajamaton vene)";
                    else {
                        if (boatTypeId == 8)
                            registerNumberText = "Käyttämätön moottori";
                        else
                            registerNumberText = "Ajamaton vene";
                    }
                }
            } else
                registerNumberText = "";

            boat.setRegisterNumberText(registerNumberText);

            if (fullDetailJson.has("sailSteering") && JSONObject.NULL != fullDetailJson.get("sailSteering") && fullDetailJson.get("sailSteering") instanceof JSONObject) {
                String sailSteering = fullDetailJson.getJSONObject("sailSteering").getString("fi");
                boat.setSailSteering(sailSteering);
            }

            if (fullDetailJson.has("sailDescription") && JSONObject.NULL != fullDetailJson.get("sailDescription")) {
                boat.setSailDescription(fullDetailJson.getString("sailDescription"));
            }

            // Length, width and draft go through formatDecimal, so "5.55" shows as "5,6 m". Only
            // the exact result "0" is skipped, so an input of "0.0" would still show as "0,0 m".
            if (fullDetailJson.has("boatLength") && JSONObject.NULL != fullDetailJson.get("boatLength")) {
                String val = formatDecimal("" + fullDetailJson.get("boatLength"));
                if (!val.equalsIgnoreCase("0")) {
                    boat.setBoatLength(val + " m");
                    // boatLengthValue keeps the raw JSON text, unformatted, beside the display
                    // string.
                    boat.setBoatLengthValue(fullDetailJson.getString("boatLength"));
                }
            }

            if (fullDetailJson.has("boatHeight") && JSONObject.NULL != fullDetailJson.get("boatHeight")) {
                // Height skips formatDecimal, so "1.8" keeps its dot and shows as "1.8 m".
                String val = fullDetailJson.getString("boatHeight");
                if (!val.equalsIgnoreCase("0")) {
                    boat.setBoatHeight(val + " m");

                }
            }

            if (fullDetailJson.has("boatWidth") && JSONObject.NULL != fullDetailJson.get("boatWidth")) {
                String val = formatDecimal("" + fullDetailJson.get("boatWidth"));
                if (!val.equalsIgnoreCase("0")) {
                    boat.setBoatWidth(val + " m");
                }
            }

            try {
                if (fullDetailJson.has("boatWeight") && JSONObject.NULL != fullDetailJson.get("boatWeight")) {
                    // Weight goes through Utility.formatNumber inside its own try, so a failure
                    // there skips only the weight.
                    String val = Utility.formatNumber(fullDetailJson.getString("boatWeight"));
                    if (!val.equalsIgnoreCase("0")) {
                        boat.setBoatWeight(val + " kg");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fullDetailJson.has("boatDraft") && JSONObject.NULL != fullDetailJson.get("boatDraft")) {
                String val = formatDecimal("" + fullDetailJson.get("boatDraft"));
                if (!val.equalsIgnoreCase("0")) {
                    boat.setBoatDraft(val + " m");
                }
            }

            try {
                // Warranty text is built only for dealer ads that are not for rent; every other ad
                // gets "". Month and km counts default to 0 and the date to "" when missing.
                if ("dealer".equalsIgnoreCase(userType) && !adType.equalsIgnoreCase("forrent")) {
                    int warrantyMonth = 0;
                    if (fullDetailJson.has("warrantyMonth") && JSONObject.NULL != fullDetailJson.get("warrantyMonth"))
                        warrantyMonth = fullDetailJson.getInt("warrantyMonth");

                    int warrantyKm = 0;
                    if (fullDetailJson.has("warrantyKm") && JSONObject.NULL != fullDetailJson.get("warrantyKm"))
                        warrantyKm = fullDetailJson.getInt("warrantyKm");

                    String warrantyDate = "";
                    if (fullDetailJson.has("warrantyDate") && JSONObject.NULL != fullDetailJson.get("warrantyDate"))
                        warrantyDate = fullDetailJson.getString("warrantyDate");

                    // Parts are joined with " / " in month, km, date order. For example, 12 months
                    // and 500 km give "12 kk / 500 km", a date D adds " / D asti", a date alone
                    // gives "D asti", and no positive parts leave "".
                    String warranty = "";
                    if (warrantyMonth > 0)
                        warranty = warrantyMonth + " kk";

                    if (warrantyKm > 0) {
                        if (warrantyMonth > 0)
                            warranty = warranty + " / " + warrantyKm + " km";
                        else
                            warranty = warrantyKm + " km";
                    }

                    if (warrantyDate.trim().length() > 0) {
                        if (warrantyMonth > 0 || warrantyKm > 0)
                            warranty = warranty + " / " + warrantyDate + " asti";
                        else if (warrantyDate.trim().length() > 0)
                            warranty = warrantyDate + " asti";
                    }

                    boat.setWarranty(warranty);
                } else
                    boat.setWarranty("");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // These two values are copied as text only when present and not JSON null;
                // otherwise the bean's fields are left unset.
                if (fullDetailJson.has("storageEquipment") && JSONObject.NULL != fullDetailJson.get("storageEquipment"))
                    boat.setStorageEquipment(fullDetailJson.getString("storageEquipment"));

                if (fullDetailJson.has("noOfBeds") && JSONObject.NULL != fullDetailJson.get("noOfBeds"))
                    boat.setNoOfBeds(fullDetailJson.getString("noOfBeds"));

                // boat types with sails
                if (boatTypeId == 3 || boatTypeId == 4 || boatTypeId == 11) {
                    // Sails text is read only for boat types 3, 4 and 11. Every other type gets
                    // "", even when the key holds text.
                    if (fullDetailJson.has("sails") && JSONObject.NULL != fullDetailJson.get("sails"))
                        boat.setSails(fullDetailJson.getString("sails"));
                } else {
                    boat.setSails("");
                }

                // boat types with engine details
                if ((boatTypeId == 14 || boatTypeId == 15 || boatTypeId == 9 || boatTypeId == 1
                        || boatTypeId == 3 || boatTypeId == 10 || boatTypeId == 11 || boatTypeId == 8
                        || boatTypeId == 22 || boatTypeId == 25 || boatTypeId == 7)) {
                    // showEngine is true for every listed boatTypeId, even when none of the engine
                    // keys below is present.
                    boat.setShowEngine(true);

                    if (fullDetailJson.has("engineMake") && JSONObject.NULL != fullDetailJson.get("engineMake") && fullDetailJson.get("engineMake") instanceof JSONObject) {
                        String engineModel = fullDetailJson.getJSONObject("engineMake").getString("name");
                        // A missing twoEngine reads as one engine.
                        if (fullDetailJson.optBoolean("twoEngine")) {
                            engineModel = engineModel + " x 2";
                        }
                        boat.setEngineMake(engineModel);
                    }

                    if (fullDetailJson.has("engPower") && JSONObject.NULL != fullDetailJson.get("engPower")) {
                        String engPower = "";
                        // Engine power is formatted like the lengths, but both "0" and "0,0" are
                        // skipped. The numeric copy is read separately with getInt.
                        String val = formatDecimal("" + fullDetailJson.get("engPower"));
                        engPower += val;
                        if (!engPower.equalsIgnoreCase("0") && !engPower.equalsIgnoreCase("0,0")) {
                            boat.setEnginePower(engPower + " Hv");
                            boat.setEnginePowerValue(fullDetailJson.getInt("engPower"));
                        }
                    }

                    if (fullDetailJson.has("engineStroke") && JSONObject.NULL != fullDetailJson.get("engineStroke") && fullDetailJson.get("engineStroke") instanceof JSONObject) {
                        String stroke = fullDetailJson.getJSONObject("engineStroke").getString("fi");
                        boat.setEngineStroke(stroke);
                    }

                    if (fullDetailJson.has("engineType") && JSONObject.NULL != fullDetailJson.get("engineType") && fullDetailJson.get("engineType") instanceof JSONObject) {
                        String engineType = fullDetailJson.getJSONObject("engineType").getString("fi");
                        // The new type name comes first and any type already on the bean follows
                        // after ", ". The else branch writes the bean's current value back
                        // unchanged.
                        if (boat.getEngineType().trim().length() > 0) {
                            engineType += ", " + boat.getEngineType();
                        }
                        boat.setEngineType(engineType);
                    } else {
                        boat.setEngineType(boat.getEngineType());
                    }

                    if (fullDetailJson.has("coolingType") && JSONObject.NULL != fullDetailJson.get("coolingType")) {
                        boat.setCoolingType(fullDetailJson.getJSONObject("coolingType").getString("fi"));
                    }

                    if (fullDetailJson.has("engineRig") && JSONObject.NULL != fullDetailJson.get("engineRig")) {
                        boat.setEngineRig(fullDetailJson.getJSONObject("engineRig").getString("fi"));
                    }

                    if (fullDetailJson.has("engineFuelType") && JSONObject.NULL != fullDetailJson.get("engineFuelType")) {
                        boat.setFuelType(fullDetailJson.getJSONObject("engineFuelType").getString("fi"));
                        boat.setFuelTypeEn(fullDetailJson.getJSONObject("engineFuelType").getString("en"));
                    }

                    if (fullDetailJson.has("engineModel") && JSONObject.NULL != fullDetailJson.get("engineModel")) {
                        boat.setEngineModel(fullDetailJson.getString("engineModel"));
                    }

                    if (fullDetailJson.has("engineModelSpecification") && JSONObject.NULL != fullDetailJson.get("engineModelSpecification")) {
                        boat.setEngineModelSpecification(fullDetailJson.getString("engineModelSpecification"));
                    }

                    // getInt must give a year above 0 before the text form is stored, so 0 means
                    // "no year".
                    if (fullDetailJson.has("engineMfgYear") && JSONObject.NULL != fullDetailJson.get("engineMfgYear") && fullDetailJson.getInt("engineMfgYear") > 0) {
                        boat.setEngineMfgYear(fullDetailJson.getString("engineMfgYear"));
                    }

                    if (fullDetailJson.has("engineHours") && JSONObject.NULL != fullDetailJson.get("engineHours")) {
                        String val = fullDetailJson.getString("engineHours");
                        if (!val.equalsIgnoreCase("0")) {
                            boat.setEngineHours(val + " h");
                        }
                    }

                    if (fullDetailJson.has("engineDescription") && JSONObject.NULL != fullDetailJson.get("engineDescription")) {
                        boat.setEngineDescription(fullDetailJson.getString("engineDescription"));
                    }
                } else
                    boat.setShowEngine(false);

                // Heating data is shown and read only for boat types 1 and 3. Its year uses the
                // same above-zero test as the engine year.
                if ((boatTypeId == 1 || boatTypeId == 3)) {
                    boat.setShowHeating(true);

                    if (fullDetailJson.has("heatingMake") && JSONObject.NULL != fullDetailJson.get("heatingMake") && fullDetailJson.get("heatingMake") instanceof JSONObject) {
                        String heatingMake = fullDetailJson.getJSONObject("heatingMake").getString("name");
                        boat.setHeatingMake(heatingMake);
                    }

                    if (fullDetailJson.has("heatingFuelType") && JSONObject.NULL != fullDetailJson.get("heatingFuelType")) {
                        boat.setHeatingFuelType(fullDetailJson.getJSONObject("heatingFuelType").getString("fi"));
                    }

                    if (fullDetailJson.has("heatingMfgYear") && JSONObject.NULL != fullDetailJson.get("heatingMfgYear") && fullDetailJson.getInt("heatingMfgYear") > 0) {
                        boat.setHeatingMfgYear(fullDetailJson.getString("heatingMfgYear"));
                    }

                    if (fullDetailJson.has("heatingModel") && JSONObject.NULL != fullDetailJson.get("heatingModel")) {
                        boat.setHeatingModel(fullDetailJson.getString("heatingModel"));
                    }

                    if (fullDetailJson.has("heatingModelSpecification") && JSONObject.NULL != fullDetailJson.get("heatingModelSpecification")) {
                        boat.setHeatingModelSpecification(fullDetailJson.getString("heatingModelSpecification"));
                    }

                    if (fullDetailJson.has("heatingDescription") && JSONObject.NULL != fullDetailJson.get("heatingDescription")) {
                        boat.setHeatingDescription(fullDetailJson.getString("heatingDescription"));
                    }
                } else
                    boat.setShowHeating(false);

                boat.setShowRegisterNumber(fullDetailJson.optBoolean("showRegisterNumber",false));

                if (fullDetailJson.has("dateCreated") && JSONObject.NULL != fullDetailJson.get("dateCreated"))
                    boat.setDateCreated(fullDetailJson.getString("dateCreated"));

                if (fullDetailJson.has("lastModified") && JSONObject.NULL != fullDetailJson.get("lastModified"))
                    boat.setLastModified(fullDetailJson.getString("lastModified"));

                // countryId and countryName live in fields and are written to the bean whether or
                // not country is present, so an absent key passes on their current values ("" on a
                // new object). The location and region steps below read them.
                if (fullDetailJson.has("country") && JSONObject.NULL != fullDetailJson.get("country")) {
                    countryId = fullDetailJson.getJSONObject("country").getString("id");
                    countryName = fullDetailJson.getJSONObject("country").getString("fi");
                }
                boat.setCountryId(countryId);
                boat.setCountryName(countryName);

                // Statistics and the question list are stored as JSON text. When a key is absent,
                // the field keeps its earlier value, null on a new object.
                if (fullDetailJson.has("statistics")) {
                    statistics = "" + fullDetailJson.getJSONObject("statistics");
                }

                if (fullDetailJson.has("question_list")) {
                    questionList = "" + fullDetailJson.getJSONArray("question_list");
                }

                boat.setStatistics(statistics);
                boat.setQuestionList(questionList);

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This line sits outside every try. optJSONArray returns null for a missing or non-array
        // value, so such an ad stores the text "null" here rather than "[]".
        boat.setImages("" + fullDetailJson.optJSONArray("images"));
        try {
            location = "";
            // Closed ads read "Myyty". If status was never read, equalsIgnoreCase throws, and the
            // handler leaves location at the "" set just above.
            if (status.equalsIgnoreCase("sold") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("removed")){
                location = "Myyty";
            }
            else {
                // For country id "73", purchase ads use the region name or "Koko Suomi". Other ads
                // use the town name when present and otherwise stay "".
                if (countryId.equalsIgnoreCase("73")) {
                    if (fullDetailJson.getString("adType").equalsIgnoreCase("purchase")) {
                        if (fullDetailJson.has("region") && JSONObject.NULL != fullDetailJson.get("region"))
                            location = fullDetailJson.getJSONObject("region").getString("fi");
                        else
                            location = "Koko Suomi";
                    } else {
                        if (fullDetailJson.has("town") && JSONObject.NULL != fullDetailJson.get("town")) {
                            location = fullDetailJson.getJSONObject("town").getString("fi");
                        }
                    }
                } else {
                    // For any other country id, including "", the country name comes first and the
                    // region is appended after ", " only when the name is non-blank. A missing
                    // name gives just the region.
                    location = countryName;
                    if (fullDetailJson.has("region") && JSONObject.NULL != fullDetailJson.get("region")) {
                        if (location.trim().length() > 0)
                            location += ", ";

                        location += fullDetailJson.getJSONObject("region").getString("fi");
                    }
                }

                // A distance is prefixed to both texts: "12 km" turns "Town" into "12 km - Town".
                // locationText gets the same prefix on top of the contact-derived value.
                if (fullDetailJson.has("distance") && JSONObject.NULL != fullDetailJson.get("distance")) {
                    String distance = fullDetailJson.getString("distance");
                    location = distance + " - " + location;
                    boat.setLocationText(distance + " - " + boat.getLocationText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // When image360 is absent, the URL is reset to "". When it is present but unreadable,
            // the field keeps its earlier value.
            if (fullDetailJson.has("image360") && JSONObject.NULL != fullDetailJson.get("image360")) {
                try {
                    image360Url = fullDetailJson.getJSONObject("image360").getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                image360Url = "";
            boat.setImage360Url(image360Url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set region and town details
        try {
            // The region and town names default to "" and the town id to 0, so the bean always
            // receives these three values unless a lookup throws.
            String region = "", townName = "";
            int townId = 0;

            if (fullDetailJson.has("region") && JSONObject.NULL != fullDetailJson.get("region"))
                region = fullDetailJson.getJSONObject("region").getString("fi");

            if (fullDetailJson.has("town") && JSONObject.NULL != fullDetailJson.get("town")) {
                townName = fullDetailJson.getJSONObject("town").getString("fi");
                townId = fullDetailJson.getJSONObject("town").getInt("id");
            }

            boat.setRegion(region);
            boat.setTownName(townName);
            boat.setTownId(townId);

            // For sellers and dealers: a purchase ad without a region reads "Koko Suomi", any
            // other ad without a region reads "Kaikki", and otherwise the region name is used.
            if ("seller".equalsIgnoreCase(userType) || "dealer".equalsIgnoreCase(userType)) {
                if ("purchase".equalsIgnoreCase(boat.getAdType()) && region.isEmpty())
                    boat.setRegionText("Koko Suomi");
                else if (region.isEmpty())
                    boat.setRegionText("Kaikki");
                else
                    boat.setRegionText(region);

                // With an empty or "73" country id, purchase ads use the region or "Koko Suomi" as
                // town text. Other ads use the town name unless the town id is 451, which gives
                // "". For any other country id the town text is the country name.
                if (boat.getCountryId().isEmpty() || boat.getCountryId().equalsIgnoreCase("73")) {
                    if (boat.getAdType().equalsIgnoreCase("purchase")) {
                        if (region.isEmpty())
                            boat.setTownText("Koko Suomi");
                        else
                            boat.setTownText(region);
                    } else if (townId != 451)
                        boat.setTownText(townName);
                    else
                        boat.setTownText("");
                } else
                    boat.setTownText(boat.getCountryName());
            } else if ("dealer".equalsIgnoreCase(userType)) {
                if (boat.getAdType().equalsIgnoreCase("purchase") && region.isEmpty())
                    boat.setRegionText("Koko Suomi");
                else
                    boat.setRegionText(region);

                if (boat.getCountryId().isEmpty() || boat.getCountryId().equalsIgnoreCase("73")) {
                    if (boat.getAdType().equalsIgnoreCase("purchase")) {
                        if (region.isEmpty())
                            boat.setTownText("Koko Suomi");
                        else
                            boat.setTownText(region);
                    } else if (townId != 451)
                        boat.setTownText(townName);
                    else
                        boat.setTownText("");
                } else
                    boat.setTownText(boat.getCountryName());
            }

            // outsideFinland is set only when the country name is non-blank and the id is not
            // "73"; otherwise the bean's value is left untouched.
            if (!boat.getCountryName().trim().isEmpty() && !boat.getCountryId().equalsIgnoreCase("73")) {
                boat.setOutsideFinland("Suomen ulkopuolella");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stores the location built earlier. If that step failed before finishing, this is "" or
        // the text it had reached.
        boat.setLocation(location);

        try {
            // isMyFavorite can set the flag either way. The labels loop below can only turn it on.
            if (fullDetailJson.has("isMyFavorite") && JSONObject.NULL != fullDetailJson.get("isMyFavorite")) {
                try {
                    boat.setFavorite(fullDetailJson.getBoolean("isMyFavorite"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Labels are processed only when the array exists and is non-empty. Otherwise setLabel
            // is never called for this ad.
            if (fullDetailJson.has("labels") && fullDetailJson.get("labels") != JSONObject.NULL &&
                    fullDetailJson.getJSONArray("labels").length() > 0) {
                try {
                    JSONArray labelsArray = fullDetailJson.getJSONArray("labels");

                    for (int i = 0; i < labelsArray.length(); i++) {
                        String label = labelsArray.getString(i);

                        // A "favorite" label marks the ad as a favorite and is not considered as a
                        // display label.
                        if ("favorite".equalsIgnoreCase(label)) {
                            boat.setFavorite(true);
                            continue;
                        }

                        // Display and key spellings map to the same text, and the last matching
                        // label wins. For example, ["new24h", "update72h"] gives "Päivitetty 72H".
                        // Unknown labels leave labelText unchanged, so on a reused object an
                        // earlier ad's label can remain.
                        if (label.equalsIgnoreCase("UUSI 24H") || label.equalsIgnoreCase("new24h"))
                            labelText = "UUSI 24H";
                        else if (label.equalsIgnoreCase("UUSI 72H") || label.equalsIgnoreCase("new72h"))
                            labelText = "UUSI 72H";
                        else if (label.equalsIgnoreCase("Päivitetty 24H") || label.equalsIgnoreCase("update24h"))
                            labelText = "Päivitetty 24H";
                        else if (label.equalsIgnoreCase("Päivitetty 72H") || label.equalsIgnoreCase("update72h"))
                            labelText = "Päivitetty 72H";
                    }

                    boat.setLabel(labelText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Condition for image
        try {
            // The card image is the first entry's largeThumbnail URL. A missing images key or a
            // bad entry keeps imageUrl at its earlier value, "" on a new object.
            if (fullDetailJson.has("images") && fullDetailJson.getJSONArray("images").length() > 0) {
                try {
                    imageUrl = fullDetailJson.getJSONArray("images").getJSONObject(0).getJSONObject("largeThumbnail").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            boat.setImageUrl(imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the URL reads but videoType fails, videoUrl is new while videoType keeps its
            // earlier value. An absent video clears both.
            if (fullDetailJson.has("video") && JSONObject.NULL != fullDetailJson.get("video")) {
                try {
                    videoUrl = fullDetailJson.getJSONObject("video").getString("url");
                    videoType = fullDetailJson.getJSONObject("video").getString("videoType");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                videoUrl = "";
                videoType = "";
            }

            boat.setVideoUrl(videoUrl);
            boat.setVideoType(videoType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only closed ads get sold texts. With soldInfo present, its flag picks between the longer
        // sold text and "Myyty". Without it, expired and removed ads read "Ei myynnissä" and sold
        // ads "Myyty".
        if (boat.getStatus().equalsIgnoreCase("sold") || boat.getStatus().equalsIgnoreCase("expired") || boat.getStatus().equalsIgnoreCase("removed")) {
            try {
                if (fullDetailJson.has("soldInfo") && JSONObject.NULL != fullDetailJson.get("soldInfo")) {
                    JSONObject soldInfoJson = fullDetailJson.getJSONObject("soldInfo");
                    if (soldInfoJson.has("soldThroughGalmetra") && soldInfoJson.getBoolean("soldThroughGalmetra"))
                        boat.setSoldText("Myyty Nettiveneen kautta");
                    else
                        boat.setSoldText("Myyty");
                } else if (boat.getStatus().equalsIgnoreCase("expired") || boat.getStatus().equalsIgnoreCase("removed"))
                    boat.setSoldText("Ei myynnissä");
                else
                    boat.setSoldText("Myyty");

                // A private seller gets "Yksityinen myyjä" and any other poster type gets "Myyjä".
                if (boat.getPostedBy().equalsIgnoreCase("seller"))
                    boat.setSoldSellerText("Yksityinen myyjä");
                else
                    boat.setSoldSellerText("Myyjä");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Any JSON value under insuranceInfo, whether object, array or string, is stored as
            // its text form.
            if (fullDetailJson.has("insuranceInfo") && JSONObject.NULL != fullDetailJson.get("insuranceInfo"))
                boat.setInsuranceInfo(fullDetailJson.get("insuranceInfo") + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hidden ad flag
        boat.setHiddenAd(fullDetailJson.optBoolean("isHiddenAd"));

        try {
            // Tags default to "[]" when absent. If getJSONArray fails on a non-array value, tags
            // keeps its earlier value, null on a new object.
            if (fullDetailJson.has("tags") && JSONObject.NULL != fullDetailJson.get("tags"))
                tags = fullDetailJson.getJSONArray("tags") + "";
            else
                tags = new JSONArray() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        boat.setTags(tags);

        // The same bean is also kept in the boat field until the next call.
        return boat;
    }

    /**
     * Rounds to one decimal only when the text has a dot followed by at least one character, then
     * turns every dot into a comma. "5.55" parses to the float 5.5500002 and becomes "5,6".
     * DecimalFormat rounds half-even, so "5.25" gives "5,2". "12" stays "12", and "12." skips
     * rounding to give "12,". The formatter uses the default locale's symbols, so its output may
     * already contain a comma. A parse failure is printed, and the raw text is still
     * comma-converted.
     */
    public String formatDecimal(String value) {
        if (value.contains(".") && value.substring(value.lastIndexOf(".") + 1).length() > 0) {
            try {
                DecimalFormat formatter = new DecimalFormat("0.0");
                value = formatter.format(Float.parseFloat(value)) + "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        value = value.replace(".", ",");
        return value;
    }
}
