package com.galmetra.main;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView.BufferType;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,
        View.OnTouchListener {

    private TextView headerText;
    private String adTitle, adDescription;

    private LinearLayout detailsContainer, detailsContainer2, detailsContainer4;

    public boolean hasChanges;

    private LinearLayout contactContainer;
    
    long timestamp;
    JSONObject sailData;

    public HashMap<String, String> errorMessages;

    private ScrollView scrollView;

    public JSONObject postData;

    String jsonObjName;

    private LinearLayout footerLayout;

    String currentSketchTag;

    ArrayList<Sailbean> sails;
    
    LayoutInflater inflater;

    public String adType;

    String draftText;
    boolean isEditable;
    
    
    /**
     * Adds a button that merges the pending sailData with the current sails into postData's
     * "sails", then adds one removable row per sail.
     */
    private void addSailSection(JSONObject optJSONObject, LinearLayout detailsContainer24) {
        Button btn = (Button) inflater.inflate(R.layout.btnadpostctnue, null);

        try {
            // The button label always uses the Finnish name, unlike the cells, which use
            // locale_code.
            btn.setText(optJSONObject.getString("name_fi"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewGroup.MarginLayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this spacing scales with screen density.
        llp.setMargins(20, 20, 20, 20);
        btn.setLayoutParams(llp);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject sailObj = new JSONObject();


                try {
                    // A present but non-numeric value makes getInt throw. The catch below then
                    // abandons the whole save.
                    if (sailData.has("sailType") && sailData.getString("sailType") != null) {
                        sailObj.put("sailType", sailData.getInt("sailType"));
                    }

                    if (sailData.has("sailMake") && sailData.getString("sailMake") != null) {
                        sailObj.put("sailMake", sailData.getInt("sailMake"));
                    }

                    if (sailData.has("sailMaterial") && sailData.getString("sailMaterial") != null) {
                        sailObj.put("sailMaterial", sailData.getInt("sailMaterial"));
                    }

                    if (sailData.has("sailMfgYear") && sailData.getString("sailMfgYear") != null) {
                        sailObj.put("sailMfgYear", sailData.getInt("sailMfgYear"));
                    }

                    // This only runs when at least one sail field was chosen. The new sail goes
                    // first in the array, followed by every sail already in the list. Example:
                    // sailData with a type plus two existing sails gives three entries.
                    if (sailObj.length() > 0) {
                        JSONArray arr = new JSONArray();
                        arr.put(sailObj);
                        JSONObject dataObj1;

                        for (int i = 0; i < sails.size(); i++) {
                            dataObj1 = new JSONObject();
                            // A value of 0 or less counts as unset and is left out. A sail with no
                            // set fields still adds an empty object.
                            if (sails.get(i).getCount2() > 0)
                                dataObj1.put("sailType", sails.get(i).getCount2());
                            if (sails.get(i).getMakeId() > 0)
                                dataObj1.put("sailMake", sails.get(i).getMakeId());
                            if (sails.get(i).getHeight() > 0)
                                dataObj1.put("sailMaterial", sails.get(i).getHeight());
                            if (sails.get(i).getMfgYear() > 0)
                                dataObj1.put("sailMfgYear", sails.get(i).getMfgYear());
                            arr.put(dataObj1);
                        }//for

                        JSONObject sailObjectNew = new JSONObject();
                        sailObjectNew.put("sails", arr);
                        postData.put("sails", arr);
                        saveDraft(sailObjectNew);
                        sailData = new JSONObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        detailsContainer24.addView(btn);

        try {
            JSONObject dataObj;

            JSONArray arr = new JSONArray();
            for (int i = 0; i < sails.size(); i++) {
                final LinearLayout lyt = (LinearLayout) inflater.inflate(R.layout.selsailrow, null);
                TextView tv = (TextView) lyt.findViewById(R.id.tvsailnm);
                // Each sail records its original position, and the remove control carries the same
                // number as its tag. Removal matches on this stored index, not the list position,
                // because positions shift after earlier removals. Example: after sail 0 is
                // removed, the row tagged "2" still finds its sail, now at position 1.
                sails.get(i).setIndex(i);
                dataObj = new JSONObject();
                if (sails.get(i).getCount2() > 0)
                    dataObj.put("sailType", sails.get(i).getCount2());
                if (sails.get(i).getMakeId() > 0)
                    dataObj.put("sailMake", sails.get(i).getMakeId());
                if (sails.get(i).getHeight() > 0)
                    dataObj.put("sailMaterial", sails.get(i).getHeight());
                if (sails.get(i).getMfgYear() > 0)
                    dataObj.put("sailMfgYear", sails.get(i).getMfgYear());
                arr.put(dataObj);

                tv.setText(sails.get(i).getDescription());
                final TextView tvRmv = (TextView) lyt.findViewById(R.id.tvrmvrow);
                tvRmv.setTag("" + i);
                tvRmv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        try {
                            int index = Integer.parseInt("" + v.getTag());
                            for (int n = 0; n < sails.size(); n++) {
                                if (sails.get(n).getIndex() == index) {
                                    sails.remove(n);
                                    break;
                                }
                            }

                            // The row is found as the grandparent of the remove control, so the
                            // control must stay nested exactly two levels inside the selsailrow
                            // layout.
                            View parent = (View) v.getParent().getParent();
                            detailsContainer24.removeView(parent);
                            JSONObject sailObjectNew = new JSONObject();
                            JSONArray sailsNew = new JSONArray();
                            JSONObject dataObj;
                            for (int i = 0; i < sails.size(); i++) {
                                dataObj = new JSONObject();
                                if (sails.get(i).getCount2() > 0)
                                    dataObj.put("sailType", sails.get(i).getCount2());
                                if (sails.get(i).getMakeId() > 0)
                                    dataObj.put("sailMake", sails.get(i).getMakeId());
                                if (sails.get(i).getHeight() > 0)
                                    dataObj.put("sailMaterial", sails.get(i).getHeight());
                                if (sails.get(i).getMfgYear() > 0)
                                    dataObj.put("sailMfgYear", sails.get(i).getMfgYear());
                                sailsNew.put(dataObj);

                            }

                            // An empty list is stored as JSON null, not an empty array, both in
                            // postData and in the saved sketch.
                            if (sailsNew.length() > 0)
                                postData.put("sails", sailsNew);
                            else {
                                postData.put("sails", JSONObject.NULL);
                            }

                            sailObjectNew.put("sails", sailsNew.length() > 0 ? sailsNew : JSONObject.NULL);

                            // The removal time becomes the activity's timestamp before the sketch
                            // is saved.
                            Date date = new Date();
                            timestamp = date.getTime();

                            saveSketchAt(sailObjectNew, true, timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                detailsContainer24.addView(lyt);
            }//for

            // The same empty-to-null rule applies when the section is first built.
            if (arr.length() > 0) {
                postData.put("sails", arr);
            } else {
                postData.put("sails", JSONObject.NULL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }//addSailSection


    /**
     * Returns setFieldText's result. started is true when the field is optional, including engine
     * fields with no engine.
     */
    private boolean addNormalCell(JSONObject optJSONObject, LinearLayout detailsContainer3) {
        final RelativeLayout rlt = (RelativeLayout) inflater.inflate(R.layout.normalcell, null);
        TextView tv = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncttl);
        String sketchTag = null;

        try {
            sketchTag = optJSONObject.getString("sketchTag");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean started = false;

        try {

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));
			
			// Because && binds tighter than ||, only the country field depends on adTitle being
			// "d"; region and town are made optional for every ad. The flag is written into the
			// descriptor itself, and that descriptor is later stored as the row's tag.
			if((adTitle.equalsIgnoreCase("d") && optJSONObject.getString("sketchTag").equalsIgnoreCase("country")) || optJSONObject.getString("sketchTag").equalsIgnoreCase("region")  || optJSONObject.getString("sketchTag").equalsIgnoreCase("town"))
            {
			  optJSONObject.put("isMandatory", false);
			}
            // optBoolean gives false when hasEngine is absent, so the engine fields are optional
            // unless hasEngine is explicitly true.
            if ((sketchTag.equalsIgnoreCase("engineMake") || sketchTag.equalsIgnoreCase
                    ("engineType") || sketchTag.equalsIgnoreCase("engineStroke") || sketchTag.equalsIgnoreCase("engineFuelType")) && !postData.optBoolean("hasEngine")) {
                optJSONObject.put("isMandatory", false);
                started = true;
            }

            if (optJSONObject.getBoolean("isMandatory")) {
                // The span covers only index 0, so just the leading asterisk is coloured.
                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                started = true;
                tv.setText(name);
            }

            rlt.setTag(optJSONObject);
            rlt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDialogItemClicked(rlt);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvdata = (TextView) rlt.findViewById(R.id.tvncsbttl);

        //disable boatType and make selection when the ad is not a sketch
        if (sketchTag.equalsIgnoreCase("boatType") || sketchTag.equalsIgnoreCase("make")) {
            // A null adDescription keeps the cell enabled. This must run after the click listener
            // is set, or that listener would come back.
            if (adDescription != null && !adDescription.startsWith("sketch-")) {
                tvdata.setTextColor(getResources().getColor(R.color.graytext));
                tv.setAlpha(0.5f);
                tvdata.setAlpha(0.5f);
                rlt.setOnClickListener(null);
            }
        }

        boolean sett = setFieldText(started, sketchTag, tvdata);

        // errorMessages is used here without a null check, so it must be set before cells are
        // built.
        if (errorMessages.containsKey(sketchTag)) {
            rlt.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
        }

        detailsContainer3.addView(rlt);
        return sett;
    }

    /**
     * Shows sketchTag + "From" and sketchTag + "To" as "from - to". Returns true only when both
     * are non-blank.
     */
    private boolean addDateRangeCell(JSONObject optJSONObject, LinearLayout detailsSubContainer) {
        final RelativeLayout rlt = (RelativeLayout) inflater.inflate(R.layout.normalcell, null);

        TextView tv = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncttl);
        TextView tvdata = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncsbttl);

        String sketchTag = null;
        boolean started = false;
        try {
            sketchTag = optJSONObject.getString("sketchTag");

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));


            if (optJSONObject.getBoolean("isMandatory")) {
                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                tv.setText(name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String value1 = null, value2 = null;
            // A missing key and JSON null both read as empty. Example: From "2005" with no To
            // shows "2005 - " and leaves started false.
            if (postData.has(sketchTag + "From") && JSONObject.NULL != postData.get(sketchTag + "From")) {
                value1 = postData.optString(sketchTag + "From", "");
            } else {
                value1 = "";
            }
            if (postData.has(sketchTag + "To") && JSONObject.NULL != postData.get(sketchTag + "To")) {
                value2 = postData.optString(sketchTag + "To", "");
            } else {
                value2 = "";
            }

            if (value2.trim().isEmpty() && value1.trim().isEmpty()) {
                tvdata.setText("");
            } else {
                tvdata.setText(value1.trim() + " - " + value2.trim());
            }

            if (!value2.trim().isEmpty() && !value1.trim().isEmpty())
                started = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The displayed range is stored under sketchTag + "_name", even when it is empty.
            postData.put(sketchTag + "_name", tvdata.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.c("keyname is ", " " + sketchTag);
        // Grouping is (From and To) or yearModel, so a yearModel error highlights every date range
        // cell. Concatenating a missing map entry with "" yields "null", which is why that text is
        // filtered below.
        if (errorMessages != null && (errorMessages.containsKey(sketchTag + "From") &&
                errorMessages.containsKey(sketchTag + "To") || errorMessages.containsKey("yearModel"))) {
            Log.c("keyname is ", "" + sketchTag);
            rlt.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
            android.widget.TextView tv6 = (android.widget.TextView) rlt.findViewById(R.id.txterrmsg);
            String msg6 = "" + errorMessages.get(sketchTag);
            if (tv6 != null && msg6 != null && msg6.trim().length() > 0 && !msg6.equalsIgnoreCase("null")) {
                tv6.setVisibility(View.GONE);
                tv6.setText("" + errorMessages.get(sketchTag));
            }
        }
        rlt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDialogItemClicked(rlt);
            }
        });
        rlt.setTag(optJSONObject);
        detailsSubContainer.addView(rlt);
        return started;
    }//addDateRangeCell

    /**
     * Returns true when the field is optional or already has a stored value.
     */
    private boolean addTextFieldCell(final JSONObject optJSONObject, final LinearLayout detailsContainer) {

        final LinearLayout lyt1 = (LinearLayout) inflater.inflate(R.layout.normalscrolledtfield, detailsContainer, false);
        TextView tv = (TextView) lyt1.findViewById(R.id.tvntettl);
        final EditText et = (EditText) lyt1.findViewWithTag("etntevale");
        boolean started = false;
        String sketchTag = "";

        try {
            sketchTag = optJSONObject.getString("sketchTag");

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));

            if (optJSONObject.getBoolean("isMandatory")) {

                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {
                started = true;
                tv.setText(name);

            }

            if (postData.has(sketchTag) && postData.get(sketchTag) != JSONObject.NULL) {
                // Stored decimals are shown with a comma, e.g. 12.5 appears as 12,5.
                et.setText(postData.getString(sketchTag).replace(".", ","));
                if (!started)
                    started = true;
            }
            // Any tag containing "description", in any case, becomes a multi-line field.
            if (sketchTag.toLowerCase().contains("description")) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                et.setLines(5);
                et.setMaxLines(7);
                // let the multi-line field scroll inside the scroll view until the touch ends
                et.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        int action = event.getAction();
                        switch (action & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                scrollView.requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        // Returning false lets the EditText still handle the touch itself.
                        return false;
                    }
                });
            }
            if (optJSONObject.has("placeholder_fi")) {
                et.setHint(optJSONObject.getString("placeholder_fi"));
                if (sketchTag.equalsIgnoreCase("nettPriceNote")) {
                    // The 200-character limit is applied only when the descriptor also has
                    // placeholder_fi.
                    InputFilter[] FilterArray;
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(200);
                    et.setFilters(FilterArray);
                }
                if (sketchTag.equalsIgnoreCase("description")) {
                    if (adType.equalsIgnoreCase(Utility.Y)) {
                        // If the descriptor lacks placeholder_fi_p or placeholder_fi_r, this
                        // throws and the focus listener below is never attached.
                        String sketchTag1 = optJSONObject.getString("placeholder_fi_p");
                        et.setHint(sketchTag1);
                    } else if (adType.equalsIgnoreCase(Utility.X)) {
                        String sketchTag1 = optJSONObject.getString("placeholder_fi_r");
                        et.setHint(sketchTag1);
                    }
                }
            }

            final String tag = sketchTag;
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Both gaining and losing focus mark the form as changed.
                    hasChanges = true;
                    if (!hasFocus) {

                        JSONObject dataObj = new JSONObject();
                        try {
                            // Whitespace-only input counts as empty. The key is removed from
                            // postData and an explicit JSON null is saved to the draft.
                            if (("" + et.getText()).trim().length() > 0) {
                                dataObj = putNumericOrString(tag, "" + et.getText());
                                lyt1.setBackgroundColor(getResources().getColor(R.color.white));
                                if (errorMessages != null) {
                                    if (errorMessages.containsKey(tag)) {
                                        errorMessages.remove(tag);
                                    }
                                }
                            } else {
                                postData.remove(tag);
                                dataObj.put(tag, JSONObject.NULL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The draft is saved on every focus loss, even when the text did not
                        // change.
                        saveDraftWithLocation(dataObj, true);
                    } else {
                        try {
                            // Puts the caret at the end of existing text when the field gains
                            // focus.
                            et.setSelection(et.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        lyt1.setTag(optJSONObject);

        // sketchTag is "" here if the descriptor had none.
        if (errorMessages.containsKey(sketchTag)) {
            lyt1.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
        }
        detailsContainer.addView(lyt1);
        return started;
    }
}
