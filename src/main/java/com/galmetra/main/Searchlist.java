/*
 * Shows a searchable, sectioned list of selectable items that an HTTPS request fetches, and hands
 * the chosen ids and names back to the calling activity. onCreate reads the request URL and any
 * preselected ids from the launching intent, sets up the list, the adapter and an "all" radio
 * header, then starts the request. onTaskComplete turns the JSON reply into static parallel id and
 * name lists with separator rows, fills visibleItems and allItems, and refreshes the adapter. The
 * adapter's switches edit the shared selectedIds set, and returnSelection reads that set against
 * allItems when the user leaves by home, the done menu item or back.
 */
package com.galmetra.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.Seprator;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Searchlist extends AppCompatActivity implements 
SearchView.OnQueryTextListener,CompleteTaskListner {

	ListView listView;
	public boolean selectionMode;
	public boolean singleChoice;
	public List<ListData.MyData> visibleItems = new ArrayList<ListData.MyData>();
	public List<ListData.MyData> allItems = new ArrayList<ListData.MyData>();
	/**
	 * Static, so every instance of this activity shares these; onTaskComplete clears and rebuilds
	 * them, and separator rows use id -1 in itemIds.
	 */
	public static List<Seprator> sections = new ArrayList<Seprator>();
	public MultiChoiceListAdapter adapter;
	private String[] sectionTitles;
	public static List<Integer> itemIds=new ArrayList<Integer>();
	public static List<String> itemNames=new ArrayList<String>();
	/**
	 * Ids of toggled-on items; -1 can appear here when the "all" state is chosen.
	 */
	HashSet<Integer> selectedIds;
	RadioButton allRadio;
	public boolean showHeader;
	String apiUrl="";
	ArrayList<Integer> preselectedIds;
	public boolean hasPreselection;
	String[] filterOptions={"Hae vain valittuja",
			"Poista n\u00e4m\u00e4 tuloksista"};
	private boolean ready=true;
	SearchView searchView;
	private String query="";
	private boolean scrollTargetFound=false;
	int scrollPosition = 0;
	
	
	/**
	 * Exceptions, such as a missing window token, are only printed so a switch change never fails
	 * because of the keyboard.
	 */
	private void hideKeyboard() {
		try{
			InputMethodManager inputManager = (InputMethodManager)
	        		this.getSystemService(Context.INPUT_METHOD_SERVICE);

	        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the activity's visibleItems directly, so the list passed to the constructor is not
	 * kept; sectionPositions are list indexes of separator rows, fed in by setSections.
	 */
	public class MultiChoiceListAdapter extends
			BaseAdapter implements SectionIndexer{
		Activity context;
		LayoutInflater inflater;
		private List<Integer> sectionPositions = new ArrayList<Integer>();
		private List<Seprator> sectionList = new ArrayList<Seprator>();
		
		public MultiChoiceListAdapter(Searchlist context,
				int textViewResourceId, List<ListData.MyData> objects, boolean showall) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		public void setSeparatorLayout(int seprator_layout) {
			
		}
		/**
		 * Replaces the known separator positions with those of the given list, in its order, which
		 * getSectionForPosition relies on being ascending.
		 */
		public void setSections(List<Seprator> list){
			sectionPositions.clear();
			this.sectionList=list;
			for(Seprator seprator:list){
				this.sectionPositions.add(seprator.position);
			}
		}

		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Separator rows are ignored by the view recycler
		@Override
		public int getItemViewType(int position) {
			return sectionPositions.contains(position) ? -1 
					: 173;
		}
		/**
		 * Gives 0 when there are no sections or the index is past the last one.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			if(sectionPositions.size()>0)
				if(sectionPositions.size()>sectionIndex )
					return sectionPositions.get(sectionIndex);
				else
					return 0;
			else
				return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// A position from one separator up to the next maps to the earlier section's index,
			// and positions from the last separator on give the last index. For example, with
			// separators at 0, 5 and 12, position 7 gives 1 and position 5 gives 1.
			if(sectionPositions.size()>0){
				Iterator<Integer> i = sectionPositions.iterator();
				Integer previous = i.next();
				int sectionInd=0;
				while(i.hasNext()) {
					Integer token = i.next();
					if (position>=previous && position<token)
					    return sectionInd; 
					sectionInd++;
					previous=token;
				}
				if(position>=previous)
					return sectionInd;
			}
			return 0;
		}
		@Override
		public Object[] getSections() {
			return sectionTitles;
		}
		/**
		 * Rows whose id is -1 get the header layout, which has no switch; others get the row
		 * layout with a switch. A recycled view is reused only when its holder is bound to the
		 * same id, otherwise a fresh view is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder;
			int itemid = visibleItems.get(position).value;

			if (convertView != null) {
				if (((Viewholder) convertView.getTag()).boundId == itemid) {
					holder = (Viewholder) convertView.getTag();
				} else {
					if (itemid != -1) {
						convertView = this.inflater.inflate(R.layout.makemdlrow, null);
						holder = new Viewholder();
						holder.title = (TextView) convertView.findViewById(R.id.srchselename);
						holder.toggle = (com.rey.material.widget.Switch)
								convertView.findViewById(R.id.imgRight1);
					}
					else{
						convertView = this.inflater.inflate(R.layout.mkheaders, null);
						holder = new Viewholder();
						holder.title = (TextView) convertView.findViewById(R.id.srchselename);
					}
					convertView.setTag(holder);
				}
			} else {
				if (itemid != -1) {
					convertView = this.inflater.inflate(R.layout.makemdlrow, null);
					holder = new Viewholder();
					holder.title = (TextView) convertView.findViewById(R.id.srchselename);
					holder.toggle = (com.rey.material.widget.Switch)
							convertView.findViewById(R.id.imgRight1);
				}
				else{
					convertView = this.inflater.inflate(R.layout.mkheaders, null);
					holder = new Viewholder();
					holder.title = (TextView) convertView.findViewById(R.id.srchselename);
				}
				convertView.setTag(holder);
			}

			holder.boundId = visibleItems.get(position).value;
			holder.title.setText(visibleItems.get(position).name);

			// The listener is cleared before setChecked so restoring the saved state does not run
			// the change handler and alter selectedIds.
			if (holder.toggle != null) {
				// The tag holds the row position; the handler parses it back to find the item, so
				// it must be set on every bind.
				holder.toggle.setTag(position);
				holder.toggle.setOnCheckedChangeListener(null);
				holder.toggle.setChecked(selectedIds.contains(visibleItems.get(position).value));
				holder.toggle.setOnCheckedChangeListener(new com.rey.material.widget.Switch.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(com.rey.material.widget.Switch view,boolean checked) {
						hideKeyboard();
						if (checked == false) {
							if (selectedIds.contains(visibleItems.get(Integer.parseInt(view.getTag().toString())).value)) {
								selectedIds.remove(visibleItems.get(Integer.parseInt(view.getTag().toString())).value);
							}
							visibleItems.get(Integer.parseInt(view.getTag().toString())).enabled = false;
						} else {
							selectedIds.add(visibleItems.get(Integer.parseInt(view.getTag().toString())).value);
							visibleItems.get(Integer.parseInt(view.getTag().toString())).enabled = true;
							allRadio.setChecked(false);
						}
						// With nothing left selected, or only -1, the "all" radio is checked again
						// so the header reflects that no item is chosen.
						if (selectedIds.size() == 0
								|| (selectedIds.size() == 1 && selectedIds
										.contains(-1))) {
							allRadio.setChecked(true);
						}
						notifyDataSetChanged();
					}
				});
			if(holder.toggle.isChecked())
				holder.title.setTextColor(getResources().getColor(R.color.colorControlActivated));
			else
				holder.title.setTextColor(getResources().getColor(R.color.textcolor));
				
				// A tap on the title finds the switch in the same RelativeLayout parent and
				// toggles it, which runs the handler above.
				holder.title.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RelativeLayout parent = (RelativeLayout) v.getParent();
						com.rey.material.widget.Switch toggle=(com.rey.material.widget.Switch)
								parent.findViewById(R.id.imgRight1);
						toggle.toggle();
					}
				});
			}
			return convertView;
		}

		class Viewholder {
			public TextView title;
			public com.rey.material.widget.Switch toggle;
			int boundId = -1;
		}
	}
	/**
	 * Walks allItems in list order and collects selected ids above 0, so separators and -1 are
	 * skipped. Each match is removed from selectedIds and the loop stops once the set is empty,
	 * leaving the set emptied as a side effect. For example, with {7, 5} selected and Audi(5)
	 * before BMW(7), settext becomes "Audi,BMW" and selectedList [5, 7].
	 */
	public void returnSelection() {

		HashSet<Integer> uri = new HashSet<Integer>();
		uri.addAll(selectedIds);
		selectedIds.clear();
		selectedIds.addAll(uri);
		ArrayList<Integer> list=new ArrayList<Integer>();
		StringBuilder selectedNames=new StringBuilder();
		ArrayList<String> strList=new ArrayList<String>();
		for (int i = 0; i < allItems.size(); i++) {
			if (selectedIds.contains(allItems.get(i).value) && allItems.get(i).value>0) {
				Log.e("Selected Name-Value:",allItems.get(i).value+"-"+allItems.get(i).name);
				// A comma goes in only once an earlier name was added, so the joined text has no
				// leading separator.
				if(list.size()>0)selectedNames.append(",");
				list.add(allItems.get(i).value);
				selectedNames.append(allItems.get(i).name);
				strList.add(allItems.get(i).name);
				selectedIds.remove(allItems.get(i).value);
				if(selectedIds.size()==0)
					break;
			}
		}
		// The results ride on the launching intent itself and are returned with RESULT_OK before
		// the activity closes.
		Intent myIntent = getIntent();
		myIntent.putExtra("selectedList", list);
		myIntent.putExtra("settext", selectedNames.toString());
		myIntent.putExtra("selectedMake", strList);
		setResult(Activity.RESULT_OK, myIntent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.setPendingUrl("Searchlist");
		selectionMode=false;
		singleChoice=true;
		showHeader=true;
		// Preselected ids are read only when a URL is supplied; an empty but non-null list means
		// the "all" option was chosen before.
		if(getIntent().getStringExtra("apiUrl")!=null){
			this.apiUrl=getIntent().getStringExtra("apiUrl");
			preselectedIds = getIntent().getIntegerArrayListExtra("selectedList");
		}
		setTheme(R.style.MyActivityTheme);

		setContentView(R.layout.activity_searchlist);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.merkkii));
		selectedIds = new HashSet<Integer>();
		listView = (ListView) findViewById(R.id.Lv_searchlistview);
		searchView = (SearchView) findViewById(R.id.search_view);
		hasPreselection = false;
		adapter = new MultiChoiceListAdapter(Searchlist.this,
				R.layout.makemdlrow, this.visibleItems,true);

		listView.setAdapter(adapter);
		allItems.addAll(visibleItems);
		
		adapter.setSections(sections);
		adapter.setSeparatorLayout(R.layout.seprator);
		setupSearchView();
	    // Request code 1; the reply arrives in onTaskComplete, which builds the list contents.
	    new AsyncHttpsRequestManage(this, apiUrl, this, 1,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mkhoder = inf.inflate(R.layout.mkmdl_eivalia, null, false);
		allRadio = (RadioButton) mkhoder.findViewById(R.id.rbEiValia);
		allRadio.setText(getResources().getString(R.string.kaikki));
		
		allRadio.setOnClickListener(new View.OnClickListener() {
			
			// Clears every selection and restores the full list, with the sections reset to the
			// shared ones.
			@Override
			public void onClick(View v) {
				selectedIds.clear();
				adapter.setSections(sections);
				visibleItems.clear();
				visibleItems.addAll(allItems);
				adapter.notifyDataSetChanged();
			}
		});
		// The header takes list position 0, so item index n sits at list position n + 1.
		listView.addHeaderView(mkhoder);
		
		if(preselectedIds!=null && preselectedIds.size()==0){
			allRadio.setCheckedImmediately(true);
		}else{
			allRadio.setCheckedImmediately(false);
		}	
	}
	
	@Override
	protected void onResume(){
		Utility.setPendingUrl("Searchlist");
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.srchdonemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		Utility.setCurrentUrl("Searchlist");
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			returnSelection();
			return true;
		// Without an adapter the activity closes without setting a result.
		case R.id.action_addpost:

			if (listView.getAdapter() != null) {
				returnSelection();
			} else {
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void setupSearchView() {
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getResources().getString(R.string.merkkii));
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		scrollToQuery(newText.toLowerCase());
			return true;
	}
	@Override
	public void onBackPressed(){
		returnSelection();
		super.onBackPressed();
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	// Scrolls to the first item starting with the query; the list header shifts positions by one
	public void scrollToQuery(String query) {
		
		String lq=query.toLowerCase(Locale.getDefault());
		int i=0;
		// An empty query leaves i at 0 and jumps to the top; a non-empty query with no match
		// returns without moving the list.
		if(lq.length()>0){
			for(;;i++){
				if(i>=visibleItems.size())
					return;
				if(visibleItems.get(i).name.toLowerCase().startsWith(lq)){
					
					listView.clearFocus();
					// Shifted by one to step past the header view before scrolling.
					i++;
					listView.smoothScrollToPosition(i);
					break;
				}
			}
		}
		listView.setSelection(i);
	}
	/**
	 * Expects objects with "id", "name" and an optional "mostPopular" flag; any parse failure is
	 * printed, and the list keeps whatever was built so far.
	 */
	@Override
	public void onTaskComplete(JSONArray results,int requestCode) {
		try {
			JSONArray arr=new JSONArray(results+"");
			itemIds.clear();
			itemNames.clear();
			sections.clear();
			List<String> list=new ArrayList<String>();
			for(int i=0;i<arr.length();i++){
				JSONObject jObj=arr.getJSONObject(i);
				String make=jObj.optString("name");
				int id=jObj.getInt("id");
				if(jObj.optString("mostPopular").equalsIgnoreCase("true")){
					itemIds.add(id);
					itemNames.add(make);
				}
				// Each entry carries its id after the "##" marker so the pair survives the
				// case-insensitive sort and is split back apart below.
				list.add(make+"##"+id);
				
			}
			//popular
			if(itemIds.size()>0){
				sections.add(new Seprator(0,"#"));
				itemIds.add(0,-1);
				itemNames.add(0,getResources().getString(R.string.most_popular));
			}
			
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);		
			// A separator row with id -1 and the first character as title is added whenever the
			// first character changes. For example, sorted "Audi##5" and "BMW##7" with no popular
			// items give ids [-1, 5, -1, 7] and sections at 0 and 2.
			char alp='Z';
			for(int i=0;i<list.size();i++){
				String[] str=list.get(i).split("##");	
				if(alp!=str[0].charAt(0)){
					alp=str[0].charAt(0);
					sections.add(new Seprator(itemIds.size(),""+str[0].charAt(0)));
					itemIds.add(-1);
					itemNames.add(""+str[0].charAt(0));
				}
				itemIds.add(Integer.parseInt(str[1]));
				itemNames.add(str[0]);
			}
			visibleItems.clear();
			// Index 0 is added only while nothing is selected yet; when the preselection list is
			// empty it starts selected with -1 in selectedIds.
			if(selectedIds.size()==0){
				boolean selected=false;
				if(preselectedIds!=null && preselectedIds.size()==0){
					selectedIds.add(-1);
					selected=true;
				}
				visibleItems.add(new ListData.MyData(itemNames.get(0), itemIds.get(0),selected));
			}
			
			for (int i = 1; i < itemIds.size(); i++) {
					if (preselectedIds!=null && preselectedIds.contains(itemIds.get(i))) {
						visibleItems.add(new ListData.MyData(itemNames.get(i), itemIds.get(i),true));
						selectedIds.add(itemIds.get(i));
						// Remembers the first preselected item's index so the list can scroll to
						// it once laid out.
						if(!scrollTargetFound){
							scrollTargetFound = true;
							scrollPosition = i;
						}
					} else {
						visibleItems.add(new ListData.MyData(itemNames.get(i), itemIds.get(i),false));
					}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		allItems.addAll(visibleItems);
		
		int x=0;
		// Section titles follow the order of sections, which the fast-scroll indexer returns from
		// getSections.
		sectionTitles=new String[sections.size()];
		for(Seprator n: sections) {
			sectionTitles[x++] = n.title;
		}
		adapter.setSections(sections);
		adapter.notifyDataSetChanged();
		// Posted so the selection applies after the adapter change is laid out; +1 skips the
		// header view.
		listView.post(new Runnable() {
	        public void run() {
	            try {
	                if (scrollPosition > 0) {
	                    listView.setSelection(scrollPosition+1);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    });
	}
}
