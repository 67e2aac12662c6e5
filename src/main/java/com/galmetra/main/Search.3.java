/*
 * Binds the advanced boat-search form. One activity method looks up every label and value view,
 * makes the activity the click listener for the tappable labels and rows, and attaches a
 * JSONObject tag to each value view describing its search field. Tags come in three shapes. Ranges
 * carry keymin and keymax names plus an apikeyname. Lists carry apikeyname and jArrayKey. Single
 * choices carry jObjectkey. The shared searchParams object decides whether the sale or the rent
 * price rows are shown. bindViews has to run after the layout is inflated, because every lookup
 * goes through findViewById and a null result fails at the first setter call.
 */
package com.galmetra.main;

import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this activity implements View.OnClickListener, every setOnClickListener(this) in
 * bindViews sends taps to this one instance's onClick, so that handler must tell the clicked views
 * apart by identity or id.
 */
public class Search extends BaseFragmentActivity implements View.OnClickListener {

	public TextView yearModelValue;
	public TextView sailMakeField;
	/**
	 * bindViews gives this layout focus first, so no text view starts out focused.
	 */
	public LinearLayout advancedLayout;
	/** Length Text Field */
	public TextView lengthValue;
	public TextView sailMakeValue;
	/**
	 * Holds the day and week price rows. bindViews shows it only when searchParams has an adType
	 * equal to forrent (case ignored), and it is always the opposite of priceLayout there.
	 */
	public LinearLayout rentPriceLayout;
	/** Stored boat type preference */
	public int boatType;
	public TextView sailMaterialField;
	View internetView;
	LinearLayout adClickArea;
	/** Stored length preference */
	public int lengthDefault;
	public TextView sailMaterialValue;
	/**
	 * Its tag keys the value as maxDaysSinceModification; the tap target is the enclosing
	 * modifiedDateLayout, not this view.
	 */
	public TextView dateView;
	public TextView sellerField;
	/** Modified Date Layout */
	public RelativeLayout modifiedDateLayout;
	public TextView sellerValue;
	/** Price Layout */
	public RelativeLayout priceLayout;
	public TextView accessoriesField;
	public TextView accessoriesText;
	/** Keyboard Manager */
	InputMethodManager inputMethodManager;
	public TextView widthField;
	/** Technical Info Layout */
	LinearLayout technicalInfoLayout;
	/** Beam Text Field */
	public TextView beamText;
	LinearLayout engineCriteriaLayout;
	public TextView weightField;
	LinearLayout heatingCriteriaLayout;
	public TextView weightValue;
	LinearLayout sailCriteriaLayout;
	/** No of Beds Field */
	public TextView bedsField;
	LinearLayout accessoriesLayout;
	/** No of Beds Value */
	public TextView bedsValue;
	LinearLayout locationTagLayout;
	public TextView heightField;
	LinearLayout makeModelTagLayout;
	public TextView heightValue;
	LinearLayout boatTypeTagLayout;
	public TextView draftField;
	LinearLayout searchTextDateTagLayout;
	public TextView draftValue;
	LinearLayout technicalInfoTagLayout;
	LinearLayout engineCriteriaTagLayout;
	/** Check Box of Undriven Boat */
	CheckBox undrivenCheckBox;
	LinearLayout heatingCriteriaTagLayout;
	public TextView engineMakeValue;
	LinearLayout sailCriteriaTagLayout;
	public TextView engineMakeField;
	LinearLayout accessoriesTagLayout;
	/** Free Text Area Text View label */
	public TextView freeTextField;
	/**
	 * Registered as a click target in bindViews; it carries no tag.
	 */
	public TextView previousSearchText;
	/** Free Text Area Text View */
	public TextView freeTextValue;
	/** Quick Search Clear Button */
	public TextView clearField;
	public TextView modelField;
	public TextView adTypeField;
	public TextView modelText;
	public TextView boatSubtypeField;
	LinearLayout engineDetails;
	public TextView bodyMaterialField;
	public TextView typeField;
	LinearLayout engineEmptyLayout;
	public TextView bodyMaterialValue;
	public TextView brandField;
	LinearLayout boatInfoLayout;
	public TextView enginePowerField;
	public TextView priceField;
	LinearLayout boatEmptyLayout;
	public TextView engineHoursField;
	public TextView yearModelField;
	LinearLayout heatingDetails;
	public TextView engineHoursText;
	/** Length Field */
	public TextView lengthField;
	LinearLayout heatingEmptyLayout;
	public TextView enginePowerValue;
	public TextView locationHeader;
	public TextView engineYearField;
	public TextView sortLabel;
	/** Button for Get Search Count */
	com.rey.material.widget.TextView countButton;
	public TextView engineYearValue;
	public TextView sortValue;
	/**
	 * Private, unlike most view fields; its only setup here is registering the click listener.
	 */
	private LinearLayout sailHeaderLayout;
	/** Engine Label Field */
	public TextView engineTypeField;
	TextView regionLabel;
	private LinearLayout disableEngineLayout;
	public TextView engineTypeValue;
	TextView townField;
	private TextView searchAgentsButton;
	public TextView engineFuelField;
	/** Engine Rig Button */
	TextView engineRigField;
	/**
	 * Label button next to countButton; both send taps to the same onClick.
	 */
	Button countLabelButton;
	public TextView engineFuelValue;
	TextView rigOptionText;
	LinearLayout fullAdvancedSearchLayout;
	public TextView coolingField;
	TextView steeringValue;
	public TextView coolingValue;
	TextView steeringField;
	public TextView heatingMakeField;
	TextView regionText;
	public TextView heatingMakeValue;
	/** Town Text View */
	TextView townText;
	TextView heatingHeaderRightText;
	public TextView heatingFuelField;
	TextView sailOptionText;
	TextView sailHeaderRightText;
	public TextView heatingFuelValue;
	/**
	 * Carries the sailCondition tag and starts visible with a default text, while the enclosing
	 * row Rlpurjeetopt takes the taps.
	 */
	TextView sailOptionSelectedText;
	public TextView sailTypeField;
	/** Engine Text Field */
	TextView engineCriteriaAll;
	public TextView adTypeValue;
	public TextView sailTypeValue;
	/**
	 * Carries the boatWithoutEngine tag, while its sibling engineCriteriaAll is the view
	 * registered for clicks.
	 */
	TextView engineCriteriaAllSelected;
	public TextView boatSubtypeView;
	public TextView weekPriceField;
	TextView searchText;
	private LinearLayout bannerContainer;
	public TextView typeValue;
	public TextView weekPriceValue;
	/** Quick Search Text Field */
	TextView quickSearchField;
	private LinearLayout dsaMainLayout;
	/** Brand Text Field */
	public TextView brandView;
	public TextView dayPriceField;
	TextView quickSearchSubText;
	public TextView priceValue;
	/** Days Price Text */
	public TextView dayPriceValue;

	/** Search Parameters JObject */
	public JSONObject searchParams = new JSONObject();

	/**
	 * Binds the search screen's views, sets their click listeners and tags
	 * each value view with the metadata of its search field.
	 */
	private void bindViews() {

		// Each lookup below casts the result of findViewById to its field's declared widget class.
		// A layout id bound to a different widget type throws ClassCastException at that line.
		bannerContainer = (LinearLayout) findViewById(R.id.llCustomBanner);

		adClickArea = (LinearLayout) findViewById(R.id.llDSAinfo);

		dsaMainLayout = (LinearLayout) findViewById(R.id.llsearchDSAMainsection);

		heatingHeaderRightText = (TextView) findViewById(R.id.lammitysHeader_Right_txt);

		sailHeaderRightText = (TextView) findViewById(R.id.purjeetHeader_Right_txt);

		internetView = findViewById(R.id.internet);
		fullAdvancedSearchLayout = (LinearLayout) findViewById(R.id.fullAdvSrcLayout);

		rentPriceLayout = (LinearLayout) findViewById(R.id.llPricerent);

		advancedLayout = (LinearLayout) findViewById(R.id.linear);

		// Focus goes to the advanced layout, and the window is told to keep the soft keyboard
		// hidden, so opening the form does not raise the keyboard. countButton requests focus
		// again near the end of this method and takes it if it is focusable.
		advancedLayout.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		previousSearchText = (TextView) findViewById(R.id.txtPrviSrch);
		previousSearchText.setOnClickListener(this);

		clearField = (TextView) findViewById(R.id.txtclr);
		// The shared Utility typeface must already be set up. The size is in scaled pixels, so 14
		// grows with the user's font-size setting.
		clearField.setTypeface(Utility.fontTypeface);
		clearField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		clearField.setOnClickListener(this);

		sailOptionText = (TextView) findViewById(R.id.purjeetopt);

		sailOptionSelectedText = (TextView) findViewById(R.id.purjeetoptSelected);

		// The whole container row is the tap target for the sail-condition option. It is looked up
		// inline and not stored in a field.
		findViewById(R.id.Rlpurjeetopt).setOnClickListener(this);

		// Each field's metadata goes into a fresh JSONObject. The variable is reassigned with new
		// before every block, because putting into the same instance again would overwrite the
		// title and keys of a tag already attached to an earlier view.
		JSONObject drowpdownData = new JSONObject();

		// put declares the checked JSONException, hence the try block. A failure is only printed,
		// and setTag below still attaches whatever keys were added before it.
		try {
			// title
			drowpdownData.put(
					"title",
					getResources().getString(
							R.string.pirjeetoption_adv));
			// Key
			drowpdownData.put("jObjectkey", "sailCondition");

		} catch (Exception e) {

			e.printStackTrace();
		}

		// The sail-condition tag holds only title and jObjectkey, the single-choice shape with no
		// apikeyname or jArrayKey.
		sailOptionSelectedText.setTag(drowpdownData);

		sailOptionSelectedText.setVisibility(View.VISIBLE);

		// Shows the default text from R.string.pitaa before any choice is made.
		sailOptionSelectedText.setText(getResources().getString(
				R.string.pitaa));

		engineCriteriaAll = (TextView) findViewById(R.id.TvengineCriteriaAll);

		engineCriteriaAllSelected = (TextView) findViewById(R.id.TvengineCriteriaAllSelected);

		// The listener goes on the plain view, while the Selected view below carries the tag.
		engineCriteriaAll.setOnClickListener(this);

		drowpdownData = new JSONObject();

		try {
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.moottori));
			// Key
			drowpdownData.put("jObjectkey", "boatWithoutEngine");

		} catch (Exception e) {

			e.printStackTrace();
		}

		engineCriteriaAllSelected.setTag(drowpdownData);

		// Only looked up here; no listener or tag is set on it in this method.
		disableEngineLayout = (LinearLayout) findViewById(R.id.llDisableEngineFtr);

		engineDetails = (LinearLayout) findViewById(R.id.moottori_more);

		// Engine, technical and heating sections each have a details layout and an empty layout.
		// Only the empty layout is made clickable here; the details layout is just stored.
		engineEmptyLayout = (LinearLayout) findViewById(R.id.moottori_nomore);
		engineEmptyLayout.setOnClickListener(this);

		boatInfoLayout = (LinearLayout) findViewById(R.id.tekniset_more);

		boatEmptyLayout = (LinearLayout) findViewById(R.id.tekniset_nomore);
		boatEmptyLayout.setOnClickListener(this);

		heatingDetails = (LinearLayout) findViewById(R.id.lammitymore);

		heatingEmptyLayout = (LinearLayout) findViewById(R.id.lammitynomore);
		heatingEmptyLayout.setOnClickListener(this);

		// The sail header row is clickable as a whole, unlike the other sections, whose empty
		// layouts take the taps.
		sailHeaderLayout = (LinearLayout) findViewById(R.id.RlpurjeetHeader);
		sailHeaderLayout.setOnClickListener(this);

		// The section layouts and their matching tag layouts below are only looked up and stored;
		// nothing else is set on them here.
		technicalInfoLayout = (LinearLayout) findViewById(R.id.llTechnicalInformation);

		// Engine
		engineCriteriaLayout = (LinearLayout) findViewById(R.id.llEngineCriteria);

		// Heating
		heatingCriteriaLayout = (LinearLayout) findViewById(R.id.llHeatingCriteria);

		// Sail
		sailCriteriaLayout = (LinearLayout) findViewById(R.id.llSailCriteria);

		// Accessories
		accessoriesLayout = (LinearLayout) findViewById(R.id.llAccessories);

		// Labels
		technicalInfoTagLayout = (LinearLayout) findViewById(R.id.llTechnicalInformationTag);

		engineCriteriaTagLayout = (LinearLayout) findViewById(R.id.llEngineCriteriaTag);
		heatingCriteriaTagLayout = (LinearLayout) findViewById(R.id.llHeatingCriteriaTag);
		sailCriteriaTagLayout = (LinearLayout) findViewById(R.id.llSailCriteriaTag);

		accessoriesTagLayout = (LinearLayout) findViewById(R.id.llAccessoriesTag);

		boatTypeTagLayout = (LinearLayout) findViewById(R.id.llvenetypelajiTag);

		locationTagLayout = (LinearLayout) findViewById(R.id.llsijantaTag);

		makeModelTagLayout = (LinearLayout) findViewById(R.id.llmarkkimalliTag);

		searchTextDateTagLayout = (LinearLayout) findViewById(R.id.llSrchtxtAndPstngMdfctnDateTag);

		searchText = (TextView) findViewById(R.id.searchid);
		searchText.setOnClickListener(this);

		// Fetched once and kept in a field. bindViews itself never calls it.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The quick-search label gets the shared typeface and a listener, and its sub text carries
		// the tag.
		quickSearchField = (TextView) findViewById(R.id.quicktxt);

		quickSearchField.setTypeface(Utility.fontTypeface);

		quickSearchField.setOnClickListener(this);

		quickSearchSubText = (TextView) findViewById(R.id.quicksubtxt);

		quickSearchSubText.setTypeface(Utility.fontTypeface);

		// Quick-search tags fill all three list keys: apikeyname tag, jArrayKey tags and
		// jObjectkey tags.
		drowpdownData = new JSONObject();
		try {
			// title
			drowpdownData.put(
					"title",
					getResources().getString(R.string.quicktaghdr));
			// Apikey
			drowpdownData.put("apikeyname", "tag");
			// Json Array
			drowpdownData.put("jArrayKey", "tags");
			// Json Object
			drowpdownData.put("jObjectkey", "tags");

		} catch (Exception e) {

			e.printStackTrace();
		}

		quickSearchSubText.setTag(drowpdownData);

		locationHeader = (TextView) findViewById(R.id.sijantiHeader);

		// adTypeValue carries the tag, while the adTypeField label takes the taps.
		adTypeValue = (TextView) findViewById(R.id.iimoitustyyppisubtxt);

		adTypeField = (TextView) findViewById(R.id.iimoitustyyppi);
		adTypeField.setOnClickListener(this);

		drowpdownData = new JSONObject();
		try {
			// title
			drowpdownData.put(
					"title",
					getResources().getString(R.string.Ilmoitustyyppi));
			// Key
			drowpdownData.put("jObjectkey", "adType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		// Single-choice tag keyed adType. This is the same key the price block below reads from
		// searchParams.
		adTypeValue.setTag(drowpdownData);
		// The visible text starts as the for-sale string whatever searchParams holds at this
		// point.
		adTypeValue.setText(getString(R.string.adtype_forsale));

		boatSubtypeField = (TextView) findViewById(R.id.boatsubtype);
		boatSubtypeField.setOnClickListener(this);

		boatSubtypeView = (TextView) findViewById(R.id.lajisubtxt);

		// The subtype tag uses the list shape, with apikeyname and jArrayKey both set to subType
		// and no jObjectkey.
		drowpdownData = new JSONObject();

		try {
			// title
			drowpdownData.put(
					"title",
					getResources().getString(R.string.lajisubtxt));
			// Apikey
			drowpdownData.put("apikeyname", "subType");
			// Json Array
			drowpdownData.put("jArrayKey", "subType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		boatSubtypeView.setTag(drowpdownData);

		// Reads the boat type from shared preferences, under the key that R.string.venetyyppi
		// resolves to. With nothing stored, boatType becomes 1. Utility.prefs must be initialised
		// before bindViews runs, or this line fails.
		boatType = Utility.prefs.getInt(
				getResources().getString(R.string.venetyyppi), 1);

		// Type
		typeField = (TextView) findViewById(R.id.tyyppi);
		typeField.setOnClickListener(this);

		typeValue = (TextView) findViewById(R.id.tyyppitxt);

		// The type value starts empty and gets no tag in this method.
		typeValue.setText("");

		// Brand
		brandField = (TextView) findViewById(R.id.merkki);
		brandField.setOnClickListener(this);

		// Brand and model value views are looked up without tags.
		brandView = (TextView) findViewById(R.id.mersubtxt);

		// Model
		modelField = (TextView) findViewById(R.id.malli);
		modelField.setOnClickListener(this);

		modelText = (TextView) findViewById(R.id.mallitxt);

		// Sale price row, shown or hidden against rentPriceLayout in the block below.
		priceLayout = (RelativeLayout) findViewById(R.id.rlprice);

		priceField = (TextView) findViewById(R.id.hinta);
		priceField.setOnClickListener(this);

		priceValue = (TextView) findViewById(R.id.hinsubtxt);

		// Day and week price labels are clickable even though their row may start hidden.
		dayPriceField = (TextView) findViewById(R.id.dayPrice);

		dayPriceField.setOnClickListener(this);

		dayPriceValue = (TextView) findViewById(R.id.dayPricesubDaytxt);

		weekPriceField = (TextView) findViewById(R.id.weekPrice);

		weekPriceField.setOnClickListener(this);

		weekPriceValue = (TextView) findViewById(R.id.weekPricesubtxt);

		// Chooses the price rows from searchParams. Example: with adType ForRent, equalsIgnoreCase
		// matches, so the rent rows show, the single price row hides and its text is cleared. With
		// adType forsale, or no adType at all, the day and week texts are cleared and only the
		// single price row shows.
		try {

			// has is checked first, so a missing adType takes the else branch instead of getString
			// throwing JSONException.
			if (searchParams.has("adType")
					&& searchParams.getString("adType").equalsIgnoreCase(
							"forrent")) {

				// Rent ads are priced per day and week
				rentPriceLayout.setVisibility(View.VISIBLE);
				priceLayout.setVisibility(View.GONE);

				// The hidden row's text is cleared so an old value does not stay behind in the row
				// that is not shown.
				priceValue.setText("");
			} else {

				// Mirror of the rent branch: the rent texts are cleared before their row is
				// hidden.
				dayPriceValue.setText("");
				weekPriceValue.setText("");

				rentPriceLayout.setVisibility(View.GONE);
				priceLayout.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		yearModelField = (TextView) findViewById(R.id.vuosimalli);
		yearModelField.setOnClickListener(this);

		yearModelValue = (TextView) findViewById(R.id.vuosubtxt);

		drowpdownData = new JSONObject();

		// Range shape: keymin and keymax name the lower and upper bound keys (here yearFrom and
		// yearTo), and apikeyname holds mfgYear.
		try {
			// Min Key name
			drowpdownData.put("keymin", "yearFrom");
			// Max Key name
			drowpdownData.put("keymax", "yearTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.vuosimalli));
			// Apikeyname
			drowpdownData.put("apikeyname", "mfgYear");

		} catch (Exception e) {

			e.printStackTrace();
		}

		yearModelValue.setTag(drowpdownData);

		// Reads the stored length preference under the literal key pituus, defaulting to 7 when
		// absent. Unlike boatType, the key is a fixed string and not a resource.
		lengthDefault = Utility.prefs.getInt("pituus", 7);

		widthField = (TextView) findViewById(R.id.techinfoWidth);
		widthField.setOnClickListener(this);

		beamText = (TextView) findViewById(R.id.leveystxt);

		JSONObject widthData = new JSONObject();

		// This and the other range blocks catch only JSONException. A runtime exception from
		// getResources().getString, such as Resources.NotFoundException for a missing string,
		// propagates out of bindViews instead of being printed.
		try {
			// Min Key name
			widthData.put("keymin", "boatWidthFrom");
			// Max Key name
			widthData.put("keymax", "boatWidthTo");
			// title
			widthData.put("title", getResources().getString(
					R.string.leveys));

			// Apikey name
			widthData.put("apikeyname", "boatWidth");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		beamText.setTag(widthData);

		weightField = (TextView) findViewById(R.id.techinfoWeight);
		weightField.setOnClickListener(this);

		weightValue = (TextView) findViewById(R.id.painotxt);

		// Weight range: the bounds go to boatWeightFrom and boatWeightTo.
		drowpdownData = new JSONObject();

		try {
			// Min Key name
			drowpdownData.put("keymin", "boatWeightFrom");
			// Max Key name
			drowpdownData.put("keymax", "boatWeightTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.palno));
			// Apikey
			drowpdownData.put("apikeyname", "boatWeight");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		weightValue.setTag(drowpdownData);

		bedsField = (TextView) findViewById(R.id.techinfoNuOfBeds);
		bedsField.setTag(widthData);
		bedsField.setOnClickListener(this);

		bedsValue = (TextView) findViewById(R.id.makuupaikkojatxt);

		drowpdownData = new JSONObject();

		// Beds range: the bounds go to noOfBedsFrom and noOfBedsTo, and the tag goes on bedsValue.
		try {
			// Min Key name
			drowpdownData.put("keymin", "noOfBedsFrom");
			// Max Key name
			drowpdownData.put("keymax", "noOfBedsTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.makuupaikkoja));
			// Apikey
			drowpdownData.put("apikeyname", "noOfBeds");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		bedsValue.setTag(drowpdownData);

		heightField = (TextView) findViewById(R.id.techinfoHeight);
		heightField.setOnClickListener(this);

		heightValue = (TextView) findViewById(R.id.mastontxt);
		drowpdownData = new JSONObject();

		// Height range: the bounds go to boatHeightFrom and boatHeightTo.
		try {
			// Min Key name
			drowpdownData.put("keymin", "boatHeightFrom");
			// Max Key name
			drowpdownData.put("keymax", "boatHeightTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.maston));
			// Apikeyname
			drowpdownData.put("apikeyname", "boatHeight");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		heightValue.setTag(drowpdownData);

		draftField = (TextView) findViewById(R.id.techinfoDraught);
		draftField.setOnClickListener(this);

		draftValue = (TextView) findViewById(R.id.syvaystxt);

		drowpdownData = new JSONObject();

		// Draft range: the bounds go to boatDraftFrom and boatDraftTo.
		try {
			// Min Key name
			drowpdownData.put("keymin", "boatDraftFrom");
			// Max Key name
			drowpdownData.put("keymax", "boatDraftTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.syvays));

			// Apikey
			drowpdownData.put("apikeyname", "boatDraft");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		draftValue.setTag(drowpdownData);

		lengthField = (TextView) findViewById(R.id.pituus);
		lengthField.setOnClickListener(this);

		lengthValue = (TextView) findViewById(R.id.pitsubtxt);

		drowpdownData = new JSONObject();

		// Length range: the bounds go to boatLengthFrom and boatLengthTo, with apikeyname
		// boatLength.
		try {
			// Min Key name
			drowpdownData.put("keymin", "boatLengthFrom");
			// Max Key name
			drowpdownData.put("keymax", "boatLengthTo");
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.pituus));
			// Apikey
			drowpdownData.put("apikeyname", "boatLength");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		lengthValue.setTag(drowpdownData);

		// A click listener, not a checked-change listener, is registered. Changing the checked
		// state in code does not call onClick, so only taps reach this activity.
		undrivenCheckBox = (CheckBox) findViewById(R.id.chkundrivenBoat);
		undrivenCheckBox.setOnClickListener(this);

		sellerField = (TextView) findViewById(R.id.myyja);
		sellerField.setOnClickListener(this);

		sellerValue = (TextView) findViewById(R.id.myyjatxt);

		// The seller value view is made visible explicitly, like sailOptionSelectedText above.
		sellerValue.setVisibility(View.VISIBLE);

		drowpdownData = new JSONObject();

		// Single-choice tag keyed postedBy, with no apikeyname.
		try {

			// title
			drowpdownData.put("title", getResources().getString(
					R.string.myyja));

			// Json Object
			drowpdownData.put("jObjectkey", "postedBy");

		} catch (Exception e) {

			e.printStackTrace();
		}

		sellerValue.setTag(drowpdownData);

		bodyMaterialField = (TextView) findViewById(R.id.techinfoBodyMaterial);
		bodyMaterialField.setOnClickListener(this);

		bodyMaterialValue = (TextView) findViewById(R.id.runkomateriaalitxt);

		drowpdownData = new JSONObject();
		// Body material uses the list shape, with apikeyname and jArrayKey both set to
		// bodyMaterial.
		try {
			// title
			drowpdownData.put(
					"title",
					getResources().getString(
							R.string.runkomateriaali));
			// Apikey
			drowpdownData.put("apikeyname", "bodyMaterial");

			// Json Array
			drowpdownData.put("jArrayKey", "bodyMaterial");

		} catch (Exception e) {

			e.printStackTrace();
		}

		bodyMaterialValue.setTag(drowpdownData);

		enginePowerField = (TextView) findViewById(R.id.teho);
		enginePowerField.setOnClickListener(this);

		enginePowerValue = (TextView) findViewById(R.id.tehotxt);

		drowpdownData = new JSONObject();
		// Engine power range: the bounds go to enginePowerFrom and enginePowerTo.
		try {
			// Min Key name
			drowpdownData.put("keymin", "enginePowerFrom");
			// Max Key name
			drowpdownData.put("keymax", "enginePowerTo");
			// title
			drowpdownData.put("title", getResources().getString(R.string.teho));
			// Apikey
			drowpdownData.put("apikeyname", "enginePower");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		enginePowerValue.setTag(drowpdownData);

		rigOptionText = (TextView) findViewById(R.id.Rigtxt);

		engineRigField = (TextView) findViewById(R.id.Rig);
		engineRigField.setOnClickListener(this);

		drowpdownData = new JSONObject();
		// Rig carries both jObjectkey and apikeyname, with the same name engineRig in each.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.riki));
			// key
			drowpdownData.put("jObjectkey", "engineRig");

			// Apikeyname
			drowpdownData.put("apikeyname", "engineRig");

		} catch (Exception e) {

			e.printStackTrace();
		}

		rigOptionText.setTag(drowpdownData);

		engineHoursField = (TextView) findViewById(R.id.engineHours);
		engineHoursField.setOnClickListener(this);

		engineHoursText = (TextView) findViewById(R.id.EngineHourstxt);

		drowpdownData = new JSONObject();

		// Engine hours range: the bounds go to engineHoursFrom and engineHoursTo.
		try {
			// Min Key name
			drowpdownData.put("keymin", "engineHoursFrom");
			// Max Key name
			drowpdownData.put("keymax", "engineHoursTo");
			// title
			drowpdownData.put(
					"title",
					getResources().getString(
							R.string.engine_hours));

			// Apikey
			drowpdownData.put("apikeyname", "engineHours");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		engineHoursText.setTag(drowpdownData);

		steeringValue = (TextView) findViewById(R.id.steertxt);

		steeringField = (TextView) findViewById(R.id.techinfoSteering);
		steeringField.setOnClickListener(this);

		drowpdownData = new JSONObject();

		// Steering, like rig, sets jObjectkey and apikeyname to the same name, sailSteering.
		try {
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.lblSteer));
			// Json Object
			drowpdownData.put("jObjectkey", "sailSteering");

			// Apikeyname
			drowpdownData.put("apikeyname", "sailSteering");

		} catch (Exception e) {

			e.printStackTrace();
		}

		steeringValue.setTag(drowpdownData);

		engineYearField = (TextView) findViewById(R.id.engineYearModel);
		engineYearField.setOnClickListener(this);

		engineYearValue = (TextView) findViewById(R.id.moottorinvuosimallitxt);

		drowpdownData = new JSONObject();

		// Engine year range: the bounds go to engineMfgYearFrom and engineMfgYearTo, which are
		// separate from the boat's yearFrom and yearTo.
		try {
			// Min Key name
			drowpdownData.put("keymin", "engineMfgYearFrom");
			// Max Key name
			drowpdownData.put("keymax", "engineMfgYearTo");
			// title
			drowpdownData.put(
					"title",
					getResources().getString(
							R.string.moottorinvuosimalli));
			drowpdownData.put("apikeyname", "mfgYear");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		engineYearValue.setTag(drowpdownData);

		engineTypeField = (TextView) findViewById(R.id.engineType);
		engineTypeField.setOnClickListener(this);

		engineTypeValue = (TextView) findViewById(R.id.moottoriTyyppitxt);

		drowpdownData = new JSONObject();
		// Engine type uses the same title string as the boat type label, R.string.tyyppi. Only the
		// keys tell the tags apart.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.tyyppi));
			// Apikeyname
			drowpdownData.put("apikeyname", "engineType");
			// Json Array
			drowpdownData.put("jArrayKey", "engineType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		engineTypeValue.setTag(drowpdownData);

		engineFuelField = (TextView) findViewById(R.id.moottoripolttoaine);
		engineFuelField.setOnClickListener(this);

		engineFuelValue = (TextView) findViewById(R.id.moottoripolttoainetxt);

		drowpdownData = new JSONObject();
		// The same R.string.polttoaine title is used again for heating fuel below, so the
		// engineFuelType keys are what identify this field.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.polttoaine));
			// Apikeyname
			drowpdownData.put("apikeyname", "engineFuelType");
			// Json Array
			drowpdownData.put("jArrayKey", "engineFuelType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		engineFuelValue.setTag(drowpdownData);

		coolingField = (TextView) findViewById(R.id.jaahdytys);
		coolingField.setOnClickListener(this);

		coolingValue = (TextView) findViewById(R.id.jaahdytystxt);

		drowpdownData = new JSONObject();

		// Cooling uses the list shape, with apikeyname and jArrayKey both set to coolingType.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.jaahdytys));
			// Apikeyname
			drowpdownData.put("apikeyname", "coolingType");
			// Json Array
			drowpdownData.put("jArrayKey", "coolingType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		coolingValue.setTag(drowpdownData);

		heatingMakeField = (TextView) findViewById(R.id.lammitysmerkki);
		heatingMakeField.setOnClickListener(this);

		heatingMakeValue = (TextView) findViewById(R.id.lammitysmerkkitxt);

		drowpdownData = new JSONObject();

		// The heating make title R.string.merkkii is shared with sail make below; the keys differ.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.merkkii));
			// Apikeyname
			drowpdownData.put("apikeyname", "heatingMake");
			// Json Array
			drowpdownData.put("jArrayKey", "heatingMake");

		} catch (Exception e) {

			e.printStackTrace();
		}

		heatingMakeValue.setTag(drowpdownData);

		heatingFuelField = (TextView) findViewById(R.id.lammityspolttoaine);
		heatingFuelField.setOnClickListener(this);

		heatingFuelValue = (TextView) findViewById(R.id.lammityspolttoainetxt);

		drowpdownData = new JSONObject();

		// Heating fuel shares its title with engine fuel, and its keys are heatingFuelType.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.polttoaine));
			// Apikeyname
			drowpdownData.put("apikeyname", "heatingFuelType");
			// Json Array
			drowpdownData.put("jArrayKey", "heatingFuelType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		heatingFuelValue.setTag(drowpdownData);

		sailTypeField = (TextView) findViewById(R.id.purjeettyyppi);
		sailTypeField.setOnClickListener(this);

		sailTypeValue = (TextView) findViewById(R.id.purjeettyyppitxt);

		drowpdownData = new JSONObject();

		// Sail type reuses the R.string.tyyppi title, with the keys set to sailType.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.tyyppi));
			// Apikeyname
			drowpdownData.put("apikeyname", "sailType");
			// Json Array
			drowpdownData.put("jArrayKey", "sailType");

		} catch (Exception e) {

			e.printStackTrace();
		}

		sailTypeValue.setTag(drowpdownData);

		sailMakeField = (TextView) findViewById(R.id.purjeetmerkki);
		sailMakeField.setOnClickListener(this);

		sailMakeValue = (TextView) findViewById(R.id.purjeetmerkkitxt);

		drowpdownData = new JSONObject();

		// Sail make reuses the R.string.merkkii title, with the keys set to sailMake.
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.merkkii));
			// Apikeyname
			drowpdownData.put("apikeyname", "sailMake");
			// Json Array
			drowpdownData.put("jArrayKey", "sailMake");

		} catch (Exception e) {

			e.printStackTrace();
		}

		sailMakeValue.setTag(drowpdownData);

		sailMaterialField = (TextView) findViewById(R.id.purjeetmateriaali);
		sailMaterialField.setOnClickListener(this);

		sailMaterialValue = (TextView) findViewById(R.id.purjeetmateriaalitxt);

		drowpdownData = new JSONObject();

		// Sail material uses the list shape, with both keys set to sailMaterial.
		try {
			// title
			drowpdownData.put("title", getResources()
					.getString(R.string.materiaali));
			// Apikeyname
			drowpdownData.put("apikeyname", "sailMaterial");
			// Json Array
			drowpdownData.put("jArrayKey", "sailMaterial");

		} catch (Exception e) {

			e.printStackTrace();
		}

		sailMaterialValue.setTag(drowpdownData);

		// The whole modification-date row takes the taps, while dateView inside it carries the
		// tag.
		modifiedDateLayout = (RelativeLayout) findViewById(R.id.RlmdfDate);
		modifiedDateLayout.setOnClickListener(this);

		dateView = (TextView) findViewById(R.id.tvPstngMdfctnDatetxt);

		drowpdownData = new JSONObject();

		// Single-choice tag keyed maxDaysSinceModification, with no apikeyname.
		try {
			// title
			drowpdownData.put("title",
					getResources().getString(R.string.lblntfmoddt));

			// JSON Object
			drowpdownData.put("jObjectkey", "maxDaysSinceModification");

		} catch (Exception e) {

			e.printStackTrace();
		}
		dateView.setTag(drowpdownData);

		accessoriesField = (TextView) findViewById(R.id.varusteet);
		// The view diblevarustee is looked up inline and made visible without being stored.
		View w = findViewById(R.id.diblevarustee);
		w.setVisibility(View.VISIBLE);

		accessoriesField.setOnClickListener(this);

		accessoriesText = (TextView) findViewById(R.id.varusteettxt);

		drowpdownData = new JSONObject();
		try {
			// title
			drowpdownData
					.put("title", getResources().getString(R.string.varusteet));
			// Apikeyname
			drowpdownData.put("apikeyname", "accessories");
			// Json Array
			drowpdownData.put("jArrayKey", "accessories");

		} catch (Exception e) {

			e.printStackTrace();
		}

		accessoriesText.setTag(drowpdownData);

		engineMakeField = (TextView) findViewById(R.id.moottorinmerkki);
		engineMakeValue = (TextView) findViewById(R.id.moottorinmerkkitxt);
		engineMakeField.setOnClickListener(this);

		// This tag has a title and apikeyname but neither jArrayKey nor jObjectkey, unlike the
		// other list fields.
		drowpdownData = new JSONObject();
		try {
			// title
			drowpdownData.put("title", getResources().getString(
					R.string.moottorinmerkki));

			// Apikeyname
			drowpdownData.put("apikeyname", "accessories");

		} catch (Exception e) {

			e.printStackTrace();
		}

		engineMakeValue.setTag(drowpdownData);

		// The free-text label and value get no tag; the label is only made clickable.
		freeTextField = (TextView) findViewById(R.id.tvfreeEdtSearchText);

		freeTextField.setOnClickListener(this);

		freeTextValue = (TextView) findViewById(R.id.tvfreeEdtSearchTexttxt);

		regionLabel = (TextView) findViewById(R.id.maakunta);

		regionLabel.setOnClickListener(this);

		regionText = (TextView) findViewById(R.id.maasubtxt);

		// The region text starts as R.string.def_country, while the town text gets no default.
		regionText.setText(getResources().getString(R.string.def_country));

		townField = (TextView) findViewById(R.id.kunta);

		townField.setOnClickListener(this);

		townText = (TextView) findViewById(R.id.kunsubtxt);

		searchAgentsButton = (TextView) findViewById(R.id.btnGotoSrchAgts);

		searchAgentsButton.setOnClickListener(this);

		// The fully qualified com.rey.material.widget.TextView is needed because the simple name
		// TextView already refers to the imported android.widget.TextView.
		countButton = (com.rey.material.widget.TextView) findViewById(R.id.btncount);

		countButton.setOnClickListener(this);

		countLabelButton = (Button) findViewById(R.id.btncountlbl);

		countLabelButton.setOnClickListener(this);

		countButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// The count starts as the literal text " (0)", leading space included.
		countButton.setText(" (0)");

		// This is the last focus request in the method, so it overrides the earlier request on
		// advancedLayout whenever countButton can take focus.
		countButton.requestFocus();

		sortLabel = (TextView) findViewById(R.id.qsortlbl);
		sortLabel.setOnClickListener(this);

		sortValue = (TextView) findViewById(R.id.qsortsubtxt);

		// Sort metadata uses its own variable. It is a single-choice tag keyed qsortopt, with no
		// apikeyname.
		JSONObject sort = new JSONObject();

		try {
			// title

			sort.put("title", getResources()
					.getString(R.string.svagtsorttitle));
			// key
			sort.put("jObjectkey", "qsortopt");

		} catch (Exception e) {

			e.printStackTrace();
		}

		// The sort tag is the last tag attached. After this point every value view that needs
		// metadata has its JSONObject.
		sortValue.setTag(sort);

	}
}
