package com.galmetra.main;
import android.content.Intent;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import com.galmetra.models.FullUser;
import com.galmetra.util.Log;
import com.galmetra.util.Seprator;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

	private FullUser currentUser;
	ActivityResultLauncher<Intent> cameraLauncher;
	long timestamp;
	ActivityResultLauncher<Intent> cameraLauncher2;
	public boolean hasChanges;
	public HashMap<String, String> errorMessages;
	private LinearLayout detailsContainer;
    LayoutInflater inflater;
    public JSONObject postData;
    private LinearLayout detailsContainer2;
    private LinearLayout accessoriesLayout;
    public static List<Seprator> separators = new ArrayList<Seprator>();
    private LinearLayout btPosInfoHeader;
    public static List<String> makeNames = new ArrayList<String>();
    private LinearLayout engineChildSection;
    private boolean isDealer;
    private TextView headerView;
    /**
     * Builds one switch row from its definition, sets it from postData and wires a per-tag
     * listener that updates postData and saves a draft.
     */
    private void addSwitchCell(final JSONObject switchData, LinearLayout inSec) {

	    LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.switchcell, null);
	    com.rey.material.widget.TextView tvSwitchCellName = (com.rey.material.widget.TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvscnm);
	    final Switch swtScOpt = (Switch) layout.findViewById(com.garvolix.galmetra.R.id.swtscopt);
	    // The listener is cleared before the initial setChecked so that loading the stored value
	    // neither marks changes nor saves a draft.
	    swtScOpt.setOnCheckedChangeListener(null);

	    String title;
	    try {
		    // A missing localized name or sketchTag throws here; the cell is still added, with no
		    // title and no listener.
		    title = switchData.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code));
		    tvSwitchCellName.setText(title);
		    final String sketchTag = switchData.getString("sketchTag");
		    // The showPriceHistory switch displays the inverse of the stored value
		    swtScOpt.setChecked("showPriceHistory".equalsIgnoreCase(sketchTag) ? !postData.optBoolean(sketchTag) : postData.optBoolean(sketchTag));

		    Switch.OnCheckedChangeListener messageListener;
		    if (sketchTag.equalsIgnoreCase("hasEngine")) {
			    messageListener = new Switch.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(Switch view, boolean checked) {
					    try {
						    // Only the changed keys go into draftPost, so saveDraft receives a
						    // delta rather than the whole post.
						    JSONObject draftPost = new JSONObject();
						    if (checked) {
							    draftPost.put(sketchTag, true);
							    postData.put(sketchTag, true);
						    } else {
							    draftPost.put("twoEngine", JSONObject.NULL);
							    draftPost.put("engineMake", JSONObject.NULL);
							    draftPost.put("engineModel", JSONObject.NULL);
							    draftPost.put("engineModelSpecification", JSONObject.NULL);
							    draftPost.put("engineMfgYear", JSONObject.NULL);
							    draftPost.put("engPower", JSONObject.NULL);
							    draftPost.put("engineType", JSONObject.NULL);
							    draftPost.put("engineStroke", JSONObject.NULL);
							    draftPost.put("engineRig", JSONObject.NULL);
							    draftPost.put("engineFuelType", JSONObject.NULL);
							    draftPost.put("coolingType", JSONObject.NULL);
							    draftPost.put("engineHours", JSONObject.NULL);
							    draftPost.put("engineDescription", JSONObject.NULL);
							    draftPost.put(sketchTag, false);

							    postData.put("twoEngine", JSONObject.NULL);
							    postData.put("engineMake", JSONObject.NULL);
							    postData.put("engineModel", JSONObject.NULL);
							    postData.put("engineModelSpecification", JSONObject.NULL);
							    postData.put("engineMfgYear", JSONObject.NULL);
							    postData.put("engPower", JSONObject.NULL);
							    postData.put("engineType", JSONObject.NULL);
							    postData.put("engineStroke", JSONObject.NULL);
							    postData.put("engineRig", JSONObject.NULL);
							    postData.put("engineFuelType", JSONObject.NULL);
							    postData.put("coolingType", JSONObject.NULL);
							    postData.put("engineHours", JSONObject.NULL);
							    postData.put("engineDescription", JSONObject.NULL);
							    postData.put(sketchTag, false);
							    if (errorMessages != null) {
								    errorMessages.remove("engineMake");
								    errorMessages.remove("engineType");
							    }
						    }
						    saveDraft(draftPost);

						    // After the first change this switch fires no listener, so later
						    // toggles of this view save nothing.
						    view.setOnCheckedChangeListener(null);
						    validateEngineSection();
						    Log.e("SwitchTag Not available:", sketchTag);
					    } catch (JSONException e) {
						    e.printStackTrace();
					    }
				    }
			    };

			    swtScOpt.setOnCheckedChangeListener(messageListener);
		    } else if (sketchTag.equalsIgnoreCase("showExactLocation")) {
			    messageListener = new Switch.OnCheckedChangeListener() {

				    @Override
				    public void onCheckedChanged(final Switch view, boolean checked) {
					    hasChanges = true;
					    JSONObject draftPost = new JSONObject();
					    if (checked) {
						    try {
							    postData.put(sketchTag, true);
							    draftPost.put(sketchTag, true);
							    view.setOnCheckedChangeListener(null);
							    // The street address defaults to the user's address only when it
							    // is absent or JSON null, so an address already entered is kept.
							    if ("showExactLocation".equalsIgnoreCase(sketchTag) && (!postData.has("streetAddress") || (postData.has("streetAddress") && JSONObject.NULL == postData.get("streetAddress")))) {
								    postData.put("streetAddress", currentUser.address);
							    }
							    updateLocationSection();
						    } catch (Exception e) {
							    e.printStackTrace();
						    }
					    } else {
						    try {
							    postData.put(sketchTag, false);
							    draftPost.put(sketchTag, false);
						    } catch (Exception e) {
							    e.printStackTrace();
						    }
						    // Turning the option off hides the address row and removes
						    // streetAddress locally, but the draft records only
						    // showExactLocation=false, not a null address.
						    ArrayList<String> listOfTags = new ArrayList<String>();
						    listOfTags.add("streetAddress");
						    hideRowsByTags(inSec, listOfTags);
						    postData.remove("streetAddress");
						    errorMessages.remove("streetAddress");
					    }
					    saveDraft(draftPost);
				    }
			    };
			    swtScOpt.setOnCheckedChangeListener(messageListener);
		    } else if (sketchTag.equalsIgnoreCase("trailerIncluded")) {
			    messageListener = new Switch.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(final Switch view, boolean checked) {
					    hasChanges = true;
					    JSONObject draftPost = new JSONObject();
					    try {
						    if(checked) {
							    postData.put(sketchTag, true);
							    draftPost.put(sketchTag, true);
						    } else {
								// Excluding the trailer also clears trailerMake, so a stale make
								// is not kept with trailerIncluded=false.
								postData.put(sketchTag, false);
							    draftPost.put(sketchTag, false);
							    postData.put("trailerMake", JSONObject.NULL);
							    draftPost.put("trailerMake", JSONObject.NULL);
						    }
					    } catch (Exception e) {
						    e.printStackTrace();
					    }
					    view.setOnCheckedChangeListener(null);
					    updateInfoSection();
					    saveDraft(draftPost);
				    }
			    };
			    swtScOpt.setOnCheckedChangeListener(messageListener);

		    } else if (sketchTag.equalsIgnoreCase("unused") || "twoEngine".equalsIgnoreCase(sketchTag) || "showPostingDate".equalsIgnoreCase(sketchTag)){
			    messageListener = new Switch.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(final Switch view, boolean checked) {
					    hasChanges = true;
					    JSONObject draftPost = new JSONObject();
					    try {
						    if(checked) {
							    postData.put(sketchTag, true);
							    draftPost.put(sketchTag, true);
						    } else {
							    postData.put(sketchTag, false);
							    draftPost.put(sketchTag, false);
						    }
					    } catch(Exception e) {
						    e.printStackTrace();
					    }
					    view.setOnCheckedChangeListener(null);
					    updateInfoSection();
					    saveDraft(draftPost);
				    }
			    };
			    swtScOpt.setOnCheckedChangeListener(messageListener);
		    } else if (sketchTag.equalsIgnoreCase("showPriceHistory")){
			    // Non-dealers get the value stored as false, and because the switch shows the
			    // inverse, it is drawn checked, then disabled and dimmed so it cannot be changed.
			    if (sketchTag.equalsIgnoreCase("showPriceHistory") && !isDealer ) {
				    postData.put(sketchTag, false);
				    swtScOpt.setOnCheckedChangeListener(null);
				    swtScOpt.setEnabled(false);
				    swtScOpt.setChecked(true);
				    swtScOpt.setClickable(false);
				    swtScOpt.setFocusable(false);
				    swtScOpt.setSwipable(false);
				    swtScOpt.setAlpha(0.5f);
				    tvSwitchCellName.setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.inactive));
			    } else {
				    messageListener = new Switch.OnCheckedChangeListener() {
					    @Override
					    public void onCheckedChanged(final Switch view, boolean checked) {
						    // This listener is only attached for showPriceHistory, so isShowHide
						    // is always true here: checked stores false and unchecked stores true,
						    // matching the inverted display.
						    boolean isShowHide = "showPriceHistory".equalsIgnoreCase(sketchTag);
						    hasChanges = true;
						    JSONObject draftPost = new JSONObject();
						    try {
							    if (checked) {
								    postData.put(sketchTag, !isShowHide);
								    draftPost.put(sketchTag, !isShowHide);
							    } else {
								    postData.put(sketchTag, isShowHide);
								    draftPost.put(sketchTag, isShowHide);
							    }
						    } catch (Exception e) {
							    e.printStackTrace();
						    }
						    saveDraft(draftPost);
					    }
				    };
				    swtScOpt.setOnCheckedChangeListener(messageListener);
			    }
		    }

	    } catch (Exception e) {
		    e.printStackTrace();
	    }

	    // Tapping the label toggles only an enabled switch, so the locked price-history switch
	    // cannot be changed this way.
	    tvSwitchCellName.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if(swtScOpt.isEnabled()) {
				    swtScOpt.toggle();
			    }
		    }
	    });
	    layout.setTag(switchData);
	    inSec.addView(layout);

    }

    /**
     * Shows the value stored under the tip's sketchTag as HTML when present, otherwise the
     * localized tip title.
     */
    private void addTipCell(final JSONObject tipjson, LinearLayout inSec) {
	    TextView tvTipText;
	    LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.tipcell, null);
	    tvTipText = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvtpnm);
	    try{
		    String sketchTag = tipjson.getString("sketchTag");
		    if(postData.has(sketchTag)) {
			    String value = postData.getString(sketchTag);
			    Spanned spanned = Html.fromHtml(value);
			    tvTipText.setText(spanned);
		    } else {
			    tvTipText.setText(tipjson.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code)));
		    }
	    } catch(Exception e) {
		    e.printStackTrace();
	    }
	    layout.setTag(tipjson);
	    inSec.addView(layout);
    }

    /**
     * Returns true when the field is optional or already has a value, and false for an empty
     * mandatory field.
     */
    private boolean addTextField(final JSONObject textFieldJson, final LinearLayout inSec) {
	    LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.normaltxtedtfield, inSec, false);
	    TextView tvHeaderTtl = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvntettl);
	    final EditText etField = (EditText) layout.findViewWithTag("etntevale");
	    TextView tvUnit = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvntesub);
	    boolean hasData = false;
	    // Starts empty so that the error lookup after the try still runs if the definition cannot
	    // be read.
	    String sketchTag = "";
	    try {
		    sketchTag = textFieldJson.getString("sketchTag");
		    String title = textFieldJson.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code));

		    if (textFieldJson.has("unit")) {
			    tvUnit.setText("" + textFieldJson.getString("unit"));
			    tvUnit.setVisibility(View.VISIBLE);
		    }
		    if(!textFieldJson.getBoolean("isMandatory")) {
			    tvHeaderTtl.setText(title);
			    hasData = true;
		    } else {
			    tvHeaderTtl.setText("*" + title, TextView.BufferType.SPANNABLE);
			    Spannable s = (Spannable) tvHeaderTtl.getText();
			    // Only the leading asterisk, characters 0 to 1, is colored.
			    s.setSpan(new ForegroundColorSpan(getResources().getColor(com.garvolix.galmetra.R.color.draftred)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			    hasData = false;
		    }

		    if(postData.has(sketchTag) && postData.get(sketchTag) != JSONObject.NULL) {
			    hasData = true;
			    // A decimal point is shown as a comma, for example "12.5" becomes "12,5"; losing
			    // focus normalizes the text the same way before saving.
			    etField.setText(postData.getString(sketchTag).replace(".", ","));
		    } else if ("streetAddress".equalsIgnoreCase(sketchTag)) {
			    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
		    }

		    if (textFieldJson.has("inputType") && textFieldJson.getString("inputType").equalsIgnoreCase("Number")) {
			    if (textFieldJson.has("minVal")) {
				    // Once minVal is present, maxVal and allowDecimalVal are required; a missing
				    // key throws and skips the rest of the setup, including the focus listener.
				    etField.setFilters(new InputFilter[]{new InputFilterMinMax(
						    textFieldJson.getString("minVal"),
						    textFieldJson.getString("maxVal"),
						    textFieldJson.getInt("allowDecimalVal")
				    )});
			    }
		    } else {
			    if (sketchTag.equalsIgnoreCase("warrantyMonth") || sketchTag.equalsIgnoreCase("warrantyKm")) {
				    etField.setInputType(InputType.TYPE_CLASS_NUMBER);
			    } else {
				    etField.setInputType(InputType.TYPE_CLASS_TEXT);
			    }
		    }
		    if ((textFieldJson.has("dataType") && textFieldJson.getString("dataType").equalsIgnoreCase("integer"))) {
			    DigitsKeyListener dl = DigitsKeyListener.getInstance("0123456789");
			    etField.setKeyListener(dl);
		    } else if ((textFieldJson.has("dataType") && textFieldJson.getString("dataType").equalsIgnoreCase("float"))) {
			    // Both '.' and ',' are accepted because stored decimals are shown with a comma.
			    DigitsKeyListener dl = DigitsKeyListener.getInstance("0123456789.,");
			    etField.setKeyListener(dl);
		    }
		    if (textFieldJson.has("placeholder_fi")) {
			    etField.setHint(textFieldJson.getString("placeholder_fi"));
			    // This length limit is applied only when placeholder_fi is present.
			    if (sketchTag.equalsIgnoreCase("nettPriceNote")) {
				    etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
			    }
		    }
		    // setFilters replaces any earlier filters, so these limits override a min/max filter
		    // set above.
		    if (sketchTag.equalsIgnoreCase("vin")) {
			    etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
		    } else if (sketchTag.equalsIgnoreCase("warrantyDate") || "modelSpecification".equalsIgnoreCase(sketchTag) || "trailerMake".equalsIgnoreCase(sketchTag) ) {
			    etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		    }
		    final String finalSketchTag = sketchTag;
		    etField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View view, boolean hasFocus) {
				    hasChanges = true;
				    if (!hasFocus) {
					    JSONObject jsonObject = new JSONObject();
					    etField.setText(etField.getText().toString().replace(".", ","));
					    try {
						    if (("" + etField.getText()).trim().length() > 0) {
							    jsonObject = putNumericOrString(finalSketchTag, "" + etField.getText());
							    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.white));
						    } else {
							    // An empty field removes the key locally and sends it to the draft
							    // as null.
							    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.white));
							    postData.remove(finalSketchTag);
							    jsonObject.put(finalSketchTag, JSONObject.NULL);
							    // An empty street address keeps its highlight and its error and
							    // returns without saving a draft.
							    if ("streetAddress".equalsIgnoreCase(finalSketchTag)) {
								    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
								    return;
							    }
						    }
						    if (errorMessages != null && errorMessages.containsKey(finalSketchTag)) {
							    errorMessages.remove(finalSketchTag);
						    }
					    } catch (Exception e) {
						    e.printStackTrace();
					    }
					    saveDraftWithLocation(jsonObject, true);
				    } else {
					    try{
						    // On focus the caret moves to the end of the existing text.
						    etField.setSelection(etField.getText().length());
					    } catch(Exception e){
						    e.printStackTrace();
					    }
				    }
			    }
		    });

	    } catch (Exception e) {
		    e.printStackTrace();
	    }
	    layout.setTag(textFieldJson);
	    // errorMessages must be non-null here; a field with a pending error is highlighted when
	    // built.
	    if(errorMessages.containsKey(sketchTag)) {
		    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
	    }
	    inSec.addView(layout);
	    return hasData;
    }

}
