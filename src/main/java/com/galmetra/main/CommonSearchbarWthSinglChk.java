/*
 * Shows a single-choice radio list loaded from the URL passed in the intent, with a search bar
 * that filters rows by label prefix, and hands the chosen row back to the caller. onCreate reads
 * the extras, shows a loading dialog and starts an AsyncHttpsRequestManage request, which calls
 * back into onTaskComplete with a JSONArray. onTaskComplete puts an "all" row (value -1) first,
 * then one row per object, copies them into allChoices and builds the adapter on items.
 * filterChoices rewrites items in place while allChoices keeps every row, and checkedIndex tracks
 * the chosen row as an index into allChoices. finishWithResult restores the full list and writes
 * the chosen label, hint and sort order into the result intent.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonSearchbarWthSinglChk extends AppCompatActivity implements
		SearchView.OnQueryTextListener, CompleteTaskListner {

	/**
	 * apiUrl comes from the intent; selectedName and selectedEnName are filled in finishWithResult
	 * from the chosen row's label and hint.
	 */
	String apiUrl = "", selectedName = "", selectedEnName = "";
	String title = "", secondaryText = "";
	SearchView searchView;
	ListView listView;
	SingleChoiceRadioAdapter adapter;
	/**
	 * items is the list the adapter shows, and filterChoices clears and refills it in place;
	 * allChoices keeps every loaded row in load order.
	 */
	ArrayList<BeanItemChoice> items;
	public ArrayList<BeanItemChoice> allChoices = new ArrayList<BeanItemChoice>();
	/**
	 * Index into allChoices of the chosen row; 0 is the "all" row.
	 */
	int checkedIndex = 0;
	Dialog loadingDialog;
	/**
	 * Starts as the "selectedItem" extra (default 0) and is replaced on finish by the chosen row's
	 * sort order.
	 */
	int selectedItemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.MyActivityTheme);
		setContentView(R.layout.activity_common_searchbar_wth_singl_chk);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The extras are read only when apiUrl is present; otherwise apiUrl and title stay "".
		if (getIntent().getStringExtra("apiUrl") != null) {
			apiUrl = getIntent().getStringExtra("apiUrl");
			title = getIntent().getStringExtra("title");
			selectedItemId = getIntent().getIntExtra("selectedItem" , 0);
		}
		getSupportActionBar().setTitle(title);

		items = new ArrayList<BeanItemChoice>();
		searchView = findViewById(R.id.SinglChkSearchView);
		String typeTitle = getResources().getString(R.string.venetyyppi);
		// When the title equals the R.string.venetyyppi text, the search bar is hidden and no
		// filtering can happen.
		if (title.equalsIgnoreCase(typeTitle))
		{
			searchView.setVisibility(View.GONE);
		}
		listView = findViewById(R.id.SinglChkListView);

		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getResources().getString(R.string.tyyppi));

		// The dialog stays up until onTaskComplete dismisses it; being cancelable, the back key
		// can close it sooner.
		loadingDialog = new Dialog(this,com.rey.material.R.style.Material_App);
		loadingDialog.setContentView(R.layout.transloading);
		loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		// The activity is passed as the listener, so the response arrives in onTaskComplete with
		// tag 0.
		AsyncHttpsRequestManage asyncLogin = new AsyncHttpsRequestManage(
				CommonSearchbarWthSinglChk.this, apiUrl,
				CommonSearchbarWthSinglChk.this, 0,  false);
		asyncLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.srchdonemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			
			finishWithResult();			
			return true;
		case R.id.action_addpost:

			finishWithResult();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// adapter is null until the data has arrived, so typing before then filters nothing.
		if (adapter != null) {
			filterChoices(newText.toLowerCase());
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView itself.
		return false;
	}

	@Override
	public void onTaskComplete(JSONArray array, int Tag) {
		try {
			
			// ""+array yields "null" for a null array, so no rows are built; the adapter below is
			// still created, with an empty list.
			if (!(""+array).equalsIgnoreCase("null"))
			{

				BeanItemChoice beanItemChoice0 = new BeanItemChoice();
				beanItemChoice0.setValue("-1");
				beanItemChoice0.setLabel(getResources().getString(R.string.kaikki));
				beanItemChoice0.setHint("");
				// The "all" row starts checked only when no positive id was passed in.
				if(selectedItemId > 0)
				{
					beanItemChoice0.setChecked(false);
				}
				else
				{
					beanItemChoice0.setChecked(true);
				}
				items.add(beanItemChoice0);
				
				if (!(""+array).equalsIgnoreCase("null"))
				{					
					for (int i = 0; i < array.length(); i++) {	
						JSONObject	temp =  array.getJSONObject(i);
						int iValue = temp.getInt("id");
						String iTitle = "";
						String iDescription = "";
						// Objects with "name" use it for both label and hint.
						if (temp.has("name"))
						{
							iTitle = temp.getString("name");
							iDescription = temp.getString("name");
						}
						else
						{
							// Without "name", the label comes from the key named by
							// Utility.language and the hint from "en".
							iTitle = temp.getString(Utility.language);
							iDescription = temp.getString("en");
						}
						
						
						BeanItemChoice beanItemChoice = new BeanItemChoice();
						
						beanItemChoice.setSortOrder(iValue);
						beanItemChoice.setValue(String.valueOf(iValue));
						beanItemChoice.setLabel(iTitle);
						beanItemChoice.setHint(iDescription);

						if(selectedItemId == iValue)
						{
							// i+1 because the "all" entry is inserted at index 0 before the loop.
							// For example, a match on the third row (i=2) gives index 3.
							checkedIndex =  i+1;							
							beanItemChoice.setChecked(true);
						}
						else
						{
							beanItemChoice.setChecked(false);
						}
						
						items.add(beanItemChoice);
					}
				}
				
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// allChoices keeps the full set, while the adapter holds items, which filterChoices later
		// changes in place.
		allChoices.addAll(items);
		adapter = new SingleChoiceRadioAdapter(CommonSearchbarWthSinglChk.this, items, checkedIndex);
		listView.setAdapter(adapter);
		
		// Posting defers the scroll until the list has taken the new adapter.
		listView.post(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		// Row 0 is already at the top, so no scroll is needed.
		    		if(checkedIndex > 0)
		    			listView.setSelection(checkedIndex);
		    		
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		});

		try {
			// Dismiss is skipped once the activity is finishing.
			if (!isFinishing())
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}		
	}

	/**
	 * Restores the full list first, and moves adapter.selectedPosition to the chosen row in it. A
	 * result is set only once the adapter exists; before that the activity finishes without one.
	 */
	private void finishWithResult() {
		// Must run before items is cleared, because it reads the row at adapter.selectedPosition
		// in the current items.
		keepChosenRow();
		if (items != null) {
			items.clear();
		} else {
			items = new ArrayList<BeanItemChoice>();
		}
		items.addAll(allChoices);
		BaseAdapter adapter = this.adapter;
		if (adapter != null) {			
			this.adapter.selectedPosition = checkedIndex;
			adapter.notifyDataSetChanged();

			// The size check prevents get() from throwing on an empty list. With checkedIndex 3,
			// items.get(3) is the third server row.
			if(items.size() > 0)
			{
				selectedItemId = items.get(this.adapter.selectedPosition).getSortOrder();
				selectedName = items.get(this.adapter.selectedPosition).getLabel();
				selectedEnName = items.get(this.adapter.selectedPosition).getHint();
			}
			// The starting intent is reused, so its original extras go back too, and
			// "selectedItem" is overwritten.
			Intent data = getIntent();

			data.putExtra("tvsetval", selectedName);
			data.putExtra("tvsetEnval", selectedEnName);
			data.putExtra("selectedItem", selectedItemId);
			setResult(RESULT_OK, data);
		}
		
		finish();
	}

	@Override
	public void onBackPressed() {
		
		// finishWithResult has already called finish(); the super call then runs the default back
		// handling.
		finishWithResult();			
		super.onBackPressed();
	}

	/** Keeps the chosen row as its index in allChoices, before the rows on screen are refilled. */
	private void keepChosenRow() {
		// selectedPosition is -1 when the query hides the chosen row; checkedIndex then keeps its
		// earlier value.
		if (adapter != null && adapter.selectedPosition >= 0 && adapter.selectedPosition < items.size())
			checkedIndex = allChoices.indexOf(items.get(adapter.selectedPosition));
	}

	public void filterChoices(String text) {
		text = text.toLowerCase(Locale.getDefault());
		// selectedPosition follows the chosen row into the refilled rows (-1 while the query
		// hides it).
		keepChosenRow();
		// Rows are kept only if their label starts with the text and their value parses to a
		// number above 0, so the "all" row never appears in a filtered list; a value already in
		// items is skipped.
		if (text.length() > 0) {
			items.clear();
			// the duplicate flag is reset for each choice
			boolean itemAvailable = false;
			for (int i = 0; i < allChoices.size(); i++) {
				if (allChoices.get(i).getLabel().toLowerCase()
						.startsWith(text)) {
					if (Integer.parseInt(allChoices.get(i).getValue()) > 0) {
						itemAvailable = false;
						for (int x = 0; x < items.size(); x++) {
							if (items
									.get(x)
									.getValue()
									.equalsIgnoreCase(
											allChoices.get(i).getValue())) {
								itemAvailable = true;
								break;
							}
						}
						if (!itemAvailable) {
							items.add(allChoices.get(i));
						}
					}
				}
			}
		} else {
			items.clear();
			items.addAll(allChoices);
		}
		// Maps checkedIndex back into the refilled rows. Example: allChoices [all, A=1, B=2,
		// Ba=3], checkedIndex 3, text "b" gives items [B, Ba] and selectedPosition 1.
		adapter.selectedPosition = checkedIndex < allChoices.size() ? items.indexOf(allChoices.get(checkedIndex)) : -1;
		adapter.notifyDataSetChanged();
	}
}
