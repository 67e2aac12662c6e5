/*
 * Holds the search form's criteria in several JSON objects and updates them when the boat-type and
 * region picker screens return. searchParams carries the ids sent with a search, and a key that is
 * absent means no filter. displayValues carries the labels shown beside each field. displayFilters
 * and adFilters carry label arrays for the shown filters and for ads. Each launcher callback
 * rewrites the affected keys in these maps, shows or hides the dependent form rows, and then calls
 * refreshResults. Both launchers are created as field initializers, so they are registered before
 * the activity starts, as the Activity Result API requires.
 */
package com.galmetra.main;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.appnexus.opensdk.BannerAdView;
import com.galmetra.handler.Database;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.handler.SingleChoiceListDialog;
import com.galmetra.handler.WidthTypeAdv;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search  extends BaseFragmentActivity implements View.OnClickListener{

	/**
	 * Static, so the value is shared by every instance of this activity and outlives a recreated
	 * activity while the process lives.
	 */
	public static String currentQuery = "";
	public TextView berthsText;
	public TextView beamText;
	public LinearLayout equipmentSectionLayout;
	TextView engineTypeValue;
	public TextView accessoriesConditionText;
	public TextView conditionText;
	public LinearLayout boatEmptyLayout;
	private boolean enableTopCheckBox;
	public int lengthDefault;
	public TextView lengthField;
	View dividerView;
	LinearLayout boatInfoLayout;
	public int widthDefault;
	public TextView boatSubtypeField;
	ImageButton makeClearButton;
	public ProgressView progressView;
	public TextView modelText;
	ImageButton boatTypeClearButton;
	public RelativeLayout filterLayout;
	public TextView boatTypeText;
	ImageButton moreOptionsButton;
	public RelativeLayout priceLayout;
	public TextView makeText;
	ImageButton favouriteButton;
	public RelativeLayout modifiedDateLayout;
	public TextView modelLabelText;
	ArrayList<Integer> rigBoatTypeIds;
	private Dialog loadingDialog;
	public SingleChoiceListDialog boatTypeDialog;
	public TextView accessoriesText;
	public WidthTypeAdv  currentAdvDialog;
	InputMethodManager imm;
	public TextView lengthToText;
	LinearLayout accessoriesLayout;
	public TextView boatLengthLabel;
	LinearLayout extrasSectionLayout;
	public TextView boatLengthToText;
	LinearLayout conditionSectionLayout;
	public TextView draftText;
	LinearLayout technicalInfoLayout;
	public TextView searchTextView;
	LinearLayout advancedLayout;
	public TextView draftLabel;
	LinearLayout advancedContentLayout;
	private BannerAdView bannerAd;
	public TextView draftValue;
	LinearLayout engineCriteriaLayout;
	public TextView engineHoursText;
	LinearLayout dateCriteriaLayout;
	public TextView cabinsText;
	LinearLayout makeModelTagLayout;
	public TextView bedsText;
	LinearLayout footerLayout;
	LinearLayout accessoriesCriteriaContentLayout;
	CheckBox undrivenCheckBox;
	LinearLayout engineDetailsLayout;
	public TextView engineMakeText;
	LinearLayout boatTypeTagLayout;
	public TextView bedsToText;
	LinearLayout filterPanel;
	public TextView dayPriceValue;
	public TextView lengthFromText;
	public TextView criteriaLabelText;
	public TextView adTypeText;
	public TextView draftToText;
	public TextView priceFromText;
	public TextView yearFromText;
	public TextView postedByText;
	LinearLayout accessoriesOptionsLayout;
	public TextView yearToText;
	public TextView subTypeText;
	LinearLayout engineLayout;
	public TextView filterLabelText;
	public TextView resultCountText;
	LinearLayout engineEmptyLayout;
	public TextView accessoriesField;
	public TextView bodyMaterialField;
	LinearLayout agentsLayout;
	public TextView bedsValue;
	public TextView engineTypeField;
	LinearLayout extrasOptionsLayout;
	public TextView engineYearText;
	public TextView engineFuelField;
	LinearLayout featuresSectionLayout;
	public TextView accessoriesValue;
	public TextView engineTypeText;
	public TextView coolingField;
	public TextView hullView;
	com.rey.material.widget.TextView titleText;
	public TextView engineHoursLabel;
	public TextView adTypeValue;
	private LinearLayout bannerContainer;
	public TextView quickSearchField;
	TextView regionLabel;
	private LinearLayout userStatusLayout;
	public TextView rigOptionText;
	TextView countrySelector;
	private TextView dialogTitleLabel;
	public TextView coolingTypeText;
	TextView coolingValue;
	Button searchButton;
	public TextView heightText;
	TextView boatWithoutEngineText;
	LinearLayout mainLayout;
	public TextView engineMfgYearText;
	TextView engineRigText;
	private boolean expandedFlag;
	public TextView conditionLabel;
	TextView enginePowerToText;
	public TextView equipmentText;
	TextView townText;
	public MultiCHKBoxDialog checkBoxDialog;
	public TextView priceToText;
	TextView regionText;
	/**
	 * Set to true on every RESULT_OK from the boat-type picker, even when that result carries no
	 * data Intent.
	 */
	private boolean boatTypeChanged;
	TextView sailConditionText;
	public TextView weightToText;
	TextView equipmentValue;
	TextView freeTextValue;
	public TextView widthToText;
	TextView engineHoursValue;
	/**
	 * Uses the same keys as searchParams but holds the text shown to the user; the callbacks often
	 * write an empty string here where they remove the key from searchParams.
	 */
	public JSONObject displayValues;
	public TextView enginePowerText;
	TextView boatWidthText;
	private Database database;
	public TextView includeMakeModelText;
	public TextView engineStrokeText;
	TextView weightText;
	public TextView boatSubtypeView;
	public TextView heatingMakeText;
	TextView heatingValue;
	private LinearLayout dsaLayout;
	public TextView boatTypeLabelText;
	public TextView heatingFuelText;
	TextView fuelText;
	private LinearLayout dsaMainLayout;
	public TextView brandView;
	public TextView sailTypeText;
	TextView makeModelText;
	public TextView sailMakeText;
	public TextView sailMaterialText;
	int totalCount = 0;
	public List<ListData.MyData> dataList = new ArrayList<>();
	public String searchInput = "" ;
	String enteredId = "";
	
	int sailBoatCode = 7,motorBoatCode =22, trailerCode = 25, engineCode = 20, heatingCode = 4, 
	
			sailCode = 2,powerCode = 15,steeringCode = 3,accessoryCode = 21,basicCode = 1, sailCodeB=11,
			technicalCode = 8,otherTypeCode = 9,equipCode = 17,cabinCode = 12,galleyCode = 16,navigationCode = 6,
			hullCode = 10,safetyCode = 19;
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
	 * Only keys that are present restrict the search, so clearing a criterion means removing its
	 * key rather than storing an empty value.
	 */
	public JSONObject searchParams = new JSONObject();
	String advertId = "";
	String advertName = "";
	String minValue = "";
	String maxValue = "";
	/**
	 * Template with every criterion set to an empty string, giving a search with nothing selected.
	 */
	String defaultSearchJson = "{\"adType\":\"\",\"postedBy\":\"\",\"boatType\":\"\",\"subType\":\"\",\"includeMakeModel\":\"\",\"make\":\"\",\"model\":\"\",\"priceTo\":\"\",\"priceDayTo\":\"\",\"region\":\"\",\"town\":\"\",\"boatLengthTo\":\"\",\"boatHeightTo\":\"\",\"boatWidthTo\":\"\",\"yearTo\":\"\",\"boatWeightTo\":\"\",\"boatDraftTo\":\"\",\"sailSteering\":\"\",\"noOfBedsTo\":\"\",\"bodyMaterial\":\"\",\"undrivenBoat\":\"\",\"boatWithoutEngine\":\"\",\"enginePowerTo\":\"\",\"engineRig\":\"\",\"engineHoursTo\":\"\",\"engineMfgYearTo\":\"\",\"engineType\":\"\",\"engineStroke\":\"\",\"engineFuelType\":\"\",\"coolingType\":\"\",\"engineMake\":\"\",\"heatingMake\":\"\",\"heatingFuelType\":\"\",\"sailCondition\":\"\",\"sailType\":\"\",\"sailMake\":\"\",\"sailMaterial\":\"\",\"accessoriesCondition\":\"\",\"accessories\":\"\",\"searchText\":\"\"}";
	private String gcmRegistrationId = "";
	/**
	 * Filled from the same picker results as adFilters; for boatType this one gets the shown label
	 * and adFilters gets the tvsetEnval label, while region and town get identical arrays in both.
	 */
	public JSONObject displayFilters = new JSONObject();
	public JSONObject adFilters = new JSONObject();
	boolean dirtyFlag = false;
	/**
	 * Replaced as a whole by the region picker result: region id to a list of "id##name" town
	 * strings; domicileBeans is replaced at the same time.
	 */
	HashMap<Integer, List<String>> domesticTownMap = new HashMap<>();
	HashMap<String, String> domicileBeans = new HashMap<>();
	boolean firstLoad = true;
	/**
	 * The result is forwarded to onPermissionResult with the granted flag.
	 */
	private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			b -> onPermissionResult(b));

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
									engineMakeText.setText("");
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
											engineRigText.setText("");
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
									boatTypeLabelText.setVisibility(View.VISIBLE);
									boatTypeLabelText.setText(data.getStringExtra("tvsetval"));
									boatSubtypeView.setText("");

									// Called after the subtype is cleared and before make is
									// cleared; it can throw JSONException, which the outer catch
									// swallows and which skips the make reset below.
									applyBoatType(selectedItem);

									displayValues.put("make", "");
									searchParams.remove("make");
									brandView.setVisibility(View.VISIBLE);
									brandView.setText("");

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// No type selected: applyBoatType(0) resets the type-dependent
								// form, the steering row is shown for every type, and accessories,
								// subtype, boat type and make are all cleared.
								try {
									applyBoatType(0);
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
								searchParams.remove("subType");
								searchParams.remove("boatType");
								boatTypeLabelText.setText("");
								boatSubtypeView.setText("");
								searchParams.remove("make");
								brandView.setVisibility(View.VISIBLE);
								brandView.setText("");
							}
						}
						// Runs for every RESULT_OK, including one without data, so boatTypeChanged
						// and the results stay in step.
						refreshResults();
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
									regionText.setText("");
									regionLabel.setText(getResources().getString(R.string.label_sijanti));
									townText.setText(getString(R.string.kaikki));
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
									ArrayList<String> midori_list1 = new ArrayList<String>();
									for (int i1 = 0; i1 < domTown_List.size(); i1++) {
										// Example: "12##Name" adds 12 to mainJson and "Name" to
										// midori_list1. An entry without "##" throws, which the
										// outer catch swallows and which skips the rest of this
										// update.
										String data[] = domTown_List.get(i1).split("##");
										mainJson.put(Integer.parseInt(data[0]));
										midori_list1.add(data[1]);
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
									if (midori_list1.size() <= 0 && countryfind.length() <= 0) {
										displayValues.put("town", "");
										displayValues.put("country", "");
										regionText.setText("");
									} else {
										String data15 = "";
										if (midori_list1.size() > 0) {
											// List.toString gives "[A, B]"; removing the brackets
											// leaves "A, B", and ", " plus the country label is
											// then appended when both parts exist.
											data15 = midori_list1.toString().replace("[", "").replace("]", "");
											displayValues.put("town", regionText.getText().toString());
										}
										regionText.setText(data15);
										if (data15.length() > 0 && countryfind.length() > 0)
											regionText.append(", ");
										if (countryfind.length() > 0)
											regionText.append(countryfind);
									}

									// townText shows the region labels followed by the country
									// labels, separated by ", " only when both are non-empty.
									String data15 = data1.getStringExtra("tvsetval");
									String data152 = data1.getStringExtra("tvsetvalCtry");
									townText.setText(data15);
									if (!data15.isEmpty() && !data152.isEmpty())
										townText.append(", ");

									townText.append(data152);
								}

								// Reached only when no exception was thrown above.
								townText.setVisibility(View.VISIBLE);
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							// Refreshes from searchParams, which is already updated;
							// displayFilters and adFilters are rebuilt only after this call.
							refreshResults();
							// The flag is stored on the view's tag before the synthetic click, so
							// whatever handles the click can read whether the picker asked to go
							// back and forth.
							if (forth) {
								countrySelector.setTag(true);
								countrySelector.performClick();
							} else {
								countrySelector.setTag(false);
							}

							try {
								// An empty town text or the kaikki text means no region filter, so
								// the key is removed from both filter maps.
								if (townText.getText().toString().trim().length() == 0
										|| townText.getText().toString().equalsIgnoreCase(getString(R.string.kaikki))) {
									displayFilters.remove("region");
									adFilters.remove("region");
								} else {
									// The comma-separated text is wrapped in brackets and parsed
									// as a JSON array, so "A, B" yields one element per part; text
									// the parser rejects throws, which the catch below swallows.
									displayFilters.put("region", new JSONArray("[" +
											townText.getText().toString() + "]"));
									adFilters.put("region", new JSONArray("[" + townText.getText().toString() + "]"));
								}

								// The town filters follow regionText, which holds the town names
								// plus the country label built above.
								if (regionText.getText().toString().trim().length() == 0) {
									displayFilters.remove("town");
									adFilters.remove("town");
								} else {
									displayFilters.put("town", new JSONArray("[" + regionText.getText().toString() + "]"));
									adFilters.put("town", new JSONArray("[" + regionText.getText().toString() + "]"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

}
