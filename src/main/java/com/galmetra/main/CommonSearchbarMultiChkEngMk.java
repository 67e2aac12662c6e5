/*
 * Lets the user pick several items from a list loaded from the apiUrl extra, with a search box
 * that scrolls to the first label starting with the typed text. onCreate reads the title and
 * preselected ids, adds a header radio button that clears every check, shows a loading dialog and
 * starts AsyncHttpsRequestManage. onTaskComplete builds the checkbox choices, marks the
 * preselected ids and scrolls to the first of them. Back, home or the done item call
 * submitSelection, which returns the checked ids and a comma-joined names string through setResult
 * and finishes. choices backs the adapter, while allChoices holds the items that search and submit
 * read.
 */
package com.galmetra.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.MultipCHKBoxAdapter;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonSearchbarMultiChkEngMk extends AppCompatActivity implements
		SearchView.OnQueryTextListener, CompleteTaskListner {

	SearchView searchView;
	ListView listView;
	ArrayList<Integer> selectedIds;
	ArrayList<String> selectedNames;
	ArrayList<BeanItemChoice> choices;
	MultipCHKBoxAdapter adapter;
	String apiUrl = "", title = "", searchText = "";
	Dialog loadingDialog;
	private RadioButton eiValiaButton;
	private boolean firstSelectedFound = false;
	String hint = "";
	public List<BeanItemChoice> allChoices=new ArrayList<>();
	int firstSelectedIndex = 0;

	public class AsyncTaskRunner extends
			AsyncTask<String, String, String> {

		Dialog loadingDialog;
		CommonSearchbarMultiChkEngMk activity;

		@Override
		protected String doInBackground(String... params) {

			try {
				JSONObject fullad = Utility.fetchJson(activity.apiUrl, activity);

				// Concatenating with "" turns a null reference into the text "null", so this tests
				// for null without risking an exception.
				if (!("" + fullad).equalsIgnoreCase("null")) {

					// A response carrying an error key adds no items; otherwise each result entry
					// becomes a choice, checked when its id is in selectedIds.
					if (!fullad.has("error")) {

						JSONArray results = fullad.getJSONArray("result");

						for (int i = 0; i < results.length(); i++) {

							int id = results.getJSONObject(i).getInt("id");
							String names = results.getJSONObject(i).getString("name");

							BeanItemChoice beanItemChoice = new BeanItemChoice();
							beanItemChoice.setSortOrder(id);
							beanItemChoice.setLabel(names);

							if(activity.selectedIds.contains(id)){
								beanItemChoice.setChecked(true);
							}
							else{
								beanItemChoice.setChecked(false);
							}

							activity.choices.add(beanItemChoice);

						}
					}// error handling

				}// check for null

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// allChoices receives the same items as choices, and search and submit later read them
			// from allChoices.
			activity.allChoices.addAll(activity.choices);
			activity.adapter=new MultipCHKBoxAdapter(activity, activity.choices, activity.eiValiaButton);
			activity.listView.setAdapter(activity.adapter);

			loadingDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only configures and shows the dialog, so loadingDialog must be assigned before
			// execute is called.
			loadingDialog.setContentView(R.layout.transloading);
			loadingDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			loadingDialog.setCancelable(true);
			loadingDialog.show();

		}
	}

	private void hideKeyboard() {

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores choices from allChoices, then collects the checked items in adapter order. If there
	 * is no adapter because the data has not loaded yet, nothing is returned and the activity
	 * stays open.
	 */
	private void submitSelection(){

		choices.clear();
		choices.addAll(allChoices);

		if(adapter != null){
			adapter.notifyDataSetChanged();
			selectedNames.clear();
			selectedIds.clear();

			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.items.get(i).isChecked()) {
					selectedIds.add(adapter.items.get(i).getSortOrder());
					selectedNames.add(adapter.items.get(i).getLabel());

				}

			}

			Intent resultIntent = getIntent();

			// Strips every bracket from the list's text, so [A, B] becomes "A, B"; a label that
			// itself contains brackets loses them too.
			resultIntent.putExtra("tvsetval", selectedNames.toString()
					.replace("[", "").replace("]", ""));
			// When the intent supplied a list, selectedIds is that same list, cleared and refilled
			// above.
			resultIntent.putExtra("selectedList", selectedIds);
			setResult(Activity.RESULT_OK, resultIntent);

			finish();
		}
	}

	/**
	 * Each label comes from name, or else from the key named by Utility.language. Any JSON failure
	 * replaces choices with an empty list and drops the items added so far.
	 */
	@Override
	public void onTaskComplete(JSONArray jsonArr, int code) {

		try {

			if(!(""+jsonArr).equalsIgnoreCase("null")){

				for(int i=0;i<jsonArr.length();i++){

					JSONObject jsonObj = jsonArr.getJSONObject(i);
					String name = ""+(jsonObj.has("name")?jsonObj.getString("name"):jsonObj.getString(Utility.language));
					int key = jsonObj.getInt("id");

					BeanItemChoice beanItemChoice = new BeanItemChoice();
					beanItemChoice.setSortOrder(key);
					beanItemChoice.setLabel(name);

					// Records the array index of the first preselected item. A match at index 0
					// leaves the value at its default 0, which the scroll below treats as no
					// scroll needed.
					if(selectedIds.contains(key)){
						if(!firstSelectedFound){
							firstSelectedFound = true;
							firstSelectedIndex = i;
						}
						beanItemChoice.setChecked(true);
					}
					else{
						beanItemChoice.setChecked(false);
					}

					choices.add(beanItemChoice);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			choices = new ArrayList<BeanItemChoice>();
		}

		loadingDialog.dismiss();

		allChoices.addAll(choices);
		adapter=new MultipCHKBoxAdapter(this, choices, eiValiaButton);
		listView.setAdapter(adapter);

		// Posted so the selection is applied after the ListView has laid out the new adapter. The
		// +1 skips the header row; for example, index 4 selects list position 5.
		listView.post(new Runnable() {
			@Override
			public void run() {
				try{
					if(firstSelectedIndex > 0){
						listView.setSelection(firstSelectedIndex+1);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Hides the keyboard and moves focus off the search view. submitSelection then sets the
		// result before super.onBackPressed runs, so the caller gets RESULT_OK once the data has
		// loaded.
		hideKeyboard();
		findViewById(R.id.llEngMkfocus).requestFocus();
		findViewById(R.id.llEngMkfocus).setFocusableInTouchMode(true);
		findViewById(R.id.llEngMkfocus).setFocusable(true);

		submitSelection();
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(R.style.MyActivityTheme);
		setContentView(R.layout.activity_enginemake_searchlist);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Extras are read only when apiUrl is present. Otherwise apiUrl and title stay empty and
		// selectedIds stays null until it is replaced below.
		if (getIntent().getStringExtra("apiUrl") != null) {
			apiUrl = getIntent().getStringExtra("apiUrl");
			title = getIntent().getStringExtra("title");
			selectedIds = getIntent().getIntegerArrayListExtra("selectedList");

		}

		selectedNames = new ArrayList<String>();
		choices = new ArrayList<BeanItemChoice>();


		getSupportActionBar().setTitle(title);

		searchView = (SearchView) findViewById(R.id.multiChkSearchView);
		listView = (ListView) findViewById(R.id.multiChkListView);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(title);

		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View footerView = layoutInflater.inflate(R.layout.layout_eivalia, null, false);
		eiValiaButton = (RadioButton) footerView.findViewById(R.id.rbEiValia);

		// Only engine-make lists get the eivalia text; other lists keep the layout's text.
		if(apiUrl.contains("engineMake")){
			eiValiaButton.setText(getResources().getString(R.string.eivalia));
		}

		// Unchecks every item, so submitting afterwards returns an empty selection and an empty
		// names string.
		eiValiaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for(int i=0;i<choices.size();i++){
					choices.get(i).setChecked(false);
				}

				adapter.notifyDataSetChanged();

				hideKeyboard();
			}
		});

		// Added as a header, so each list position is one greater than the matching index in
		// choices or allChoices; scrollToMatch and onTaskComplete add 1 for this.
		listView.addHeaderView(footerView);

		// An empty preselection checks the header button. A missing (null) list leaves it
		// unchecked and is then replaced with an empty list.
		if(selectedIds != null && selectedIds.size() == 0){
			eiValiaButton.setCheckedImmediately(true);
		}
		else{
			eiValiaButton.setCheckedImmediately(false);
		}

		if(selectedIds == null){
			selectedIds = new ArrayList<Integer>();
		}

		loadingDialog = new Dialog(CommonSearchbarMultiChkEngMk.this, com.rey.material.R.style.Material_App);
		loadingDialog.setContentView(R.layout.transloading);

		loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		// Runs on the thread pool; the result arrives in onTaskComplete with code 0, and that
		// method dismisses this dialog.
		new AsyncHttpsRequestManage(this, apiUrl, this, 0, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.srchdonemenu, menu);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home and the done item both submit, but submitSelection finishes only once the adapter
		// exists.
		if (id == android.R.id.home || id == R.id.action_addpost) {
			submitSelection();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		scrollToMatch(newText.toLowerCase());

		return true;

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Scans allChoices in order for the first label starting with the text, both sides lower-cased
	 * with the default locale. On a match it smooth-scrolls to index+1, past the header, and
	 * setSelection then jumps to the same position; for example, "vo" matching index 2 goes to
	 * position 3. With no match it returns without moving, and empty text selects position 0, the
	 * header.
	 */
	public void scrollToMatch(String newText) {

		String text = newText.toLowerCase(Locale.getDefault());
		int textLength = text.length();

		int i = 0;

		if (textLength > 0) {

			for (;; i++) {

				if (i >= allChoices.size()) {
					return;
				}

				String iName = allChoices.get(i).getLabel();
				String iNameLower = iName.toLowerCase(Locale.getDefault());

				if (iNameLower.startsWith(text)) {

					listView.clearFocus();
					i++;// +1 skips the header view
					listView.smoothScrollToPosition(i);
					break;

				}


			}
		}
		listView.setSelection(i);

	}
}
