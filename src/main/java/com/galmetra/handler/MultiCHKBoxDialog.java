/*
 * Multi-select dialog whose title, option endpoint and search-parameter key come from a JSON
 * string in the value view's tag, and whose host activity must be a Search. The constructor
 * preloads previously chosen IDs from the search parameters. onCreate builds the header and action
 * buttons and starts an HTTPS request for the option list, which returns through onTaskComplete to
 * fill and show the choices. Closing by any route but the negative action calls saveSelection,
 * which writes the checked items back into the activity's search parameters, display values and
 * filters and refreshes the result count.
 */
package com.galmetra.handler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetra.main.Search;
import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.MultipCHKBoxAdapter;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCHKBoxDialog extends Dialog implements CompleteTaskListner {

	private boolean cancelled;

	ArrayList<BeanItemChoice> choices;
	ArrayList<Object> selectedIds; // IDs of the options that have been
									// selected by the user.
	ArrayList<String> selectedNames;
	ArrayList<String> selectedDescriptions;
	private RelativeLayout loadingLayout;
	MultipCHKBoxAdapter adapter;
	JSONObject config;				// holds the keys "title", "apikeyname" and "jArrayKey"
	/**
	 * Read in addChoices; when true, no option from the server starts checked even if its id was
	 * preselected.
	 */
	boolean selectionDisabled;
	TextView valueView;
	String title = "", apiKeyName = "", arrayKey;
	ListView listView;
	private boolean initialSelectionFound = false;
	int initialSelectedIndex = 0;// The index to which the listView is scrolled
									// to show in the beginning.
	String url = "";
	int page = 1;
	private com.rey.material.widget.RadioButton eiValiaButton;
	View headerView;
	JSONArray selectionArray; // The selected IDs read from the search
								// parameters.
	Activity activity;

	/**
	 * Any failure here, such as a missing config key, an untagged view or a non-Search activity,
	 * is only printed, and the fields not yet assigned keep their initial values.
	 */
	public MultiCHKBoxDialog(Activity activity, int theme, TextView valueView) {
		super(activity, theme);
		this.activity = activity;
		this.valueView = valueView;
		try {
			selectedIds = new ArrayList<>();
			selectedNames = new ArrayList<>();
			selectedDescriptions = new ArrayList<>();
			config = new JSONObject(valueView.getTag().toString());
			title = config.getString("title");
			apiKeyName = config.getString("apikeyname");
			arrayKey = config.getString("jArrayKey");
			
			// Getting selected options
			if (((Search) activity).searchParams.has(arrayKey)) {
				selectionArray = ((Search) activity).searchParams.getJSONArray(arrayKey);
				for (int i = 0; i < selectionArray.length(); i++) {
					selectedIds.add(selectionArray.get(i));
				}
			}
			// For the engine list, stroke IDs stored separately under engineStroke are merged into
			// the preselection unless that entry is the JSON null text; saveSelection splits them
			// out again.
			if(apiKeyName.equalsIgnoreCase("engineType") && ((Search) activity).searchParams.has("engineStroke") && !"null".equalsIgnoreCase(((Search) activity).searchParams.getString("engineStroke"))){
				selectionArray =  ((Search) activity).searchParams.getJSONArray("engineStroke");
				for(int i=0 ; i<selectionArray.length(); i++){
					selectedIds.add(selectionArray.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupAdapter() {
		loadingLayout.setVisibility(RelativeLayout.GONE);
		
		adapter = new MultipCHKBoxAdapter(activity, choices, eiValiaButton);
		listView.setAdapter(adapter);
		listView.post(new Runnable() {
			@Override
			public void run() {
				try {
					// ListView positions count the header view added in onCreate, hence the +1
					// when scrolling to the first preselected choice.
					if(initialSelectedIndex > 0)
						listView.setSelection(initialSelectedIndex+1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Appends one BeanItemChoice per server entry to choices. An entry is marked when its id is in
	 * selectedIds; matching uses equals, so an id must have the same boxed type as the stored one,
	 * e.g. Integer 5 does not match Long 5 or "5".
	 */
	private void addChoices(JSONArray choicesArray) throws JSONException {
		// choicesArray can be null. Therefore trying to iterate through it
		// would throw a NullPointerException.
		if ((choicesArray + "").equalsIgnoreCase("null"))
			return;
		int len = choicesArray.length();
		
		// For engineType the two stroke rows, tags 1 and 2, always come first; they are checked
		// against Integer 1 and 2 but never set initialSelectedIndex.
		if (apiKeyName.equalsIgnoreCase("engineType")) {
			// Adding 2 and 4 stroke engines at the first.
			BeanItemChoice item1 = new BeanItemChoice();
			item1.setTag(1);
			item1.setLabel("2-tahti");
			item1.setHint("2 Stroke");
			if (selectedIds.contains(1))
				item1.setChecked(true);
			else
				item1.setChecked(false);
			choices.add(item1);

			BeanItemChoice item2 = new BeanItemChoice();
			item2.setTag(2);
			item2.setLabel("4-tahti");
			item2.setHint("4 Stroke");
			if (selectedIds.contains(2))
				item2.setChecked(true);
			else
				item2.setChecked(false);
			choices.add(item2);
		}
		
		String label, hint;
		Object id;
		for (int i = 0; i < len; i++) {
			JSONObject item = choicesArray.getJSONObject(i);
			// Without a "name" the label comes from the language key and the hint from "en".
			String hintKey = "name";
			if (item.has("name")) {
				label = item.getString("name");
			} else {
				label = item.getString(Utility.language);
				hintKey = "en";
			}
			hint = item.getString(hintKey);
			id = item.get("id");
			
			BeanItemChoice cInfo = new BeanItemChoice();
			cInfo.setTag(id);
			cInfo.setLabel(label);
			cInfo.setHint(hint);

			if (!selectionDisabled && selectedIds.contains(id)) {
				// Only the first checked server entry sets the scroll target, and its index counts
				// rows already in choices, including the two stroke rows.
				if (!initialSelectionFound) {
					initialSelectionFound = true;
					initialSelectedIndex = choices.size();
				}
				cInfo.setChecked(true);
			} else
				cInfo.setChecked(false);
			choices.add(cInfo);
		}
		// Sorting by label with case-sensitive String.compareTo moves preselected rows, so the
		// scroll target is recomputed as the first checked tag after sorting; e.g.
		// [Radar(checked), Anchor, Cover] sorts to [Anchor, Cover, Radar] and the index goes from
		// 0 to 2.
		if("accessories".equalsIgnoreCase(apiKeyName)){
			Collections.sort(choices, new Comparator<BeanItemChoice>() {
				@Override
				public int compare(BeanItemChoice item1, BeanItemChoice item2) {
					return item1.getLabel().compareTo(item2.getLabel());
				}
			});
			if (initialSelectionFound) {
				for (int i = 0; i < choices.size(); i++) {
					if (selectedIds.contains(choices.get(i).getTag())) {
						initialSelectedIndex = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the three selected lists from the adapter's selected items. If the options never
	 * loaded, the adapter is null, so only the lists are cleared and the search parameters and
	 * count are left as they were.
	 */
	private void saveSelection() {
		selectedNames.clear();
		selectedDescriptions.clear();
		selectedIds.clear();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.items.get(i).isSelected()) {
					selectedIds.add(adapter.items.get(i).getTag());
					selectedNames.add(adapter.items.get(i).getLabel());
					selectedDescriptions.add(adapter.items.get(i).getHint());
				}
			}
			
			// Stripping the brackets from List.toString gives a comma list, e.g. [Radar, Cover]
			// becomes "Radar, Cover".
			valueView.setText(selectedNames.toString().replace("[", "").replace("]", ""));
			valueView.setVisibility(View.VISIBLE);
			
			// Tags 1 and 2 are moved out of selectedIds into a separate engineStroke array, so
			// only engine-type IDs reach arrayKey; e.g. tags [1, 7] give engineStroke [1] and
			// arrayKey [7], with the display text still naming both.
			if(apiKeyName.equalsIgnoreCase("engineType")){
				JSONArray array = new JSONArray();
				((Search) activity).searchParams.remove("engineStroke");
				try {
					((Search) activity).displayValues.put(arrayKey,"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(selectedIds.contains(1)){
					array.put(1);
					// indexOf returns an int, so this overload removes by position rather than
					// looking for the element 1.
					selectedIds.remove(selectedIds.indexOf(1));
				}
				if(selectedIds.contains(2)){
					array.put(2);
					selectedIds.remove(selectedIds.indexOf(2));
				}
				if(array.length()>0){
					try {
						((Search) activity).searchParams.put("engineStroke", array);
						((Search) activity).displayValues.put(arrayKey,selectedNames.toString().replace("[", "").replace("]", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				((Search) activity).searchParams.remove(arrayKey);
				if (selectedIds.size() > 0) {
					JSONArray jArray = new JSONArray(selectedIds);
					((Search) activity).searchParams.put(arrayKey, jArray);
					String propertyVal = selectedNames.toString().replace("[", "").replace("]", "");
					((Search) activity).displayValues.put(arrayKey, propertyVal);
					((Search) activity).displayFilters.put(arrayKey, new JSONArray(selectedNames));
					((Search) activity).adFilters.put(arrayKey, new JSONArray(selectedDescriptions));
				}
				// Empty value text means nothing was picked, so the display value is blanked and
				// both filter entries are dropped; when only stroke rows were picked the text is
				// not empty and the entries set above stay.
				if (valueView.getText().toString().trim().length() == 0) {
					((Search) activity).displayValues.put(arrayKey, "");
					((Search) activity).displayFilters.remove(arrayKey);
					((Search) activity).adFilters.remove(arrayKey);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			((Search) activity).refreshSearchCount();
		}
	}

	@Override
	public void onTaskComplete(JSONArray result, int nPager) {
		try {
			addChoices(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailshow);
		layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingLayout = (RelativeLayout) findViewById(R.id.myrelatiview);
		listView = (ListView) findViewById(R.id.listView);

		// The layout's own OK and cancel views are hidden; the dialog's positive and negative
		// actions take their place.
		findViewById(R.id.iv_ok).setVisibility(View.GONE);
		findViewById(R.id.iv_cancel).setVisibility(View.GONE);
		TextView textTitle = (TextView) findViewById(R.id.title_name);

		choices = new ArrayList<>();
		textTitle.setText(title);
		positiveAction(activity.getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MultiCHKBoxDialog.this.dismiss();
			}
		});
		negativeAction(activity.getString(R.string.cancel)).negativeActionClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelled = true;
				MultiCHKBoxDialog.this.dismiss();
			}
		});

		// Every dismissal, including a back press, saves the selection unless the negative action
		// set cancelled first.
		MultiCHKBoxDialog.this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelled)
					return;
				saveSelection();
			}
		});

		CompoundButton.OnCheckedChangeListener listSelectionListener;

		// Accessories get a header with AND/OR/NOT radio buttons for how the chosen accessories
		// combine, while other lists get a plain header; both headers must contain the rbEiValia
		// button looked up below.
		if (apiKeyName.equalsIgnoreCase("accessories")) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			headerView = inflater.inflate(R.layout.varusteetheader, null, false);
			final RadioButton andButton = (RadioButton) headerView.findViewById(R.id.rb_accessoriesConditionAND);
			final RadioButton orButton = (RadioButton) headerView.findViewById(R.id.rb_accessoriesConditionOR);
			final RadioButton notButton = (RadioButton) headerView.findViewById(R.id.rb_accessoriesConditionNOT);

			try {
				// A missing accessoriesCondition makes getString throw, which skips the remaining
				// setChecked calls and leaves the buttons as inflated.
				andButton.setChecked(((Search) activity).searchParams.getString("accessoriesCondition").equalsIgnoreCase("and") ? true : false);
				orButton.setChecked(((Search) activity).searchParams.getString("accessoriesCondition").equalsIgnoreCase("or") ? true : false);
				notButton.setChecked(((Search) activity).searchParams.getString("accessoriesCondition").equalsIgnoreCase("not") ? true : false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			listSelectionListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a newly checked button acts: its tag goes into the search parameters
					// and its text into the display values. Then the other two are unchecked so
					// the three behave as one group; any unchecking callbacks arrive with
					// isChecked false and are ignored.
					if (isChecked) {
						try {
							((Search) activity).searchParams .put("accessoriesCondition", buttonView.getTag().toString());
							((Search) activity).displayValues.put("accessoriesCondition", buttonView.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						andButton.setChecked(andButton.equals(buttonView));
						orButton.setChecked(orButton.equals(buttonView));
						notButton.setChecked(notButton.equals(buttonView));
					}
				}
			};
			
			andButton.setOnCheckedChangeListener(listSelectionListener);
			orButton.setOnCheckedChangeListener(listSelectionListener);
			notButton.setOnCheckedChangeListener(listSelectionListener);
			
			listView.addHeaderView(headerView);
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			headerView = inflater.inflate(R.layout.layout_eivalia, null, false);
			listView.addHeaderView(headerView);
		}

		eiValiaButton = (com.rey.material.widget.RadioButton) headerView.findViewById(R.id.rbEiValia);
		// The header button clears every choice's checked state; it starts checked only when no
		// IDs were preselected.
		eiValiaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < choices.size(); i++) {
					choices.get(i).setChecked(false);
				}
				adapter.notifyDataSetChanged();
			}
		});

		if (selectedIds != null && selectedIds.size() == 0)
			eiValiaButton.setCheckedImmediately(true);
		else
			eiValiaButton.setCheckedImmediately(false);

		try {
			// Accessory and subType lists are narrowed to the chosen boatType when one is set; any
			// other key, or no boatType, requests the unfiltered list with a trailing "?".
			if (apiKeyName.equalsIgnoreCase("accessories"))
				if (((Search) activity).searchParams.has("boatType"))
					url = Url.optionsUrl + apiKeyName + "?boatTypeId=" + ((Search) activity).searchParams.getString("boatType");
				else
					url = Url.optionsUrl + apiKeyName + "?";
			else if (apiKeyName.equalsIgnoreCase("subType"))
				if (((Search) activity).searchParams.has("boatType"))
					url = Url.optionsUrl + "subType?boatTypeId=" + ((Search) activity).searchParams.getString("boatType");
				else
					url = Url.optionsUrl + apiKeyName + "?";
			else
				url = Url.optionsUrl + apiKeyName + "?";
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The request runs on the thread-pool executor with page 1 and reports back through
		// onTaskComplete, with this dialog as the listener.
		new AsyncHttpsRequestManage(activity, url, MultiCHKBoxDialog.this, page, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
