/*
 * Drives a boat search form: one click handler turns taps on form rows into option dialogs, picker
 * activities, section expansions or a search launch. Two JSON objects are kept in step:
 * searchParams holds the query keys sent onward, and displayValues holds readable text for the
 * same criteria. Dialog cases only build a Dialog and leave it in a local variable; a single show
 * call at the end of onClick opens it. Picker activities go out through result launchers, carrying
 * the current selections. Running a search also stores it as a previous search and logs analytics
 * events.
 */
package com.galmetra.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galmetra.handler.Database;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.handler.SingleChoiceListDialog;
import com.galmetra.handler.WidthTypeAdv;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.LocalDataStoredUtil;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.CheckBox;
import com.garnoro.WelcomeFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the listener for every row, header and button of the form, so onClick branches on
 * the view id.
 */
public class Search extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Set before some pickers open, to a label or a "header-label" pair joined with "-". It is
	 * static, so its value outlives this instance and can be read without a reference to it.
	 */
	public static String currentQuery = "";
	/**
	 * Each click that builds a dialog replaces the matching field, so only the latest dialog of
	 * each kind is reachable here. boatTypeDialog holds every single-choice list, not just the
	 * boat type one.
	 */
	public WidthTypeAdv currentAdvDialog;
	public SingleChoiceListDialog boatTypeDialog;
	public MultiCHKBoxDialog checkBoxDialog;

	/**
	 * Forwarded unchanged to SearchResult as the "totalcount" int extra.
	 */
	int totalCount = 0;
	/**
	 * Target views handed to the dialogs that show chosen values. Go by the case, not the name:
	 * for example, vuosimalli writes into priceFromText, teho into adTypeText and purjeetmerkki
	 * into lengthFromText.
	 */
	public TextView priceFromText, lengthValue, lengthFromText, sailMaterialValue, dateView, countText, accessoriesText,
	widthText, weightText, bedsValue, heightText, draftValue, cabinsText, freeTextValue, modelText, berthsText,
	conditionText, countryText, engineHoursText, adTypeText, hullView, currentView, engineMfgYearText, sortText,
	engineTypeValue, bulletText, engineFuelField, coolingValue, heatingMakeText, equipmentText, equipmentText2,
	adTypeText2, boatTypeText3, allText, boatSubtypeView, boatTypeLabelText, weekPriceValue, brandView,
	modelLabelText, dayPriceValue;
	/**
	 * Sections that the header cases expand. extrasSectionLayout and accessoriesOptionsLayout
	 * toggle both ways, while engineDetails and boatInfoLayout only open, hiding their empty
	 * placeholder layouts.
	 */
	LinearLayout extrasSectionLayout, engineDetails, engineEmptyLayout, boatInfoLayout, boatEmptyLayout,
		    	 accessoriesOptionsLayout;
	/**
	 * A new instance is created and opened on each search launch, only to save the previous
	 * search.
	 */
	private Database database;
	TextView  engineRigText,  dayText, itemText, countrySelector, heatingOptionText, boatTypeText2, durationText;
	private TextView articleText;
	CheckBox undrivenCheckBox;
	/**
	 * Boat type ids for which the engine section shows the RlRig row; it is checked with
	 * contains() against searchParams' boatType.
	 */
	ArrayList<Integer> rigBoatTypeIds;
	/**
	 * Readable counterpart of searchParams. Search-agent naming, previous-search text and
	 * make/model tracking read it.
	 */
	public JSONObject displayValues;
	String enteredId = "";
	/**
	 * Serialized into intents with "" + so receivers get JSON text. region, town, country,
	 * engineMake and make are read as arrays of ints; boatType is read as a single int.
	 */
	public JSONObject searchParams = new JSONObject();
	/**
	 * advertId and advertName are sent only by the edit-search-agent button, as "id" and "name".
	 */
	String advertId = "";
	String advertName = "";
	/**
	 * Forwarded to SearchResult as "xandrjsonval" and "xandrjsonEnval" respectively.
	 */
	public JSONObject displayFilters = new JSONObject();
	public JSONObject adFilters = new JSONObject();
	/**
	 * Handed as "comboDomTown" to both the region and the town picker, so both get the same
	 * region/town grouping.
	 */
	HashMap<Integer, List<String>> domesticTownMap = new HashMap<>();

	/**
	 * Handed only to the town picker, as "beanDomicile".
	 */
	HashMap<String, String> domicileBeans = new HashMap<>();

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
				boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, boatTypeText2,
						new ArrayList<String>());
				dialog = boatTypeDialog;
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
				if(Utility.getUserToken(this).length() > 0) {

					Intent intt1 = new Intent();
					intt1.setClass(Search.this, ActSaveSearchAgent.class);
					String selectedSearchAgtName;
					intt1.putExtra("editadvResponse", "" + searchParams);

					if(v.getId() == R.id.btnEdtSrchAgts) {
						intt1.putExtra("fullSrchJsonfortxtvalue", "" + displayValues);
						intt1.putExtra("id",advertId);

						selectedSearchAgtName=advertName;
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
				database = new Database(this);
				database.open();
				// Stores the sortless params, the readable text and the display values as three
				// strings, then flags previous searches as changed.
				database.savePreviousSearch(searchParamsForPreSearch + "", previousSearchText, displayValues + "");
				Utility.setPreviousSearchChanged(this,true);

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
						if(boatTypeLabelText.getText().toString().trim().length() > 0)
							params.putString("search_item_category", boatTypeLabelText.getText().toString());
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
				// Expanding hides durationText and sets the four sail rows to INVISIBLE
				// (setVisibility(4)), which keeps their layout space, then passes the first row to
				// animateFieldIn with 0. Collapsing restores durationText.
				if (extrasSectionLayout.getVisibility() == View.GONE) {
					extrasSectionLayout.setVisibility(View.VISIBLE);

					durationText.setVisibility(View.GONE);
					findViewById(R.id.Rlpurjeetopt).setVisibility(4);

					findViewById(R.id.Rlpurjeettyyppi).setVisibility(4);
					findViewById(R.id.Rlpurjeetmerkki).setVisibility(4);
					findViewById(R.id.Rlpurjeetmateriaali).setVisibility(4);

					animateFieldIn(R.id.Rlpurjeetopt, 0);

				} else {
					durationText.setVisibility(View.VISIBLE);
					extrasSectionLayout.setVisibility(View.GONE);
				}

				break;

			case R.id.lammitynomore:
				// Same pattern for the heating section: dayText is hidden, both rows become
				// INVISIBLE, and animateFieldIn starts from the make row.
				if (accessoriesOptionsLayout.getVisibility() == View.GONE) {
					accessoriesOptionsLayout.setVisibility(View.VISIBLE);

					dayText.setVisibility(View.GONE);
					findViewById(R.id.Rllammitysmerkki).setVisibility(4);
					findViewById(R.id.Rllammityspolttoaine).setVisibility(4);

					animateFieldIn(R.id.Rllammitysmerkki, 0);

				} else {
					dayText.setVisibility(View.VISIBLE);
					accessoriesOptionsLayout.setVisibility(View.GONE);
				}

				break;

			case R.id.moottori_nomore:

				// Open-only: there is no collapse branch. Every engine row is set INVISIBLE first,
				// and the rig row is then overridden below.
				engineDetails.setVisibility(View.VISIBLE);
				engineEmptyLayout.setVisibility(View.GONE);

				findViewById(R.id.RlengineYear).setVisibility(4);
				findViewById(R.id.RlRig).setVisibility(4);
				findViewById(R.id.RlengineType).setVisibility(4);
				findViewById(R.id.Rlmoottoripolttoaine).setVisibility(4);
				findViewById(R.id.Rljaahdytys).setVisibility(4);
findViewById(R.id.Rlmoottorinmerkki).setVisibility(4);
findViewById(R.id.RlEngineHours).setVisibility(4);

				findViewById(R.id.Rwmoottorinmerkki).setVisibility(4);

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

				findViewById(R.id.RltechinfoNuOfBeds).setVisibility(4);
				findViewById(R.id.RltechinfoHeight).setVisibility(4);
				findViewById(R.id.RltechinfoDraught).setVisibility(4);
				findViewById(R.id.chkundrivenBoat).setVisibility(4);
				findViewById(R.id.RltechinfoBodyMaterial).setVisibility(4);
				findViewById(R.id.RwtechinfoBodyMaterial).setVisibility(4);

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
					boatTypeDialog = new SingleChoiceListDialog(this,
							R.style.Material_App_Dialog_Simple_Light, adTypeText2, LocalDataStoredUtil.getAdTypeList(this));
					dialog = boatTypeDialog;
					break;

			case R.id.vuosimalli:
				currentAdvDialog = new WidthTypeAdv(this, priceFromText);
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
				textView = modelLabelText;
				title = getResources().getString(R.string.hinta);
				key1 = "priceFrom";
				key2 = "priceTo";
				// Bounds are passed as strings. The same 1 to 999999999 range is used for the day
				// and week price dialogs below.
				showMinMaxDialog(key1,key2, textView, "1", "999999999", title);
				break;

			case R.id.RlmdfDate:
				boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, dateView,
						LocalDataStoredUtil.getDateList(this));
				dialog = boatTypeDialog;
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
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, equipmentText);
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
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, heatingMakeText);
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
								checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, lengthFromText);
								dialog = checkBoxDialog;
							} else {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
								return;
							}

							break;


			case R.id.qsortlbl:
				boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, sortText,
						LocalDataStoredUtil.getSortList(this));
				dialog = boatTypeDialog;
				break;

			case R.id.engineYearModel:
				currentAdvDialog = new WidthTypeAdv(this, engineMfgYearText);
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
							boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, equipmentText2,
									LocalDataStoredUtil.getSailOptionList(this));
							dialog = boatTypeDialog;
							break;


			case R.id.TvengineCriteriaAll:

				boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, allText, LocalDataStoredUtil.getEngineCriteriaList(this));
				dialog = boatTypeDialog;
				break;

			case R.id.quicktxt:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                // Unlike the Rig and steering cases, which pass an empty list, this one passes
	                // null as the option list.
	                boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, heatingOptionText, null);
	                dialog = boatTypeDialog;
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
	                boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, engineRigText, new ArrayList<String>());
	                dialog = boatTypeDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoBodyMaterial:

	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, berthsText);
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
	                currentAdvDialog = new WidthTypeAdv(this, widthText);
	                dialog = currentAdvDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.techinfoHeight:
				if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					currentAdvDialog = new WidthTypeAdv(this, heightText);
					dialog = currentAdvDialog;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;

			case R.id.techinfoWeight:
				if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					currentAdvDialog = new WidthTypeAdv(this, weightText);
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
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, engineFuelField);
	                dialog = checkBoxDialog;
	            } else {
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	        
				break;

			case R.id.teho:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                currentAdvDialog = new WidthTypeAdv(this, adTypeText);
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
				boatTypeDialog = new SingleChoiceListDialog(this, R.style.Material_App_Dialog_Simple_Light, countText,
						LocalDataStoredUtil.getSellerList(this));
				dialog = boatTypeDialog;
				break;

			case R.id.purjeettyyppi:
	            if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
	                checkBoxDialog = new MultiCHKBoxDialog(this, R.style.Material_App_Dialog_Simple_Light, boatTypeText3);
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
	                // unchecked removes both keys. updateSearch runs in either case.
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
            	updateSearch();
            	break;


			case R.id.txtclr:
			        try {
					// The clear dialog opens only when isDefaultSearch reports that something
					// differs from the defaults.
					if(!isDefaultSearch())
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

}
