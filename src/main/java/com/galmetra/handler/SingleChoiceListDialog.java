/*
 * Presents a single-choice list for one search filter on the Search screen and writes the chosen
 * value back into that screen's state. The constructor reads a JSON config from the anchor
 * TextView's tag and finds the current value in Search.searchParams. onCreate then either uses the
 * passed-in choices or fetches options from the server, and onTaskComplete builds the list from
 * that response. When the dialog is dismissed without cancel, applySelection updates searchParams,
 * displayValues, displayFilters and adFilters, and then asks the Search screen to refresh its
 * count. The activity passed in is cast to Search throughout, so it must be a Search instance.
 */
package com.galmetra.handler;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetra.main.Search;
import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.Log;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleChoiceListDialog extends Dialog implements
		CompleteTaskListner {

	JSONObject config;
	ArrayList<BeanItemChoice> choices;
	SingleChoiceRadioAdapter adapter;
	ListView listView;
	private boolean cancelled;
	String filterKey = "";
	String title = "";
	private String apiKeyName = "";
	Activity activity;
	/**
	 * Starts as "", but the constructor replaces it with the current filter value, -1 for "no
	 * filter", or false for boatWithoutEngine; applySelection later overwrites it with the picked
	 * tag.
	 */
	Object selectedValue = "";
	TextView anchorView;
	private RelativeLayout progressLayout;

	public SingleChoiceListDialog(Activity context, int themeResId,
			TextView textview, ArrayList<BeanItemChoice> choicesOriginal) {

		super(context, themeResId);
		try {
			this.activity = context;
			this.choices = choicesOriginal;
			anchorView = textview;
			// The anchor's tag must hold a JSON string with "title"; "jObjectkey" picks the
			// searchParams key and "apikeyname", when non-empty, makes onCreate load the options
			// remotely.
			config = new JSONObject(textview.getTag().toString());
			title = config.getString("title");
			filterKey = config.optString("jObjectkey");
			apiKeyName = config.optString("apikeyname", "");

			// The sort option stores two params, so its current value is rebuilt as
			// "sortOrder##sortBy", the same shape applySelection splits apart again.
			if ("qsortopt".equalsIgnoreCase(filterKey)) {
				selectedValue = ((Search) activity).searchParams
						.getString("sortOrder")
						+ "##"
						+ ((Search) activity).searchParams
								.getString("sortBy");
			} else if (((Search) activity).searchParams.has(filterKey)) {
				selectedValue = ((Search) activity).searchParams.get(filterKey);
			} else if ("boatWithoutEngine".equalsIgnoreCase(filterKey)) {
				selectedValue = false;
			} else {
				// -1 marks "nothing selected"; onTaskComplete checks the default entry when the
				// value is negative, and applySelection treats a negative number as clearing the
				// filter.
				selectedValue = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Applies the chosen value back into the Search screen state.
	 * 
	 * The selected item's tag becomes the new value. From here two branches exist:
	 * - "tags" key: a search is opened immediately with the chosen tag.
	 * - all other keys: the value is stored in searchParams / displayValues /
	 *   displayFilters / adFilters, the label is shown on the anchor view, and
	 *   Search.refreshSearchCount() is called. Certain keys receive extra side-effects
	 *   (status filter for sold ads, price-field show/hide for rentals,
	 *   engine-criteria visibility for boats without engine, etc.).
	 */
	private void applySelection() {
		anchorView.setVisibility(View.VISIBLE);
		// The adapter's selectedPosition indexes the same choices list, which includes the default
		// entry at position 0 for remotely loaded non-tag lists.
		selectedValue = choices.get(adapter.selectedPosition).getTag();
		if (filterKey.equalsIgnoreCase("tags")) {

			// Tag values are parsed as int and sent as a one-element array straight to a results
			// search. No stored filter changes and refreshSearchCount is skipped.
			int valueNew = Integer.parseInt("" + selectedValue);

			JSONObject filters = new JSONObject();
			JSONArray array = new JSONArray();

			array.put(valueNew);
			try {
				filters.put(filterKey, array);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String label = choices.get(adapter.selectedPosition).getLabel();
			((Search) activity).openSearchResults(filters, label);

			return;
		}

		try {
			// A negative number, such as -1 from the default entry, clears the filter; for
			// maxDaysSinceModification the derived lastModifiedFrom is removed as well.
			if (selectedValue instanceof Number
					&& Double.parseDouble("" + selectedValue) < 0) {
				if (filterKey.equalsIgnoreCase("maxDaysSinceModification")) {

					((Search) activity).searchParams.remove("lastModifiedFrom");
				}
				((Search) activity).searchParams.remove(filterKey);
				((Search) activity).displayValues.put(filterKey, "");
			} else {
				if (filterKey.equalsIgnoreCase("qsortopt")) {

					// Example: "asc##price" gives sortOrder "asc" and sortBy "price"; the combined
					// string is also saved as the user's sort preference.
					String splits[] = selectedValue.toString().split("##");
					((Search) activity).searchParams.put("sortOrder", splits[0]);
					((Search) activity).searchParams.put("sortBy", splits[1]);

					Utility.setUserSortOpt(activity, selectedValue + "");
				} else {
					if (filterKey.equalsIgnoreCase("maxDaysSinceModification")) {
						// The day count becomes an absolute UTC timestamp in lastModifiedFrom,
						// stored next to the raw day value.
						setLastModifiedDaysAgo(Integer
								.parseInt(selectedValue + ""));
					}
					((Search) activity).searchParams.put(filterKey,
							selectedValue);
					((Search) activity).displayValues.put(filterKey,
							choices.get(adapter.selectedPosition).getLabel());
				}
			}
			if (filterKey.equalsIgnoreCase("boatWithoutEngine")) {
				// Any value other than "true" (case-insensitive), including false, hides the
				// engine criteria and drops the filter entirely.
				if (!(selectedValue + "").equalsIgnoreCase("true")) {
					((Search) activity).setEngineCriteriaVisible(false);
					((Search) activity).searchParams.remove(filterKey);
					((Search) activity).displayValues.remove(filterKey);
				} else {
					((Search) activity).setEngineCriteriaVisible(true);
					((Search) activity).searchParams.put(filterKey,
							selectedValue);
					((Search) activity).displayValues.put(filterKey,
							choices.get(adapter.selectedPosition).getLabel());
				}

				anchorView.setText(choices.get(adapter.selectedPosition)
						.getLabel());
			} else if (this.filterKey.equalsIgnoreCase("adType")) {
				// "sold" is sent as a status filter listing three statuses instead of an adType.
				if (("" + selectedValue).equalsIgnoreCase("sold")) {
					JSONArray soldArray = new JSONArray();
					soldArray.put("sold");
					soldArray.put("expired");
					soldArray.put("removed");
					((Search) activity).searchParams.put("status", soldArray);
					((Search) activity).searchParams.remove("adType");
				} else {
					((Search) activity).searchParams.remove("status");
				}

				// Rental ads use day and week prices, so the sale price range is cleared and
				// hidden; any other type clears both rent ranges and shows the sale price again.
				if (("" + selectedValue).equalsIgnoreCase("forrent")) {
					/* Hide Price. */

					((Search) activity).rentPriceLayout
							.setVisibility(View.VISIBLE);
					((Search) activity).searchParams.remove("priceTo");
					((Search) activity).searchParams.remove("priceFrom");
					((Search) activity).displayValues.put("priceTo", "");
					((Search) activity).priceLayout.setVisibility(View.GONE);
					((Search) activity).priceValue.setText("");
				} else {
					// from sale

					((Search) activity).dayPriceValue.setText("");
					((Search) activity).weekPriceValue.setText("");

					/* Show Price. */
					((Search) activity).rentPriceLayout
							.setVisibility(View.GONE);
					((Search) activity).searchParams.remove("weekPriceTo");
					((Search) activity).searchParams.remove("weekPriceFrom");
					((Search) activity).displayValues.put("weekPriceTo", "");

					((Search) activity).searchParams.remove("dayPriceTo");
					((Search) activity).searchParams.remove("dayPriceFrom");
					((Search) activity).displayValues.put("dayPriceTo", "");
					((Search) activity).priceLayout.setVisibility(View.VISIBLE);
				}

			}

			anchorView.setVisibility(View.VISIBLE);
			// A label equal to any of the three placeholder strings counts as "no filter": it is
			// removed from displayFilters and adFilters instead of being shown.
			if (activity.getResources().getString(R.string.kaikki)
					.equalsIgnoreCase(choices.get(adapter.selectedPosition)
							.getLabel())
					|| activity
							.getResources()
							.getString(R.string.optvalitse)
							.equalsIgnoreCase(
									choices.get(adapter.selectedPosition)
											.getLabel())
					|| activity
							.getResources()
							.getString(R.string.eivalia)
							.equalsIgnoreCase(
									choices.get(adapter.selectedPosition)
											.getLabel())) {
				if (activity.getResources().getString(R.string.kaikki)
						.equalsIgnoreCase(
								choices.get(adapter.selectedPosition)
										.getLabel())
						&& filterKey.equalsIgnoreCase("boatWithoutEngine")) {
					// Only boatWithoutEngine keeps the placeholder text on the anchor; every other
					// key blanks it.
					anchorView.setText(activity.getResources().getString(
							R.string.kaikki));
					((Search) activity).displayValues.put(filterKey, "");
					((Search) activity).displayFilters.remove(filterKey);
					((Search) activity).adFilters.remove(filterKey);
				} else {
					((Search) activity).displayValues.put(filterKey, "");
					anchorView.setText("");
					((Search) activity).displayFilters.remove(filterKey);
					((Search) activity).adFilters.remove(filterKey);
				}
			} else {
				// A real choice shows its label on the anchor, and its hint is what goes into
				// adFilters.
				anchorView.setText(choices.get(adapter.selectedPosition)
						.getLabel());
				((Search) activity).displayFilters.put(filterKey,
						choices.get(adapter.selectedPosition).getLabel());
				((Search) activity).adFilters.put(filterKey,
						choices.get(adapter.selectedPosition).getHint());
			}

			// Labels for the publisher type.
			if ("postedBy".equalsIgnoreCase(filterKey)) {

				// postedBy replaces the generic label and hint with fixed text; a value that is
				// neither seller nor dealer removes the filter entries.
				if ("seller".equalsIgnoreCase((selectedValue + ""))) {
					((Search) activity).displayFilters.put(filterKey, "myyjä");
					((Search) activity).adFilters.put(filterKey, "Seller");
				} else if (!"dealer".equalsIgnoreCase((selectedValue + ""))) {
					((Search) activity).displayFilters.remove(filterKey);
					((Search) activity).adFilters.remove(filterKey);
				} else {
					((Search) activity).displayFilters.put(filterKey, "liike");
					((Search) activity).adFilters.put(filterKey, "Dealer");
				}

			}

		}

		catch (Exception e) {
			// The refreshSearchCount call below is outside the try, so it still runs when an
			// update above throws.
			e.printStackTrace();
		}
		((Search) activity).refreshSearchCount();
	}

	/**
	 * Receives the options fetched in onCreate (request code 1), replaces choices with a default
	 * entry plus the API entries, and attaches a new adapter.
	 */
	@Override
	public void onTaskComplete(JSONArray jArray, int requestCode) {

		try {
			progressLayout.setVisibility(View.GONE);
			// The list passed to the constructor is discarded here; only the server response is
			// used.
			choices = new ArrayList<BeanItemChoice>();
			BeanItemChoice defaultChoice = new BeanItemChoice();

			/* Add default option */
			if (apiKeyName.equalsIgnoreCase("sailSteering")) {
				defaultChoice.setLabel(activity.getResources().getString(R.string.lblValitse));
			} else {
				defaultChoice.setLabel(activity.getResources().getString(R.string.kaikki));
			}
			defaultChoice.setHint("");
			defaultChoice.setSortOrder(-1);
			defaultChoice.setRequired(true);
			int selectedIndex = 0;
			// Example: -1 from the constructor checks the default entry, so "all" shows as
			// selected.
			if (Double.parseDouble("" + selectedValue) < 0) {
				defaultChoice.setChecked(true);

			}
			/* Add from API. */
			if (!(jArray + "").equalsIgnoreCase("null")) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);
					Object key = jObject.get("id");
					String label, hint;
					// Entries with "name" use it for both label and hint; others use the current
					// language field as label and the "en" field as hint.
					if (jObject.has("name")) {
						label = jObject.getString("name");
						hint = jObject.getString("name");
					} else {
						label = jObject.getString(Utility.language);
						hint = jObject.getString("en");
					}
					/*
					 * Unavailable entries, and tag 17 in the tag list, are not
					 * shown.
					 */
					if (!label.equalsIgnoreCase("Ei saatavilla")) {
						// Integer.equals matches only when the parsed id is an Integer with value
						// 17.
						if(apiKeyName.equalsIgnoreCase("tag") && key.equals(17) ){
							
						}else{
							BeanItemChoice choice = new BeanItemChoice();
							choice.setTag(key);
							choice.setLabel(label);
							choice.setHint(hint);
							if ((selectedValue + "")
									.equalsIgnoreCase(key + "")) {
								choice.setChecked(true);
								// Read before the add, so it is the new entry's index within the
								// API entries.
								selectedIndex = choices.size();
							} else {
								choice.setChecked(false);

							}

							choices.add(choice);
						}
						
					}
				}
			}

			// Sorting moves entries, so the selected index is found again by comparing tags as
			// strings.
			if (apiKeyName.equalsIgnoreCase("tag")) {
				Collections.sort(choices, new Comparator<BeanItemChoice>() {

					public int compare(BeanItemChoice first, BeanItemChoice second) {
						return first.getLabel().compareTo(second.getLabel());
					}
				});
				for (int i = 0; i < choices.size(); i++) {
					if ((selectedValue + "").equalsIgnoreCase(choices.get(i)
							.getTag() + "")) {
						selectedIndex = i;
						break;
					}
				}
			}
			// The default entry is inserted at position 0 in non-tag lists only.
			if (!"tag".equalsIgnoreCase(apiKeyName)) {
				choices.add(0, defaultChoice);
			}
			// In non-tag lists the default entry sits at position 0, so the index found among API
			// entries is shifted by one.
			if (apiKeyName.equalsIgnoreCase("tag")) {
				adapter = new SingleChoiceRadioAdapter(SingleChoiceListDialog.this, choices,
						selectedIndex + 1, true);
			} else {
				adapter = new SingleChoiceRadioAdapter(activity, choices,
						selectedIndex + 1);
			}

			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			final int selected = selectedIndex;
			// Posting waits until the list has been laid out, so scrolling to the selection takes
			// effect.
			listView.post(new Runnable() {

				@Override
				public void run() {
					try {
						// Index 0 is already at the top, so only later positions need scrolling.
						if (selected > 0) {
							listView.setSelection(selected);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailshow);
		layoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		listView = (ListView) findViewById(R.id.listView);
		findViewById(R.id.iv_ok).setVisibility(View.GONE);
		findViewById(R.id.iv_cancel).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_name)).setText(title);

		progressLayout = (RelativeLayout) findViewById(R.id.myrelatiview);

		// With no API key the choices passed to the constructor are shown directly; otherwise
		// options come from Url.optionsUrl plus the key, and onTaskComplete fills the list.
		if (apiKeyName == null || apiKeyName.trim().length() <= 0) {
			progressLayout.setVisibility(View.GONE);
			int selectedIndex = 0;
			try {

				// While a sold filter is active, adType is not kept in searchParams, so the sold
				// state is recovered from "status" and the fourth entry is checked.
				if (filterKey.equalsIgnoreCase("adType")
						&& ((Search) activity).searchParams.has("status")
						&& ((Search) activity).searchParams.getString("status")
								.contains("sold")) {

					selectedValue = "sold";
					choices.get(3).setChecked(true);
					selectedIndex = 3;

				} else {

					for (int i = 0; i < choices.size(); i++) {
						// The match is checked by identity or equals, so types must agree: an
						// Integer 5 never equals a String "5", and then index 0 stays selected.
						if (selectedValue == choices.get(i).getTag()
								|| selectedValue
										.equals(choices.get(i).getTag())) {

							selectedIndex = i;
							choices.get(i).setChecked(true);

							break;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new SingleChoiceRadioAdapter(activity, choices,
					selectedIndex);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			try {
				final int pos = selectedIndex;
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(pos);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new AsyncHttpsRequestManage(activity, Url.optionsUrl + apiKeyName,
					SingleChoiceListDialog.this, 1, false)
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);

		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long l) {

			}
		});
		cancelled = false;
		// Tags lists get no OK button.
		if (!filterKey.equalsIgnoreCase("tags")) {
			positiveAction(activity.getString(R.string.ok)).positiveActionClickListener(
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
		}

		negativeAction(activity.getString(R.string.cancel))
				.negativeActionClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelled = true;
						dismiss();
					}
				});

		// The selection is applied on any dismiss except cancel, and only once an adapter exists,
		// so a dismiss before the remote list loads changes nothing.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!cancelled && adapter != null) {
					applySelection();
				}
			}
		});

	}

	/**
	 * Example: days = 7 gives the current time minus seven days, formatted in UTC like
	 * 2020-01-01T12:00:00Z, and stored as lastModifiedFrom.
	 */
	public void setLastModifiedDaysAgo(int days) {
		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.DAY_OF_YEAR, -days);

		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcDate = sdf.format(cal.getTime());
		try {
			((Search) activity).searchParams.put("lastModifiedFrom", utcDate);
			Log.debug("utc date", "" + utcDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
