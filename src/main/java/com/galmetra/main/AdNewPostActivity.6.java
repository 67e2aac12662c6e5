package com.galmetra.main;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.galmetra.util.Log;
import com.galmetra.util.MyEntry;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,View.OnTouchListener{

    public String adType;
    public JSONObject originalAdData;
    public JSONObject postData;
    long timestamp;
    private int maxImages = 0;
    private TextView submitButton;
    TextView emptyImagesText;
    private LinearLayout basInfoHeader, detailsHeader;
    private LinearLayout detailsContainer, detailsContainer2, contactContainer, equipmentHeader;
    private boolean collapsed;
    LayoutInflater inflater;
    private String adDescription;
    ArrayList<ImageItem> imageItems;

    private GridViewAdapter imageAdapter;
    ArrayList<Sailbean> sails;
    JSONObject sailData;
    public class Sailbean {
        public String makeId;

        public int index, count, height, description,mfgYear;

        public int getMakeId() {
            return index;
        }

        public int getHeight() {
            return height;
        }

        public int getIndex() {
            return description;
        }

        public int getCount2() {
            return count;
        }
        public int getMfgYear() {return mfgYear;}
        public String getDescription() {
            return makeId;
        }

        public void setMakeId(int makeId) {
            this.index = makeId;
        }
        public void setHeight(int height) {
            this.height = height;
        }
        public void setIndex(int index) {
            description = index;
        }
        public void setCount(int count) {this.count = count;}
        public void setMfgYear(int mfgYear) {this.mfgYear = mfgYear;}
        public void setDescription(String description) {this.makeId = description;}
    }
    LinearLayout accessoriesRowContainer;
    HashMap<Integer,String> accessoryInfo;
    Map<Integer, Boolean> imageSelectionState = new HashMap<>();

    int maxImageWidth;

    /**
     * Builds the key and label pair for one filter from postData, picked by the object's
     * sketchTag. It returns null when postData holds nothing usable for that tag, and also when a
     * lookup throws, since each failure is only logged.
     */
    private MyEntry<String, String> buildFilterEntry(JSONObject object) {
        String sketchTag = "";

        try {
            // optString yields an empty string for a missing sketchTag, so such objects fall
            // through to the default branch.
            sketchTag = object.optString("sketchTag");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (sketchTag) {
            case "region":
                MyEntry<String, String> temp = null;
                if (postData.has("country")) {
                    try {
                        // Region is filled only when the stored country equals 73. Any other
                        // country, or no country at all, returns null.
                        if (postData.getInt("country") == 73) {
                            temp = new MyEntry<>(postData.getString("region"), postData.getString("region_name"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp;

            case "town":
                MyEntry<String, String> temp2 = null;
                if (postData.has("country")) {
                    try {
                        // Town follows the same country 73 rule as region.
                        if (postData.getInt("country") == 73) {
                            temp2 = new MyEntry<>(postData.getString("town"), postData.getString("town_name"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp2;

            case "yearModel":
                MyEntry<String, String> temp3 = null;
                try {
                    // Both the From and the To value must be present and not JSON null. A single
                    // bound gives no entry.
                    if (postData.has(sketchTag + "From") && postData.get(sketchTag + "From") != JSONObject.NULL && postData.has(sketchTag + "To") && postData.get(sketchTag + "To") != JSONObject.NULL) {
                        if (postData.has(sketchTag + "_name")) {
                            temp3 = new MyEntry<>("111", postData.getString(sketchTag + "_name"));
                        }
                        else {
                            // Without a stored label, the label is built from the two bounds, so
                            // From 2005 and To 2010 show as "2005 - 2010".
                            temp3 = new MyEntry<>("111", postData.get(sketchTag + "From") + " - " + postData.get(sketchTag + "To"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return temp3;
            default:
                MyEntry<String, String> temp4 = null;
                if (postData.has(sketchTag)) {
                    try {
                        // A stored "_name" label wins. Otherwise the raw value serves as both key
                        // and label, and a JSON null value gives no entry.
                        if (postData.has(sketchTag + "_name")) {
                            temp4 = new MyEntry<>(postData.getString(sketchTag), postData.getString(sketchTag + "_name"));
                        }
                        else if (postData.has(sketchTag) && JSONObject.NULL != postData.get(sketchTag)) {
                            temp4 = new MyEntry<>(postData.getString(sketchTag), postData.getString(sketchTag));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp4;
        }
    }

    /**
     * Closes all open sections.
     */
    private void closeOpenSections() {
        // Walks only RelativeLayout rows. Each row must hold the header LinearLayout at child 0
        // and the edit LinearLayout at child 1, with the arrow ImageView at child 2 of the edit
        // section. A different row layout throws ClassCastException here.
        for (int i = 0; i < accessoriesRowContainer.getChildCount(); i++) {
            View view = accessoriesRowContainer.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout container = (RelativeLayout) view;
                LinearLayout editSection = (LinearLayout) container.getChildAt(1);
                // A row is changed only when both its edit section and its header are visible.
                // Rows in any other state are left as they are.
                if (editSection.getVisibility() == View.VISIBLE) {
                    LinearLayout headerLayout = (LinearLayout) container.getChildAt(0);
                    if (headerLayout.getVisibility() == View.VISIBLE) {
                        headerLayout.setVisibility(View.GONE);
                        ImageView arrowImage = (ImageView) editSection.getChildAt(2);
                        arrowImage.setImageResource(R.drawable.down_arrow);
                        editSection.setBackgroundColor(getResources().getColor(R.color.parentgrey));
                        Log.e("Close open section", i + "");
                    }
                }

            }
        }
    }




    /**
     * Every value is flattened with ""+value before posting. Nested arrays and objects are sent as
     * their JSON text, and JSONObject.NULL is sent as the text "null".
     */
    private JSONObject sendRequest(JSONObject postData) throws JSONException {
        Map<String, String> params = new HashMap<>();
        Iterator<String> iter = postData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = postData.get(key);
            params.put(key, "" + value);
        }
        RestClient restClient = new RestClient(Url.adUrl);
        JSONObject response = restClient.postForm(Url.adUrl, params);
        Log.e("Response", "" + response);
        return response;

    }

    //dynamic accessories adding
    private void populateAccessories(JSONArray accessories) {
        // A null or empty list keeps the rows already shown, but the equipment section is still
        // marked below.
        if (accessories != null && accessories.length() > 0) {
            detailsContainer2.removeAllViews();

            for (int i = 0; i < accessories.length(); i++) {
                LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.ll_accradpost, null);
                Switch swtAccessory = (Switch) rowView.findViewById(R.id.swtAccAdPost);
                TextView texts = (TextView) rowView.findViewById(R.id.txtswAccAdPost);
                LinearLayout edtLayout = (LinearLayout)rowView.findViewById(R.id.llAccEdtsection);
                EditText textedt = (EditText) rowView.findViewById(R.id.edtAccAdPost);

                JSONObject accessory;
                try {
                    accessory = accessories.getJSONObject(i);
                    int id = accessory.getInt("id");
                    // The accessory id goes on both the switch and the edit text so either view
                    // can be traced back to its accessory.
                    swtAccessory.setTag(id);
                    textedt.setTag(id);
                    String accessoryName = accessory.getString("fi");
                    edtLayout.setTag(accessory.getString("info"));
                    // accessoryInfo must be set before this runs. It is assigned only in
                    // parseListingData, when the data carries an accessories array.
                    if(accessoryInfo.containsKey(id))
                    {
                        swtAccessory.setChecked(true);
                        edtLayout.setVisibility(View.VISIBLE);
                        textedt.setText(accessoryInfo.get(id));
                    }
                   else
                    {
                        edtLayout.setVisibility(View.GONE);
                        swtAccessory.setChecked(false);
                    }
                    texts.setText(accessoryName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                detailsContainer2.addView(rowView);
            }
        }
        equipmentHeader.setTag("5");
        // Records section 5 as filled in imageSelectionState.
        imageSelectionState.put(5, true);

        // Key 4 must already be in imageSelectionState, because unboxing a missing entry throws
        // NullPointerException.
        if (collapsed == false  && imageSelectionState.get(4)==true){
            equipmentHeader.setContentDescription("true");

            ImageView logo = (ImageView) equipmentHeader.getChildAt(0);
            logo.setImageResource(R.drawable.selectedtick);
            logo.setContentDescription("true");

            TextView text = (TextView) equipmentHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));

            text = (TextView) equipmentHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));

            equipmentHeader.setContentDescription("true");
        }

        hideLayoutPair(detailsContainer2, equipmentHeader);

        equipmentHeader.setVisibility(View.VISIBLE);


    }
    //adding images on grid layout
    private void updateImageList(JSONArray imagesList, String imgSrcFileName) throws JSONException {
        if(imgSrcFileName.trim().length()==0){
        imageAdapter.items.clear();
        imageAdapter.notifyDataSetChanged();
        }
        int lastIndex = 0;
        for (int i = 0; i < imagesList.length(); i++) {
            String url = imagesList.getJSONObject(i).getJSONObject("largeThumbnail").getString("url");
            String id = imagesList.getJSONObject(i).getString("id");
            // The file name is the text after the last '/'. A url without '/' gives the whole url,
            // since the index -1 plus 1 is 0.
            String fileName = url.substring(url.lastIndexOf('/') + 1);

            ImageItem item = new ImageItem(url, id, i, fileName);
            // The server image that matches the replaced name drops the adapter entry whose source
            // tag carries that name.
            if (item.fileName.equalsIgnoreCase(imgSrcFileName)) { //Replacing existing image with same name.
                try {
                    int j = 0;
                    while (j< imageAdapter.items.size()) {
                        if(imageAdapter.items.get(j).getSourceTag().equalsIgnoreCase(imgSrcFileName))
                        {
                            imageAdapter.items.remove(j);
                            break;
                        }
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (imgSrcFileName.length() > 0) {
                try {
                    int j = 0;
                    while (j< imageAdapter.items.size()) {
                        if(imageAdapter.items.get(j).fileName.equalsIgnoreCase(item.fileName))
                        {
                            imageAdapter.items.remove(j);
                            break;
                        }
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Inserting at i keeps the server order. The list must hold at least i entries here.
            // That holds after a clear, because i rises from 0 one step at a time.
            imageAdapter.items.add(i, item);
            lastIndex = i;

        }
        // Removes items left beyond the last server index. For example, with 3 server images and 5
        // adapter items, positions 4 and 3 are checked. Items with an empty fileName, as added by
        // updateSingleImage, are kept.
        if(lastIndex<imageAdapter.items.size()-1)
        {
            for(int k = imageAdapter.items.size()-1;k>lastIndex;k--)
            {
               try {
                   if (imageAdapter.items.get(k).fileName.length()>0)
                       imageAdapter.items.remove(k);
               }catch (Exception e)
               {
                   e.printStackTrace();
               }
            }

        }

        imageAdapter.notifyDataSetChanged();
        // The submit button is off once the image count reaches maxImages. With maxImages 10, 10
        // items disable it and 9 enable it. With the default of 0 it stays disabled even when the
        // list is empty.
        if (imageAdapter.items.size()>=maxImages)
        {
            submitButton.setEnabled(false);
            submitButton.setClickable(false);
            submitButton.setTextColor(getResources().getColor(R.color.inactive));
        }else {
            submitButton.setEnabled(true);
            submitButton.setClickable(true);
            submitButton.setTextColor(getResources().getColor(R.color.bkg_sms));
        }
        if (imageAdapter.items.size() == 0) {
            emptyImagesText.setVisibility(View.VISIBLE);


        }else{
            // Any image at all marks the basic info section as filled.
            collapsed = false;

            emptyImagesText.setVisibility(View.GONE);

            ImageView logo = (ImageView) contactContainer.getChildAt(0);
            logo.setImageResource(R.drawable.selectedtick);
            logo.setContentDescription("true");

            basInfoHeader.setContentDescription("true");

            TextView text = (TextView) basInfoHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));


        }
    }
    //update image on grid layout
    private void updateSingleImage(JSONObject imagesList, String imgSrcFileName,int position) throws JSONException {
        if(imgSrcFileName.trim().length()==0){
            imageAdapter.items.clear();
            imageAdapter.notifyDataSetChanged();
        }
        JSONObject jsonObject = imagesList.getJSONObject("largeThumbnail");
        String id = imagesList.getString("id");
        int i=0;
        while (true) {
            // no matching image: the new one goes first
            if (i >= imageAdapter.items.size()) {
                i = 0;
                break;
            }

            if (imageAdapter.items.get(i).fileName.equalsIgnoreCase(imgSrcFileName)) { //Replacing existing image with same name.
                try {
                    imageAdapter.items.remove(i);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (position >= 0 && i== position ) {
                imageAdapter.items.remove(position);
            }

            i++;
        }
        String url = jsonObject.getString("url");
        // The new item gets an empty fileName, so the trailing trim in updateImageList keeps it.
        ImageItem item = new ImageItem(url, id, i, "");
        imageAdapter.items.add(i, item);
        imageAdapter.notifyDataSetChanged();

        if (imageAdapter.items.size()>=maxImages)
        {
            submitButton.setEnabled(false);
            submitButton.setClickable(false);
            submitButton.setTextColor(getResources().getColor(R.color.inactive));
        }else {
            submitButton.setEnabled(true);
            submitButton.setClickable(true);
            submitButton.setTextColor(getResources().getColor(R.color.bkg_sms));
        }

    }
    /**
     * Fills one field from postData and returns true once any non-zero value has been shown.
     * Otherwise the incoming flag is passed through. The view is made visible even when no branch
     * sets its text.
     */
    private boolean setFieldText(boolean propertiesHidden, String elementKey, TextView element) {
        element.setVisibility(View.VISIBLE);
        try {
            // A purchase ad with no region shows the wholefinland string in the region field.
            if ((elementKey.equalsIgnoreCase("region")) && adType.equalsIgnoreCase("purchase") && (!postData.has("region") || postData.get("region") == JSONObject.NULL)) {
                element.setText(getResources().getString(R.string.wholefinland));
            } else if ((elementKey.equalsIgnoreCase("region") || elementKey.equalsIgnoreCase("town")) && postData.has("region") && postData.get("region") != JSONObject.NULL && postData.getInt("region") == 15) {
                element.setText("");
            } else if (postData.has(elementKey + "_name")) {
                // A value of "0" counts as unset and shows as blank. A stored "_name" label is
                // checked before the raw value.
                if (!postData.getString(elementKey + "_name").equalsIgnoreCase("0")) {
                    element.setText(postData.getString(elementKey + "_name"));
                    if (!propertiesHidden)
                        propertiesHidden = true;
                } else {
                    element.setText("");
                }
            } else if (postData.has(elementKey) && postData.get(elementKey) != JSONObject.NULL) {
                if (!postData.getString(elementKey).equalsIgnoreCase("0")) {
                    element.setText(postData.getString(elementKey));
                    if (!propertiesHidden)
                        propertiesHidden = true;
                } else {
                    element.setText("");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return propertiesHidden;
    }
    /**
     * Rebuilds postData, originalAdData and sails from scratch on every call. Each parsed value is
     * written to both objects so they stay in step.
     */
    private void parseListingData(JSONObject data) {
        try {
            originalAdData = new JSONObject();
            postData = new JSONObject();
            sails = new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The price-drop hint applies only to forsale ads whose description lacks the
            // "sketch-" prefix and whose labels include priceDroppedInstruction.
            if (adDescription != null && !adDescription.startsWith("sketch-") && adType.equalsIgnoreCase("forsale") && data.has("labels") && data.get("labels") != JSONObject.NULL && data.getJSONArray("labels").length() > 0) {
                List<String> labels = new ArrayList<>();
                JSONArray array = data.getJSONArray("labels");
                for (int i = 0; i < array.length(); i++) {
                    labels.add(array.getString(i));
                }
                if (labels.contains("priceDroppedInstruction") && data.get("price") != JSONObject.NULL && data.getInt("price") > 0) {
                    int price = data.getInt("price");

                    // This gives about 90% of the price, truncated. For 12345 it is 12345 -
                    // 123450/100.0 = 11110.5, so 11110.
                    String val = "" + (int) (price - Math.ceil(price * 10) / 100.0);
                    val = Utility.formatNumber(val);
                    String value = String.format(getResources().getString(R.string.lblprcdwninst), val);
                    originalAdData.put("priceDroppedInstruction", value);
                    postData.put("priceDroppedInstruction", value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sail fields come from sailData when it is present. Each one is stored both as its id
            // and as its "_name" label.
            if(sailData!=null){
            if (sailData.has("sailType_name")){
                originalAdData.put("sailType_name", sailData.optString("sailType_name"));
                originalAdData.put("sailType", sailData.getInt("sailType"));
                postData.put("sailType_name", sailData.optString("sailType_name"));
                postData.put("sailType", sailData.getInt("sailType"));
            }
            if (sailData.has("sailMake_name")) {
                originalAdData.put("sailMake_name", sailData.optString("sailMake_name"));
                originalAdData.put("sailMake", sailData.getInt("sailMake"));
                postData.put("sailMake_name", sailData.optString("sailMake_name"));
                postData.put("sailMake", sailData.getInt("sailMake"));
            }
            if (sailData.has("sailMaterial_name")) {
                originalAdData.put("sailMaterial_name", sailData.optString("sailMaterial_name"));
                originalAdData.put("sailMaterial", sailData.getInt("sailMaterial"));
                postData.put("sailMaterial_name", sailData.optString("sailMaterial_name"));
                postData.put("sailMaterial", sailData.getInt("sailMaterial"));
            }
             if (sailData.has("sailMfgYear")) {
                // The year has no separate label, so the year itself is stored as "_name".
                originalAdData.put("sailMfgYear_name", sailData.getInt("sailMfgYear"));
                originalAdData.put("sailMfgYear", sailData.getInt("sailMfgYear"));
                postData.put("sailMfgYear_name", sailData.getInt("sailMfgYear"));
                postData.put("sailMfgYear", sailData.getInt("sailMfgYear"));
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Iterator<String> keys;
        try {
            keys = data.keys();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Each key is parsed in its own try, so one bad value skips only that key.
        while (true) {
            try {
                if (!keys.hasNext()) break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            try {
                String key = keys.next();
                String valueString = data.get(key) + "";

                // A JSON null or the literal text "null" lands here. For "sketch-" ads such keys
                // are skipped entirely. adDescription must be non-null, or each such key throws
                // and is skipped by the catch below.
                if (valueString.equalsIgnoreCase("null")) {
                    if (!adDescription.startsWith("sketch-")) {
                        // The numeric fields price, kilometers, deliveryCost and hours become 0,
                        // while the others stay JSON null.
                        if (key.equalsIgnoreCase("price") || key.equalsIgnoreCase("kilometers") || key.equalsIgnoreCase("deliveryCost") || key.equalsIgnoreCase("hours")) {
                            postData.put(key, 0);
                            originalAdData.put(key, 0);
                        } else {
                            Log.e("OthersEmpty:" + key, "" + data.get(key));
                            postData.put(key, JSONObject.NULL);
                            originalAdData.put(key, JSONObject.NULL);
                        }
                    }
                } else {
                    // Object values store their display text under key + "_name" and their id, or
                    // else their code, under the key. An object with a name but no id or code
                    // stores only the label.
                    if (data.get(key) instanceof JSONObject) {
                        JSONObject obj = (JSONObject) data.get(key);
                        String name;
                        if (obj.has("name")) {
                            name = "name";
                        } else if (obj.has(Utility.ALT_NAME_KEY)) {
                            name = Utility.ALT_NAME_KEY;
                        } else if (key.equalsIgnoreCase("video")) {
                            if (obj.has("url")) {
                                postData.put(key, obj.getString("url"));
                                originalAdData.put(key, obj.getString("url"));
                            }
                            continue;
                        } else {
                            Log.e("Failed Parse", "" + key);
                            continue;
                        }
                        String val = obj.getString(name);
                        postData.put(key + "_name", val);
                        originalAdData.put(key + "_name", val);
                        if (obj.has("id")) {
                            originalAdData.put(key, obj.get("id"));
                            postData.put(key, obj.get("id"));
                        } else if (obj.has("code")) {
                            originalAdData.put(key, obj.get("code"));
                            postData.put(key, obj.get("code"));
                        }
                    } else if (data.get(key) instanceof JSONArray) {
                        if (key.equalsIgnoreCase("accessories")) {
                            // accessoryInfo is rebuilt here. It keeps the info text, even "null",
                            // while postData stores JSON null in that case.
                            accessoryInfo = new HashMap<>();
                            JSONArray acces = new JSONArray();
                            JSONArray array = data.getJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                int id = array.getJSONObject(i).getInt("id");
                                String info = array.getJSONObject(i).getString("info");
                                JSONObject temp = new JSONObject();
                                temp.put("id", id);
                                if ((info+"").equalsIgnoreCase("null")) {
                                    temp.put("info",JSONObject.NULL);
                                } else {
                                    temp.put("info", info);
                                }
                                acces.put(temp);
                                accessoryInfo.put(id,info);
                            }
                            postData.put("accessories", acces);
                            originalAdData.put("accessories", acces);
                        } else if (key.equalsIgnoreCase("sails")) {
                            if (JSONObject.NULL != data.get("sails")){
                            JSONArray array = data.getJSONArray("sails");
                            for (int i = 0; i < array.length(); i++) {
                                if (JSONObject.NULL != array.get(i)) {
                                    JSONObject temp = array.getJSONObject(i);
                                    // A sail with none of type, make, material or a positive year
                                    // is dropped. Otherwise its parts are joined with ", ".
                                    Sailbean sailbean = new Sailbean();
                                    StringBuilder sb = new StringBuilder();

                                    if (temp.has("sailType") && JSONObject.NULL != temp.get("sailType")) {
                                        sailbean.setCount(temp.getJSONObject("sailType").getInt("id"));
                                        sb.append(temp.getJSONObject("sailType").getString("fi"));
                                    }

                                    if (temp.has("sailMake") && JSONObject.NULL != temp.get("sailMake")) {
                                        sailbean.setMakeId(temp.getJSONObject("sailMake").getInt("id"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getJSONObject("sailMake").getString("name"));
                                    }
                                    if (temp.has("sailMaterial") && JSONObject.NULL != temp.get("sailMaterial")) {
                                        sailbean.setHeight(temp.getJSONObject("sailMaterial").getInt("id"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getJSONObject("sailMaterial").getString("name"));
                                    }

                                    if (temp.has("sailMfgYear") && JSONObject.NULL != temp.get("sailMfgYear") && temp.getInt("sailMfgYear")>0) {
                                        sailbean.setMfgYear(temp.getInt("sailMfgYear"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getInt("sailMfgYear"));
                                    }
                                    if (sb.length() > 0) {
                                        sailbean.setDescription(sb + "");
                                        sails.add(sailbean);
                                    }
                                }
                            }
                        }
                        } else {
                            // Any other array is copied unchanged.
                            postData.put(key, data.getJSONArray(key));
                            originalAdData.put(key, data.getJSONArray(key));
                        }
                    } else {
                        String val = data.getString(key);
                        // Blank, "null" and "0" scalars are dropped. The only exceptions are the
                        // four numeric fields, which keep their value, so a price of 0 stays 0.
                        if (val != null && val.trim().length() > 0 && !val.equalsIgnoreCase("null") && !val.equalsIgnoreCase("0")) {
                            postData.put(key, data.get(key));
                            originalAdData.put(key, data.get(key));
                        } else if (key.equalsIgnoreCase("price") || key.equalsIgnoreCase("kilometers") || key.equalsIgnoreCase("deliveryCost") || key.equalsIgnoreCase("hours")) {
                            postData.put(key, data.get(key));
                            originalAdData.put(key, data.get(key));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    private ArrayList<ImageItem> getImageItems() {
        return this.imageItems;
    }


}
