/*
 * Restores a saved search into the search screen. displaySelectedValues parses a stored JSON
 * object of criteria and shows each criterion's text in its view. It builds two objects as it
 * goes: searchParams holds ids and raw values for the query, and displayValues holds the text
 * shown to the user. Each key is handled by the JSON type of its value: arrays of {id, text}
 * entries, single {id, text} objects, or plain scalars such as range bounds and flags. Most
 * criteria are shown by finding the RelativeLayout in agentsLayout whose tag equals the key and
 * writing into its second child. Afterwards the engine section is toggled from boatWithoutEngine
 * and refreshSearchCriteria is called.
 */
package com.galmetra.main;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.LocalDataStoredUtil;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.CheckBox;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the search screen that also acts as a click listener; restored criteria live in the
 * public searchParams and displayValues fields and in the views held below.
 */
public class Search extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Starts empty and is replaced as a whole by the rebuilt result object at the end of
     * displaySelectedValues, never merged into.
     */
    public JSONObject searchParams = new JSONObject();
    /**
     * Maps a criterion key to its display text. It is not created here, so it must be assigned
     * before displaySelectedValues runs, which writes into it and also calls remove on it outside
     * any try block.
     */
    public JSONObject displayValues;
    private TextView dialogTitleLabel;
    /**
     * Made INVISIBLE whenever boatWithoutEngine is not true in the restored parameters.
     */
    private LinearLayout disableEngineLayout;
    public RelativeLayout rlPrice;
    public TextView boatTypeText1, boatTypeText2, boatTypeText3, boatSubtypeText1,
            adTypeText1, adTypeText2, advancedContactText1, salesAgentText, ownerText, accessoryText,
            engineMakeText, agentText, clearableText, sailConditionText;
    TextView countrySpinner, regionText, regionLabel, townTextView, engineRigText, sailSteeringText,
            allText, selfServiceText;
    CheckBox undrivenBoatText;
    /**
     * Boat type ids for which the RlRig row is shown; it must be filled before a boatType
     * criterion is restored.
     */
    ArrayList<Integer> rigBoatTypeIds;
    public LinearLayout advancedContentLayout;
    LinearLayout boatInfoLayout, agentsLayout, boatEmptyLayout;
    /**
     * Id and name of the saved search being shown; both are reset to empty strings when the
     * restored JSON has no id.
     */
    String advert_Id = "", advert_name = "";
    /**
     * Region id mapped to that region's towns, each stored as "townId##townName"; rebuilt on every
     * restore.
     */
    HashMap<Integer, List<String>> domicileCities = new HashMap<>();
    /**
     * Region id, as a string, mapped to the region's display text.
     */
    HashMap<String, String> domicileBeans = new HashMap<>();

    /**
     * Takes the stored criteria as JSON text. Any exception inside the key loop is only printed
     * and stops the remaining keys. Even then, searchParams is still replaced with what was
     * collected so far, and the engine section and criteria list are still refreshed.
     */
    private void displaySelectedValues(String param_json) {
        JSONArray select;
        JSONObject jsonObject1, result = new JSONObject();
        // New maps on each call, so regions from a previously shown search do not remain.
        domicileCities = new HashMap<>();
        domicileBeans = new HashMap<>();
        try {
            jsonObject1 = new JSONObject(param_json);
            // A saved search carries id, name and userId. They are removed before the key loop so
            // they are never treated as criteria, and the name becomes the action bar title.
            // getString throws if name is missing, which aborts the whole restore through the
            // outer catch.
            if (jsonObject1.has("id")) {
                advert_name = jsonObject1.getString("name");
                advert_Id = jsonObject1.getString("id");
                jsonObject1.remove("id");
                jsonObject1.remove("name");
                jsonObject1.remove("userId");
                getSupportActionBar().setTitle(advert_name);
            } else {
                advert_name = "";
                advert_Id = "";
            }
            // A purchase adType is dropped before iteration, so it neither reaches searchParams
            // nor gets displayed; a JSON null adType is kept.
            if (jsonObject1.has("adType")) {
                if (jsonObject1.get("adType") != JSONObject.NULL) {
                    if (jsonObject1.getString("adType").equalsIgnoreCase("purchase")) {
                        jsonObject1.remove("adType");
                    }
                }
            }
            // Nothing is removed from jsonObject1 inside the loop, so this iterator stays valid.
            // Key order follows the JSON object's internal map, so branches that need a partner
            // key look it up directly with has/get instead of relying on order.
            Iterator<String> jsonKeys = jsonObject1.keys();
            while (jsonKeys.hasNext()) {
                String mykey = jsonKeys.next();
                if (jsonObject1.get(mykey) instanceof JSONArray) {

                    // Each accessory entry supplies its "fi" text and its id. For example, [{id:4,
                    // fi:"A"}, {id:9, fi:"B"}] is shown as "A, B" and stored as accessories [4,
                    // 9].
                    if (mykey.equalsIgnoreCase("accessories")) {
                        // find accessories selected
                        ArrayList<String> country_text_list = new ArrayList<>();
                        JSONArray accessory_array_list = (JSONArray) jsonObject1.get(mykey);
                        JSONArray country = new JSONArray();
                        for (int i = 0; i < accessory_array_list.length(); i++) {
                            country_text_list.add(accessory_array_list.getJSONObject(i).getString("fi"));
                            country.put(accessory_array_list.getJSONObject(i).getInt("id"));
                        }
                        // ArrayList.toString gives "[A, B]"; removing the brackets leaves
                        // comma-separated text.
                        accessoryText.setText(country_text_list.toString().replace("[", "").replace("]", ""));
                        accessoryText.setVisibility(View.VISIBLE);
                        displayValues.put("accessories", accessoryText.getText().toString());
                        result.put("accessories", country);
                        continue;
                    } else if (mykey.equalsIgnoreCase("regionTown")) {
                        /*-----regions and their towns-----*/
                        JSONArray countryIDs = new JSONArray();
                        ArrayList<String> countryTextList = new ArrayList<>();
                        JSONArray countryTextAndIDS = (JSONArray) jsonObject1.get(mykey);

                        JSONArray townTextList = new JSONArray();
                        ArrayList<String> townTextOnly = new ArrayList<>();

                        String cityTexts = "";
                        for (int i = 0; i < countryTextAndIDS.length(); i++) {
                            int countryID = countryTextAndIDS.getJSONObject(i).getInt("id");
                            String text = countryTextAndIDS.getJSONObject(i).getString(Utility.languageKey);
                            countryIDs.put(countryID);
                            countryTextList.add(text);
                            cityTexts = text;
                            if (countryTextAndIDS.getJSONObject(i).has("town")) {
                                JSONArray country_textarray_list = countryTextAndIDS.getJSONObject(i).getJSONArray("town");
                                ArrayList<String> cityList = new ArrayList<>();
                                for (int j = 0; j < country_textarray_list.length(); j++) {
                                    int id = country_textarray_list.getJSONObject(j).getInt("id");
                                    String text_name = country_textarray_list.getJSONObject(j).getString(Utility.languageKey);
                                    townTextList.put(id);
                                    townTextOnly.add(text_name);
                                    // Town entries are kept per region in the "id##name" form, for
                                    // example 12##Name, alongside the flat lists built for display
                                    // and query.
                                    cityList.add(id + "##" + text_name);
                                }
                                // A region without towns still gets an entry with an empty list,
                                // so every selected region id is present as a key in
                                // domicileCities.
                                domicileCities.put(countryID, cityList);
                                domicileBeans.put(countryID + "", text);
                            } else {
                                domicileCities.put(countryID, new ArrayList<String>());
                                domicileBeans.put(countryID + "", text);
                            }
                        }
                        countrySpinner.setVisibility(View.VISIBLE);
                        regionText.setVisibility(View.VISIBLE);
                        regionText.setText(cityTexts.replace("[", "").replace("]", ""));

                        // Town ids from all regions are flattened into one array; for example,
                        // regions with towns [5] and [7, 8] give town [5, 7, 8]. The town key is
                        // written only when at least one town exists.
                        if (townTextList.length() > 0) {
                            regionLabel.setVisibility(View.VISIBLE);
                            townTextView.setVisibility(View.VISIBLE);
                            townTextView.setText(townTextOnly.toString().replace("[", "").replace("]", ""));
                            displayValues.put("town", townTextView.getText());
                            result.put("town", townTextList);
                        }
                        // All selected region names, joined with commas, are the final region
                        // text; the region ids go to the query under "region".
                        regionText.setText(countryTextList.toString().replace("[", "").replace("]", ""));                     //display selected regions on UI
                        result.put("region", countryIDs);
                        displayValues.put("region", regionText.getText());
                        continue;
                    } else if (mykey.equalsIgnoreCase("country")) {
                        /*-----country selection------*/
                        JSONArray countryIDs = new JSONArray();
                        ArrayList<String> countryTextList = new ArrayList<>();
                        JSONArray countryTextAndIDS = (JSONArray) jsonObject1.get(mykey);

                        for (int i = 0; i < countryTextAndIDS.length(); i++) {
                            int countryID = countryTextAndIDS.getJSONObject(i).getInt("id");
                            String text = countryTextAndIDS.getJSONObject(i).getString(Utility.languageKey);
                            countryIDs.put(countryID);
                            countryTextList.add(text);
                        }

                        countrySpinner.setVisibility(View.VISIBLE);
                        regionText.setVisibility(View.VISIBLE);

                        // A selection made up only of id 73 is shown in regionText and handled no
                        // further. Any other non-empty selection, such as [73, 12], goes to the
                        // town row with its label shown.
                        if (countryIDs.length() == 1 && countryIDs.getInt(0) == 73) {
                            regionText.setText(countryTextList.toString().replace("[", "").replace("]", ""));                     //display selected country on UI
                            result.put("country", countryIDs);
                            displayValues.put("country", countryTextList.toString().replace("[", "").replace("]", ""));
                            continue;
                        }

                        if (countryIDs.length() > 0) {
                            regionLabel.setVisibility(View.VISIBLE);
                            townTextView.setVisibility(View.VISIBLE);
                            townTextView.append(countryTextList.toString().replace("[", "").replace("]", ""));
                            displayValues.put("country", countryTextList.toString().replace("[", "").replace("]", ""));
                            result.put("country", countryIDs);
                        }
                        continue;
                    } else if (mykey.equalsIgnoreCase("boatType")) {
                        // find boat type text and id selected
                        if (JSONObject.NULL != jsonObject1.get(mykey)) {
                            JSONArray accessory_array_list = (JSONArray) jsonObject1.get(mykey);
                            int boat_Id = accessory_array_list.getJSONObject(0).getInt("id");
                            String boat_text = accessory_array_list.getJSONObject(0).getString("fi");
                            result.put("boatType", boat_Id);
                            displayValues.put("boatType", boat_text);
                            // A positive id shows the rows that depend on the boat type. An id of
                            // 0 or less resets the boat type texts and accessory text and calls
                            // updateCriteriaVisibility(0).
                            if (boat_Id > 0) {
                                // For boat type id 8, any engine make text and its display value
                                // are cleared and the diblemotmerk row is shown; for any other id
                                // that row is hidden.
                                if (8 == boat_Id) {
                                    engineMakeText.setText("");
                                    try {
                                        displayValues.put("engineMake", "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    findViewById(R.id.diblemotmerk).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.diblemotmerk).setVisibility(View.GONE);
                                }
                                try {
                                    // The rig row appears only for ids listed in rigBoatTypeIds.
                                    if (rigBoatTypeIds.contains(boat_Id))
                                        findViewById(R.id.RlRig).setVisibility(View.VISIBLE);
                                    else findViewById(R.id.RlRig).setVisibility(View.GONE);

                                    try {
                                        // The steering row is kept only for id 3. For other ids
                                        // its text is also cleared, so an earlier steering choice
                                        // is not shown under a type without that row.
                                        if (3 == boat_Id)
                                            findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);
                                        else {
                                            findViewById(R.id.RltechinfoSteering).setVisibility(View.GONE);
                                            sailSteeringText.setText("");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    findViewById(R.id.diblevarustee).setVisibility(View.GONE);
                                    boatTypeText1.setVisibility(View.VISIBLE);
                                    boatTypeText1.setText(boat_text);
                                    boatTypeText2.setText("");
                                    // Lets the rest of the screen adapt to the restored boat type;
                                    // the catch around the id-0 call shows that this method can
                                    // throw JSONException.
                                    updateCriteriaVisibility(boat_Id);
                                    boatTypeText3.setVisibility(View.VISIBLE);
                                    boatTypeText3.setText("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    updateCriteriaVisibility(0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                findViewById(R.id.RlRig).setVisibility(View.GONE);
                                findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);
                                accessoryText.setText("");
                                findViewById(R.id.diblevarustee).setVisibility(View.VISIBLE);
                                boatTypeText1.setText("");
                                boatTypeText2.setText("");
                                boatTypeText3.setVisibility(View.VISIBLE);
                                boatTypeText3.setText("");
                            }
                        }
                        continue;
                    } else if (mykey.equalsIgnoreCase("engineRig")) {
                        // find rig selected
                        if (JSONObject.NULL != jsonObject1.get(mykey)) {
                            // Like boatType, only the first rig entry is used and the query gets a
                            // single int id.
                            JSONArray engine_rig_array_list = (JSONArray) jsonObject1.get(mykey);
                            int rig_Id = engine_rig_array_list.getJSONObject(0).getInt("id");
                            String rig_text = engine_rig_array_list.getJSONObject(0).getString("fi");
                            result.put(mykey, rig_Id);
                            displayValues.put(mykey, rig_text);
                            engineRigText.setText(rig_text);
                            engineRigText.setVisibility(View.VISIBLE);
                        }
                        continue;
                    } else if (mykey.equalsIgnoreCase("sailSteering")) {
                        // find sail steering value selected
                        if (JSONObject.NULL != jsonObject1.get(mykey)) {
                            // Same single-entry handling as engineRig: the first entry's id goes
                            // to the query and its "fi" text goes to the view.
                            JSONArray accessory_array_list = (JSONArray) jsonObject1.get(mykey);
                            int sailSteering_Id = accessory_array_list.getJSONObject(0).getInt("id");
                            String sailTeering_text = accessory_array_list.getJSONObject(0).getString("fi");
                            result.put(mykey, sailSteering_Id);
                            displayValues.put(mykey, sailTeering_text);
                            sailSteeringText.setText(sailTeering_text);
                            sailSteeringText.setVisibility(View.VISIBLE);
                        }
                        continue;
                    } else if ("status".equalsIgnoreCase(mykey)) {
                        // getString on an array value returns the array's JSON text, so these
                        // checks look for the words anywhere in it; for example, ["sold"] matches.
                        // Any other status is left out of both the query and the display.
                        if (jsonObject1.getString(mykey).contains("sold") || jsonObject1.getString(mykey).contains("expired") || jsonObject1.getString(mykey).contains("removed")) {
                            displayValues.put("adType", getResources().getString(R.string.adtype_sold));
                            adTypeText2.setVisibility(View.VISIBLE);
                            adTypeText2.setText(getResources().getString(R.string.adtype_sold));
                            result.put("status", jsonObject1.getJSONArray(mykey));
                        }
                        continue;
                    }
                    /*-----other JSON arrays of id and name entries-----*/
                    JSONArray array = (JSONArray) jsonObject1.get(mykey);
                    JSONArray array_id = new JSONArray();
                    StringBuilder colorBuilder = new StringBuilder();
                    // True only for the engineType key.
                    boolean colorFlag = "engineType".equalsIgnoreCase(mykey);

                    // When engineType and a non-null engineStroke are both present, the stroke
                    // entries come first, then the type entries, into one text and one id array.
                    // For example, stroke [{id:1, name:"X"}] and type [{id:2, name:"Y"}] give "X,
                    // Y" and ids [1, 2].
                    if (colorFlag && jsonObject1.has("engineStroke") && !"null".equalsIgnoreCase(jsonObject1.getString("engineStroke"))) {
                        // engine strokes are listed first, followed by the engine types
                        JSONArray tempjry = (JSONArray) jsonObject1.get("engineStroke");

                        for (int j = 0; j < tempjry.length(); j++) {
                            if (j != 0) {
                                colorBuilder.append(", ");
                            }

                            colorBuilder.append(tempjry.getJSONObject(j).has("name") ? tempjry.getJSONObject(j).getString("name") : tempjry.getJSONObject(j).getString(Utility.languageKey));
                            array_id.put(tempjry.getJSONObject(j).getInt("id"));
                            // The separator after the last stroke joins the two lists, since the
                            // type loop adds ", " only between its own entries.
                            if (j == tempjry.length() - 1)
                                colorBuilder.append(", ");
                        }
                        for (int j = 0; j < array.length(); j++) {
                            if (j != 0) {
                                colorBuilder.append(", ");
                            }
                            colorBuilder.append(array.getJSONObject(j).has("name") ? array.getJSONObject(j).getString("name") : array.getJSONObject(j).getString(Utility.languageKey));
                            array_id.put(array.getJSONObject(j).getInt("id"));
                        }
                    } else {
                        select = (JSONArray) jsonObject1.get(mykey);
                        for (int j = 0; j < select.length(); j++) {
                            if (j != 0) {
                                colorBuilder.append(", ");
                            }
                            colorBuilder.append(select.getJSONObject(j).has("name") ? select.getJSONObject(j).getString("name") : select.getJSONObject(j).getString(Utility.languageKey));
                            array_id.put(select.getJSONObject(j).getInt("id"));
                        }
                        // an engine stroke or engine type given without the other is shown under the engine type key
                        if (("engineStroke".equalsIgnoreCase(mykey) && !jsonObject1.has("engineType"))
                                || (colorFlag && !jsonObject1.has("engineStroke")))
                            mykey = "engineType";
                    }
                    // Empty arrays add nothing to either the query or the display values.
                    if (array_id.length() > 0) {
                        result.put(mykey, array_id);
                        // A criterion's view is the RelativeLayout tagged with its key, and the
                        // value text is its child at index 1. colorType is the only array key that
                        // still gets display text when no tagged view exists.
                        if (agentsLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = agentsLayout.findViewWithTag(mykey);
                            if (rl != null)
                                if (rl.getChildAt(1) instanceof TextView) {
                                    rl.setVisibility(View.VISIBLE);
                                    TextView textView = ((TextView) rl.getChildAt(1));
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText(colorBuilder.toString());
                                    displayValues.put(mykey, textView.getText());
                                }
                        } else if (mykey.equalsIgnoreCase("colorType")) {
                            displayValues.put(mykey, "" + colorBuilder.toString());

                        }

                    }
                } else if (jsonObject1.get(mykey) instanceof JSONObject) {
                    // agentInfo is copied into the query unchanged; any other object value is a
                    // single choice with an id and a "fi" text.
                    if (mykey.equalsIgnoreCase("agentInfo")) {
                        result.put("agentInfo", jsonObject1.getJSONObject("agentInfo"));
                    } else {
                        JSONObject jObj = (JSONObject) jsonObject1.get(mykey);
                        int sale_id = jObj.getInt("id");
                        String sale_txt = "" + jObj.getString("fi");
                        // A text of "0" is shown as empty, but its id still goes to the query.
                        if (sale_txt.equalsIgnoreCase("0")) {
                            Log.e("mykey- ", mykey + " myVal- " + sale_txt);
                            sale_txt = "";
                        }

                        // For object values, the id enters the query only when a tagged view
                        // exists, so untagged object criteria are left out of searchParams.
                        if (agentsLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = agentsLayout.findViewWithTag(mykey);
                            if (rl != null) {
                                if (rl.getChildAt(1) instanceof TextView) {
                                    TextView textView = ((TextView) rl.getChildAt(1));
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText(sale_txt);
                                    result.put(mykey, sale_id);
                                    displayValues.put(mykey, textView.getText());
                                }
                            }
                        }

                    }
                } else {
                    Object object = jsonObject1.get(mykey);
                    // JSON null turns into the text "null" when concatenated, so it is treated the
                    // same as a literal "null" string: both become an empty value kept under the
                    // key.
                    if (("" + object).equalsIgnoreCase("null")) {
                        Log.e("mykey- ", mykey + " myVal- ");
                        object = "";
                    }
                    if (TextUtils.isEmpty("" + object)) {
                        displayValues.put(mykey, "" + object);
                        result.put(mykey, "" + object);
                    } else {
                        // The query keeps the raw value; later reassignments of object change only
                        // what is displayed.
                        result.put(mykey, object);
                        String str = "", from_key = "";
                        // A range is displayed as one "from - to" string. For xFrom=2 and xTo=5,
                        // visiting xTo gives formatValueWithUnit(xFrom, "2") + " - " +
                        // formatValueWithUnit(xTo, "5"). A missing From half leaves just " - " and
                        // the formatted To value.
                        if (mykey.endsWith("To")) {
                            from_key = mykey.replace("To", "From");
                            if (jsonObject1.has(from_key)) {
                                str = "" + jsonObject1.getString(from_key);
                                if (str.length() > 0) {
                                    str = formatValueWithUnit(from_key, str);
                                }
                                object = str + " - " + formatValueWithUnit(mykey, "" + object);
                            } else {
                                object = " - " + formatValueWithUnit(mykey, "" + object);
                            }
                        } else if (mykey.endsWith("From")) {
                            // The From half builds the same combined string and is then shown
                            // under the To key, so both halves write identical text into one view
                            // whichever is visited last. The query entry was already stored under
                            // the original From key above.
                            from_key = mykey.replace("From", "To");
                            if (jsonObject1.has(from_key)) {
                                str = "" + jsonObject1.getString(from_key);
                                if (str.length() > 0) {
                                    str = formatValueWithUnit(from_key, str);
                                }
                                object = formatValueWithUnit(mykey, "" + object) + " - " + str;
                            } else {
                                object = formatValueWithUnit(mykey, "" + object) + " - ";
                            }
                            // the whole range is shown under the "To" key
                            mykey = from_key;
                        } else if (mykey.equalsIgnoreCase("maxDaysSinceModification")) {
                            // The day count is turned into text by LocalDataStoredUtil. A value
                            // that is not an integer throws from parseInt and stops the restore
                            // through the outer catch.
                            if (!TextUtils.isEmpty("" + object)) {
                                object = LocalDataStoredUtil.getDaysSinceModificationText(Search.this, Integer.parseInt("" + object));
                                displayValues.put(mykey, object);
                            }
                        } else if (mykey.equalsIgnoreCase("postedBy") && !TextUtils.isEmpty("" + object)) {
                            // seller and dealer are mapped to their string resources; any other
                            // postedBy value is shown as it stands.
                            if (("" + object).equalsIgnoreCase("seller")) {
                                clearableText.setText(getResources().getString(R.string.ykityinenmyyjä));
                                displayValues.put(mykey, clearableText.getText());
                            } else if (("" + object).equalsIgnoreCase("dealer")) {
                                clearableText.setText(getResources().getString(R.string.veneliike));
                                displayValues.put(mykey, clearableText.getText());
                            }
                        } else if (mykey.equalsIgnoreCase("lastInspectionMonth") || mykey.equalsIgnoreCase("lastInspectionYear")) {
                            // Both inspection keys produce the same combined text, stored under
                            // lastInspectionMonth. For month 3 the third entry of monthname_array
                            // is used; the month must lie between 1 and the array's length.
                            String[] monthArray = getResources().getStringArray(R.array.monthname_array);


                            if (!jsonObject1.has("lastInspectionMonth") && jsonObject1.has("lastInspectionYear")) {
                                object = jsonObject1.getInt("lastInspectionYear");
                            } else if (jsonObject1.has("lastInspectionMonth") && !jsonObject1.has("lastInspectionYear")) {
                                object = monthArray[jsonObject1.getInt("lastInspectionMonth") - 1];
                            } else {
                                object = monthArray[jsonObject1.getInt("lastInspectionMonth") - 1] + ", " + jsonObject1.getInt("lastInspectionYear");
                            }

                            displayValues.put("lastInspectionMonth", object);

                        } else if (mykey.equalsIgnoreCase("adType")) {
                            // The raw adType string stays in the query. forsale, forrent and
                            // purchase map to their labels, and any other value is labelled with
                            // adtype_sold. forrent also opens the advanced section and hides the
                            // price row.
                            try {
                                String des_str = "" + object;
                                result.put(mykey, des_str);
                                if (des_str.equalsIgnoreCase("forsale")) {
                                    des_str = getResources().getString(R.string.adtype_forsale);
                                } else if (des_str.equalsIgnoreCase("forrent")) {
                                    des_str = getResources().getString(R.string.adtype_rent);
                                    advancedContentLayout.setVisibility(View.VISIBLE);            //open advanced section
                                    rlPrice.setVisibility(View.GONE);                           //hide the price section for rent ads
                                } else if (des_str.equalsIgnoreCase("purchase")) {
                                    des_str = getResources().getString(R.string.adtype_purchase);
                                } else {
                                    des_str = getResources().getString(R.string.adtype_sold);
                                }
                                object = des_str;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (mykey.equalsIgnoreCase("postedBy") && !TextUtils.isEmpty("" + object)) {
                            if (("" + object).equalsIgnoreCase("seller")) {
                                clearableText.setText(getResources().getString(R.string.ykityinenmyyjä));
                                displayValues.put(mykey, clearableText.getText());
                            } else if (("" + object).equalsIgnoreCase("dealer")) {
                                clearableText.setText(getResources().getString(R.string.veneliike));
                                displayValues.put(mykey, clearableText.getText());
                            }
                        } else if ("searchText".equalsIgnoreCase(mykey)) {
                            // Decoding affects the display only; the query keeps the encoded text.
                            // For example, "a%20b" or "a+b" is shown as "a b".
                            object = URLDecoder.decode("" + object, "UTF-8");
                        } else if ("undrivenBoat".equalsIgnoreCase(mykey)) {
                            // The listener is removed before setChecked so restoring the box does
                            // not run the change handler. A value other than "true" leaves the
                            // checkbox as it is.
                            if (("" + object).equalsIgnoreCase("true")) {
                                undrivenBoatText.setOnCheckedChangeListener(null);
                                undrivenBoatText.setChecked(true);
                                boatInfoLayout.setVisibility(View.VISIBLE);
                                boatEmptyLayout.setVisibility(View.GONE);

                                displayValues.put("undrivenBoat", "" + getResources().getString(R.string.ajamaton));
                            }
                        } else if ("sailCondition".equalsIgnoreCase(mykey)) {
                            // The value "and" maps to the pitaa string; any other value maps to
                            // hyvaolla.
                            if (("" + object).equalsIgnoreCase("and")) {
                                object = getResources().getString(R.string.pitaa);
                            } else {
                                object = getResources().getString(R.string.hyvaolla);
                            }
                        }
                        // The final display text, after any range, date or label conversion above,
                        // is written into the view tagged with the possibly rewritten key.
                        if (agentsLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = agentsLayout.findViewWithTag(mykey);
                            if (rl != null) {
                                if (rl.getChildAt(1) instanceof TextView) {
                                    TextView textView = ((TextView) rl.getChildAt(1));
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("" + object);
                                    // Free-text search is shown in displayValues with the hakusana
                                    // label and a colon in front.
                                    if ("searchText".equalsIgnoreCase(mykey)) {
                                        displayValues.put(mykey, getResources().getString(R.string.hakusana) + ":" + textView.getText());
                                    } else {
                                        displayValues.put(mykey, textView.getText());
                                    }

                                }
                            }
                        }


                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned after the try block, so even a restore that stopped partway replaces the
        // previous parameters.
        searchParams = result;
        // optBoolean is false when the key is missing or not boolean-like, and it also accepts the
        // string "true" that the scalar branch may have stored.
        if (!searchParams.optBoolean("boatWithoutEngine")) {
            allText.setText(getString(R.string.kaikki));
            disableEngineLayout.setVisibility(View.INVISIBLE);
            setEngineCriteriaVisible(false);
            displayValues.remove("boatWithoutEngine");
        } else {
            setEngineCriteriaVisible(true);
            allText.setVisibility(View.VISIBLE);
            allText.setText(getResources().getString(R.string.veneilman));
            try {
                displayValues.put("boatWithoutEngine", "" + allText.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Keeps the saved search's own id and name out of the query parameters.
        searchParams.remove("id");
        searchParams.remove("name");
        // Called last, once searchParams and displayValues are both final.
        refreshSearchCriteria();

    }

}
