/*
 * Holds the search form's criteria in several JSON objects and updates them when the boat-type and
 * region picker screens return. searchParams carries the ids sent with a search, and a key that is
 * absent means no filter. displayValues carries the labels shown beside each field. displayFilters
 * and adFilters carry label arrays for the shown filters and for ads. Each launcher callback
 * rewrites the affected keys in these maps, shows or hides the dependent form rows, and then calls
 * refreshSearchCount. Both launchers are created as field initializers, so they are registered before
 * the activity starts, as the Activity Result API requires.
 */
package com.galmetra.main;

import android.Manifest;
import android.content.pm.PackageManager;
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
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.appnexus.opensdk.BannerAdView;
import com.galmetra.handler.Database;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.handler.SingleChoiceListDialog;
import com.galmetra.handler.WidthTypeAdv;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.rey.material.app.Dialog;
import com.rey.material.widget.ProgressView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import android.animation.Animator;
import android.os.AsyncTask;
import android.os.BaseBundle;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;
import android.text.TextUtils;
import com.galmetra.util.LocalDataStoredUtil;
import java.net.URLDecoder;
import java.util.Iterator;
import android.content.ActivityNotFoundException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galmetra.util.AlmaLocationInfo;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.garnoro.WelcomeFragment;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;
import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.XandrAd;
import com.pelveria.GetCMPData;
import com.galmetra.gcmcode.GCMClientManager;
import com.galmetra.util.GetSSLToken;
import android.content.Context;
import android.os.Build;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import com.galmetra.models.BeanPreviousSearch;
import com.galmetra.models.FullUser;
import com.galmetra.util.AsyncRegIdToServer;
import java.net.URLEncoder;

/**
 * Because this activity implements View.OnClickListener, every setOnClickListener(this) in
 * bindViews sends taps to this one instance's onClick, so that handler must tell the clicked views
 * apart by identity or id.
 *
 * Click handling for the form's views is declared through View.OnClickListener, and the region
 * label is clicked from code after a town result.
 *
 * Activity for the search screen that also acts as a click listener; restored criteria live in the
 * public searchParams and displayValues fields and in the views held below.
 *
 * Registers as the listener for every row, header and button of the form, so onClick branches on
 * the view id.
 *
 * The activity is also the click listener for its own buttons; onCreate and onNewIntent register
 * it on the edit-search button.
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
	/**
	 * Made INVISIBLE whenever boatWithoutEngine is not true in the restored parameters.
	 */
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
	/**
	 * Search Parameters JObject
	 *
	 * Only keys that are present restrict the search, so clearing a criterion means removing its
	 * key rather than storing an empty value.
	 *
	 * Raw criteria by field key, such as "yearFrom" or "sailType"; its keys alone decide section
	 * visibility in updateCriteriaVisibility, and the dialogs pre-fill their inputs from it.
	 *
	 * Starts empty and is replaced as a whole by the rebuilt result object at the end of
	 * displaySelectedValues, never merged into.
	 *
	 * Its key count matters: hasDefaultCriteria compares it with 7, so changing the default keys
	 * changes that rule.
	 *
	 * Serialized into intents with "" + so receivers get JSON text. region, town, country,
	 * engineMake and make are read as arrays of ints; boatType is read as a single int.
	 *
	 * Raw criterion values keyed by field name. clearGroup deletes keys from here, and onResume
	 * writes sortOrder and sortBy into it on every normal resume.
	 *
	 * Shared search state: the count task reads it, so criteria must be put here before a
	 * searchCounter runs.
	 */
	public JSONObject searchParams = new JSONObject();
	/**
	 * Static, so the value is shared by every instance of this activity and outlives a recreated
	 * activity while the process lives.
	 *
	 * Set before some pickers open, to a label or a "header-label" pair joined with "-". It is
	 * static, so its value outlives this instance and can be read without a reference to it.
	 */
	public static String currentQuery = "";
	ImageButton savedSearchTabButton;
	public ProgressView progressView;
	ImageButton searchTabButton;
	public RelativeLayout filterLayout;
	ImageButton moreOptionsButton;
	ImageButton favouriteButton;
	/**
	 * Boat type ids for which the rig field is also revealed in the animation chain; it has no
	 * initializer here, so it must hold a list before that chain reaches the engine make field.
	 *
	 * Boat type ids for which the RlRig row is shown; it must be filled before a boatType
	 * criterion is restored.
	 *
	 * Null until initBoatTypeIds runs.
	 *
	 * Boat type ids for which the engine section shows the RlRig row; it is checked with
	 * contains() against searchParams' boatType.
	 */
	ArrayList<Integer> rigBoatTypeIds;
	/**
	 * Shared by showUpdateDialog, which dismisses and replaces whatever dialog is held here.
	 */
	private Dialog loadingDialog;
	public SingleChoiceListDialog singleChoiceDialog;
	/**
	 * Each click that builds a dialog replaces the matching field, so only the latest dialog of
	 * each kind is reachable here. singleChoiceDialog holds every single-choice list.
	 */
	public WidthTypeAdv  currentAdvDialog;
	private BannerAdView bannerAd;
	LinearLayout criteriaLayout;
	/**
	 * Set when CMP data could not be fetched in onCreate for lack of network. onResume retries the
	 * fetch once a connection exists and then clears the flag, so the fetch runs at most once per
	 * retry.
	 */
	private boolean cmpFetchPending;
	public MultiCHKBoxDialog checkBoxDialog;
	/**
	 * Set to true on every RESULT_OK from the boat-type picker, even when that result carries no
	 * data Intent.
	 *
	 * Set to true by every OK result from the make and engine make pickers, even one with no data.
	 *
	 * When true, the next onResume skips updateCriteriaVisibility once and then resets the flag.
	 */
	private boolean boatTypeChanged;
	/**
	 * Uses the same keys as searchParams but holds the text shown to the user; the callbacks often
	 * write an empty string here where they remove the key from searchParams.
	 *
	 * Has no initializer here, so it must be assigned before any picker result arrives; the puts
	 * into it sit inside try blocks that catch the failure.
	 *
	 * Label text per criterion key, reparsed from defaultSearchJson on reset; the range dialog
	 * stores a "title:label" string under the upper key only.
	 *
	 * Maps a criterion key to its display text. It is not created here, so it must be assigned
	 * before displaySelectedValues runs, which writes into it and also calls remove on it outside
	 * any try block.
	 *
	 * Not initialised here, unlike searchParams, so it must be assigned before validatePriceRange,
	 * resetCriteria or applyTextFilter runs.
	 *
	 * Readable counterpart of searchParams. Search-agent naming, previous-search text and
	 * make/model tracking read it.
	 *
	 * Display text per criterion key. clearGroup stores empty strings here instead of removing
	 * keys, so the location checks in onNewIntent have to treat a present but blank value the same
	 * as a missing one.
	 */
	public JSONObject displayValues;
	/**
	 * Opened once and reused on each search launch to save the previous search, and by the
	 * previous-search task.
	 */
	private Database database;
	/**
	 * Forwarded unchanged to SearchResult as the "totalcount" int extra.
	 *
	 * Written by searchCounter in the background and read in onPostExecute; a failed request
	 * leaves the value from the previous count.
	 */
	int totalCount = 0;
	public String searchInput = "" ;
	/**
	 * Last id or registration number submitted in the search-id dialog.
	 */
	String enteredId = "";
	/**
	 * Parameter names used as keys in searchParams and displayValues; the launchers below write
	 * boatType, subType, make, region, town, country and excludeCountry.
	 */
	String searchKeys[]={"adType","postedBy","boatType","subType","includeMakeModel","make","model",
			"priceTo","excludeCountry","country","region","town","boatLengthTo","boatWidthTo","boatWeightTo",
			"yearTo","noOfBedsTo","boatHeightTo","boatDraftTo","sailSteering","undrivenBoat","bodyMaterial",
			"boatWithoutEngine","enginePowerTo","engineMfgYearTo","engineType","engineFuelType",
			"coolingType","engineMake","engineRig","engineHoursTo","accessories","engineStroke","heatingMake",
			"heatingFuelType","sailCondition","sailType","sailMake","sailMaterial","accessoriesCondition","searchText","maxDaysSinceModification"};
	/**
	 * searchAgentId and searchAgentName are sent only by the edit-search-agent button, as "id" and "name".
	 */
	String searchAgentId = "";
	String searchAgentName = "";
	/**
	 * Range values shared between showMinMaxDialog and its dismiss listener; they are emptied each
	 * time the dialog opens, so a stale value from an earlier range never leaks into a new one.
	 */
	String minValue = "";
	String maxValue = "";
	/**
	 * Template with every criterion set to an empty string, giving a search with nothing selected.
	 */
	String defaultSearchJson = "{\"adType\":\"\",\"postedBy\":\"\",\"boatType\":\"\",\"subType\":\"\",\"includeMakeModel\":\"\",\"make\":\"\",\"model\":\"\",\"priceTo\":\"\",\"priceDayTo\":\"\",\"region\":\"\",\"town\":\"\",\"boatLengthTo\":\"\",\"boatHeightTo\":\"\",\"boatWidthTo\":\"\",\"yearTo\":\"\",\"boatWeightTo\":\"\",\"boatDraftTo\":\"\",\"sailSteering\":\"\",\"noOfBedsTo\":\"\",\"bodyMaterial\":\"\",\"undrivenBoat\":\"\",\"boatWithoutEngine\":\"\",\"enginePowerTo\":\"\",\"engineRig\":\"\",\"engineHoursTo\":\"\",\"engineMfgYearTo\":\"\",\"engineType\":\"\",\"engineStroke\":\"\",\"engineFuelType\":\"\",\"coolingType\":\"\",\"engineMake\":\"\",\"heatingMake\":\"\",\"heatingFuelType\":\"\",\"sailCondition\":\"\",\"sailType\":\"\",\"sailMake\":\"\",\"sailMaterial\":\"\",\"accessoriesCondition\":\"\",\"accessories\":\"\",\"searchText\":\"\"}";
	/**
	 * Filled asynchronously by the push registration callback. It stays empty until onSuccess
	 * runs, and stays empty if registration fails.
	 *
	 * Sent once from the next finished count and then reset to empty, so later counts do not send
	 * it again.
	 */
	private String gcmRegistrationId = "";
	/**
	 * Filled from the same picker results as adFilters; for boatType this one gets the shown label
	 * and adFilters gets the tvsetEnval label, while region and town get identical arrays in both.
	 *
	 * Forwarded to SearchResult as "xandrjsonval" and "xandrjsonEnval" respectively.
	 */
	public JSONObject displayFilters = new JSONObject();
	/**
	 * Besides the range values, a reset seeds this object with adType "forsale".
	 */
	public JSONObject adFilters = new JSONObject();
	/**
	 * Replaced as a whole by the region picker result: region id to a list of "id##name" town
	 * strings; domicileBeans is replaced at the same time.
	 *
	 * Replaced wholesale by the map the town picker returns, not merged with earlier results.
	 *
	 * Region id mapped to that region's towns, each stored as "townId##townName"; rebuilt on every
	 * restore.
	 *
	 * Handed as "comboDomTown" to both the region and the town picker, so both get the same
	 * region/town grouping.
	 */
	HashMap<Integer, List<String>> domesticTownMap = new HashMap<>();
	/**
	 * Region id, as a string, mapped to the region's display text.
	 *
	 * Handed only to the town picker, as "beanDomicile".
	 */
	HashMap<String, String> domicileBeans = new HashMap<>();
	TextView badgeCount;
	/**
	 * The banner listener sets this on a successful load and clears it on failure, and onPause
	 * also clears it. onResume starts a new banner load only while it is false.
	 */
	public boolean adLoaded = false;
	/**
	 * Set true only by a dialog's cancel listener and reset to false whenever a dialog opens, so a
	 * dismiss listener commits unless that listener ran.
	 */
	private boolean dialogCancelled;
	public LinearLayout selectedRegionLayout;
	public RelativeLayout regionRowLayout;
	// Equipment group ids
	int sailBoatCode = 7;
	int motorBoatCode = 22;
	int trailerCode = 25;
	int engineCode = 20;
	int heatingCode = 4;
	int sailCode = 2;
	int powerCode = 15;
	int steeringCode = 3;
	int accessoryCode = 21;
	int basicCode = 1;
	int technicalCode = 8;
	int equipCode = 17;
	int cabinCode = 12;
	int galleyCode = 16;
	int navigationCode = 6;
	int hullCode = 10;
	int safetyCode = 19;
	/**
	 * Set by the first back press and cleared 2000 ms later by the posted runnable.
	 */
	boolean backPressedOnce = false;
	/**
	 * Read by the update dialog's dismiss listener; its initial value is overwritten every time
	 * showUpdateDialog runs.
	 */
	boolean canExitOnDismiss = true;
	/**
	 * Error code matched case-insensitively in a count response; on a match the stored access
	 * token is cleared.
	 */
	private static final String INVALID_TOKEN_ERR_CODE = "invalid_token";

	ActivityResultLauncher<Intent> boatTypeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// A cancelled picker changes nothing and does not refresh the results.
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						boatTypeChanged = true;
						if (data != null) {
							// A missing extra yields 0, which takes the branch that clears the
							// boat type.
							int selectedItem = data.getIntExtra("selectedItem", 0);
							if (selectedItem > 0) {
								// Only boat type 8 shows the diblemotmerk row, and choosing it
								// also clears any engine make; other types hide that row and keep
								// the make value.
								if (8 == selectedItem) {
									engineMakeValue.setText("");
									searchParams.remove("engineMake");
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
									searchParams.put("boatType", selectedItem);
									// rigBoatTypeIds must be filled before a result arrives,
									// because the rig row is shown only for the ids it contains.
									if (rigBoatTypeIds.contains(selectedItem)) {
										findViewById(R.id.RlRig).setVisibility(View.VISIBLE);
									} else {
										findViewById(R.id.RlRig).setVisibility(View.GONE);
									}

									// Steering visibility
									try {
										if (3 == selectedItem) {
											findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);
										} else {
											findViewById(R.id.RltechinfoSteering).setVisibility(View.GONE);
											searchParams.remove("sailSteering");
											steeringValue.setText("");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									// tvsetval is the shown label and tvsetEnval is the translated
									// label that goes only into adFilters.
									String selectionText = data.getStringExtra("tvsetval");
									String selectionTextTranslated = data.getStringExtra("tvsetEnval");

									displayValues.put("boatType", selectionText);
									displayFilters.put("boatType", selectionText);
									adFilters.put("boatType", selectionTextTranslated);

									// A subtype belongs to one boat type, so it is cleared from
									// all four maps and from its view whenever the type changes.
									searchParams.remove("subType");
									displayValues.put("subType", "");
									displayFilters.remove("subType");
									adFilters.remove("subType");

									findViewById(R.id.diblevarustee).setVisibility(View.GONE);
									typeValue.setVisibility(View.VISIBLE);
									typeValue.setText(data.getStringExtra("tvsetval"));
									boatSubtypeView.setText("");

									// Called after the subtype is cleared and before make is
									// cleared; it can throw JSONException, which the outer catch
									// swallows and which skips the make reset below.
									updateCriteriaVisibility(selectedItem);

									displayValues.put("make", "");
									searchParams.remove("make");
									displayFilters.remove("make");
									adFilters.remove("make");
									brandView.setVisibility(View.VISIBLE);
									brandView.setText("");

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// No type selected: updateCriteriaVisibility(0) resets the type-dependent
								// form, the steering row is shown for every type, and accessories,
								// subtype, boat type and make are all cleared.
								try {
									updateCriteriaVisibility(0);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								findViewById(R.id.RlRig).setVisibility(View.GONE);
								findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);
								accessoriesText.setText("");

								try {
									displayValues.put("accessories", "");
									displayValues.put("subType", "");
									displayValues.put("boatType", "");
									displayValues.put("make", "");
								} catch (Exception e) {
									e.printStackTrace();
								}

								findViewById(R.id.diblevarustee).setVisibility(View.VISIBLE);
								searchParams.remove("accessories");
								displayFilters.remove("accessories");
								adFilters.remove("accessories");
								searchParams.remove("subType");
								searchParams.remove("boatType");
								displayFilters.remove("boatType");
								displayFilters.remove("subType");
								adFilters.remove("boatType");
								adFilters.remove("subType");
								typeValue.setText("");
								boatSubtypeView.setText("");
								searchParams.remove("make");
								displayFilters.remove("make");
								adFilters.remove("make");
								brandView.setVisibility(View.VISIBLE);
								brandView.setText("");
							}
						}
						// Runs for every RESULT_OK, including one without data, so boatTypeChanged
						// and the results stay in step.
						refreshSearchCount();
					}
				}
			});

	ActivityResultLauncher<Intent> regionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data1 = result.getData();
						if (data1 != null) {
							// The region is always reset first and stored again only if the picker
							// returned at least one region id.
							searchParams.remove("region");
							try {
								displayValues.put("region", "");
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Stays false if reading the extras throws before the enableBackForth
							// flag is read.
							boolean forth = false;
							try {
								// Unchecked casts: the picker must put HashMap instances under
								// these keys, otherwise a ClassCastException lands in the catch
								// below.
								domesticTownMap = (HashMap<Integer, List<String>>) data1.getSerializableExtra("comboDomTown");
								domicileBeans = (HashMap<String, String>) data1.getSerializableExtra("beanDomicile");

								JSONArray main_list = new JSONArray(data1.getIntegerArrayListExtra("selectedList"));
								new JSONArray(data1.getStringArrayListExtra("selectedListinstrarr"));
								JSONArray country_list = new JSONArray(data1.getIntegerArrayListExtra("selectedCtryList"));
								forth = data1.getBooleanExtra("enableBackForth", false);

								// Nothing picked: the form returns to the "all" state, with the
								// kaikki label, the town row hidden and both country and
								// excludeCountry cleared.
								if (main_list.length() <= 0 && country_list.length() <= 0) {
									townText.setText("");
									regionLabel.setText(getResources().getString(R.string.label_sijanti));
									regionText.setText(getString(R.string.kaikki));
									displayValues.put("region", getString(R.string.kaikki));
									findViewById(R.id.rlKunta).setVisibility(View.GONE);
									searchParams.remove("town");
									displayValues.put("town", "");
									searchParams.remove("country");
									searchParams.remove("excludeCountry");
									displayValues.remove("excludeCountry");
									displayValues.put("country", "");
								} else {
									if (main_list.length() > 0) {
										searchParams.put("region", main_list);
										displayValues.put("region", data1.getStringExtra("tvsetval"));
										regionLabel.setText(getResources().getString(R.string.label_sijanti));
									}
									findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);

									if (country_list.length() > 0) {
										// The single country id 73 becomes a country filter, and
										// excludeCountry and the towns are dropped because the
										// town row is hidden for it.
										if (country_list.length() == 1 && country_list.getInt(0) == 73) {
											searchParams.put("country", country_list);
											displayValues.put("country", getResources().getString(R.string.def_country));
											searchParams.remove("excludeCountry");
											displayValues.remove("excludeCountry");
											findViewById(R.id.rlKunta).setVisibility(View.GONE);
											searchParams.remove("town");
											displayValues.put("town", "");
											regionLabel.setText(getResources().getString(R.string.label_sijanti));
										} else if (country_list.length() == 1 && country_list.getInt(0) == 1500) {
											if (searchParams.has("country")) {
												if (searchParams.getJSONArray("country").length() == 1 &&
														searchParams.getJSONArray("country").getInt(0) == 73) {
													searchParams.put("excludeCountry", 73);
													displayValues.put("excludeCountry", data1.getStringExtra("tvsetvalCtry"));
													searchParams.remove("country");
													displayValues.remove("country");
												}
											} else {
												searchParams.put("excludeCountry", 73);
												displayValues.put("excludeCountry", getResources().getString(R.string.lbl_outoffinland));
											}
											regionLabel.setText(getResources().getString(R.string.label_sijanti));
										} else {
											displayValues.put("excludeCountry", data1.getStringExtra("tvsetvalCtry"));
											searchParams.put("excludeCountry", 73);
										}

										if (main_list.length() == 0 && country_list.length() == 0) {
											searchParams.remove("country");
										}
									} else {
										searchParams.remove("country");
										displayValues.remove("country");
										searchParams.remove("excludeCountry");
										displayValues.remove("excludeCountry");
									}

									// Collect the selected towns of all regions except the foreign one (1500)
									ArrayList<String> domTown_List = new ArrayList<String>();
									// Keys are parsed from their string form, so the map may hold
									// Integer or String keys; towns under key 1500 are never sent.
									for (Map.Entry m : domesticTownMap.entrySet()) {
										if (Integer.parseInt("" + m.getKey()) != 1500) {
											domTown_List.addAll((ArrayList<String>) m.getValue());
										}
									}
									Log.e("in mainJson", domTown_List + "");

									// Entries have the form "id##name"
									JSONArray mainJson = new JSONArray();
									ArrayList<String> townNames = new ArrayList<String>();
									for (int i1 = 0; i1 < domTown_List.size(); i1++) {
										// Example: "12##Name" adds 12 to mainJson and "Name" to
										// townNames. An entry without "##" throws, which the
										// outer catch swallows and which skips the rest of this
										// update.
										String data[] = domTown_List.get(i1).split("##");
										mainJson.put(Integer.parseInt(data[0]));
										townNames.add(data[1]);
									}

									// An empty town list removes the town filter instead of
									// sending an empty array.
									if (mainJson.length() > 0) {
										searchParams.put("town", mainJson);
									} else {
										searchParams.remove("town");
										displayValues.put("town", "");
									}

									// Reads the country label written above, such as def_country
									// for [73], so the town text can show the country after the
									// town names.
									String countryfind = displayValues.optString("country", "");
									if (townNames.size() <= 0 && countryfind.length() <= 0) {
										displayValues.put("town", "");
										displayValues.put("country", "");
										townText.setText("");
									} else {
										String townLabel = "";
										if (townNames.size() > 0) {
											// List.toString gives "[A, B]"; removing the brackets
											// leaves "A, B", and ", " plus the country label is
											// then appended when both parts exist.
											townLabel = townNames.toString().replace("[", "").replace("]", "");
											displayValues.put("town", townLabel);
										}
										townText.setText(townLabel);
										if (townLabel.length() > 0 && countryfind.length() > 0)
											townText.append(", ");
										if (countryfind.length() > 0)
											townText.append(countryfind);
									}

									// regionText shows the region labels followed by the country
									// labels, separated by ", " only when both are non-empty.
									String regionLabels = data1.getStringExtra("tvsetval");
									String countryLabels = data1.getStringExtra("tvsetvalCtry");
									regionText.setText(regionLabels);
									if (!regionLabels.isEmpty() && !countryLabels.isEmpty())
										regionText.append(", ");

									regionText.append(countryLabels);
								}

								// Reached only when no exception was thrown above.
								regionText.setVisibility(View.VISIBLE);
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							// Refreshes from searchParams, which is already updated;
							// displayFilters and adFilters are rebuilt only after this call.
							refreshSearchCount();
							// The flag is stored on the view's tag before the synthetic click, so
							// whatever handles the click can read whether the picker asked to go
							// back and forth.
							if (forth) {
								townField.setTag(true);
								townField.performClick();
							} else {
								townField.setTag(false);
							}

							try {
								// An empty town text or the kaikki text means no region filter, so
								// the key is removed from both filter maps.
								if (regionText.getText().toString().trim().length() == 0
										|| regionText.getText().toString().equalsIgnoreCase(getString(R.string.kaikki))) {
									displayFilters.remove("region");
									adFilters.remove("region");
								} else {
									// The comma-separated text is wrapped in brackets and parsed
									// as a JSON array, so "A, B" yields one element per part; text
									// the parser rejects throws, which the catch below swallows.
									displayFilters.put("region", new JSONArray("[" +
											regionText.getText().toString() + "]"));
									adFilters.put("region", new JSONArray("[" + regionText.getText().toString() + "]"));
								}

								// The town filters follow townText, which holds the town names
								// plus the country label built above.
								if (townText.getText().toString().trim().length() == 0) {
									displayFilters.remove("town");
									adFilters.remove("town");
								} else {
									displayFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
									adFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

	/*
	 * Holds a boat search form's criteria in four shared JSON objects: searchParams carries the ids
	 * sent to the server, displayValues the labels shown for them, and displayFilters and adFilters
	 * label arrays. Picker screens started through the three result launchers hand back selections,
	 * and each callback rewrites these objects and the matching text views. The remaining helpers run
	 * the startup update and unread-badge checks, decide when to show the rate-app dialog, reveal form
	 * fields in an animated chain, fetch a result count with one retry after a token refresh, route
	 * notification launches and open a single ad.
	 */

	/**
	 * Town and country picker result: rewrites the town and country criteria, the combined
	 * location label and the region and town filters, then may chain into country selection.
	 */
	ActivityResultLauncher<Intent> townPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Stays false unless an OK result carries data with doStartDomicile set; it
                    // decides at the end whether the region label is clicked again.
                    boolean selectCountry = false;
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // The previous town is dropped before the result is read, so an OK result
                        // with no town ids leaves no town criterion at all.
                        searchParams.remove("town");
                        try {
                            displayValues.put("town", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (data != null) {
                            try {
                                JSONArray jsonarray = new JSONArray(data.getIntegerArrayListExtra("selectedList"));
                                JSONArray jsonarrayCountry = new JSONArray(data.getIntegerArrayListExtra("selectedCtryList"));
                                domesticTownMap = (HashMap<Integer, List<String>>) data.getSerializableExtra("comboDomTown");
                                selectCountry = data.getBooleanExtra("doStartDomicile", false);

                                // Town id and label are stored only when at least one id came
                                // back; otherwise the removal above stands.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("town", jsonarray);
                                    displayValues.put("town", data.getStringExtra("tvsetval"));
                                }
                                // Country is kept in step with the result: set when ids came back,
                                // otherwise removed from both objects.
                                if (jsonarrayCountry.length() > 0) {
                                    searchParams.put("country", jsonarrayCountry);
                                    displayValues.put("country", data.getStringExtra("tvsetvalCtry"));
                                } else {
                                    searchParams.remove("country");
                                    displayValues.remove("country");
                                }

                                townText.setVisibility(View.VISIBLE);

                                // The label reads "city, country", with the comma only when both
                                // parts are non-empty; for "A" and "" it is just "A". If either
                                // extra is null, isEmpty throws, the catch below takes it and the
                                // rest of the label work is skipped.
                                String cityName = data.getStringExtra("tvsetval");
                                String countryName = data.getStringExtra("tvsetvalCtry");
                                townText.setText(cityName);
                                if (!cityName.isEmpty() && !countryName.isEmpty()) {
                                    townText.append(", ");
                                }
                                townText.append(countryName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sits outside the try, so it runs even when reading the result failed
                            // part way.
                            refreshSearchCount();

                            try {
                                // A blank region label, or one equal to the R.string.kaikki text,
                                // means no region filter; any other label text becomes the filter.
                                if (regionText.getText().toString().trim().length() == 0 ||
                                        regionText.getText().toString().equalsIgnoreCase(getString(R.string.kaikki))) {
                                    displayFilters.remove("region");
                                    adFilters.remove("region");
                                } else {
                                    // The label text is wrapped in brackets and parsed leniently
                                    // as a JSON array, so unquoted words become strings and commas
                                    // split elements.
                                    displayFilters.put("region", new JSONArray("[" + regionText.getText().toString() + "]"));
                                    adFilters.put("region", new JSONArray("[" + regionText.getText().toString() + "]"));
                                }

                                if (townText.getText().toString().trim().length() == 0) {
                                    displayFilters.remove("town");
                                    adFilters.remove("town");
                                } else {
                                    // Because the town label joins city and country with ", ", a
                                    // label "A, B" parses to the two-element array ["A","B"]; a
                                    // label the parser rejects throws JSONException, caught below.
                                    displayFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
                                    adFilters.put("town", new JSONArray("[" + townText.getText().toString() + "]"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every OK result, even one without data; the tag is set before
                        // performClick so the region label's click handling sees it.
                        View regionLabelView = regionLabel;
                        if (selectCountry) {
                            regionLabelView.setTag(true);
                            regionLabel.performClick();
                        } else {
                            regionLabelView.setTag(false);
                            townField.setTag(false);
                        }
                    }
                }
            }
    );

	/**
	 * Make and model picker result: rewrites make ids, model text, the includeMakeModel flag,
	 * searchInput and the make and model filters.
	 */
	ActivityResultLauncher<Intent> makePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        boatTypeChanged = true;
                        if (data != null) {
                            // The returned Integer list is copied into a JSON array; a missing
                            // list leaves it empty, which later clears the make filters.
                            JSONArray jsonarray = new JSONArray();
                            ArrayList<Integer> loadedList = data.getIntegerArrayListExtra("selectedList");
                            if (loadedList != null) {
                                for (int i = 0; i < loadedList.size(); i++) {
                                    try {
                                        jsonarray.put(loadedList.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The old make is removed first and its label blanked, so an empty
                            // selection ends with no make id and an empty label.
                            searchParams.remove("make");
                            try {
                                displayValues.put("make", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            brandView.setVisibility(View.VISIBLE);
                            brandView.setText(data.getStringExtra("settext"));

                            modelText.setText(data.getStringExtra("model"));
                            modelText.setVisibility(View.VISIBLE);

                            try {
                                // The flag defaults to false when the picker did not send it.
                                searchParams.put("includeMakeModel", data.getBooleanExtra("includeMakeModel", false));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            searchInput = data.getStringExtra("settext");

                            try {
                                // A non-blank model is written to all four objects; a null or
                                // blank one is removed from all four.
                                if (data.getStringExtra("model") != null && data.getStringExtra("model").trim().length() > 0) {
                                    searchParams.put("model", data.getStringExtra("model"));
                                    displayValues.put("model", data.getStringExtra("model"));
                                    try {
                                        displayFilters.put("model", data.getStringExtra("model"));
                                        adFilters.put("model", data.getStringExtra("model"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    searchParams.remove("model");
                                    displayValues.remove("model");

                                    displayFilters.remove("model");
                                    adFilters.remove("model");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // With ids present, searchParams gets the ids and the filters get
                                // the label wrapped as a one-element list; List.toString gives
                                // "[A]", parsed to ["A"], while a label containing commas splits
                                // into several elements. Unlike the engine make callback, no
                                // searchCounter task is started here.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("make", jsonarray);
                                    String make = data.getStringExtra("settext");
                                    displayValues.put("make", make);

                                    ArrayList<String> makeList = new ArrayList<>();
                                    makeList.add(make);

                                    displayFilters.put("make", new JSONArray(makeList.toString()));
                                    adFilters.put("make", new JSONArray(makeList.toString()));
                                } else {
                                    displayFilters.remove("make");
                                    adFilters.remove("make");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
    );

	/**
	 * Engine make picker result: replaces the engine make ids and label, then starts a new
	 * searchCounter task.
	 */
	ActivityResultLauncher<Intent> engineMakePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        boatTypeChanged = true;
                        // Cleared before the data check, so an OK result without data still
                        // removes the engine make and blanks its label.
                        searchParams.remove("engineMake");
                        try {
                            displayValues.put("engineMake", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (data != null) {
                            try {
                                JSONArray jsonarray = new JSONArray();
                                ArrayList<Integer> loadedList = data.getIntegerArrayListExtra("selectedList");
                                if (loadedList != null) {
                                    for (int i = 0; i < loadedList.size(); i++) {
                                        try {
                                            jsonarray.put(loadedList.get(i));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Ids and label are stored only for a non-empty selection; the
                                // text view is updated either way.
                                if (jsonarray.length() > 0) {
                                    searchParams.put("engineMake", jsonarray);
                                    displayValues.put("engineMake", data.getStringExtra("tvsetval"));
                                }

                                engineMakeValue.setVisibility(View.VISIBLE);
                                engineMakeValue.setText(data.getStringExtra("tvsetval"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Started after every OK result with data, even when reading the
                            // result above failed.
                            new searchCounter().execute();
                        }
                    }
                }
            }
    );
    /**
     * Both checks run only while their Utility flags are set, and each clears its flag so it does
     * not run again until the flag is set elsewhere.
     */
    private void runStartupChecks() {
        // The update check is skipped while the R.id.btnEdtSrchAgts view is visible; in that case
        // the flag stays set for a later call.
        if (Utility.appUpdateCheckPending && findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
            Utility.appUpdateCheckPending = false;
            long currentTime = new Date().getTime();
            long prevAppUpdateCheckTime = Utility.getAppUpdateCheckTime(MyApplication.getAppContext());
            long prevAppTimeOut = Utility.getAppTimeOut(MyApplication.getAppContext());
            long timeFromPrevAppTimeOut = currentTime - prevAppTimeOut;
            long prevTimeFromCurrentTime = currentTime - prevAppUpdateCheckTime;
            // A stored timeout of 0 or one already passed makes the check forced; otherwise it
            // runs non-forced when the stored check time lies in the past. With both stored times
            // in the future no task starts.
            if (prevTimeFromCurrentTime > 0 || prevAppTimeOut == 0 || timeFromPrevAppTimeOut > 0) {
                boolean isForceUpdate = prevAppTimeOut == 0 || timeFromPrevAppTimeOut > 0;
                // Runs on the shared thread pool executor, so it does not wait behind other
                // AsyncTasks on the serial executor.
                new AppUpdateCheck(isForceUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }


        if (Utility.unreadCheckPending) {
            // badgeCount must already be bound by initTabButtons; without a stored login token the
            // badge is just hidden.
            if (Utility.getLoginToken(MyApplication.getAppContext()).length() > 0) {
                Utility.startUnreadCountTask(this);
            } else {
                badgeCount.setVisibility(View.GONE);
            }
            Utility.unreadCheckPending = false;
        }
    }
    /**
     * Binds the tab image buttons to the search, savedsearch, favourite and moreopt views and sets
     * their icons; the badge starts hidden until the unread count check decides.
     */
    private void initTabButtons() {
        searchTabButton = findViewById(R.id.search);
        searchTabButton.setImageDrawable(getResources().getDrawable(R.drawable.tab1));
        savedSearchTabButton = findViewById(R.id.savedsearch);
        savedSearchTabButton.setImageDrawable(getResources().getDrawable(R.drawable.tab2));
        favouriteButton = findViewById(R.id.favourite);
        favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.tab3));
        moreOptionsButton = findViewById(R.id.moreopt);
        moreOptionsButton.setImageDrawable(getResources().getDrawable(R.drawable.tab5));
        badgeCount = (TextView) findViewById(R.id.tvmnubadge);
        badgeCount.setVisibility(View.GONE);
    }
    /**
     * Returns false only when the like-app dialog was shown, and true otherwise. Every time it is
     * shown the stored time is reset to now, so the day counts below restart from that moment.
     */
    private boolean showRateAlertIfNeeded() {
        long currentTime = new Date().getTime();
        int rateAlertDays = 30;
        // The value is not read afterwards, but the call records the first-run time when none is
        // stored yet.
        int afterAppInstallRateAlertDays = daysSinceFirstRun();
        long lastRateAppInsertTime = Utility.getRateAppTime(Search.this);

        // A stored time of 0 means no earlier record: the current time is saved and nothing is
        // shown.
        if (lastRateAppInsertTime == 0) {
            Utility.setRateAppTime(Search.this, currentTime);
            Log.e("AppUpdate", "Fresh install so avoid it rateAlert");
        } else {
            int currentTimeFromRateAppInsertTime = daysBetween(currentTime, lastRateAppInsertTime);
            // Fewer than 30 whole days since the stored time always means no dialog.
            if (currentTimeFromRateAppInsertTime >= rateAlertDays) {
                String rateAlertAction = Utility.getRateAlertAction(Search.this);
                // An action containing "Cancel-LikeApp" shows the dialog again once the 30 days
                // have passed; the inner check repeats the same comparison.
                if (rateAlertAction.contains("Cancel-LikeApp")) {
                    int currentTimeFromRateAppInsertCancelTime = daysBetween(currentTime, lastRateAppInsertTime);
                    if (currentTimeFromRateAppInsertCancelTime >= rateAlertDays) {
                        Utility.setRateAppTime(Search.this, currentTime);
                        Utility.showLikeAppDialog(Search.this);
                        return false;
                    } else
                        Log.e("AppUpdate", " Already show rate alert in this version within " + rateAlertDays + " days rateAlertDays: Last Rate Alert Canceled");

                } else {
                    // Any other recorded action waits 9 × 30 = 270 days; for example at 100 days
                    // nothing is shown, at 270 days the dialog appears.
                    if (rateAlertAction.length() > 0) {
                        int waitingTime = 9 * rateAlertDays;
                        if (currentTimeFromRateAppInsertTime < waitingTime) {
                            Log.e("AppUpdate", "Wait for 270 days");
                        } else {
                            Log.e("AppUpdate", "Lets show again rateAlert");
                            Utility.setRateAppTime(Search.this, currentTime);
                            Utility.showLikeAppDialog(Search.this);
                            return false;
                        }
                    } else {
                        // With no recorded action the dialog is shown as soon as 30 days have
                        // passed.
                        Log.e("AppUpdate", "Lets show again rateAlert");
                        Utility.setRateAppTime(Search.this, currentTime);
                        Utility.showLikeAppDialog(Search.this);
                        return false;
                    }
                }
            } else {
                Log.e("AppUpdate", "past version Already show rate alert within " + rateAlertDays + " days so avoid it rateAlertDays");
            }
        }
        return true;
    }
    // Shows the given field with an animation, then reveals the next field of the chain.
    private void animateFieldIn(int viewId, int duration) {
        // The view is made visible before the animation starts, so it shows even if the animation
        // never plays.
        findViewById(viewId).setVisibility(View.VISIBLE);
        // The second argument is used as the start delay, while the animation length is fixed at
        // 100 ms; every follow-up call passes 0, so chained fields follow each other without
        // delay.
        YoYo.with(Techniques.Landing).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int nextViewId = 0;
                switch (viewId) {
                    // Starts two chains at once: the Rl body material field and, through
                    // nextViewId, the Rw body material field.
                    case R.id.chkundrivenBoat:
                        animateFieldIn(R.id.RltechinfoBodyMaterial, 0);
                        nextViewId = R.id.RwtechinfoBodyMaterial;
                        break;
                    // The steering field is also revealed when no boatType is set or when it
                    // equals 3; a failing getInt is caught and the chain still moves on to
                    // chkundrivenBoat.
                    case R.id.RltechinfoDraught:
                        try {
                            if (searchParams.has("boatType")) {
                                int boatType = searchParams.getInt("boatType");
                                if (3 == boatType) {
                                    animateFieldIn(R.id.RltechinfoSteering, 0);
                                }
                            } else {
                                animateFieldIn(R.id.RltechinfoSteering, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nextViewId = R.id.chkundrivenBoat;
                        break;
                    case R.id.RltechinfoHeight:
                        nextViewId = R.id.RltechinfoDraught;
                        break;
                    // The technical-info chain runs NuOfBeds, Height, Draught, chkundrivenBoat,
                    // then the body material fields.
                    case R.id.RltechinfoNuOfBeds:
                        nextViewId = R.id.RltechinfoHeight;
                        break;
                    case R.id.Rlpurjeetmerkki:
                        nextViewId = R.id.Rlpurjeetmateriaali;
                        break;
                    case R.id.Rlpurjeettyyppi:
                        nextViewId = R.id.Rlpurjeetmerkki;
                        break;
                    // The sail chain runs Rlpurjeetopt, Rlpurjeettyyppi, Rlpurjeetmerkki and ends
                    // at Rlpurjeetmateriaali, which has no case of its own.
                    case R.id.Rlpurjeetopt:
                        nextViewId = R.id.Rlpurjeettyyppi;
                        break;
                    case R.id.RlEngineHours:
                        nextViewId = R.id.Rwmoottorinmerkki;
                        break;
                    // The engine chain runs RlengineYear, RlengineType, Rlmoottoripolttoaine,
                    // Rljaahdytys, Rlmoottorinmerkki, RlEngineHours and stops at
                    // Rwmoottorinmerkki, which has no case.
                    case R.id.RlengineYear:
                        nextViewId = R.id.RlengineType;
                        break;
                    case R.id.RlengineType:
                        nextViewId = R.id.Rlmoottoripolttoaine;
                        break;
                    // The rig field is added beside the chain only when a boatType is set and
                    // listed in rigBoatTypeIds; with no boatType it is not shown.
                    case R.id.Rlmoottorinmerkki:
                        try {
                            if (searchParams.has("boatType")) {
                                int boatType = searchParams.getInt("boatType");
                                if (rigBoatTypeIds.contains(boatType)) {
                                    animateFieldIn(R.id.RlRig, 0);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nextViewId = R.id.RlEngineHours;
                        break;
                    case R.id.Rlmoottoripolttoaine:
                        nextViewId = R.id.Rljaahdytys;
                        break;
                    case R.id.Rljaahdytys:
                        nextViewId = R.id.Rlmoottorinmerkki;
                        break;
                    case R.id.Rllammitysmerkki:
                        nextViewId = R.id.Rllammityspolttoaine;
                        break;
                }

                // Zero means the finished view has no successor, which ends the chain for every id
                // missing from the switch.
                if (nextViewId != 0) {
                    animateFieldIn(nextViewId, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        })
                .duration(100)
                .delay(duration)
                .playOn(findViewById(viewId));
    }
    /**
     * Changes the object it is given, adding excludeHidden and possibly removing excludeCountry,
     * so callers should pass a copy of searchParams. It returns an empty JSONObject whenever no
     * usable response arrives.
     */
    private JSONObject requestSearchCount(JSONObject paramsCopy) throws IOException, JSONException {
        JSONObject jView = new JSONObject();

        String response_string = "{}";

        // Hidden ads are excluded only for a logged-in user whose stored id is not "0".
        if (Utility.getLoginToken(MyApplication.getAppContext()).length() > 0 && !Utility.getUserId(MyApplication.getAppContext()).equalsIgnoreCase("0")) {
            paramsCopy.put("excludeHidden", Utility.getUserId(MyApplication.getAppContext()));
        }

        // A region criterion takes over from excludeCountry, so that key is left out of the query.
        if (paramsCopy.has("region")) {
            paramsCopy.remove("excludeCountry");
        }


        String queryString = Utility.buildQueryString(paramsCopy);
        RestClient client = new RestClient(Url.searchCountUrl);
        boolean tokenRefreshed = false;
        try {
            client.appendToUrl(queryString);

            client.fetchPreparedGet(0);
            // A 401 triggers one token refresh and one retry with a fresh client; the retry's body
            // is used whatever its status, and a failed refresh leaves the "{}" default.
            if (client.getResponseCode() == 401) {
                try {
                    tokenRefreshed = Utility.refreshAccessToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tokenRefreshed) {
                    RestClient repeatClient = new RestClient(Url.searchCountUrl);
                    repeatClient.appendToUrl(queryString);
                    repeatClient.fetchPreparedGet(0);
                    response_string = repeatClient.getResponseBody();
                }
            } else if (client.getResponseCode() == 200) {
                response_string = client.getResponseBody();
            }
            jView = new JSONObject(response_string);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.e("SearchCounter Response", "" + jView);
        return jView;
    }
    /**
     * Parses the text as a double and formats it with thousands grouping, for example "1234567"
     * gives "1,234,567" and then "1 234 567". The comma replacement only has effect where the
     * default locale's grouping separator is a comma, and non-numeric text throws
     * NumberFormatException.
     */
    private String formatPrice(String rangePrice) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        double price = Double.parseDouble(rangePrice);
        return formatter.format(price).replaceAll(",", " ");
    }
    /**
     * Returns whole days from secondDate to firstDate, truncated toward zero: 36 hours gives 1,
     * and a firstDate earlier than secondDate gives a negative count. The millisecond divisor,
     * 86,400,000, fits in an int.
     */
    private int daysBetween(long firstDate, long secondDate) {
        long diff = firstDate - secondDate;
        long diffDays = diff / (1000 * 60 * 60 * 24);
        return (int) diffDays;
    }
    /**
     * The first call with no stored time saves the current time and returns 0; later calls count
     * whole days from that saved moment.
     */
    private int daysSinceFirstRun() {
        long insertTimeMillisec = Utility.getInsertTime(this);
        long currentTime = new Date().getTime();
        if (insertTimeMillisec == 0) {
            Utility.setInsertTime(this, currentTime);
            return 0;
        }
        long diff = currentTime - insertTimeMillisec;
        long diffDays = diff / (1000 * 60 * 60 * 24);
        return (int) diffDays;

    }
    /**
     * Builds a one-line summary from make, model, priceTo, yearTo and engineFuelType, joined with
     * single spaces. For the first four, only the text after the first colon is kept, so "12:Name"
     * gives "Name"; without a colon indexOf returns -1 and the whole value is kept. Missing keys
     * give empty parts, leaving double spaces, while engineFuelType is copied as it is.
     */
    private String describeSearch(JSONObject jsonSearch) {
        try {
            String make = jsonSearch.optString("make", "");
            if (!make.trim().isEmpty()) {
                make = make.substring(make.indexOf(":") + 1, make.length());
            }
            String model = jsonSearch.optString("model", "");
            if (!model.trim().isEmpty()) {
                model = model.substring(model.indexOf(":") + 1, model.length());
            }
            String price = jsonSearch.optString("priceTo", "");
            if (!price.trim().isEmpty()) {
                price = price.substring(price.indexOf(":") + 1, price.length());
            }
            String year = jsonSearch.optString("yearTo", "");
            if (!year.trim().isEmpty()) {
                year = year.substring(year.indexOf(":") + 1, year.length());
            }
            String engine = jsonSearch.optString("engineFuelType", "");
            String simpleDescription = make + " " + model + " " + price + " " + year + " " + engine;
            return simpleDescription;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }
    /**
     * Opens ActSubMakeModel with the current selection, and makePickerLauncher receives its
     * result.
     */
    private void openMakeModelPicker(boolean gotoList) {
        Intent makeModelIntent = new Intent(this, ActSubMakeModel.class);
        ArrayList<Integer> selectedList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        try {
            if (searchParams.has("make")) {
                jsonArray = searchParams.getJSONArray("make");
                // Each make id is read with getInt; a non-integer element throws, the catch ends
                // the loop, and the ids read so far are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedList.add(jsonArray.getInt(i));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String apiUrl = "";
            // With a boatType the option list URL is filtered by it, otherwise the bare make query
            // is used; if reading boatType throws, neither apiUrl nor selectedList is added
            // because both puts share this try.
            if (searchParams.has("boatType")) {
                apiUrl = Url.optionsUrl + "make?boatTypeId=" + searchParams.getString("boatType").toString();
            } else {
                apiUrl = Url.optionsUrl + "make?";
            }
            makeModelIntent.putExtra("apiUrl", apiUrl);
            makeModelIntent.putExtra("selectedList", selectedList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (searchParams.has("model")) {
            try {
                makeModelIntent.putExtra("mallitxt", searchParams.getString("model"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            makeModelIntent.putExtra("mallitxt", "");
        }

        try {
            // optBoolean gives false when includeMakeModel was never set.
            makeModelIntent.putExtra("includeMakeModel", searchParams.optBoolean("includeMakeModel"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The make label is sent as shown on screen, empty text included.
        String merkki = brandView.getText() + "";
        makeModelIntent.putExtra("merkkitxt", merkki);
        makeModelIntent.putExtra("GotoList", gotoList);
        makePickerLauncher.launch(makeModelIntent);
    }
    /**
     * Acts only when the launching intent has isFromNotification set and carries extras. The
     * navigate value picks which extra is used as the id: adId for favorite and question, id for
     * searchagent and inboxweb; any other value leaves the id empty.
     */
    private void handleNotificationIntent() {
        String notificationId = "";
        if (getIntent().getBooleanExtra("isFromNotification", false)) {
            BeanSaveSearchList bundledSrchList = new BeanSaveSearchList();
            Intent intent;
            String coverActionText = "";
            if (getIntent().getExtras() != null) {
                BaseBundle data = getIntent().getExtras();
                try {
                    if (data.containsKey("navigate")) {
                        coverActionText = data.getString("navigate");
                    }
                    if (coverActionText.equalsIgnoreCase("favorite")) {
                        if (data.containsKey("adId")) {
                            notificationId = data.getString("adId");

                        }
                    } else if (coverActionText.equalsIgnoreCase("searchagent")) {
                        if (data.containsKey("id")) {
                            notificationId = data.getString("id");

                        }
                        String srchName = "";
                        if (data.containsKey("agentName")) {
                            srchName = data.getString("agentName");
                        }
                        // A search agent launch is described as a saved search sorted by
                        // lastModified in descending order, with the agent name and id, and a date
                        // filter only when dateField is present.
                        bundledSrchList.setSortOrder("DESC");
                        bundledSrchList.setSortBy("lastModified");
                        bundledSrchList.setName(srchName);
                        bundledSrchList.setId(notificationId);
                        if (data.containsKey("dateField")) {
                            bundledSrchList.setDateField(data.getString("dateField"));
                            bundledSrchList.setDateValue(data.getString("dateValue"));
                        }

                    } else if (coverActionText.equalsIgnoreCase("question")) {
                        // Unlike the other cases this reads adId without a containsKey check.
                        notificationId = data.getString("adId");

                    } else if (coverActionText.equalsIgnoreCase("inboxweb")) {
                        if (data.containsKey("id")) {
                            notificationId = data.getString("id");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when reading the extras threw part way, so the activity starts with
                // whatever id and action were read so far.
                intent = createNotificationIntent(notificationId, coverActionText, bundledSrchList);
                startActivity(intent);
            }
        }
    }
    /**
     * Resets the Utility add counter, then opens CarAdviewSingle for the given id with an empty
     * classname and imagesFrom set to "Search".
     */
    private void openAdView(String fullAdId) {
        Utility.resetAddCounter(this);
        Intent adIntent = new Intent(this, CarAdviewSingle.class);
        adIntent.putExtra("fullAdId", fullAdId);
        adIntent.putExtra("classname", "");
        adIntent.putExtra("imagesFrom", "Search");
        startActivity(adIntent);
    }

	/*
	 * Binds the advanced boat-search form. One activity method looks up every label and value view,
	 * makes the activity the click listener for the tappable labels and rows, and attaches a
	 * JSONObject tag to each value view describing its search field. Tags come in three shapes. Ranges
	 * carry keymin and keymax names plus an apikeyname. Lists carry apikeyname and jArrayKey. Single
	 * choices carry jObjectkey. The shared searchParams object decides whether the sale or the rent
	 * price rows are shown. bindViews has to run after the layout is inflated, because every lookup
	 * goes through findViewById and a null result fails at the first setter call.
	 */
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
		// resolves to. With nothing stored, boatType becomes 1. Utility.preferences must be initialised
		// before bindViews runs, or this line fails.
		boatType = Utility.preferences.getInt(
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
		lengthDefault = Utility.preferences.getInt("pituus", 7);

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

	/*
	 * Builds a search filter on a search screen through several modal dialogs and keeps the chosen
	 * criteria in JSON objects. searchParams holds the raw values keyed by field name, displayFilters
	 * and adFilters receive the same numeric values, and displayValues keeps the label text. Each
	 * dialog resets the shared dialogCancelled flag (and minValue/maxValue for ranges) when it opens,
	 * and its dismiss listener reads them back to decide whether to commit. After a commit or reset,
	 * refreshSearchCount runs, and updateCriteriaVisibility derives which criteria sections are shown
	 * purely from the keys present in searchParams.
	 */
    /**
     * Rejects any keystroke that would leave the text outside an inclusive numeric range: the new
     * text is judged as the existing text followed by the typed characters.
     */
    public class InputFilterMinMax implements InputFilter {

        private Long minValue;
        private Long maxValue;

        /**
         * Both bounds must be decimal integer strings; "" or "null" makes the constructor throw
         * NumberFormatException.
         */
        public InputFilterMinMax(String min, String max) {
            this.minValue = Long.parseLong(min);
            this.maxValue = Long.parseLong(max);
        }

        // Accepts the two bounds in either order.
        private boolean isInRange(Long a, Long b, Long c) {
            // Both ends are inclusive: with bounds 0 and 1000, the values 0 and 1000 pass and 1001
            // fails, and equal bounds let only that one value through.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The typed text is always appended to the whole current text, whatever the cursor
                // position. With range 0–1000 and "12" present, typing "3" gives 123, which is
                // kept, while "5" typed after "999" gives 9995, which is refused.
                Long input = Long.parseLong(dest.toString() + source.toString());
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Returning "" drops the typed characters, and null keeps them. Non-digits, an empty
            // result from a deletion, or a number too long for a long all land here through the
            // caught NumberFormatException.
            return "";
        }

    }
    /**
     * Asks for confirmation and then resets every criterion to the defaults.
     */
    private void showSearchDialog() throws JSONException {
        final Dialog searchDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        };
        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.layout_dialog_simplemsgtxt, null);

        builder.positiveAction(getString(R.string.ok))
                .negativeAction(getString(R.string.cancel));
        searchDialog = builder.build(this);
        searchDialog.contentView(textEntryView);
        searchDialog.setTitle(getResources().getString(R.string.tyhhaku));

        // Reset order matters: sections are hidden and groups cleared first, then the JSON objects
        // are replaced, and only then is visibility recomputed, so every "empty" placeholder
        // shows.
        searchDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    technicalInfoLayout.setVisibility(View.INVISIBLE);
                    engineCriteriaLayout.setVisibility(View.INVISIBLE);
                    heatingCriteriaLayout.setVisibility(View.INVISIBLE);
                    sailCriteriaLayout.setVisibility(View.INVISIBLE);
                    accessoriesLayout.setVisibility(View.INVISIBLE);

                    clearGroup("llTechnicalInformation", technicalInfoTagLayout);
                    clearGroup("llAccessories", accessoriesTagLayout);
                    clearGroup("llEngineCriteria", engineCriteriaTagLayout);
                    clearGroup("llHeatingCriteria", heatingCriteriaTagLayout);
                    clearGroup("llSailCriteria", sailCriteriaTagLayout);
                    clearGroup("llsijanta", locationTagLayout);
                    clearGroup("llmarkkimalli", makeModelTagLayout);
                    clearGroup("llvenetypelaji", boatTypeTagLayout);
                    clearGroup("llSrchtxtAndPstngMdfctnDate", searchTextDateTagLayout);

                    searchParams = new JSONObject();
                    displayFilters = new JSONObject();
                    adFilters = new JSONObject();
                    adFilters.put("adType", "forsale");
                    try {
                        // If this parse fails, displayValues keeps its previous object, because
                        // the exception is only printed.
                        displayValues = new JSONObject(defaultSearchJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the fresh objects are in place so that it works on the empty
                    // state.
                    resetCriteria("All");

                    updateCriteriaVisibility();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Outside the try block, so results refresh and the dialog closes even if a JSON
                // step above threw.
                refreshSearchCount();
                searchDialog.dismiss();
            }
        });
        searchDialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });
        searchDialog.show();
    }
    /**
     * matches() requires the whole string to fit Utility.digitsPattern, not just a prefix; a null
     * input throws from Pattern.matcher.
     */
    private boolean isDigitsOnly(String input) {

        return Utility.digitsPattern.matcher(input).matches();
    }
    /**
     * Same whole-string match, against Utility.registrationPattern.
     */
    private boolean matchesRegistration(String input) {

        return Utility.registrationPattern.matcher(input).matches();
    }

    private static void consumeBoolean(Boolean b) {
        b.booleanValue();
    }
    /**
     * Edits a numeric range stored under the keys from and to. minVal and maxVal bound both fields
     * through InputFilterMinMax, and title prefixes the stored label.
     */
    private void showMinMaxDialog(final String from, final String to, final TextView valueView, final String minVal, final String maxVal, final String title) {
        minValue = "";
        maxValue = "";
        dialogCancelled = false;
        final Dialog minMaxPriceDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        };
        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.minmaxdialog, null);
        final EditText minEdt = textEntryView.findViewById(R.id.edtminval);
        final EditText maxEdt = textEntryView.findViewById(R.id.edtmaxval);

        minEdt.setHint(getString(R.string.lblMinLimit));
        maxEdt.setHint(getString(R.string.lblMaxLimit));
        // Both fields share the same bounds, so the filter alone does not keep the minimum below
        // the maximum.
        minEdt.setFilters(new InputFilter[]{new InputFilterMinMax("" + minVal, "" + maxVal)});
        maxEdt.setFilters(new InputFilter[]{new InputFilterMinMax("" + minVal, "" + maxVal)});

        final com.rey.material.widget.TextView alertMSg = textEntryView.findViewById(R.id.TvAlertMag);

        // Pre-fills each field from an earlier commit; a missing key leaves the hint visible.
        try {
            if (searchParams.has(to)) {
                maxEdt.setText(searchParams.getString(to));
            }
            if (searchParams.has(from)) {
                minEdt.setText(searchParams.getString(from));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.positiveAction(getString(R.string.ok))
                .negativeAction(getString(R.string.cancel));
        minMaxPriceDialog = builder.build(this);
        minMaxPriceDialog.contentView(textEntryView);
        minMaxPriceDialog.setTitle(title);
        // The OK path and the back key both go through validatePriceRange; neither dismisses
        // directly here.
        minMaxPriceDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validatePriceRange(from, to, minEdt, maxEdt, minMaxPriceDialog, alertMSg);
            }
        });
        minMaxPriceDialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancelled = true;
                minMaxPriceDialog.dismiss();
            }
        });

        // Acts on ACTION_UP only, so one back press validates once, and returning true consumes
        // the key so the validation above is the only response.
        minMaxPriceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    validatePriceRange(from, to, minEdt, maxEdt, minMaxPriceDialog, alertMSg);
                    return true;
                }
                return false;
            }
        });


        // Commits only when not cancelled. Values above zero are stored as Long in searchParams,
        // displayFilters and adFilters, and a zero becomes "" so it counts as unset.
        minMaxPriceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialogCancelled) {
                    try {
                        // If minValue is not a parseable number, the exception skips the rest of
                        // this block, including the max branch, and leaves both strings as they
                        // were.
                        if (Double.parseDouble(minValue) > 0) {
                            searchParams.put(from, Long.parseLong(minValue));
                            displayFilters.put(from, Long.parseLong(minValue));
                            adFilters.put(from, Long.parseLong(minValue));
                        } else {
                            minValue = "";
                        }

                        if (Double.parseDouble(maxValue) > 0) {
                            searchParams.put(to, Long.parseLong(maxValue));
                            displayFilters.put(to, Long.parseLong(maxValue));
                            adFilters.put(to, Long.parseLong(maxValue));
                        } else {
                            maxValue = "";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    valueView.setVisibility(View.VISIBLE);
                    valueView.setText("");

                    // With both bounds empty the label stays blank and the stored display value
                    // for the upper key becomes "".
                    if (minValue.length() == 0 && maxValue.length() == 0) {
                        valueView.setText("");
                        try {
                            displayValues.put(to, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The label is built in parts: with a min of 500 and no max it reads the
                        // formatted min plus " €", then " - ", and nothing after; with only a max
                        // it starts with " - ".
                        if (minValue.length() != 0) {
                            minValue = formatPrice(minValue);

                            valueView.setText(minValue + " €");
                        }


                        valueView.append(" - ");
                        if (maxValue.length() != 0) {
                            maxValue = formatPrice(maxValue);
                            valueView.append(maxValue + " €");
                        }


                        try {
                            displayValues.put(to, title + ":" + valueView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    refreshSearchCount();
                }
            }
        });
        minMaxPriceDialog.show();
    }
    /**
     * Derives each section's visibility from which keys are present in searchParams, regardless of
     * their values, except for sailCondition and undrivenBoat, whose values are checked.
     */
    private void updateCriteriaVisibility() {
        if (searchParams.has("noOfBedsTo") || searchParams.has("noOfBedsFrom") ||
                searchParams.has("boatHeightTo") || searchParams.has("boatHeightFrom") ||
                searchParams.has("boatDraftTo") || searchParams.has("boatDraftFrom") ||
                searchParams.has("yearFrom") || searchParams.has("yearTo") ||
                searchParams.has("bodyMaterial") || searchParams.has("sailSteering"))
        {
            boatInfoLayout.setVisibility(View.VISIBLE);
            boatEmptyLayout.setVisibility(View.GONE);
        }
        else
        {
            boatInfoLayout.setVisibility(View.GONE);
            boatEmptyLayout.setVisibility(View.VISIBLE);
        }

        if(searchParams.has("engineHoursFrom") ||searchParams.has("engineHoursTo") || searchParams.has("engineMfgYearTo") || searchParams.has("engineMfgYearFrom") ||
                searchParams.has("engineRig") || searchParams.has("engineStroke") || searchParams.has("engineType") || searchParams.has("engineFuelType") ||
                searchParams.has("coolingType") || searchParams.has("engineMake"))
        {
            engineDetails.setVisibility(View.VISIBLE);
            engineEmptyLayout.setVisibility(View.GONE);
        }
        else
        {
            engineDetails.setVisibility(View.GONE);
            engineEmptyLayout.setVisibility(View.VISIBLE);
        }

        // When heating keys are present, heatingEmptyLayout is not touched; only the absent case
        // makes it visible.
        if(searchParams.has("heatingMake") ||  searchParams.has("heatingFuelType"))
        {
            heatingDetails.setVisibility(View.VISIBLE);
        }
        else
        {
            heatingDetails.setVisibility(View.GONE);
            heatingEmptyLayout.setVisibility(View.VISIBLE);
        }

        if(searchParams.has("sailType") || searchParams.has("sailMake") || searchParams.has("sailMaterial"))
        {
            sailCriteriaTagLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            sailCriteriaTagLayout.setVisibility(View.GONE);
        }
        // A sailCondition of anything other than "and", ignoring case, counts as an active sail
        // criterion.
        if (searchParams.has("sailCondition")) {
            try {
                if (!searchParams.getString("sailCondition").equalsIgnoreCase("and")) {
                    sailCriteriaTagLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When the rlClearAllSec view is gone, active heating and sail sections collapse into
        // heatingHeaderRightText/sailHeaderRightText showing the muokattu string. This must follow the blocks above
        // because it overrides their visibility.
        if (findViewById(R.id.rlClearAllSec).getVisibility() == View.GONE) {

            if (searchParams.has("heatingMake") ||  searchParams.has("heatingFuelType")) {
                heatingHeaderRightText.setText(getResources().getString(R.string.muokattu));
                heatingDetails.setVisibility(View.GONE);
                heatingHeaderRightText.setVisibility(View.VISIBLE);
            }

            if (searchParams.has("sailType") || searchParams.has("sailMake") || searchParams.has("sailMaterial")) {
                sailHeaderRightText.setText(getResources().getString(R.string.muokattu));
                sailCriteriaTagLayout.setVisibility(View.GONE);
                sailHeaderRightText.setVisibility(View.VISIBLE);
            }
            if (searchParams.has("sailCondition")) {
                try {
                    if (!searchParams.getString("sailCondition").equalsIgnoreCase("and")) {
                        sailHeaderRightText.setText(getResources().getString(R.string.muokattu));
                        sailCriteriaTagLayout.setVisibility(View.GONE);
                        sailHeaderRightText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Comes last so that any undrivenBoat value other than "false" forces the boat info
        // section open even when no other boat key is set.
        if (searchParams.has("undrivenBoat")) {
            try {
                if (!searchParams.getString("undrivenBoat").equalsIgnoreCase("false")) {
                    boatInfoLayout.setVisibility(View.VISIBLE);
                    boatEmptyLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Edits a single free-text criterion under keyId, with msg as the hint; committing is left to
     * applyTextFilter in the dismiss listener.
     */
    private void showCustomEditDialog(final String keyId, final TextView valueView, final String title, final String msg) {
        dialogCancelled = false;
        final Dialog eTextDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            }
        };

        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.layout_dialog_custom, null);
        final EditText freeTextEdit = textEntryView.findViewById(R.id.etAdIDtoEdt);
        freeTextEdit.setHint(msg);
        if (searchParams.has(keyId)) {
            try {
                freeTextEdit.setText(searchParams.getString(keyId));
                // Moves the cursor to the end of the pre-filled text so typing appends to it.
                freeTextEdit.setSelection(freeTextEdit.getText().length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        builder.positiveAction(getString(R.string.ok))
                .negativeAction(getString(R.string.cancel));
        eTextDialog = builder.build(this);
        eTextDialog.contentView(textEntryView);
        eTextDialog.setTitle(title);
        eTextDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eTextDialog.dismiss();

            }
        });
        // Only this listener sets dialogCancelled, so every other way of dismissing the dialog
        // still applies the entered text.
        eTextDialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancelled = true;
                eTextDialog.dismiss();
            }
        });
        // The commit happens on dismiss rather than in the OK listener, so the text is read after
        // the dialog closes, whatever closed it.
        eTextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialogCancelled) {
                    applyTextFilter(title, freeTextEdit, keyId, valueView);
                }
            }
        });
        eTextDialog.show();
    }

	/*
	 * Restores a saved search into the search screen. displaySelectedValues parses a stored JSON
	 * object of criteria and shows each criterion's text in its view. It builds two objects as it
	 * goes: searchParams holds ids and raw values for the query, and displayValues holds the text
	 * shown to the user. Each key is handled by the JSON type of its value: arrays of {id, text}
	 * entries, single {id, text} objects, or plain scalars such as range bounds and flags. Most
	 * criteria are shown by finding the RelativeLayout in criteriaLayout whose tag equals the key and
	 * writing into its second child. Afterwards the engine section is toggled from boatWithoutEngine
	 * and refreshSearchCount is called.
	 */
    /**
     * Takes the stored criteria as JSON text. Any exception inside the key loop is only printed
     * and stops the remaining keys. Even then, searchParams is still replaced with what was
     * collected so far, and the engine section and criteria list are still refreshed.
     */
    private void displaySelectedValues(String param_json) {
        JSONArray select;
        JSONObject jsonObject1, result = new JSONObject();
        // New maps on each call, so regions from a previously shown search do not remain.
        domesticTownMap = new HashMap<>();
        domicileBeans = new HashMap<>();
        try {
            jsonObject1 = new JSONObject(param_json);
            // A saved search carries id, name and userId. They are removed before the key loop so
            // they are never treated as criteria, and the name becomes the action bar title.
            // getString throws if name is missing, which aborts the whole restore through the
            // outer catch.
            if (jsonObject1.has("id")) {
                searchAgentName = jsonObject1.getString("name");
                searchAgentId = jsonObject1.getString("id");
                jsonObject1.remove("id");
                jsonObject1.remove("name");
                jsonObject1.remove("userId");
                getSupportActionBar().setTitle(searchAgentName);
            } else {
                searchAgentName = "";
                searchAgentId = "";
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
                        accessoriesText.setText(country_text_list.toString().replace("[", "").replace("]", ""));
                        accessoriesText.setVisibility(View.VISIBLE);
                        displayValues.put("accessories", accessoriesText.getText().toString());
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
                            String text = countryTextAndIDS.getJSONObject(i).getString(Utility.language);
                            countryIDs.put(countryID);
                            countryTextList.add(text);
                            cityTexts = text;
                            if (countryTextAndIDS.getJSONObject(i).has("town")) {
                                JSONArray country_textarray_list = countryTextAndIDS.getJSONObject(i).getJSONArray("town");
                                ArrayList<String> cityList = new ArrayList<>();
                                for (int j = 0; j < country_textarray_list.length(); j++) {
                                    int id = country_textarray_list.getJSONObject(j).getInt("id");
                                    String text_name = country_textarray_list.getJSONObject(j).getString(Utility.language);
                                    townTextList.put(id);
                                    townTextOnly.add(text_name);
                                    // Town entries are kept per region in the "id##name" form, for
                                    // example 12##Name, alongside the flat lists built for display
                                    // and query.
                                    cityList.add(id + "##" + text_name);
                                }
                                // A region without towns still gets an entry with an empty list,
                                // so every selected region id is present as a key in
                                // domesticTownMap.
                                domesticTownMap.put(countryID, cityList);
                                domicileBeans.put(countryID + "", text);
                            } else {
                                domesticTownMap.put(countryID, new ArrayList<>());
                                domicileBeans.put(countryID + "", text);
                            }
                        }
                        regionLabel.setVisibility(View.VISIBLE);
                        regionText.setVisibility(View.VISIBLE);
                        regionText.setText(cityTexts.replace("[", "").replace("]", ""));

                        // Town ids from all regions are flattened into one array; for example,
                        // regions with towns [5] and [7, 8] give town [5, 7, 8]. The town key is
                        // written only when at least one town exists.
                        if (townTextList.length() > 0) {
                            townField.setVisibility(View.VISIBLE);
                            townText.setVisibility(View.VISIBLE);
                            townText.setText(townTextOnly.toString().replace("[", "").replace("]", ""));
                            displayValues.put("town", townText.getText());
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
                            String text = countryTextAndIDS.getJSONObject(i).getString(Utility.language);
                            countryIDs.put(countryID);
                            countryTextList.add(text);
                        }

                        regionLabel.setVisibility(View.VISIBLE);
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
                            townField.setVisibility(View.VISIBLE);
                            townText.setVisibility(View.VISIBLE);
                            townText.append(countryTextList.toString().replace("[", "").replace("]", ""));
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
                                    engineMakeValue.setText("");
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
                                            steeringValue.setText("");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    findViewById(R.id.diblevarustee).setVisibility(View.GONE);
                                    typeValue.setVisibility(View.VISIBLE);
                                    typeValue.setText(boat_text);
                                    boatSubtypeView.setText("");
                                    // Lets the rest of the screen adapt to the restored boat type;
                                    // the catch around the id-0 call shows that this method can
                                    // throw JSONException.
                                    updateCriteriaVisibility(boat_Id);
                                    brandView.setVisibility(View.VISIBLE);
                                    brandView.setText("");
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
                                accessoriesText.setText("");
                                findViewById(R.id.diblevarustee).setVisibility(View.VISIBLE);
                                typeValue.setText("");
                                boatSubtypeView.setText("");
                                brandView.setVisibility(View.VISIBLE);
                                brandView.setText("");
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
                            rigOptionText.setText(rig_text);
                            rigOptionText.setVisibility(View.VISIBLE);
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
                            steeringValue.setText(sailTeering_text);
                            steeringValue.setVisibility(View.VISIBLE);
                        }
                        continue;
                    } else if ("status".equalsIgnoreCase(mykey)) {
                        // getString on an array value returns the array's JSON text, so these
                        // checks look for the words anywhere in it; for example, ["sold"] matches.
                        // Any other status is left out of both the query and the display.
                        if (jsonObject1.getString(mykey).contains("sold") || jsonObject1.getString(mykey).contains("expired") || jsonObject1.getString(mykey).contains("removed")) {
                            displayValues.put("adType", getResources().getString(R.string.adtype_sold));
                            adTypeValue.setVisibility(View.VISIBLE);
                            adTypeValue.setText(getResources().getString(R.string.adtype_sold));
                            result.put("status", jsonObject1.getJSONArray(mykey));
                        }
                        continue;
                    }
                    /*-----other JSON arrays of id and name entries-----*/
                    JSONArray array = (JSONArray) jsonObject1.get(mykey);
                    JSONArray array_id = new JSONArray();
                    StringBuilder labelBuilder = new StringBuilder();
                    boolean isEngineType = "engineType".equalsIgnoreCase(mykey);

                    // When engineType and a non-null engineStroke are both present, the stroke
                    // entries come first, then the type entries, into one text and one id array.
                    // For example, stroke [{id:1, name:"X"}] and type [{id:2, name:"Y"}] give "X,
                    // Y" and ids [1, 2].
                    if (isEngineType && jsonObject1.has("engineStroke") && !"null".equalsIgnoreCase(jsonObject1.getString("engineStroke"))) {
                        // engine strokes are listed first, followed by the engine types
                        JSONArray engineStrokes = (JSONArray) jsonObject1.get("engineStroke");

                        for (int j = 0; j < engineStrokes.length(); j++) {
                            if (j != 0) {
                                labelBuilder.append(", ");
                            }

                            labelBuilder.append(engineStrokes.getJSONObject(j).has("name") ? engineStrokes.getJSONObject(j).getString("name") : engineStrokes.getJSONObject(j).getString(Utility.language));
                            array_id.put(engineStrokes.getJSONObject(j).getInt("id"));
                            // The separator after the last stroke joins the two lists, since the
                            // type loop adds ", " only between its own entries.
                            if (j == engineStrokes.length() - 1)
                                labelBuilder.append(", ");
                        }
                        for (int j = 0; j < array.length(); j++) {
                            if (j != 0) {
                                labelBuilder.append(", ");
                            }
                            labelBuilder.append(array.getJSONObject(j).has("name") ? array.getJSONObject(j).getString("name") : array.getJSONObject(j).getString(Utility.language));
                            array_id.put(array.getJSONObject(j).getInt("id"));
                        }
                    } else {
                        select = (JSONArray) jsonObject1.get(mykey);
                        for (int j = 0; j < select.length(); j++) {
                            if (j != 0) {
                                labelBuilder.append(", ");
                            }
                            labelBuilder.append(select.getJSONObject(j).has("name") ? select.getJSONObject(j).getString("name") : select.getJSONObject(j).getString(Utility.language));
                            array_id.put(select.getJSONObject(j).getInt("id"));
                        }
                        // an engine stroke or engine type given without the other is shown under the engine type key
                        if (("engineStroke".equalsIgnoreCase(mykey) && !jsonObject1.has("engineType"))
                                || (isEngineType && !jsonObject1.has("engineStroke")))
                            mykey = "engineType";
                    }
                    // Empty arrays add nothing to either the query or the display values.
                    if (array_id.length() > 0) {
                        result.put(mykey, array_id);
                        // A criterion's view is the RelativeLayout tagged with its key, and the
                        // value text is its child at index 1. colorType is the only array key that
                        // still gets display text when no tagged view exists.
                        if (criteriaLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = criteriaLayout.findViewWithTag(mykey);
                            if (rl != null)
                                if (rl.getChildAt(1) instanceof TextView) {
                                    rl.setVisibility(View.VISIBLE);
                                    TextView textView = ((TextView) rl.getChildAt(1));
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText(labelBuilder.toString());
                                    displayValues.put(mykey, textView.getText());
                                }
                        } else if (mykey.equalsIgnoreCase("colorType")) {
                            displayValues.put(mykey, "" + labelBuilder.toString());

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
                        if (criteriaLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = criteriaLayout.findViewWithTag(mykey);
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
                                sellerValue.setText(getResources().getString(R.string.ykityinenmyyja));
                                displayValues.put(mykey, sellerValue.getText());
                            } else if (("" + object).equalsIgnoreCase("dealer")) {
                                sellerValue.setText(getResources().getString(R.string.veneliike));
                                displayValues.put(mykey, sellerValue.getText());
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
                                    rentPriceLayout.setVisibility(View.VISIBLE);            //open advanced section
                                    priceLayout.setVisibility(View.GONE);                           //hide the price section for rent ads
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
                                sellerValue.setText(getResources().getString(R.string.ykityinenmyyja));
                                displayValues.put(mykey, sellerValue.getText());
                            } else if (("" + object).equalsIgnoreCase("dealer")) {
                                sellerValue.setText(getResources().getString(R.string.veneliike));
                                displayValues.put(mykey, sellerValue.getText());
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
                                undrivenCheckBox.setOnCheckedChangeListener(null);
                                undrivenCheckBox.setChecked(true);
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
                        if (criteriaLayout.findViewWithTag(mykey) instanceof RelativeLayout) {
                            RelativeLayout rl = criteriaLayout.findViewWithTag(mykey);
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
            engineCriteriaAllSelected.setText(getString(R.string.kaikki));
            disableEngineLayout.setVisibility(View.INVISIBLE);
            setEngineCriteriaVisible(false);
            displayValues.remove("boatWithoutEngine");
        } else {
            setEngineCriteriaVisible(true);
            engineCriteriaAllSelected.setVisibility(View.VISIBLE);
            engineCriteriaAllSelected.setText(getResources().getString(R.string.veneilman));
            try {
                displayValues.put("boatWithoutEngine", "" + engineCriteriaAllSelected.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Keeps the saved search's own id and name out of the query parameters.
        searchParams.remove("id");
        searchParams.remove("name");
        // Called last, once searchParams and displayValues are both final.
        refreshSearchCount();

    }

	/*
	 * Activity screen where the user builds a boat ad search. The criteria live in the searchParams
	 * JSON object, with display text in displayValues and two more filter maps (displayFilters and
	 * adFilters). The methods toggle which criteria groups are enabled for a chosen equipment group,
	 * reset and validate criteria, format values with units and start searchCounter tasks that refresh
	 * the result count. The screen also routes notification taps, offers a search-by-id dialog, shows
	 * an app-update prompt that either backgrounds the task or schedules reminders, and handles
	 * double-press-to-exit. The layout fields declared at the end must be assigned before these
	 * methods run, or they throw NullPointerException.
	 */
    /**
     * Left empty, so location updates delivered to this screen are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
    // Shows the disabled overlays of the criteria groups that the selected equipment group covers
    // and clears the criteria of every group that gets disabled.
    private void updateCriteriaVisibility(final int selectedGroup)
            throws JSONException {
        // Every overlay is first hidden and made fully opaque so that each call starts from a
        // clean state; without this, overlays shown for an earlier group would stay visible.
        technicalInfoLayout.setVisibility(View.INVISIBLE);
        engineCriteriaLayout.setVisibility(View.INVISIBLE);
        heatingCriteriaLayout.setVisibility(View.INVISIBLE);
        sailCriteriaLayout.setVisibility(View.INVISIBLE);
        accessoriesLayout.setVisibility(View.INVISIBLE);

        technicalInfoLayout.setAlpha(1);
        engineCriteriaLayout.setAlpha(1);
        heatingCriteriaLayout.setAlpha(1);
        sailCriteriaLayout.setAlpha(1);
        accessoriesLayout.setAlpha(1);

        // Each matching branch shows an overlay at half alpha over its criteria group. Example:
        // selectedGroup 8 (technicalCode) shows technicalInfoLayout, heatingCriteriaLayout,
        // sailCriteriaLayout and accessoriesLayout, but not engineCriteriaLayout, whose list leaves
        // technicalCode out.
        if (selectedGroup == technicalCode) {
            technicalInfoLayout.setVisibility(View.VISIBLE);
            technicalInfoLayout.setAlpha(0.5f);
        }
        if (selectedGroup == cabinCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == accessoryCode || selectedGroup == sailCode
                || selectedGroup == heatingCode || selectedGroup == engineCode) {
            engineCriteriaLayout.setVisibility(View.VISIBLE);
            engineCriteriaLayout.setAlpha(0.5f);
        }

        if (selectedGroup == cabinCode || selectedGroup == technicalCode
                || selectedGroup == hullCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == accessoryCode || selectedGroup == powerCode
                || selectedGroup == sailCode || selectedGroup == heatingCode
                || selectedGroup == engineCode
                || selectedGroup == sailBoatCode
                || selectedGroup == motorBoatCode) {
            heatingCriteriaLayout.setVisibility(View.VISIBLE);
            heatingCriteriaLayout.setAlpha(0.5f);
        }
        if (selectedGroup == cabinCode || selectedGroup == technicalCode
                || selectedGroup == hullCode || selectedGroup == safetyCode
                || selectedGroup == navigationCode
                || selectedGroup == galleyCode || selectedGroup == equipCode
                || selectedGroup == basicCode
                || selectedGroup == accessoryCode || selectedGroup == powerCode
                || selectedGroup == sailCode || selectedGroup == trailerCode
                || selectedGroup == engineCode
                || selectedGroup == sailBoatCode
                || selectedGroup == motorBoatCode) {
            sailCriteriaLayout.setVisibility(View.VISIBLE);
            sailCriteriaLayout.setAlpha(0.5f);
        }
        if (selectedGroup == safetyCode || selectedGroup == accessoryCode
                || selectedGroup == technicalCode || selectedGroup == engineCode) {
            accessoriesLayout.setVisibility(View.VISIBLE);
            accessoriesLayout.setAlpha(0.5f);
        }

        // The steering row is shown only when the steering group (3) is selected and removed from
        // layout for every other group.
        if (selectedGroup != steeringCode)
            findViewById(R.id.RltechinfoSteering).setVisibility(View.GONE);
        else
            findViewById(R.id.RltechinfoSteering).setVisibility(View.VISIBLE);

        // These checks read the visibility set just above, so they must stay after it. Each
        // visible overlay clears the criteria group paired with it here; for example, a visible
        // engineCriteriaLayout clears "llEngineCriteria" in engineCriteriaTagLayout.
        if (technicalInfoLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llTechnicalInformation", technicalInfoTagLayout);
        }
        if (accessoriesLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llAccessories", accessoriesTagLayout);
        }
        if (engineCriteriaLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llEngineCriteria", engineCriteriaTagLayout);
        }
        if (heatingCriteriaLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llHeatingCriteria", heatingCriteriaTagLayout);
        }
        if (sailCriteriaLayout.getVisibility() == View.VISIBLE) {
            clearGroup("llSailCriteria", sailCriteriaTagLayout);
        }

    }

    @NonNull
    private Intent createNotificationIntent(String fullAdId, String goToScreen, BeanSaveSearchList notifAgent) {
        // Chooses the target screen by comparing goToScreen case-insensitively, and any unmatched
        // value falls through to a fresh Search task. goToScreen must not be null, or
        // equalsIgnoreCase throws NullPointerException.
        Intent intent;
        if (goToScreen.equalsIgnoreCase("favorite")) {
            intent = new Intent(this, FavMainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an instance of the target already on the
            // back stack instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fullAdId", fullAdId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);
        } else if (goToScreen.equalsIgnoreCase("searchagent")) {
            intent = new Intent(this, Savedsearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);
            intent.putExtra("notifAgent", notifAgent);
        } else if (goToScreen.equalsIgnoreCase("question")) {
            intent = new Intent(this, OwnAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fullAdId", fullAdId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);

            // Unlike the other branches, the question case has a side effect: it broadcasts the ad
            // id while the intent is being built, before the caller starts anything.
            Intent i = new Intent();
            i.setAction("com.garvolix.galmetra.question");
            i.putExtra("adID", fullAdId);
            sendBroadcast(i);
        } else if (goToScreen.equalsIgnoreCase("inboxweb")) {
            // Opens an external viewer for Url.inboxWebUrl with the ad id appended. No flags are
            // set on this intent.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Url.inboxWebUrl + fullAdId));
        } else {
            // NEW_TASK combined with CLEAR_TASK replaces the whole task with one new Search
            // instance.
            intent = new Intent(this, Search.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    private void showSearchIdDialog(String strEnteredId) {
        final Dialog dialog = new Dialog(Search.this,
                R.style.SimpleDialogLight);
        dialog.setContentView(R.layout.layout_dialog_searchid);
        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText text = (EditText) dialog.findViewById(R.id.edtSearchId);
        // The keyboard's search, done and go actions and a hardware Enter all fire the OK button's
        // click. Every submission therefore goes through the same validation.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO || ((event != null)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    dialog.findViewById(R.id.iv_ok).performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.findViewById(R.id.iv_ok)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (InternetConnectionChangeReceiver
                                .isNetworkAvailable(Search.this)) {

                            // Blank input shows a message and returns without dismissing, so the
                            // user can retry. Input that fails matchesRegistration is handled the same
                            // way below.
                            if (text.getText().toString().trim().length() <= 0) {
                                Toast.makeText(Search.this,
                                        getString(R.string.emptysrchIdMsg),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The trimmed text is kept in the enteredId field rather than a local
                            // variable, so it outlives this click.
                            enteredId = text.getText().toString().trim();
                            if (!matchesRegistration(enteredId)) {
                                Toast.makeText(
                                        Search.this,
                                        getResources()
                                                .getString(R.string.wrongID),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Input that also passes isDigitsOnly opens that ad and logs an
                            // item_id search with the id itself. Anything else logs a reg_no
                            // search without the value and counts results for the text on the
                            // thread pool.
                            if (isDigitsOnly(enteredId)) {

                                openAdView(enteredId);
                                Bundle bundle = new Bundle();
                                bundle.putString("search_type", "item_id");
                                bundle.putString("item_id", enteredId);
                                MyApplication.logFirebaseEvent("search", bundle);

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("search_type", "reg_no");
                                MyApplication.logFirebaseEvent("search", bundle);

                                new searchCounter(enteredId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        } else {
                            Toast.makeText(Search.this,
                                    getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Reached after a successful submission or when offline; in the offline
                        // case the dialog closes after the toast.
                        dialog.dismiss();
                    }
                });

        dialog.findViewById(R.id.iv_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

        // Opens the keyboard together with the dialog and resizes the window so the field stays
        // visible above it.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    private void saveLocationInfo(String latitude, String longitude) {
        // Any exception from storing the location is printed and swallowed, so callers never see a
        // failure.
        try {
            AlmaLocationInfo almaCm = new AlmaLocationInfo();
            almaCm.setGeoAlmaLocationPref(latitude, longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showUpdateDialog(final String msg, String title, String priority, final String min) {

        // The old dialog's dismiss listener is removed before dismissing it. Otherwise its handler
        // would run and could background the app or overwrite the reminder times.
        if (loadingDialog != null) {
            loadingDialog.setOnDismissListener(null);
            loadingDialog.dismiss();
        }

        // canExitOnDismiss decides what closing this prompt does: move the task to the back, or
        // schedule reminders. It starts true and is cleared below when a decline choice exists.
        canExitOnDismiss = true;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        // Prefixing with "" turns a null title or message into the text "null" instead of
        // throwing.
        builder.message("" + msg).title("" + title)
                .positiveAction(MyApplication.getAppContext()
                        .getResources().getString(R.string.lblupdate));

        // Only a high-priority update leaves out the "no thanks" choice
        if(!"High".equalsIgnoreCase(""+priority)) {
            builder.negativeAction(MyApplication.getAppContext()
                            .getResources().getString(R.string.lblnothanks));
            // Only in this branch does canExitOnDismiss become false. Example: priority null
            // becomes "null", which is not "High", so the prompt can be declined. A "High" prompt
            // keeps the flag true, so any dismissal moves the task to the back.
            canExitOnDismiss = false;
        }
        loadingDialog = builder.build(Search.this);
        loadingDialog
                .positiveActionClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before dismissing, so the dismiss listener schedules
                        // reminders instead of backgrounding the app. Only then is the store
                        // opened.
                        canExitOnDismiss = false;
                        loadingDialog.dismiss();
                        final String appPackageName = getPackageName(); // package name of the app
                        // The market: scheme targets an installed store app. If no activity
                        // handles it, the web store page for the same package is opened instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        MyApplication.trackEvent(
                                "Muistutus",
                                "P\u00e4ivitys",
                                "P\u00e4ivit\u00e4 sovellus");

                    }
                });

        // To dismiss the dialog

        loadingDialog.negativeActionClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing here leaves canExitOnDismiss as it was when the dialog was built.
                loadingDialog.dismiss();

            }
        });

        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // True only for a high-priority prompt that was not left through the update
                // button.
                if (canExitOnDismiss) {
                    moveTaskToBack(true);
                }else {
                    // The next update check is set 24 hours ahead (24*60*60*1000 = 86,400,000 ms,
                    // which fits in an int).
                    long nextUpdateTime = new Date().getTime() + 24 * 60 * 60 * 1000;
                    Utility.setAppUpdateCheckTime(
                            MyApplication.getAppContext(), nextUpdateTime);
                    Log.e("Next Update time set to:", "" + new Date(nextUpdateTime));
                try {
                    // A null or non-numeric min throws and is caught here. In that case only the
                    // dialog time is skipped, because the update time was already saved.
                    int extraTime = Integer.parseInt(min);
                    // Example: min "3" gives now + 3*24*60*60*1000 = now + 259,200,000 ms. The 24L
                    // keeps the product in long arithmetic, so large day counts do not overflow
                    // int.
                    long nextDialogTime = new Date().getTime() + (extraTime * 24L * 60 * 60 * 1000);
                    Utility.setAppTimeOut(
                            MyApplication.getAppContext(), nextDialogTime);
                    Log.e("Next dialog time set to:", "" + new Date(nextDialogTime));
                }catch(Exception e){
                    e.printStackTrace();
                }}
            }
        });
        loadingDialog.show();
    }

    private void validatePriceRange(String topKey, String fromKey, EditText toEdit, EditText fromEdit, Dialog dialog, com.rey.material.widget.TextView textView) {
        // Both range keys are dropped from searchParams and the filter maps before checking. In
        // displayValues, topKey is set to an empty string rather than removed, and fromKey is left
        // as it is there.
        searchParams.remove(topKey);
        searchParams.remove(fromKey);

        try {
            displayValues.put(topKey, "");
            displayFilters.remove(topKey);
            displayFilters.remove(fromKey);
            adFilters.remove(topKey);
            adFilters.remove(fromKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Despite the parameter names, toEdit's text becomes minValue and fromEdit's becomes
        // maxValue.
        minValue = toEdit.getText().toString();
        maxValue = fromEdit.getText().toString();

        // An empty field counts as 0, so a missing bound never blocks closing.
        if (TextUtils.isEmpty(minValue)) {
            minValue = "0";
        }
        if (TextUtils.isEmpty(maxValue)) {
            maxValue = "0";
        }

        // The dialog closes when max >= min or max <= 0, meaning there is no upper bound;
        // otherwise the error view is shown and the dialog stays open. Examples: min 1000 with max
        // empty gives max 0, which closes; min 1000 with max 500 shows the error. Non-numeric text
        // makes parseDouble throw NumberFormatException, which is not caught here.
        if ((Double.parseDouble(maxValue) >= Double.parseDouble(minValue))
                || (0 >= Double.parseDouble(maxValue))) {
            dialog.dismiss();

        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Appends a unit chosen by the criteria key, and returns the text unchanged for keys not
     * listed. Prices get euros, engine power hv, hours h and weights kg, all through
     * Utility.formatNumber.
     */
    public String formatValueWithUnit(String fieldKey, String valueText) {
        String formattedValue = valueText;
        switch (fieldKey) {
            case "priceFrom":
            case "priceTo":
            case "weekPriceFrom":
            case "weekPriceTo":
            case "dayPriceFrom":
            case "dayPriceTo": {
                formattedValue = Utility.formatNumber(valueText) + " \u20ac";
                break;
            }
            case "enginePowerFrom":
            case "enginePowerTo": {
                formattedValue = Utility.formatNumber(valueText) + " hv";
                break;
            }
            case "engineHoursFrom":
            case "engineHoursTo": {
                formattedValue = Utility.formatNumber(valueText) + " h";
                break;
            }
            case "boatLengthFrom":
            case "boatWidthFrom":
            case "boatHeightFrom":
            case "boatDraftFrom":
            case "boatLengthTo":
            case "boatWidthTo":
            case "boatDraftTo":
            case "boatHeightTo": {
                // Only dimension values containing a dot are rounded, to at most two decimals. The
                // result then gets " m" and every dot becomes a comma. Example: "7.456" becomes
                // "7.46", then "7,46 m", and "12" becomes "12 m". DecimalFormat uses the default
                // locale's symbols.
                if (formattedValue.contains(".")) {
                    DecimalFormat df3 = new DecimalFormat("#.##");
                    formattedValue = "" + df3.format(Double.parseDouble(valueText));
                }
                formattedValue = (formattedValue + " m").replace(".", ",");
                break;
            }
            case "boatWeightFrom":
            case "boatWeightTo": {
                formattedValue = Utility.formatNumber(valueText) + " kg";
                break;
            }
        }
        return formattedValue;
    }

    public void fetchAdvertisingId() {
        // Fetches only when no id is stored yet. The lookup runs on a new thread, off the main
        // thread. The id is saved only on success and exceptions are swallowed, so a failed fetch
        // is retried on the next call.
        if (Utility.getAdvertisingId(this).trim().length() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(Search.this).getId();
                        Log.debug("aaaaaa", advertisingId);
                        Utility.setAdvertisingId(Search.this, advertisingId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void refreshSearchCount() {
        // The count is refreshed only while btnEdtSrchAgts is not visible, on the thread pool so
        // that it does not queue behind other AsyncTasks.
        if (findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
            new searchCounter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    // Returns true when the search still has only the default criteria; otherwise shows the
    // clear-criteria view.
    public boolean hasDefaultCriteria() {
        // The clear view is hidden first and shown again by either check below. Criteria count as
        // default only when searchParams has exactly 7 keys, with no region or excludeCountry,
        // adType forsale and both conditions "and". Example: resetCriteria("All") puts adType,
        // sailCondition, accessoriesCondition, country, includeMakeModel, sortOrder and sortBy,
        // which is exactly 7 keys.
        clearField.setVisibility(View.INVISIBLE);
        boolean isDefault = true;
        try {
            if (!(searchParams.length() == 7 && !searchParams.has("region")
                    && !searchParams.has("excludeCountry")
                    && searchParams.optString("adType", "").equalsIgnoreCase("forsale")
                    && searchParams.getString("accessoriesCondition").equalsIgnoreCase("and")
                    && searchParams.getString("sailCondition").equalsIgnoreCase("and"))) {
                clearField.setVisibility(View.VISIBLE);
                isDefault = false;
            }
            // An undriven-only filter marks the criteria as non-default whatever the first check
            // found.
            if (searchParams.has("undrivenBoat")
                    && searchParams.getString("undrivenBoat").equalsIgnoreCase("true")) {
                clearField.setVisibility(View.VISIBLE);
                return false;
            }
            return isDefault;
        } catch (Exception e) {
            e.printStackTrace();
            return isDefault;
        }
    }

    public void resetCriteria(String group) throws JSONException {
        // Group names match case-insensitively. "All" restores the default criteria and their
        // labels, two named groups reset a single criterion each, and any other name does nothing.
        // A null group throws NullPointerException.
        if (group.equalsIgnoreCase("All")) {
            freeTextValue.setText("");
            searchParams.put("adType", "forsale");
            displayValues.put("adType", getString(R.string.adtype_forsale));
            adTypeValue.setText(getString(R.string.adtype_forsale));
            searchParams.put("sailCondition", "and");
            searchParams.put("accessoriesCondition", "and");
            // The country filter is replaced with a one-element array holding the id 73.
            JSONArray countries = new JSONArray();
            countries.put(73);
            searchParams.put("country", countries);
            displayValues.put("country", getResources().getString(R.string.def_country));
            regionText.setText(getResources().getString(R.string.def_country));
            regionText.setVisibility(View.VISIBLE);
            undrivenCheckBox.setChecked(false);
            findViewById(R.id.diblevarustee).setVisibility(View.VISIBLE);
            findViewById(R.id.diblemotmerk).setVisibility(View.GONE);
            findViewById(R.id.rlKunta).setVisibility(View.GONE);
            regionLabel.setText(getResources().getString(R.string.label_sijanti));
            townText.setText(getString(R.string.kaikki));
            disableEngineLayout.setVisibility(View.INVISIBLE);
            engineMakeValue.setText("");
            heightValue.setText("");
            draftValue.setText("");
            selectedRegionLayout.setVisibility(View.GONE);
            regionRowLayout.setVisibility(View.VISIBLE);
            // With includeMakeModel and the two sort keys, a full reset leaves exactly the 7 keys
            // that hasDefaultCriteria expects, provided no other keys were present.
            searchParams.put("includeMakeModel", true);
            String sortSetting = Utility.getUserSortOpt(this);
            String sortLabel = LocalDataStoredUtil.getSortOptionLabel(this, sortSetting);
            sortValue.setText(sortLabel);
            // The sort setting is stored as "order##field"
            String[] sortParts = sortSetting.split("##");
            // Example: "a##b" gives sortOrder "a" and sortBy "b". A setting without "##" makes
            // sortParts[1] throw ArrayIndexOutOfBoundsException, which this JSONException catch
            // does not handle.
            try {
                searchParams.put("sortOrder", sortParts[0]);
                searchParams.put("sortBy", sortParts[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (group.equalsIgnoreCase("llTechnicalInformation")) {
            // The technical group only clears the undriven flag, and the sail group below only
            // resets sailCondition to "and".
            searchParams.remove("undrivenBoat");
            displayValues.remove("undrivenBoat");
            undrivenCheckBox.setChecked(false);
        } else if (group.equalsIgnoreCase("llSailCriteria")) {
            searchParams.put("sailCondition", "and");
            sailOptionSelectedText.setText(getResources().getString(R.string.pitaa));
        }
    }

    public void initBoatTypeIds() {
        (rigBoatTypeIds = new ArrayList<>()).add(Integer.valueOf(1));
        rigBoatTypeIds.add(Integer.valueOf(3));
        rigBoatTypeIds.add(Integer.valueOf(9));
        rigBoatTypeIds.add(Integer.valueOf(8));
        rigBoatTypeIds.add(Integer.valueOf(10));
        rigBoatTypeIds.add(Integer.valueOf(11));
        rigBoatTypeIds.add(Integer.valueOf(15));
        rigBoatTypeIds.add(Integer.valueOf(22));
        rigBoatTypeIds.add(Integer.valueOf(25));
        rigBoatTypeIds.add(Integer.valueOf(7));
    }

    void applyTextFilter(String label, EditText input, String key, TextView valueView) {
        String value = input.getText().toString();
        try {
            // The key is removed first, so a blank input clears the filter and leaves an empty
            // display string. Non-blank text is stored both raw and with the hakusana prefix.
            searchParams.remove(key);
            displayValues.put(key, "");
            if (value.trim().length() > 0) {
                searchParams.put(key, value);
                displayValues.put(key, getResources().getString(R.string.hakusana) + ": " + value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The view shows the raw text even when it is blank.
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
        // Unlike the other count refreshes, this one runs on AsyncTask's default serial executor.
        new searchCounter().execute();
    }

    @Override
    public void onBackPressed() {
        try {
            // While btnEdtSrchAgts is visible, back acts as a click on it instead of exiting.
            if (findViewById(R.id.btnEdtSrchAgts).getVisibility() != View.VISIBLE) {
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                // A second back press within two seconds exits
                backPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.backtoexitmsg), Toast.LENGTH_SHORT).show();
                // Handler() binds to the calling thread's looper. After 2000 ms it clears the
                // flag, so a later press starts over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000L);
            } else {
                findViewById(R.id.btnEdtSrchAgts).performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Drives a boat search form: one click handler turns taps on form rows into option dialogs, picker
	 * activities, section expansions or a search launch. Two JSON objects are kept in step:
	 * searchParams holds the query keys sent onward, and displayValues holds readable text for the
	 * same criteria. Dialog cases only build a Dialog and leave it in a local variable; a single show
	 * call at the end of onClick opens it. Picker activities go out through result launchers, carrying
	 * the current selections. Running a search also stores it as a previous search and logs analytics
	 * events.
	 */

	@Override
	public void onClick(View v) {
		TextView textView;
		String title, key1, key2;
		// Stays null for cases that start activities or toggle layouts, so the final show call
		// skips them.
		Dialog dialog = null;
		switch (v.getId()) {

			case R.id.boatsubtype:
	            // A failed network check shows a toast and returns, which also skips the final
	            // show.
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, boatSubtypeView);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.Rig:
			if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
				singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, rigOptionText,
						new ArrayList<>());
				dialog = singleChoiceDialog;
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
						Toast.LENGTH_SHORT).show();
				return;
			}

			break;

			// Both buttons need a non-empty user token. Each sends the current searchParams. Edit
			// also sends displayValues, the stored id and the stored name, while a new agent is
			// named by describeSearch.
			case R.id.btnGotoSrchAgts:
			case R.id.btnEdtSrchAgts:
				if(Utility.getLoginToken(this).length() > 0) {

					Intent intt1 = new Intent();
					intt1.setClass(Search.this, ActSaveSearchAgent.class);
					String selectedSearchAgtName;
					intt1.putExtra("editadvResponse", "" + searchParams);

					if(v.getId() == R.id.btnEdtSrchAgts) {
						intt1.putExtra("fullSrchJsonfortxtvalue", "" + displayValues);
						intt1.putExtra("id",searchAgentId);

						selectedSearchAgtName=searchAgentName;
					}else{

						selectedSearchAgtName = describeSearch(displayValues);
					}

					intt1.putExtra("name", selectedSearchAgtName);

					startActivity(intt1);

				}else{

					// Without a token a WelcomeFragment is offered instead. The shared flag stops
					// another one from being shown while the flag is set.
					if(!Utility.loginDialogShown) {

						final WelcomeFragment fragment = WelcomeFragment.newInstance(4, "SVS");
						fragment.show(getSupportFragmentManager(), "dialog");
					}

				}
					break;


			case R.id.btncountlbl:
			case R.id.btncount:
				// Search launch, in order: network check, start SearchResult, then save the
				// previous search, then send analytics. startActivity does not block, so the
				// remaining steps still run in this handler.
				if (!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Utility.searchLaunched = true;
				Intent intt = new Intent();
				intt.setClass(Search.this, SearchResult.class);
				intt.putExtra("search_url", "" + searchParams);
				intt.putExtra("item_list_name", "Listaussivu");

				// The same describeSearch text used as a default agent name goes to the results
				// screen as "tempAgntName".
				String selectedSearchAgtName = describeSearch(displayValues);

				intt.putExtra("xandrjsonval", "" + displayFilters);
				intt.putExtra("xandrjsonEnval", "" + adFilters);
				intt.putExtra("tempAgntName", selectedSearchAgtName);
				intt.putExtra("totalcount", totalCount);
				intt.putExtra("classname", "Search");
				startActivity(intt);
				// Joins the display text for each searchKeys entry, in array order. Blank values
				// and the literal "null" are skipped, and a comma is added only when text is
				// already present. Example: "A", "", "B, C" gives "A,B,C".
				StringBuilder preSearchValue = new StringBuilder();
				for (int i = 0; i < searchKeys.length; i++) {
					try{
					String arrayStr = "" + displayValues.optString(searchKeys[i]);


					if(!arrayStr.equalsIgnoreCase("null") && preSearchValue.toString().length() > 0 && !arrayStr.trim().isEmpty())
						preSearchValue.append(",");

					if(!arrayStr.equalsIgnoreCase("null") && !arrayStr.trim().isEmpty())
						preSearchValue.append(arrayStr.replaceAll(", ", ","));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
                // The copy is made by reparsing the text, so removing the sort keys leaves the
                // live searchParams untouched. If parsing fails the copy stays null and is saved
                // as the text "null".
                JSONObject searchParamsForPreSearch = null;
			        try {
				        searchParamsForPreSearch = new JSONObject(searchParams + "");
				        searchParamsForPreSearch.remove("sortOrder");
				        searchParamsForPreSearch.remove("sortBy");

			        } catch (JSONException e) {
				        e.printStackTrace();
			        }




				String previousSearchText = preSearchValue.toString().replaceAll(",", ", ");
				if (database == null) {
					database = new Database(this);
					database.open();
				}
				// Stores the sortless params, the readable text and the display values as three
				// strings, then flags previous searches as changed.
				database.savePreviousSearch(searchParamsForPreSearch + "", previousSearchText, displayValues + "");
				Utility.setPrevSearch(this,true);

				// Default labels used for tracking when no make is chosen. model is read only when
				// make is non-blank.
				String make = "Merkki", model= "Malli";
				try {
					if(displayValues.has("make") && displayValues.getString("make").trim().length() > 0){
						make = displayValues.getString("make");
						if(displayValues.has("model"))
							model = displayValues.getString("model");

					}
				}catch (Exception e){
					e.printStackTrace();
				}

				try{

						// Firebase "search" event. Category, brand and variant are added only when
						// their labels are non-blank; brand and variant have all spaces removed.
						// Price and year bounds are copied as strings when present.
						Bundle params = new Bundle();
						if(typeValue.getText().toString().trim().length() > 0)
							params.putString("search_item_category", typeValue.getText().toString());
						if(brandView.getText().toString().trim().length() > 0)
							params.putString("search_item_brand", brandView.getText().toString().replaceAll(" ", ""));
						if(modelText.getText().toString().trim().length() > 0)
							params.putString("search_item_variant", modelText.getText().toString().replaceAll(" ", ""));

						if(searchParams.has("priceFrom"))
							params.putString("min_price",""+searchParams.getString("priceFrom"));

						if(searchParams.has("priceTo"))
							params.putString("max_price",""+searchParams.getString("priceTo"));

						if(searchParams.has("yearFrom"))
							params.putString("min_year",""+searchParams.getString("yearFrom"));

						if(searchParams.has("yearTo"))
							params.putString("max_year",""+searchParams.getString("yearTo"));




						params.putString("search_type", "app_default_search");

						MyApplication.logFirebaseEvent("search", params);

					// Picks the tracking event. More than one make, or a model string longer than
					// one character, gives "TarkkaHakuTotal" with the raw texts. Otherwise
					// "PikahakuTotal" sends only the part after the first ":" ("12:X" gives "X",
					// no ":" gives ""). With no make key, the display defaults go unchanged. A
					// non-array make throws into the catch, after the Firebase event has already
					// gone out.
					if(searchParams.has("make")){
						if(searchParams.getJSONArray("make").length() > 1 ||
								(searchParams.has("model") && searchParams.getString("model").length() > 1)){
							MyApplication.trackEvent("TarkkaHakuTotal", ""+make, ""+model);
						}else {
							String modeln = "";
							if (model.indexOf(":") > 0)
								modeln = model.split(":")[1];
							MyApplication.trackEvent("PikahakuTotal", "" + make, "" + modeln);
						}
					}else {

						MyApplication.trackEvent("PikahakuTotal", "" + make, "" + model);
					}

				}catch (Exception e){
					e.printStackTrace();
				}
				break;

			case R.id.RlpurjeetHeader:
				// Expanding hides sailHeaderRightText and sets the four sail rows to INVISIBLE, which
				// keeps their layout space, then passes the first row to animateFieldIn with 0.
				// Collapsing restores sailHeaderRightText.
				if (sailCriteriaTagLayout.getVisibility() == View.GONE) {
					sailCriteriaTagLayout.setVisibility(View.VISIBLE);

					sailHeaderRightText.setVisibility(View.GONE);
					findViewById(R.id.Rlpurjeetopt).setVisibility(View.INVISIBLE);

					findViewById(R.id.Rlpurjeettyyppi).setVisibility(View.INVISIBLE);
					findViewById(R.id.Rlpurjeetmerkki).setVisibility(View.INVISIBLE);
					findViewById(R.id.Rlpurjeetmateriaali).setVisibility(View.INVISIBLE);

					animateFieldIn(R.id.Rlpurjeetopt, 0);

				} else {
					sailHeaderRightText.setVisibility(View.VISIBLE);
					sailCriteriaTagLayout.setVisibility(View.GONE);
				}

				break;

			case R.id.lammitynomore:
				// Same pattern for the heating section: heatingHeaderRightText is hidden, both rows become
				// INVISIBLE, and animateFieldIn starts from the make row.
				if (heatingDetails.getVisibility() == View.GONE) {
					heatingDetails.setVisibility(View.VISIBLE);

					heatingHeaderRightText.setVisibility(View.GONE);
					findViewById(R.id.Rllammitysmerkki).setVisibility(View.INVISIBLE);
					findViewById(R.id.Rllammityspolttoaine).setVisibility(View.INVISIBLE);

					animateFieldIn(R.id.Rllammitysmerkki, 0);

				} else {
					heatingHeaderRightText.setVisibility(View.VISIBLE);
					heatingDetails.setVisibility(View.GONE);
				}

				break;

			case R.id.moottori_nomore:

				// Open-only: there is no collapse branch. Every engine row is set INVISIBLE first,
				// and the rig row is then overridden below.
				engineDetails.setVisibility(View.VISIBLE);
				engineEmptyLayout.setVisibility(View.GONE);

				findViewById(R.id.RlengineYear).setVisibility(View.INVISIBLE);
				findViewById(R.id.RlRig).setVisibility(View.INVISIBLE);
				findViewById(R.id.RlengineType).setVisibility(View.INVISIBLE);
				findViewById(R.id.Rlmoottoripolttoaine).setVisibility(View.INVISIBLE);
				findViewById(R.id.Rljaahdytys).setVisibility(View.INVISIBLE);
findViewById(R.id.Rlmoottorinmerkki).setVisibility(View.INVISIBLE);
findViewById(R.id.RlEngineHours).setVisibility(View.INVISIBLE);

				findViewById(R.id.Rwmoottorinmerkki).setVisibility(View.INVISIBLE);

				try {
					// The rig row turns VISIBLE at once for a boatType in rigBoatTypeIds and GONE
					// otherwise, including when no boatType is set. If getInt throws, the row
					// stays INVISIBLE.
					if(searchParams.has("boatType")) {
						int boatType = searchParams.getInt("boatType");
						if (rigBoatTypeIds.contains(boatType))
							findViewById(R.id.RlRig).setVisibility(View.VISIBLE);
						else
							findViewById(R.id.RlRig).setVisibility(View.GONE);
					}else {
						findViewById(R.id.RlRig).setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

	animateFieldIn(R.id.RlengineYear, 0);

				break;

			case R.id.tekniset_nomore:

				// Open-only expansion of the technical section. The listed rows start INVISIBLE
				// before animateFieldIn begins at the beds row.
				boatInfoLayout.setVisibility(View.VISIBLE);
				boatEmptyLayout.setVisibility(View.GONE);

				findViewById(R.id.RltechinfoNuOfBeds).setVisibility(View.INVISIBLE);
				findViewById(R.id.RltechinfoHeight).setVisibility(View.INVISIBLE);
				findViewById(R.id.RltechinfoDraught).setVisibility(View.INVISIBLE);
				findViewById(R.id.chkundrivenBoat).setVisibility(View.INVISIBLE);
				findViewById(R.id.RltechinfoBodyMaterial).setVisibility(View.INVISIBLE);
				findViewById(R.id.RwtechinfoBodyMaterial).setVisibility(View.INVISIBLE);

				try {
					// The steering row stays in the layout, as INVISIBLE, when boatType is 3 or
					// when no boatType is set. Any other boat type removes it with GONE.
					if(searchParams.has("boatType")) {
						int boatType = searchParams.getInt("boatType");
						if (3 == boatType)
							findViewById(R.id.RltechinfoSteering).setVisibility(View.INVISIBLE);
						else
							findViewById(R.id.RltechinfoSteering).setVisibility(View.GONE);
					}else {
						findViewById(R.id.RltechinfoSteering).setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}





			animateFieldIn(R.id.RltechinfoNuOfBeds, 0);
				break;

			case R.id.iimoitustyyppi:
					// Single-choice list cases fed from LocalDataStoredUtil (ad type, date, sort,
					// sail option, engine criteria, seller) open with no network check.
					singleChoiceDialog = new SingleChoiceListDialog(this,
							R.style.Material_App_Dialog_Simple_Light, adTypeValue, LocalDataStoredUtil.getAdTypeList(this));
					dialog = singleChoiceDialog;
					break;

			case R.id.vuosimalli:
				currentAdvDialog = new WidthTypeAdv(this, yearModelValue);
				dialog = currentAdvDialog;
				break;
			case R.id.maakunta:
				// Region picker. Selections come from the region, town and country arrays. Each
				// array has its own try, so a bad one does not drop the others, though items read
				// before a failure are kept.
				if(!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					Toast.makeText(getApplicationContext() , getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
					return;
				}

				ArrayList<Integer> selectedDoms = new ArrayList<Integer>();
				ArrayList<Integer> selectedTowns = new ArrayList<Integer>();

				try {
					if(searchParams.has("region")) {
						for (int i = 0; i < searchParams.getJSONArray("region").length(); i++) {
							selectedDoms.add(searchParams.getJSONArray("region").getInt(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if(searchParams.has("town")) {
						for (int i = 0; i < searchParams.getJSONArray("town").length(); i++) {
							selectedTowns.add(searchParams.getJSONArray("town").getInt(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

 				// excludeCountry has no array of its own; it is passed as the extra id 1500 in the
 				// selected region list.
 				if(searchParams.has("excludeCountry")) {
					selectedDoms.add(1500);
				}

				ArrayList<Integer> selectedCtryList = new ArrayList<Integer>();

				try {
					if(searchParams.has("country")) {
						for (int i = 0; i < searchParams.getJSONArray("country").length(); i++) {
							selectedCtryList.add(searchParams.getJSONArray("country").getInt(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intt3 = new Intent(Search.this, CommonSearchbarWthMultiChk.class);
 				intt3.putExtra("apiUrl", Url.optionsUrl + "region?countryId=73");
				intt3.putExtra("title", getResources().getString(R.string.lbl_area));
				intt3.putExtra("selectedList", selectedDoms);
 				intt3.putExtra("selectedTowns", selectedTowns);
 				intt3.putExtra("selectedCtryList", selectedCtryList);
 				intt3.putExtra("comboDomTown", domesticTownMap);

				// Back/forth navigation is enabled when no region is selected, or when the tapped
				// view's tag is "true".
				if(selectedDoms.size() == 0){
	                intt3.putExtra("enableBackForth", true);
                }

				if(v.getTag() != null && "true".equalsIgnoreCase(""+v.getTag()))
					intt3.putExtra("enableBackForth", true);

                regionLauncher.launch(intt3);


				break;
				// Town picker. Nothing happens unless region or excludeCountry is set. Towns are
				// read only when region is present.
				case R.id.kunta:
					if(!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
						Toast.makeText(getApplicationContext() , getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
						return;
					}

					selectedDoms = new ArrayList<Integer>();
					selectedTowns = new ArrayList<Integer>();

					if(searchParams.has("region") || searchParams.has("excludeCountry")){

					try {
						if(searchParams.has("region")) {
							if(searchParams.has("town")) {
								for (int i = 0; i < searchParams.getJSONArray("town").length(); i++) {
									selectedTowns.add(searchParams.getJSONArray("town").getInt(i));
								}
							}

							for (int i = 0; i < searchParams.getJSONArray("region").length(); i++) {
								selectedDoms.add(searchParams.getJSONArray("region").getInt(i));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(searchParams.has("excludeCountry")) {
						selectedDoms.add(1500);
					}

					ArrayList<Integer> selectedCtry = new ArrayList<Integer>();

					try {
						if(searchParams.has("country")) {
							for (int i = 0; i < searchParams.getJSONArray("country").length(); i++) {
								selectedCtry.add(searchParams.getJSONArray("country").getInt(i));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Intent intent3 = new Intent(Search.this, CommonSearchbarWthMultiChk.class);
					intent3.putExtra("apiUrl", Url.optionsUrl + "town?region=");
					intent3.putExtra("title", getResources().getString(R.string.label_accurlocation));
					// The keys are the reverse of the region picker: here towns go as
					// "selectedList" and regions as "selectedDoms".
					intent3.putExtra("selectedDoms", selectedDoms);
					intent3.putExtra("selectedList", selectedTowns);
					intent3.putExtra("selectedCtryList", selectedCtry);
					intent3.putExtra("comboDomTown", domesticTownMap);
					intent3.putExtra("beanDomicile", domicileBeans);

					// A "true" tag also asks the picker to return to the region step, via
					// backToDomicile.
					if(v.getTag() != null && "true".equalsIgnoreCase(""+v.getTag())) {
						intent3.putExtra("backToDomicile", true);
						intent3.putExtra("enableBackForth", true);
					}

					townPickerLauncher.launch(intent3);
				}
				break;

			case R.id.hinta:
				textView = priceValue;
				title = getResources().getString(R.string.hinta);
				key1 = "priceFrom";
				key2 = "priceTo";
				// Bounds are passed as strings. The same 1 to 999999999 range is used for the day
				// and week price dialogs below.
				showMinMaxDialog(key1,key2, textView, "1", "999999999", title);
				break;

			case R.id.RlmdfDate:
				singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, dateView,
						LocalDataStoredUtil.getDateList(this));
				dialog = singleChoiceDialog;
				break;



			case R.id.merkki:
				// currentQuery is updated before the network check, so it changes even when the
				// picker then fails to open. merkki calls openMakeModelPicker(true) and malli
				// calls it with false.
				currentQuery = getString(R.string.merkkii);
				if(!InternetConnectionChangeReceiver.isNetworkAvailable(this)){
					Toast.makeText(getApplicationContext() , getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
					return;
				}
				openMakeModelPicker(true);
				break;

					case R.id.tvfreeEdtSearchText:
						textView = freeTextValue;
						title = getResources().getString(R.string.hakusana);
						key1 = "searchText";
						// key2 carries the hint text here, not a second search key.
						key2 = getResources().getString(R.string.hakuhint);
						showCustomEditDialog(key1,textView, title, key2);
						break;

						case R.id.moottorinmerkki:
				currentQuery = getString(R.string.engineinfo_header) + "-" + getString(R.string.moottorinmerkki);
				if(!InternetConnectionChangeReceiver.isNetworkAvailable(this)){
					Toast.makeText(getApplicationContext() , getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
					return;
				}
				// Previously chosen engine make ids are sent as "selectedList". A JSONException
				// keeps the ids read so far.
				ArrayList<Integer> selectedEngMakes = new ArrayList<Integer>();
				try {
					if(searchParams.has("engineMake")) {
						for (int i = 0; i < searchParams.getJSONArray("engineMake").length(); i++) {
							selectedEngMakes.add(searchParams.getJSONArray("engineMake").getInt(i));
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
				Intent intt2 = new Intent(Search.this, CommonSearchbarMultiChkEngMk.class);
				intt2.putExtra("apiUrl", Url.optionsUrl + "make?boatTypeId=8");
				intt2.putExtra("title", getResources().getString(R.string.moottorinmerkki));
 				intt2.putExtra("selectedList", selectedEngMakes);
				engineMakePickerLauncher.launch(intt2);

				break;

			case R.id.engineType:
				checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, engineTypeValue);
				dialog = checkBoxDialog;
				break;


			case R.id.purjeetmateriaali:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, sailMaterialValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.varusteet:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, accessoriesText);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.searchid:
				// Reopens the id dialog prefilled with the last entered id.
				showSearchIdDialog(enteredId);
				break;

			case R.id.lammityspolttoaine:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, heatingFuelValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;


			case R.id.lammitysmerkki:
	            // As with merkki, the label is set before the network check.
	            currentQuery = getString(R.string.heatinfo_header)+"-"+getString(R.string.merkkii);
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, heatingMakeValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	            break;

						case R.id.purjeetmerkki:
						currentQuery = getString(R.string.sailinfo_header) + "-" + getString(R.string.merkkii);
							if(InternetConnectionChangeReceiver.isNetworkAvailable(this)){
								checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, sailMakeValue);
								dialog = checkBoxDialog;
							} else {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
								return;
							}

							break;


			case R.id.qsortlbl:
				singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, sortValue,
						LocalDataStoredUtil.getSortList(this));
				dialog = singleChoiceDialog;
				break;

			case R.id.engineYearModel:
				currentAdvDialog = new WidthTypeAdv(this, engineYearValue);
				dialog = currentAdvDialog;
				break;



			case R.id.tyyppi:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                Intent intt1 = new Intent(Search.this, CommonSearchbarWthSinglChk.class);
	                intt1.putExtra("apiUrl", Url.optionsUrl + "boatType?");
	                intt1.putExtra("title", getResources().getString(R.string.venetyyppi));

						// selectedItem is sent only when boatType exists and reads as an int;
						// otherwise the picker opens with nothing preselected.
						if(searchParams.has("boatType")) {

							try {
								intt1.putExtra("selectedItem", searchParams.getInt("boatType"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

	                boatTypeLauncher.launch(intt1);

	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

						case R.id.Rlpurjeetopt:
							singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, sailOptionSelectedText,
									LocalDataStoredUtil.getSailOptionList(this));
							dialog = singleChoiceDialog;
							break;


			case R.id.TvengineCriteriaAll:

				singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, engineCriteriaAllSelected, LocalDataStoredUtil.getEngineCriteriaList(this));
				dialog = singleChoiceDialog;
				break;

			case R.id.quicktxt:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                // Unlike the Rig and steering cases, which pass an empty list, this one passes
	                // null as the option list.
	                singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, quickSearchSubText, null);
	                dialog = singleChoiceDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoNuOfBeds:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                currentAdvDialog = new WidthTypeAdv(this, bedsValue);
	                dialog = currentAdvDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoSteering:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, steeringValue, new ArrayList<>());
	                dialog = singleChoiceDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoBodyMaterial:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, bodyMaterialValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoDraught:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                currentAdvDialog = new WidthTypeAdv(this, draftValue);
	                dialog = currentAdvDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoWidth:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                currentAdvDialog = new WidthTypeAdv(this, beamText);
	                dialog = currentAdvDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoHeight:
				if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					currentAdvDialog = new WidthTypeAdv(this, heightValue);
					dialog = currentAdvDialog;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;

			case R.id.techinfoWeight:
				if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					currentAdvDialog = new WidthTypeAdv(this, weightValue);
					dialog = currentAdvDialog;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;

			case R.id.engineHours:
				if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					currentAdvDialog = new WidthTypeAdv(this, engineHoursText);
					dialog = currentAdvDialog;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;

					case R.id.pituus:
		            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
		                currentAdvDialog = new WidthTypeAdv(this, lengthValue);
		                dialog = currentAdvDialog;
		            } else {
		                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
		                        Toast.LENGTH_SHORT).show();
		                return;
		            }
		        
					break;

						case R.id.malli:


								if(!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
									Toast.makeText(getApplicationContext() , getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
									return;
								}
								openMakeModelPicker(false);

							break;

			case R.id.moottoripolttoaine:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, engineFuelValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.teho:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                currentAdvDialog = new WidthTypeAdv(this, enginePowerValue);
	                dialog = currentAdvDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.jaahdytys:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, coolingValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.myyja:
				singleChoiceDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, sellerValue,
						LocalDataStoredUtil.getSellerList(this));
				dialog = singleChoiceDialog;
				break;

			case R.id.purjeettyyppi:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, sailTypeValue);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

            case R.id.dayPrice:
            	textView = dayPriceValue;
            	title = getResources().getString(R.string.priceday);
				key1 = "dayPriceFrom";
				key2 = "dayPriceTo";
				showMinMaxDialog(key1,key2, textView, "1", "999999999", title);
            	break;

            case R.id.weekPrice:
            	textView = weekPriceValue;
            	title = getResources().getString(R.string.priceweek);
				key1 = "weekPriceFrom";
				key2 = "weekPriceTo";
            	showMinMaxDialog(key1,key2, textView, "1", "999999999", title);
            	break;

            case R.id.chkundrivenBoat:
            	try{
	                // Keeps both JSON objects in step: checked adds true plus the readable label,
	                // unchecked removes both keys. refreshSearchCount runs in either case.
	                if(undrivenCheckBox.isChecked()) {
	                	searchParams.put("undrivenBoat", true);
	                	displayValues.put("undrivenBoat", getResources().getString(R.string.ajamaton));
					}else{
						searchParams.remove("undrivenBoat");
	                	displayValues.remove("undrivenBoat");
					}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	refreshSearchCount();
            	break;


			case R.id.txtclr:
			        try {
					// The clear dialog opens only when hasDefaultCriteria reports that something
					// differs from the defaults.
					if(!hasDefaultCriteria())
					showSearchDialog();
					} catch (JSONException e) {
					  e.printStackTrace();
					}
		        break;


		case R.id.txtPrviSrch:
				// Previous searches are loaded by PreviousSearchTask using the tapped view's
				// context.
				new PreviousSearchTask(v.getContext()).execute();

				break;
			
		}

		// Single show point for every dialog-building case. Early returns and activity-launching
		// cases never reach it with a dialog.
		if(dialog!=null)
			dialog.show();

	}

	/*
	 * Runs the search screen of the app. onCreate builds the layout, seeds the working criteria, and
	 * then takes one of two paths: an edit mode when the intent carries an "editadvResponse" extra, or
	 * the normal search mode, which fetches CMP data, resets all criteria and registers for push. Two
	 * JSON objects shared by all methods hold the state: searchParams keeps the raw criterion values
	 * and displayValues keeps the text shown for each criterion, both under the same keys. Criterion
	 * rows are found by a view tag equal to the key, and each row's second child TextView shows its
	 * value. onResume reloads the banner when none is loaded and reapplies the stored sort option, and
	 * onPause removes the banner so the next resume always starts a fresh load.
	 */

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * activity reaches STARTED. The granted or denied result is passed to consumeBoolean.
	 *
	 * The result is forwarded to consumeBoolean with the granted flag.
	 */
	private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            b -> consumeBoolean(b)
    );
    /**
     * Launches the system prompt only when the permission is not already granted.
     */
    public void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setPendingUrl("Search");
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.MyActivityTheme);
        setContentView(com.garvolix.galmetra.R.layout.main);
        initLayout();

        // displayValues starts from the default search JSON, and the ad type filter defaults to
        // "forsale". A parse failure is only logged.
        try {
            displayValues = new JSONObject(defaultSearchJson);
            adFilters.put("adType", "forsale");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Screen density is cached in Utility so other code can convert dp to pixels. For example,
        // a density of 2.75 gives thirtyDpInPx = (int) 82.5 = 82.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        Utility.screenDensity = metrics.density;
        Log.e("My Screen Density:-", Utility.screenDensity + "");
        Utility.thirtyDpInPx = (int) (Utility.screenDensity * 30);

        initTabButtons();

        bindViews();

        // Initialises the ad SDK before onResume requests any banner. The completion callback
        // ignores its result.
        XandrAd.init(6931, this, true, new InitListener() {
            @Override
            public void onInitFinished(boolean b) {

            }
        });

        requestNotificationPermission();

        // Edit mode: the clear-all section, the quick panel and the clear bar are hidden, and the
        // edit-search button is shown instead.
        if (getIntent().getStringExtra("editadvResponse") != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // For edit search
            findViewById(R.id.rlClearAllSec).setVisibility(View.GONE);
            findViewById(R.id.panelQuickTop).setVisibility(View.GONE);
            findViewById(R.id.llSrchClrBar).setVisibility(View.GONE);
            findViewById(R.id.btnEdtSrchAgts).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdtSrchAgts).setOnClickListener(this);
            // For agent
            if (getIntent().getBooleanExtra("fromActAgent", false)) {
                String result = getIntent().getStringExtra("editadvResponse");
                try {
                    searchParams = new JSONObject(result);
                    searchAgentId = searchParams.getString("id");
                    searchAgentName = searchParams.getString("name");
                    getSupportActionBar().setTitle(searchAgentName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String fullSrchJsonfortxtvalue = getIntent().getStringExtra("fullSrchJsonfortxtvalue");
                try {
                    displayValues = new JSONObject(fullSrchJsonfortxtvalue);
                    // A stored ad type of "purchase" is removed from searchParams, and the display
                    // text "Ostetaan" is removed from displayValues, so the edited search carries
                    // neither.
                    if (searchParams.has("adType")) {
                        if (searchParams.get("adType") != JSONObject.NULL
                                && searchParams.getString("adType").equalsIgnoreCase("purchase")) {
                            searchParams.remove("adType");
                        }
                    }
                    if (displayValues.has("adType")) {
                        if (displayValues.get("adType") != JSONObject.NULL
                                && displayValues.getString("adType").equalsIgnoreCase("Ostetaan")) {
                            displayValues.remove("adType");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every display key whose tagged row is a RelativeLayout gets that row's second
                // TextView made visible and filled with the value. Keys without such a row are
                // skipped. An error on one key is logged and does not stop the loop.
                Iterator<String> keys = displayValues.keys();
                while (keys.hasNext()) {
                    String key = keys
                            .next();
                    try {
                        Log.e(key, displayValues
                                .get(key) + "");
                        if (criteriaLayout
                                .findViewWithTag(key) instanceof RelativeLayout) {
                            RelativeLayout parent = (RelativeLayout) criteriaLayout
                                    .findViewWithTag(key);
                            if (parent != null && parent.getChildAt(1) instanceof TextView) {
                                TextView childTxtView = (TextView) parent.getChildAt(1);
                                childTxtView.setVisibility(View.VISIBLE);
                                childTxtView.setText(displayValues.get(key) + "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Edit requests that do not come from an agent apply the JSON through
                // displaySelectedValues instead.
                displaySelectedValues(getIntent().getStringExtra("editadvResponse"));
            }
            // Runs the edit button's click handler at once, exactly as a tap would, after the rows
            // have been filled.
            findViewById(R.id.btnEdtSrchAgts).performClick();
        } else {
            // CMP data is fetched on the thread pool only when online. Otherwise cmpFetchPending is
            // set so that onResume retries the fetch later.
            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
                new GetCMPData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                cmpFetchPending = false;
            } else {
                cmpFetchPending = true;
            }
            try {
                // The normal path starts from a reset of all criteria. Any exception is logged and
                // creation continues.
                resetCriteria("All");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyApplication.trackScreen("Haku");
            this.showRateAlertIfNeeded();

            // Show dialog for welcome text
            long old = Utility
                    .getWelcomeTime(this);
            long now = (new Date())
                    .getTime();
            long diff = (now - old)
                    / (1000 * 60 * 60 * 24);
            if (diff > 30 && !Utility.welcomeDisabled) {
                WelcomeFragment
                        .newInstance(0, "WEL")
                        .show(getSupportFragmentManager(), "dialog");
                Utility.setWelcomeTime(this, now);
            }

            // GCM registration
            GCMClientManager pushClientManager = new GCMClientManager(this);

            // The registration result is only stored in gcmRegistrationId. A failure is logged and
            // nothing else happens.
            pushClientManager.register(new GCMClientManager.RegistrationCompletedHandler() {
                @Override
                public void onSuccess(String registrationId, boolean isNewRegistration) {
                    Log.debug("Registration id", registrationId);
                    gcmRegistrationId = registrationId;
                }

                @Override
                public void onError(String errorId) {
                    super.onError(errorId);
                    // If any error occur
                    Log.debug("Registration Failed", errorId + "");
                }
            });
            try {
                // The action bar is hidden only in normal mode; edit mode keeps it for the title
                // and the up arrow.
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utility.searchScreenOpened = true;

        }

        // The database is opened on both paths, after the mode-specific setup.
        database = (new Database(this));
        database.open();

        // call userinfo task
        if (Utility.isLoggedIn && Utility.getLoginToken(com.galmetra.main.MyApplication
                .getAppContext())
                .length() > 0) {
            new Search.GetUserInfoTask(this).execute();
        } else {
            Utility.setLoggedIn(this, false);
        }
        // Deep linking in ads
        try {
            // Any intent that has both an action and a data URI opens the single ad screen, with
            // the URI's last path segment as the ad id. For example, a path ending in "/12345"
            // passes "12345". A launcher intent has an action but no data, so it is skipped.
            Intent intent = getIntent();
            String action = intent
                    .getAction();
            if (action != null) {
                Uri data = intent.getData();
                // If opened from a link.
                if (data != null) {
                    String path = data
                            .getLastPathSegment();

                    String longId = path;
                    if (path != null) {
                        Intent singleAdIntent = new Intent(this, CarAdviewSingle.class);
                        singleAdIntent.putExtra("fullAdId", longId);
                        startActivity(singleAdIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Failures in the advertising-id lookup and in notification handling are logged so
            // they do not abort creation.
            fetchAdvertisingId();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            handleNotificationIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Utility.setCurrentUrl("Search");
        // The banner is told about the destroy only if onResume ever created one.
        if (null != bannerAd) {
            bannerAd.activityOnDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the edit-mode setup from onCreate. It also shows the action bar, which normal
        // mode hid, and hides the sort row. Unlike onCreate, it does not strip a "purchase" ad
        // type.
        if (intent.getStringExtra("editadvResponse") != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            findViewById(R.id.rlClearAllSec).setVisibility(View.GONE);
            findViewById(R.id.panelQuickTop).setVisibility(View.GONE);
            findViewById(R.id.llSrchClrBar).setVisibility(View.GONE);
            findViewById(R.id.btnEdtSrchAgts).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdtSrchAgts).setOnClickListener(this);
            findViewById(R.id.rlqsort).setVisibility(View.GONE);
            if (intent.getBooleanExtra("fromActAgent", false)) {
                String result = intent.getStringExtra("editadvResponse");
                try {
                    searchParams = new JSONObject(result);
                    searchAgentId = searchParams.getString("id");
                    searchAgentName = searchParams.getString("name");
                    getSupportActionBar().setTitle(searchAgentName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String fullSrchJsonfortxtvalue = intent.getStringExtra("fullSrchJsonfortxtvalue");
                try {
                    displayValues = new JSONObject(fullSrchJsonfortxtvalue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Iterator<String> keys = displayValues.keys();
                while (keys.hasNext()) {
                    String key = keys
                            .next();
                    try {
                        Log.e(key, displayValues
                                .get(key) + "");
                        if (criteriaLayout
                                .findViewWithTag(key) instanceof RelativeLayout) {
                            RelativeLayout parent = (RelativeLayout) criteriaLayout
                                    .findViewWithTag(key);
                            if (parent != null && parent.getChildAt(1) instanceof TextView) {
                                TextView childTxtView = (TextView) parent.getChildAt(1);
                                childTxtView.setVisibility(View.VISIBLE);
                                // Trims stored values before display. For priceTo, searchText, any
                                // key ending in "To", and keys containing inspection,
                                // firstRegistration or consumption, only the text after the first
                                // ":" is kept; for example, "max:5000" becomes "5000". Without a
                                // colon, indexOf gives -1 and the whole string stays. An empty
                                // priceTo still reaches the second check because its key ends in
                                // "To".
                                String val = displayValues.get(key) + "";
                                if ("priceTo".equalsIgnoreCase(key) && !val.trim().isEmpty()) {
                                    val = val.substring(val.indexOf(":") + 1, val.length());
                                }

                                if (("searchText").equalsIgnoreCase(key) || key.endsWith("To") || key.contains("inspection")
                                        || key.contains("firstRegistration") || key.contains("consumption")) {
                                    val = val.substring(val.indexOf(":") + 1, val.length());
                                }
                                if (("searchText").equalsIgnoreCase(key)) {
                                    // searchText is URL-decoded as UTF-8 after the colon trim, so
                                    // encoded characters show as typed.
                                    val = URLDecoder.decode(val, "UTF-8");
                                }

                                // When includeMakeModel is "false" and the make or model text
                                // starts with "Poissuljetut", only the part after the first "-" is
                                // shown. If includeMakeModel is missing, getString throws. The row
                                // has already been made visible at that point, and its text is not
                                // updated.
                                if (("make").equalsIgnoreCase(key) && (searchParams.getString("includeMakeModel").equalsIgnoreCase("false"))
                                        && val.startsWith("Poissuljetut")) {
                                    val = val.substring(val.indexOf("-") + 1, val.length());
                                }

                                if (("model").equalsIgnoreCase(key) && (searchParams.getString("includeMakeModel").equalsIgnoreCase("false"))
                                        && val.startsWith("Poissuljetut")) {
                                    val = val.substring(val.indexOf("-") + 1, val.length());
                                }
                                childTxtView.setText(val);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // For location
            try {
                String town = "", country = "", county = "";
                // A non-empty region list shows the location row with the location label;
                // otherwise the row is hidden. Country handling below may show it again.
                if (searchParams.has("region") && searchParams.getJSONArray("region").length() > 0) {
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                } else {
                    findViewById(R.id.rlKunta).setVisibility(View.GONE);
                }
                if (displayValues.has("country")) {
                    country = displayValues.getString("country");
                }
                if (displayValues.has("town")) {
                    town = displayValues.getString("town");
                }
                if (displayValues.has("region")) {
                    county = displayValues.getString("region");
                }

                // Country handling without a region: a single code equal to 73 shows the
                // default-country text, clears the country string and hides the row. Any other
                // single code, or several codes, shows the out-of-country label. With a region
                // present, the text becomes the county, a ", " when the county is non-empty, then
                // the out-of-country label, and excludeCountry is set to 73.
                if (searchParams.has("country") && searchParams.getJSONArray("country").length() > 0) {
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                    if (!searchParams.has("region")) {
                        if (searchParams.getJSONArray("country").length() == 1) {
                            if (searchParams.getJSONArray("country")
                                    .getInt(0) == 73) {
                                regionText.setText(getResources().getString(R.string.def_country));
                                regionText.setVisibility(View.VISIBLE);
                                country = "";
                                findViewById(R.id.rlKunta).setVisibility(View.GONE);
                            } else {
                                regionText.setText(getResources().getString(R.string.lbl_outoffinland));
                                regionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            regionText.setText(getResources().getString(R.string.lbl_outoffinland));
                            regionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        regionText.setText(county);
                        if (!county.isEmpty()) {
                            regionText.append(", ");
                        }
                        regionText.append(getResources().getString(R.string.lbl_outoffinland));
                        searchParams.put("excludeCountry", 73);
                    }
                }
                // excludeCountry alone, with neither region nor country, shows only the
                // out-of-country label and an empty town line.
                if (searchParams.has("excludeCountry") && !searchParams.has("region")
                        && !searchParams.has("country")) {
                    regionLabel.setText(getResources().getString(R.string.label_sijanti));
                    regionText.append(getResources().getString(R.string.lbl_outoffinland));
                    findViewById(R.id.rlKunta).setVisibility(View.VISIBLE);
                    townText.setText("");
                    townText.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise the town line reads "town, country" when both are non-empty. When
                    // either is empty and displayValues has neither a non-blank country nor a
                    // non-blank region, the region text falls back to the "kaikki" string.
                    townText.setText(town);
                    if (!town.isEmpty() && !country.isEmpty()) {
                        townText.append(", ");
                    } else {
                        if ((!displayValues.has("country")
                                || (displayValues.has("country") && displayValues
                                .getString("country").trim().length() == 0))
                                && (!displayValues.has("region") || (displayValues
                                .has("region") && displayValues
                                .getString("region").trim().length() == 0))) {
                            regionText.setText(getString(R.string.kaikki));
                        }
                    }
                    townText.append(country);
                    townText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An "action" extra starts ad posting. A registered or verified user gets adPostPending
        // set and an SSL token request for adPostUrl when online, or a no-internet toast when
        // offline. Any other user gets a sketch named "sketch-" plus the sketch user id.
        if (intent.getStringExtra("action") != null) {
            try {
                if (Utility.isMobileVerificationRequired(this) || Utility.isMissingDetails(com.galmetra.main.MyApplication
                        .getAppContext())) {
                    Utility.adPostPending = true;
                    try {
                        if (InternetConnectionChangeReceiver.isNetworkAvailable(
                                this)) {
                            new GetSSLToken(this, Url.adPostUrl, Url.adPostUrl, true)
                                    .execute();
                        } else {
                            Toast.makeText(this, getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    SketchOperation application = new SketchOperation(this);
                    application.loadSketch("sketch-"
                            + Utility.getUuid(com.galmetra.main.MyApplication
                            .getAppContext()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in edit mode behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing adLoaded and removing the banner views makes the next onResume build a new
        // banner. The DSA layout and dialog are hidden meanwhile.
        adLoaded = false;
        if (null != bannerAd) {
            bannerAd.activityOnPause();
        }
        bannerContainer.removeAllViews();
        dsaMainLayout.setVisibility(View.INVISIBLE);
        Utility.dismissDsaDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.currentTab = 1;
        Utility.setPendingUrl("Search");
        // load banner ad
        if (!adLoaded) {
            bannerContainer.removeAllViews();
            dsaMainLayout.setVisibility(View.INVISIBLE);
            loadBannerAd();
        }
        // In edit mode, a pending close request finishes the activity and consumes the flag.
        // Outside edit mode the flag is left set and the normal refresh runs.
        if (Utility.closeSearchOnResume && findViewById(R.id.btnEdtSrchAgts).getVisibility() == View.VISIBLE) {
            Utility.closeSearchOnResume = false;
            finish();
        } else {
            // The stored sort option has the form "order##by". For example, "desc##price" gives
            // sortOrder "desc" and sortBy "price". The readable description is shown in
            // sortValue.
            String srchOption = Utility
                    .getUserSortOpt(this);
            String sortDesc = LocalDataStoredUtil.getSortOptionLabel(this, srchOption);
            sortValue.setText(sortDesc);
            srchOption = srchOption.toString();
            String[] sortArr = srchOption.split("##");
            try {
                searchParams.put("sortOrder", sortArr[0]);
                searchParams.put("sortBy", sortArr[1]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (!boatTypeChanged) updateCriteriaVisibility();
            boatTypeChanged = false;
            // previousSearchText is usable only when a previous search exists. When disabled it is drawn
            // at half opacity.
            if (Utility.isPrevSearch(this)) {
                previousSearchText.setAlpha(1.0f);
                previousSearchText.setEnabled(true);
                previousSearchText.setClickable(true);
            } else {
                previousSearchText.setAlpha(0.5f);
                previousSearchText.setEnabled(false);
                previousSearchText.setClickable(false);
            }
            refreshSearchCount();
            // A location chosen elsewhere while this screen was in the background is saved here on
            // return.
            if (Utility.pendingLocation != null) {
                saveLocationInfo(Utility.pendingLocation, Utility.pendingLocationValue);
            }
            // Retries the CMP fetch that onCreate skipped while offline, once a network is
            // available.
            if (cmpFetchPending && InternetConnectionChangeReceiver
                    .isNetworkAvailable(this)) {
                new GetCMPData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                cmpFetchPending = false;
            }

        }
    }
    /**
     * Maps a group name, matched without regard to case, to the criterion keys it owns. An unknown
     * group gives an empty list, so clearGroup then only calls resetCriteria.
     */
    public ArrayList<String> fieldsForGroup(String group) {
        ArrayList<String> fields = new ArrayList<>();
        if (group.equalsIgnoreCase("llvenetypelaji")) {
            fields.add("boatType");
            fields.add("subType");
        } else if (group.equalsIgnoreCase("llTechnicalInformation")) {
            fields.add("boatLengthTo");
            fields.add("boatLengthFrom");
            fields.add("boatWidth");
            fields.add("boatWidthTo");
            fields.add("boatWidthFrom");
            fields.add("boatWeightTo");
            fields.add("boatWeightFrom");
            fields.add("noOfBedsTo");
            fields.add("noOfBedsFrom");
            fields.add("boatHeightTo");
            fields.add("boatHeightFrom");
            fields.add("boatDraftTo");
            fields.add("boatDraftFrom");
            fields.add("yearTo");
            fields.add("yearFrom");
            fields.add("undrivenBoat");
            fields.add("bodyMaterial");
            fields.add("sailSteering");
        } else if (group.equalsIgnoreCase("llEngineCriteria")) {
            fields.add("boatWithoutEngine");
            fields.add("enginePowerTo");
            fields.add("enginePowerFrom");
            fields.add("engineMfgYearTo");
            fields.add("engineMfgYearFrom");
            fields.add("engineHoursTo");
            fields.add("engineHoursFrom");
            fields.add("engineRig");
            fields.add("engineStroke");
            fields.add("engineType");
            fields.add("engineFuelType");
            fields.add("coolingType");
            fields.add("engineMake");
        } else if (group.equalsIgnoreCase("llHeatingCriteria")) {
            fields.add("heatingMake");
            fields.add("heatingFuelType");
        } else if (group.equalsIgnoreCase("llSailCriteria")) {
            fields.add("sailCondition");
            fields.add("sailType");
            fields.add("sailMake");
            fields.add("sailMaterial");
        } else if (group.equalsIgnoreCase("llAccessories")) {
            fields.add("accessories");
        } else if (group.equalsIgnoreCase("llsijanta")) {
            fields.add("town");
            fields.add("region");
        } else if (group.equalsIgnoreCase("llmarkkimalli")) {
            fields.add("make");
            fields.add("model");
            fields.add("priceFrom");
            fields.add("priceTo");
            fields.add("priceDayFrom");
            fields.add("priceDayTo");
        } else if (group.equalsIgnoreCase("llSrchtxtAndPstngMdfctnDate")) {
            fields.add("searchText");
            fields.add("maxDaysSinceModification");
        }
        return fields;
    }
    /**
     * For each key of the group, this blanks the row's value text when the row is a
     * RelativeLayout, removes the key from searchParams and both filter maps and stores "" in
     * displayValues, then resets the group. The row's visibility is not changed, and a
     * JSONException from put reaches the caller.
     */
    public void clearGroup(String groupName, LinearLayout layout) throws JSONException {
        ArrayList<String> fields = fieldsForGroup(groupName);
        for (int i = 0; i < fields.size(); i++) {
            if (layout
                    .findViewWithTag(fields.get(i)) instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) layout
                        .findViewWithTag(fields.get(i));
                if (parent != null && parent.getChildAt(1) instanceof TextView) {
                    TextView childTxtView = (TextView) parent.getChildAt(1);
                    childTxtView.setText("");
                }
            }
            searchParams.remove(fields.get(i));
            displayFilters.remove(fields.get(i));
            adFilters.remove(fields.get(i));
            displayValues.put(fields.get(i), "");
        }
        resetCriteria(groupName);
    }
    /**
     * Each call builds a new BannerAdView that replaces the field. It asks for a single 300x100
     * size with no video and no public service ads, and sets an auto-refresh interval of 0. Any
     * exception is logged, and no banner is shown.
     */
    public void loadBannerAd() {
        try {
            ArrayList<AdSize> sizeList = new ArrayList<AdSize>();
            sizeList.add(new AdSize(300, 100));
            if (null != bannerAd) {
                bannerAd.activityOnDestroy();
            }
            bannerAd = new BannerAdView(this);
            bannerAd
                    .setPlacementID(getResources().getString(
                            R.string.com_search_page_1_app_android));
            bannerAd.setAllowVideoDemand(false);
            bannerAd.setAdSizes(sizeList);
            bannerAd.setShouldServePSAs(false);
            bannerAd.setAutoRefreshInterval(0);
            bannerContainer.addView(bannerAd);
            bannerAd.loadAd();

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdExpanded(AdView adView) {
                }

                @Override
                public void onAdLoaded(NativeAdResponse nativeAdResponse) {
                    // Both load callbacks mark the ad loaded and show the container and the DSA
                    // info area.
                    adLoaded = true;
                    if (bannerContainer.getVisibility() == View.GONE) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    dsaMainLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded(AdView adView) {
                    adLoaded = true;
                    if (bannerContainer.getVisibility() == View.GONE) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    dsaMainLayout.setVisibility(View.VISIBLE);
                    // Only the AdView variant wires the info area, so a tap opens DSA details for
                    // that particular ad.
                    adClickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utility.showDsaInfo(Search.this, adView);
                        }
                    });
                }

                @Override
                public void onAdRequestFailed(AdView adView, ResultCode resultCode) {
                    // A failed request hides the container and leaves adLoaded false, so the next
                    // onResume tries again.
                    adLoaded = false;
                    bannerContainer.setVisibility(View.GONE);
                    dsaMainLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdCollapsed(AdView adView) {
                }

                @Override
                public void onAdClicked(AdView adView) {
                }

                @Override
                public void onAdImpression(AdView adView) {
                }

                @Override
                public void onLazyAdLoaded(AdView adView) {
                }

                @Override
                public void onAdClicked(AdView adView, String s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Method that updates the badge value
    public void updateBadgeCount() {
        // The badge shows the count only when it is positive; zero or less hides it.
        if (Utility.unreadCount > 0) {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText(Utility.unreadCount + "");
        } else {
            badgeCount.setVisibility(View.GONE);
        }
    }

	/*
	 * Holds a boat search screen's criteria as a JSON object, counts the listings that match and opens
	 * the result list. searchParams is filled by the screen and read by searchCounter, which sends it
	 * (or a single identification list instead) for a count, then either shows the count on
	 * countButton or routes to one ad or the result list. PreviousSearchTask reads saved searches from
	 * the local Database into a dialog whose rows reopen those searches. GetUserInfoTask and
	 * AppUpdateCheck run independently to refresh stored user data and to decide whether to offer an
	 * update, and InputFilterMinMax limits numeric input to a range.
	 */
/**
 * Passing true shows disableEngineLayout, clears the group named llEngineCriteria inside
 * engineCriteriaTagLayout and records boatWithoutEngine=true in searchParams; passing false only hides the
 * layout and leaves searchParams unchanged.
 */
public void  setEngineCriteriaVisible(boolean isboatWithEngine)
{
	if(isboatWithEngine)
	{   
		disableEngineLayout.setVisibility(View.VISIBLE);
		try {
			clearGroup("llEngineCriteria", engineCriteriaTagLayout);
		  searchParams.put("boatWithoutEngine",true);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	else
	{
	  disableEngineLayout.setVisibility(View.INVISIBLE);
	}
}
	/**
	 * The connectivity check comes first so that no SearchResult screen opens without a network;
	 * the JSON reaches the next activity only as its string form.
	 */
	public void openSearchResults(JSONObject jsonObject, String hdrtagname) {
		if (!InternetConnectionChangeReceiver.isConnected(this)) {
			Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent();

		i.setClass(this, SearchResult.class);

		i.putExtra("search_url", jsonObject + "");
		i.putExtra("classname", "ResultsForTags");
		i.putExtra("removeFastLane", true);
		i.putExtra("item_list_name", "Listaussivu");
		i.putExtra("hdrtagname", hdrtagname);

		startActivity(i);

	}
	/**
	 * Runs in one of two modes chosen by identificationList: empty means count the current
	 * searchParams and show the total on countButton, non-empty means look up that list and
	 * navigate by how many results come back.
	 */
	public class searchCounter extends
			AsyncTask<String, String, String> {
		boolean editAgentsHidden;
		JSONObject requestParams = new JSONObject();
		String paramsSnapshot = "{}";
		String message = "", identificationList = "";

		public searchCounter() {
			identificationList = "";

		}

		/**
		 * Builds a separate request holding only identificationList, so searchParams is not
		 * touched by a lookup.
		 */
		public searchCounter(String identificationList) {
			requestParams = new JSONObject();
			this.identificationList = identificationList;
			try {
				requestParams.put("identificationList",
						identificationList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// Blank or whitespace-only lists count as empty here, e.g. "  " still sends
				// searchParams.
				JSONObject jsonObjRecv = requestSearchCount(identificationList
						.trim().length() == 0 ? new JSONObject(paramsSnapshot) : requestParams);
				// A "total" key marks success; any other shape is read as an error and puts text
				// into message, which later suppresses the count display.
				if (jsonObjRecv.has("total")) {
					totalCount = jsonObjRecv.getInt("total");
					message = "";
				} else {
					// error_messages may be an object or a plain string; an object without
					// error_description yields the value of its first key only, and the early
					// return skips all other keys.
					if (jsonObjRecv.has("result")) {
						if (jsonObjRecv.getJSONObject("result").get(
								"error_messages") instanceof JSONObject) {
							if (jsonObjRecv.getJSONObject("result")
									.getJSONObject("error_messages")
									.has("error_description"))
								message = jsonObjRecv.getJSONObject("result")
										.getJSONObject("error_messages")
										.getString("error_description");
							else {
								message = jsonObjRecv.getJSONObject("result")
										.getJSONObject("error_messages")
										.toString();
								JSONObject jsn = jsonObjRecv.getJSONObject(
										"result").getJSONObject(
										"error_messages");
								Iterator<String> keys = jsn.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									try {
										// only the first error message is shown
										message = "" + jsn.get(key);
										return null;
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}
						} else
							message = jsonObjRecv.getJSONObject("result")
									.getString("error_messages");
					} else if (jsonObjRecv.has("error")
							&& jsonObjRecv.getString("error").equalsIgnoreCase(
									INVALID_TOKEN_ERR_CODE)) {
						// Clearing the token happens on the background thread, before
						// onPostExecute shows the error_description text.
						Utility.setXAccessToken(Search.this, "");						
						message = jsonObjRecv.optString("error_description", "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Any non-empty message wins: the error is toasted and neither the count nor
			// navigation happens.
			if (message.trim().length() > 0) {
				Toast.makeText(Search.this, "" + message, Toast.LENGTH_LONG)
						.show();
			} else {
				if (identificationList.trim().length() == 0)
					countButton.setText(" (" + totalCount + ")");
				else {
					// A total of 0 gives a toast, exactly 1 opens that ad directly, and more than
					// 1 opens SearchResult with requestParams; e.g. total 3 takes only the last
					// branch.
					if (totalCount == 0)
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.nodatafound),
								Toast.LENGTH_LONG).show();
					else if (totalCount == 1) {
						openAdView(identificationList);

					}
					if (totalCount > 1) {
						Intent intent = new Intent();
						intent.setClass(Search.this, SearchResult.class);
						intent.putExtra("search_url", requestParams + "");
						intent.putExtra("tempAgntName", "");
						intent.putExtra("item_list_name", "Listaussivu");
						intent.putExtra("classname", "Search");
						startActivity(intent);
					}
				}
			}
			// Pending registration id is sent after the first finished count, whether that count
			// succeeded or not.
			if (gcmRegistrationId != null && gcmRegistrationId.length() > 0) {
				new AsyncRegIdToServer().execute(gcmRegistrationId);
				gcmRegistrationId = "";
			}
			runStartupChecks();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsSnapshot = searchParams.toString();
			if (findViewById(R.id.btnEdtSrchAgts).getVisibility() == View.GONE)
				editAgentsHidden = true;

			// hasDefaultCriteria is only called in count mode, before the request is built in
			// doInBackground.
			if (identificationList.trim().length() == 0) {
				hasDefaultCriteria();
			}
			// heatingHeaderRightText marks the heating section as edited when either heating key is present, and
			// is shown only while heatingDetails is collapsed.
			if (searchParams.has("heatingMake")
					|| searchParams.has("heatingFuelType")) {
				heatingHeaderRightText.setText(getResources().getString(R.string.muokattu));
			} else
				heatingHeaderRightText.setText("");

			if (heatingDetails.getVisibility() == View.GONE) {
				heatingHeaderRightText.setVisibility(View.VISIBLE);
			} else
				heatingHeaderRightText.setVisibility(View.GONE);

			if (searchParams.has("sailType")
					|| searchParams.has("sailMake")
					|| searchParams.has("sailMaterial")) {
				sailHeaderRightText.setText(getResources().getString(
						R.string.muokattu));
			} else
				sailHeaderRightText.setText("");
			// A sailCondition other than "and" also marks the sail section edited even without any
			// sail type, make or material.
			if (searchParams.has("sailCondition")) {
				try {
					if (!searchParams.getString("sailCondition")
							.equalsIgnoreCase("and"))
						sailHeaderRightText.setText(getResources().getString(
								R.string.muokattu));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// As with heatingHeaderRightText, the marker is only visible while its section, sailCriteriaTagLayout,
			// is collapsed.
			if (sailCriteriaTagLayout.getVisibility() == View.GONE) {
				sailHeaderRightText.setVisibility(View.VISIBLE);

			} else
				sailHeaderRightText.setVisibility(View.GONE);

		}

	}
	/**
	 * The dialog is built and shown in onPreExecute with a progress bar, then filled or dismissed
	 * in onPostExecute once the database read completes.
	 */
	public class PreviousSearchTask extends
			AsyncTask<Void, JSONObject, ArrayList<BeanPreviousSearch>> {

		Context context;
		Dialog dialog;
		ListView lvPrvSrch;
		Database dbHnd;

		/**
		 * Takes the activity's open database handle at construction, so the later background read
		 * relies on this open handle.
		 */
		public PreviousSearchTask(Context mcontext) {
			this.context = mcontext;
			if (database == null) {
				database = new Database(context);
				database.open();
			}
			this.dbHnd = database;
		}

		@Override
		protected ArrayList<BeanPreviousSearch> doInBackground(Void... params) {

			ArrayList<BeanPreviousSearch> previousSearches = new ArrayList<BeanPreviousSearch>();

			previousSearches = dbHnd.getPreviousSearches();

			return previousSearches;
		}

		@Override
		protected void onPostExecute(ArrayList<BeanPreviousSearch> result) {
			super.onPostExecute(result);

			if (result != null && result.size() > 0) {

				// Dialog height is at least 230dp and grows by 150dp per saved search; e.g. 1 row
				// stays 230dp, 3 rows give 450dp.
				float gridViewHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 230, getResources()
								.getDisplayMetrics());

				float eachRowHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, getResources()
								.getDisplayMetrics());

				if (gridViewHeight < (result.size()) * eachRowHeight) {
					gridViewHeight = (result.size()) * eachRowHeight;
				}

				PrvSechAdapter prvAdp = new PrvSechAdapter(context, result);
				lvPrvSrch.setAdapter(prvAdp);

				// Hiding the progress bar only after the adapter is set keeps it visible during
				// the database read.
				View view = dialog.findViewById(R.id.ll_progress_bar);
				view.setVisibility(View.GONE);

				WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
				p.width = (int) LinearLayout.LayoutParams.MATCH_PARENT;
				p.height = (int) gridViewHeight;

				dialog.getWindow().setAttributes(p);
			} else {
				// An empty or null list closes the dialog that onPreExecute already showed.
				dialog.dismiss();
				Toast.makeText(context, "No Previous Search Data", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new Dialog(context,R.style.SimpleDialogLight);
			dialog.setContentView(R.layout.layout_previous);
			dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			lvPrvSrch = (ListView) dialog.findViewById(R.id.lvPrvSrch);

			dialog.findViewById(R.id.ivCancelps).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			lvPrvSrch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos,
						long id) {

					if (!InternetConnectionChangeReceiver.isConnected(context)) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.no_internet), Toast.LENGTH_SHORT)
								.show();
					} else {
						Utility.isSearchUpdated = true;
						Intent intent = new Intent(context, SearchResult.class);
						// The clicked row's Viewholder carries the BeanPreviousSearch set in
						// getView, so query and title come from that row.
						PrvSechAdapter.Viewholder vh = (PrvSechAdapter.Viewholder) v.getTag();
						intent.putExtra("search_url", vh.search.getQuery()
								+ "");
						intent.putExtra("item_list_name", "Listaussivu");

						// The stored title is parsed as JSON to build tempAgntName; if parsing
						// fails the extra is left out but the search still opens.
						try {
							 String title=vh.search.getTitle() ;
							JSONObject o = new JSONObject(title);
							String sn = describeSearch(o);
							intent.putExtra("tempAgntName", sn);
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent.putExtra("classname", "Search");

						startActivity(intent);
					}
					// The dialog closes after every click, including when there is no network.
					dialog.dismiss();

				}
			});

			dialog.show();

		}
	}
	/**
	 * Lists saved searches by category; each row's tag keeps the bean for the click handler in
	 * PreviousSearchTask.
	 */
	public class PrvSechAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		/**
		 * Single holder field reassigned on every getView call, so it only points at the row being
		 * bound at that moment.
		 */
		Viewholder holder;
		ArrayList<BeanPreviousSearch> prvSch;

		class Viewholder {

			public TextView selectionText;
			BeanPreviousSearch search;

		}

		PrvSechAdapter(final Context context,
				ArrayList<BeanPreviousSearch> prvSch) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.prvSch = prvSch;
		}

		@Override
		public int getCount() {
			return prvSch.size();
		}

		@Override
		public Object getItem(int pos) {
			return prvSch.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup vg) {

			if (view == null) {

				view = inflater.inflate(R.layout.prvsearch_row, null);
				holder = new Viewholder();
				holder.selectionText = (TextView) view
						.findViewById(R.id.savedsearch_selection);

				view.setTag(holder);
			} else {
				holder = (Viewholder) view.getTag();
			}
			// Text and bean are set on every call, since a reused row view still holds the
			// previous position's data.
			holder.selectionText.setText(prvSch.get(pos).getCategory());
			holder.search = prvSch.get(pos);
			return view;
		}
	}
	/**
	 * Lookup by stored email first; a 404 retries once by device uuid, and only a 200 response
	 * produces a FullUser, otherwise null is returned.
	 */
	public class GetUserInfoTask extends AsyncTask<Void, Void, FullUser> {
		Activity context;

		public GetUserInfoTask(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected FullUser doInBackground(Void... arg0) {
			JSONObject jsonObjSend = new JSONObject();
			FullUser user = null;
			try {
				String email = Utility.getUserEmail(context);

				// Email is URL-encoded as UTF-8 so characters such as '+' or '@' pass intact in
				// the query.
				RestClient client = new RestClient(Url.internalUserUrl
						+ "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&email="
						+ URLEncoder.encode(email, "UTF-8"));

				try {
					client.fetchPreparedGet(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("Response", jsonObjSend + "");

				if (client.getResponseCode() == 404) {
					client = new RestClient(Url.internalUserUrl
							+ "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid="
							+ Utility.getUuid(Search.this));

					try {
						client.fetchPreparedGet(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				
				// A successful response refreshes the stored email and image limit and clears the
				// force-fetch flag, so a later start need not fetch again.
				if (client.getResponseCode() == 200) {
					JSONObject jobj = new JSONObject(
							client.getResponseBody());

					user = new FullUser(jobj);
					Utility.setUserEmail(context, user.email);
					Utility.setMaxImageLimit(context,
							user.maxImageLimit);
					Utility.setForceUserDataFetch(context, false);
				} else {
					client.getResponseCode();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return user;
		}

		@Override
		protected void onPostExecute(FullUser result) {
			super.onPostExecute(result);
		}
	}

	public class AppUpdateCheck extends
			AsyncTask<String, String, JSONObject> {
		boolean forceShow;

		public AppUpdateCheck(boolean forceShow) {
			this.forceShow = forceShow;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String apiVersion = Build.VERSION.SDK_INT + "";
			try {

				// The version sent in the query is the same key "424" looked up under "android" in
				// the response.
				String url = Url.restBaseUrl
						+ "app-versions?os=android&version=424&systemVersion="
						+ apiVersion;
				RestClient rs = new RestClient(url);
				rs.getGeneral(url);

				String str = rs.getResponseBody();
				// Bodies not starting with "{" are ignored and the method returns null, which
				// makes onPostExecute do nothing.
				if (str.startsWith("{")) {

					JSONObject jsn = new JSONObject(str);
					if (jsn.has("android")) {
						jsn = jsn.getJSONObject("android");
						if (jsn.has("424")) {
							try {
								return jsn.getJSONObject("424");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result == null)
				return;
			try {
				// Missing fields fall back to defaults, e.g. duration "1" and minimumOsVersion 15.
				String title = result.optString("title", "Uusi versio saatavilla");
				String message = result.optString("message", "Ole hyvä ja päivitä applikaatio paremman suorituskyvyn saamiseksi");
				String priority = result.optString("priority", "low");
				String duration = result.optString("duration", "1");
				int minSdkVersion=result.optInt("minimumOsVersion", 15);

				// Dialog is shown when forced or when duration is "0", and only if the device SDK
				// is at least minimumOsVersion; e.g. minimumOsVersion 21 on SDK 19 never shows it.
				if ((forceShow || "0".equalsIgnoreCase(duration))
						&& minSdkVersion <= Build.VERSION.SDK_INT) {
					showUpdateDialog(message, title, priority, duration);
				} else {
					Log.e("AppUpdate", "Dont show update dialog wait for it");
					// Next check is set 24 * 60 * 60000 = 86,400,000 ms from now, i.e. one day
					// later.
					long next24hrs = new Date().getTime() + (24 * 60 * 60000);
					Utility.setAppUpdateCheckTime(MyApplication.getInstance(), next24hrs);
					Log.e("Next Update time set to:", new Date(next24hrs)
							+ "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Runs before initTabButtons and bindViews: fills the rig boat types and binds the views that
	 * bindViews leaves out, the criterion rows' container searched by tag and the location rows
	 * that resetCriteria resets.
	 */
	private void initLayout() {
		initBoatTypeIds();
		criteriaLayout = (LinearLayout) findViewById(R.id.fullAdvSrcLayout);
		selectedRegionLayout = (LinearLayout) findViewById(R.id.llSelectedRegion);
		regionRowLayout = (RelativeLayout) findViewById(R.id.rlmaakunta);
	}
}
