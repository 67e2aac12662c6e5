/*
 * Fragment that lists one category of the user's favourite ads, chosen by the type code given to
 * newInstance, and fetches them fifteen rows at a time from the search endpoint. onCreateView
 * restores the saved sort, builds the shared requestParams query object, and adds the list header
 * and footer. The scroll listener starts reloadResults whenever the list nears its end. Each load
 * is a GetFavResultAsync: it reads the total count, fetches a page through parseFavourites and
 * fetchPage, and merges the rows into boatItems on the UI thread. A far swipe runs
 * Unfavouriteview, which removes the row locally before the delete request and then moves the host
 * FavMainActivity's pager. The sort dialog and applySort rewrite requestParams, save the choice as
 * "order##by" and restart from page one.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvoto.widgets.swipelistvew.SwipeActionAdapter;
import com.dalvoto.widgets.swipelistvew.SwipeDirection;
import com.garvolix.galmetra.R;
import com.galmetra.models.BeanSortoption;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullBoatObj;
import com.galmetra.util.CommonPageAdapter;
import com.galmetra.util.GPSTracker;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.SortoptionAdapter;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garnoro.WelcomeFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the swipe callbacks of SwipeActionAdapter for the list rows, and clicks on both sort
 * buttons and on the login header text.
 */
public class FavoritePager extends Fragment implements View.OnClickListener,SwipeActionAdapter.SwipeActionListener {
	public Button sortButton;
	/**
	 * Count label in the main layout; headerKplText is the one in the list's header row, and
	 * updateKplText writes the same text to both.
	 */
	TextView kplCountText;
	TextView headerKplText;
	/**
	 * Total number of favourites from the count endpoint; it drops by one for each removed row and
	 * is copied into adapter.listType.
	 */
	public int totalCount;
	Button headerSortButton;
	LinearLayout headerLayout;
	private FragmentActivity activity;
	
	private RelativeLayout	loadingOverlay;
	public boolean firstLoad = true;
	private boolean	headerShown;
	View internetView;
	private Button cancelButton;
	/**
	 * Number of 15-row pages derived from totalCount; reloadResults sets it to 1 until the count
	 * request answers.
	 */
	public int pageCount;
	private ListView sortListView;
	Dialog sortDialog;
	private ProgressBar footerProgress;
	public CommonPageAdapter	adapter;
	/**
	 * True from a load task's onPreExecute until its onPostExecute, so the scroll listener starts
	 * no second page in between.
	 */
	private boolean	loadingMore;
	/**
	 * First visible position at the previous scroll callback, compared with the current one to
	 * slide the floating header in or out.
	 */
	private int  lastFirstVisible ;
	public ArrayList<BeanSortoption>  sortOptions;

	public int page;
	/**
	 * Query fields that fetchPage turns into URL parameters; onCreateView, applySort and the load
	 * task write the sort, location, status and isMyFavorite keys.
	 */
	private JSONObject requestParams;
	RelativeLayout emptyLayout;

	public Resources resources;

	public List<BoatObjBean> boatItems=new ArrayList<BoatObjBean>();
	public ListView favouriteListView;
	private View footerView;
	public JSONObject currentItem;
	private float	footerMinHeight;

	private LinearLayout footerLayout;
	public BeanSortoption selectedSortOption;
	String logTag = "FavoritePager";
	public boolean needsTabRefresh = false;
	private ImageView emptyImage;
	/**
	 * Negative height of the floating header, measured on the first scroll callback that finds it
	 * non-zero.
	 */
	int headerOffset = 0;
	/**
	 * Last load task started, kept so that a reset can cancel it.
	 */
	private GetFavResultAsync  currentTask;

	/**
	 * Query string for the count endpoint, built in onCreateView from the type code.
	 */
	String filterQuery = "";
	/**
	 * Lets onCreateView apply a restored "closest" sort's location only once per instance.
	 */
	public boolean locationPending = true;

	/**
	 * A message's what field is taken as a number of rows removed, so the count is lowered before
	 * the list redraws; an empty adapter then switches to the empty state. Failures are only
	 * printed.
	 */
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what > 0) {
					totalCount -= msg.what;
					adapter.listType = totalCount;
					updateKplText();
				}
				loadingOverlay.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				if (adapter.getCount() == 0) {
					showEmptyState();
				}
			} catch ( Exception  e) {
				e.printStackTrace();
			}
		}
	};
	private int selectedPosition;

	/**
	 * Row 0 is the header view added in onCreateView, so it never swipes; every other row has
	 * actions in both directions.
	 */
	@Override
	public boolean hasActions(int position, SwipeDirection direction) {
		if(position==0){
			return false;
		}
		if (direction.isLeft()) {
			return true;
		} else if (direction.isRight()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldDismiss(int position, SwipeDirection direction) {
		if (direction == SwipeDirection.DIRECTION_FAR_LEFT) {
			return direction == SwipeDirection.DIRECTION_FAR_LEFT;
		}else if (direction == SwipeDirection.DIRECTION_FAR_RIGHT) {
			return direction == SwipeDirection.DIRECTION_FAR_RIGHT;
		}else{
			return direction == SwipeDirection.DIRECTION_NEUTRAL;
		}
	}
/**
 * Besides showing the empty message, takes the loading footer out of the list and hides it along
 * with the full-screen loading overlay; the scroll listener adds the footer back on the next page
 * request.
 */
public void showEmptyState(){
	emptyLayout.setVisibility(View.VISIBLE);

	favouriteListView.removeFooterView(footerView);
	footerLayout.setVisibility(View.GONE);
	footerProgress.setVisibility(View.GONE);
	footerView.setVisibility(View.GONE);
	loadingOverlay.setVisibility(View.GONE);
}

	@Override
	public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
		// Each swipe in the batch is handled on its own; without a network connection only a toast
		// is shown and the row stays.
		for(int i = 0; i < positionList.length; i++) {
			SwipeDirection direction = directionList[i];
			int position = positionList[i];


			if(InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())) {

				switch (direction) {
					case DIRECTION_FAR_LEFT:
					case DIRECTION_FAR_RIGHT:
						// list position 0 is the header row, adapter items start after it
						if(direction == SwipeDirection.DIRECTION_FAR_LEFT || position>0){
							// The adapter index, one less than the list position, is the index
							// Unfavouriteview removes from boatItems.
							BoatObjBean bean = (BoatObjBean)adapter.getItem(position-1);
							String adId = bean.getId();
							unfavourite(adId,position-1);
						}
						break;
					default:
						break;
				}
			}
			else{
				Toast.makeText(getActivity(),getString(R.string.no_internet) , Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentActivity) {
			this.activity = (FragmentActivity) activity;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnsortsearch:
		case R.id.btnsortsearchlist:
			sortDialog = new Dialog(activity);
		
			sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			sortDialog.setContentView(R.layout.searchresult_sortdialog);
			
			sortDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
			sortDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelButton = (Button)sortDialog.findViewById(R.id.peruuta);
			 cancelButton.setTypeface(Utility.fontTypeface);
			 cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			 cancelButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 sortDialog.dismiss();
				 }
			 });;
			 //set sort dialog top title
			TextView sortTitle = (TextView)sortDialog.findViewById(R.id.title_name);
			sortTitle.setTypeface(Utility.fontTypeface);
			sortTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			
			
			sortListView = (ListView)sortDialog.findViewById(R.id.sortlistView);
		    	
			
		
			// The dialog shows sortOptions in order, so a clicked row position indexes that list
			// directly and is also stored as the host's startTab.
			final SortoptionAdapter sortAdapter = new SortoptionAdapter(activity, sortOptions);
		
			sortListView.setAdapter(sortAdapter);
			sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// With a network connection the dialog closes, the host marks its pagers stale
					// and applySort reloads; offline the dialog stays open and only a toast
					// appears.
					if(InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())) {
					Log.e("Positiion>>>>",position+":"+sortAdapter.getItem(position).toString());
					
					BeanSortoption currentItem = sortOptions.get(position);
					sortDialog.dismiss();
					MyApplication.trackEvent("Haun j\u00e4rjestys", currentItem.getLabel(), "");
						((FavMainActivity)activity).markPagersStale();
						applySort(currentItem, position);
				
					}
					else{
						Toast.makeText(getActivity(),getString(R.string.no_internet) , Toast.LENGTH_SHORT).show();
					}
				
				
				}
		}
		);

			sortDialog.show();
			break;
			
		case R.id.favourityheadertext2:
			if(!Utility.isLoggedIn) {
				WelcomeFragment.newInstance(3, "").show(activity.getSupportFragmentManager(), "dialog");
			}
		}
		
	}
	/**
	 * This method is used for apply sort to list of Favourite.
	 *
	 * @param sortoption
	 */
private void applySort(BeanSortoption sortoption, final int position) {
		try  {
			// Location and sort keys are dropped first, so coordinates from an earlier "closest"
			// sort are never sent with another sort order. "closest" puts all four back once a
			// position is known, and otherwise keeps the old sort for the pages still to load.
			if (!"closest".equalsIgnoreCase(sortoption.getSortBy())) {
				requestParams.remove("latitude");
				requestParams.remove("longitude");
				requestParams.remove("sortOrder");
				requestParams.remove("sortBy");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh GPSTracker checks the location provider first. Only with a known fix are the
		// coordinates and sort stored, the labels changed and page one reloaded. Without a fix a
		// toast appears; with the provider off the location dialog appears; in both cases nothing
		// else changes.
		if("closest".equalsIgnoreCase(sortoption.getSortBy())){
			((FavMainActivity)activity).gpsTracker = new GPSTracker(activity, activity);
			if (((FavMainActivity) activity).gpsTracker.updateProviderStatus()) {
				if (Utility.currentLatitude != null) {
					Log.e("Latitude",""+Utility.currentLatitude);
					Log.e("Longitude",""+Utility.currentLongitude);
					// The fix and the "order##by" pair are saved so that restoreSelectedSort and a
					// later onCreateView can rebuild this sort.
					Utility.setFavLat(getActivity(), "" + Utility.currentLatitude);
					Utility.setFavLng(getActivity(), "" + Utility.currentLongitude);
					Utility.setFavSortOrder(getActivity(),
							sortoption.getSortOrder() + "##" + sortoption.getSortBy());
					try {
						requestParams.put("latitude", Utility.currentLatitude);
						requestParams.put("longitude", Utility.currentLongitude);
						requestParams.put("sortOrder", sortoption.getSortOrder());
						requestParams.put("sortBy", sortoption.getSortBy());

					} catch (Exception e) {
						e.printStackTrace();
					}
					sortButton.setText(sortoption.getLabel());
					sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					headerSortButton.setText(sortoption.getLabel());
					headerSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					reloadResults(true);

					((FavMainActivity) activity).startTab = position;
					selectedPosition = position;
				} else {
					Toast.makeText(activity,
							getString(R.string.nearlocation_message),
							Toast.LENGTH_LONG).show();
				}

			} else {
				Utility.showLocationDialog(activity);
			}
		}else{
			// A blank sortBy means no sort keys at all. Otherwise sortBy is set, and sortOrder is
			// set only when non-empty, since the first step already removed the old one. Example:
			// sortOrder "" with sortBy "price" leaves sortBy=price and no sortOrder, saved as
			// "##price".
			int srtlen = sortoption.getSortBy().trim()
					.length();

			try {
				if (srtlen == 0) {
					requestParams.remove("sortOrder");
					requestParams.remove("sortBy");
				} else
					requestParams.put("sortBy", sortoption.getSortBy());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!sortoption.getSortOrder().equalsIgnoreCase("")) {

				try {
					requestParams.put("sortOrder", sortoption.getSortOrder());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Utility.setFavSortOrder(getActivity(),
						sortoption.getSortOrder() + "##" + sortoption.getSortBy());
				sortButton.setText(sortoption.getLabel());
				sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				headerSortButton.setText(sortoption.getLabel());
				headerSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// reloadResults(true) cancels any running load and fetches page one with the new
				// parameters.
				reloadResults(true);

            	((FavMainActivity)activity).startTab = position;
				selectedPosition = position;

			} catch (Exception e) {
				e.printStackTrace();
			}

			}
	}

	/**
	 * This method is used for set scroll listener on Favourite list.
	 *
	 */
	private void initScrollListener() {
		favouriteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Set when a scroll pass reports no visible rows at the top of a non-empty list; the
			// next such pass then counts one visible row, so the end-of-list test can still match.
			private boolean pendingHeaderSkip = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (pendingHeaderSkip && visibleItemCount == 0) {
					pendingHeaderSkip = false;
					visibleItemCount++;
				}

				// Fires when at most one row lies below the screen. Example: first 10 with 6
				// visible gives 17; 17 rows match directly, 16 rows pull the overshoot back to 16
				// and also match, and 18 rows load nothing.
				int lastInScreen = firstVisibleItem + visibleItemCount + 1;
				if(lastInScreen > totalItemCount)
					lastInScreen--;

				if(lastInScreen == totalItemCount
						&& !loadingMore
						&& page < pageCount) {
					if(InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())) {
						// From the start state (page 0, pageCount 1), the first pass makes page 1
						// and so runs a reset load. Appends later recompute page from the rows
						// already shown.
						page++;
						Log.e("INfo...","Myval:"+page+":"+pageCount+":"+totalItemCount);

						// The footer is removed after every load, so it is added only when the
						// list has none.
						if (favouriteListView.getFooterViewsCount() == 0) {
							favouriteListView.addFooterView(footerView);
						}
						footerLayout.setMinimumHeight((int) footerMinHeight);
						footerLayout.setVisibility(View.VISIBLE);
						footerProgress.setVisibility(View.VISIBLE);
						footerView.setVisibility(View.VISIBLE);
						reloadResults(page == 1);

					}
					else{
						Toast.makeText(getActivity(),getString(R.string.no_internet) , Toast.LENGTH_SHORT).show();
					}
				}


				if (headerOffset == 0) {
					headerOffset = headerLayout.getMeasuredHeight();
					headerOffset *= -1;
				}


				// When the first visible position moves down the list, the floating header scrolls
				// its content up by its own height; when it moves back, the header returns.
				int prevFirstVisible = favouriteListView.getFirstVisiblePosition();
				if (prevFirstVisible > lastFirstVisible) {
					headerShown = false;
					headerLayout.scrollTo(0,headerOffset);
				} else if(prevFirstVisible < lastFirstVisible) {
					headerShown = true;
					headerLayout.scrollTo(0,0);
				}

				// At position 0 the floating header is reset and hidden; further down it is
				// visible and slides as above.
				if (prevFirstVisible == 0) {
					headerLayout.scrollTo(0,0);
					headerLayout.setVisibility(View.GONE);
				} else {
					headerLayout.setVisibility(View.VISIBLE);
				}

				lastFirstVisible = prevFirstVisible;


				if(lastInScreen == 1
						&& visibleItemCount == 0) {
					pendingHeaderSkip = true;
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null) {
			favTypeCode = getArguments().getString("favtypecode");
			favTabTitle = getArguments().getString("favtabtitle");
			page = 0;
		}
	}



	/**
	 * Category of this tab; "expired", "sold" and "removed" share one combined status filter, and
	 * any other value is sent as the status itself.
	 */
	protected String favTypeCode = "";
	private String favTabTitle = "";

	/**
	 * Ids already in the list, used to skip duplicates across pages; synchronized because
	 * parseFavourites adds to it on the background thread while the UI thread clears or removes
	 * entries.
	 */
	List<String> loadedIds = Collections.synchronizedList(new ArrayList<String>());
	public boolean favouritesEnabled;
	View listHeaderView;
	LinearLayout searchHeaderLayout;
	public boolean listEnabled = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favourite,container,false);
		super.onCreateView(inflater, container, savedInstanceState);
		sortOptions = Utility.buildSortOptions();
		resources = activity.getResources();
        footerMinHeight= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
		pageCount = 1;
		selectedPosition = ((FavMainActivity)activity).startTab;
        Utility.favPageVisible = true;
		headerLayout  = (LinearLayout) view.findViewById(R.id.favHeadrLL);
		searchHeaderLayout  = (LinearLayout) view.findViewById(R.id.searchHeaderLayout);
		listHeaderView = inflater.inflate(R.layout.searchresult_list_header, null, false);
		headerKplText  = listHeaderView.findViewById(R.id.searchlist_kpl);
		headerSortButton  = listHeaderView.findViewById(R.id.btnsortsearchlist);
		listHeaderView.findViewById(R.id.llFastlaneHeader).setVisibility(View.GONE);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.nofavourite);
		emptyImage = (ImageView) view.findViewById(R.id.ivEmptyfav);
		emptyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Only the "sold" tab gets its own empty-state image.
		if(favTypeCode.equalsIgnoreCase("sold"))
			emptyImage.setImageResource(R.drawable.favourit_null2);
		restoreSelectedSort();
		LinearLayout loginMessageLayout = view.findViewById(R.id.llloginaskinfo);
		loginMessageLayout.setVisibility(View.GONE);

		headerSortButton.setText(selectedSortOption.getLabel());
		headerSortButton.setOnClickListener(this);
		headerSortButton.setTypeface(Utility.fontTypeface);
		headerSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		kplCountText = view.findViewById(R.id.search_kpl);
		sortButton = view.findViewById(R.id.btnsortsearch);
		sortButton.setText(selectedSortOption.getLabel());
		sortButton.setOnClickListener(this);
		sortButton.setTypeface(Utility.fontTypeface);
		sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		loadingOverlay  = (RelativeLayout) view.findViewById(R.id.myrelative_layout);
		
				internetView = view.findViewById(R.id.internet);
		favouriteListView = view.findViewById(R.id.favourite_listView);
		// The header is added before setAdapter at the end of this method, which makes list
		// position 0 the header and shifts every ad down by one.
		favouriteListView.addHeaderView(listHeaderView);

// requestParams starts from the restored sort: sortOrder is left out when empty, while sortBy is
// always present.
requestParams = new JSONObject();
		if(!selectedSortOption.getSortOrder().equalsIgnoreCase("")) {
			try {
				requestParams.put("sortOrder",selectedSortOption.getSortOrder());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			requestParams.put("sortBy",selectedSortOption.getSortBy());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For a restored "closest" sort the saved coordinates are used first. They are replaced by
		// a current fix when one exists, and in that case page one loads right away.
		if("closest".equalsIgnoreCase(selectedSortOption.getSortBy()) && locationPending) {
			locationPending = false;
			try {
				requestParams.put("latitude", Utility.getFavLat(getActivity()));
				requestParams.put("longitude", Utility.getFavLng(getActivity()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((FavMainActivity) activity).gpsTracker = new GPSTracker(activity, activity);
			if (((FavMainActivity) activity).gpsTracker.updateProviderStatus()) {
				if (Utility.currentLatitude != null) {
					Log.e("Latitude",""+Utility.currentLatitude);
					Log.e("Longitude",""+Utility.currentLongitude);
					Utility.setFavLat(getActivity(), "" + Utility.currentLatitude);
					Utility.setFavLng(getActivity(), "" + Utility.currentLongitude);
					try {
						requestParams.put("latitude", Utility.currentLatitude);
						requestParams.put("longitude", Utility.currentLongitude);

					} catch (Exception e) {
						e.printStackTrace();
					}
					reloadResults(true);
					((FavMainActivity) activity).startTab = selectedSortOption.getPosition();
					selectedPosition = selectedSortOption.getPosition();
				} else {
					Toast.makeText(activity,
							getString(R.string.nearlocation_message),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Utility.showLocationDialog(activity);

			}
			}
		// Example: type "sold" sends status=expired,sold,removed to both the list query and the
		// count query, so all three of those type codes use the same filter.
		try {
		if(favTypeCode.equalsIgnoreCase("expired")
				|| favTypeCode.equalsIgnoreCase("sold")
				|| favTypeCode.equalsIgnoreCase("removed")) {
			requestParams.put("status","expired,sold,removed");
			filterQuery = "?status=" + "expired,sold,removed&isMyFavorite=true";
		} else {
			requestParams.put("status", favTypeCode);
			filterQuery = "?status=" + favTypeCode + "&isMyFavorite=true";
		}

		}catch (Exception e ){
			e.printStackTrace();
		}

		// boatItems is passed here; the load and removal tasks change that list and then call
		// notifyDataSetChanged.
		adapter = new CommonPageAdapter(getActivity(), R.layout.favourite_row, boatItems, requestParams, getActivity().getSupportFragmentManager());

		footerView = inflater.inflate(R.layout.listfooter, null, false);
		footerLayout = footerView.findViewById(R.id.listfooter);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.wait_progressbar);
		// The footer starts hidden and outside the list; the scroll listener adds it when a page
		// is requested.
		footerView.setVisibility(View.GONE);
		favouriteListView.setAdapter(adapter);
		initScrollListener();

		return view;
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag that onCreateView set to true.
		Utility.favPageVisible = false;
	}

	/**
	 * Does nothing unless needsTabRefresh is set. Otherwise it re-reads the saved sort and applies
	 * it, which reloads page one unless a "closest" sort has no location.
	 */
	public void reapplySort() {
		if(needsTabRefresh) {
			restoreSelectedSort();
		applySort(selectedSortOption, selectedSortOption.getPosition());
	}
	}

	/**
	 * Rebuilds the selection from the saved "order##by" string by matching both parts
	 * case-insensitively against sortOptions. With several matches the last one wins; with nothing
	 * saved the first option is used.
	 */
	private void restoreSelectedSort() {
		if(Utility.getFavSortOrder(getActivity()).trim().length()>0) {
			selectedSortOption = new BeanSortoption();
			String sortOrderValue = "";
			String sortByValue = "";
			// String.split drops trailing empty parts. For example, "desc##" gives only "desc", so
			// reading index 1 throws and the first option is chosen. The loop can still replace it
			// with an option whose sortOrder is desc and whose sortBy is empty.
			String[] selSortOPtion = Utility.getFavSortOrder(getActivity()).toString().split("##");
			try {
				sortOrderValue = selSortOPtion[0];
				sortByValue = selSortOPtion[1];
			} catch (Exception e) {
				e.printStackTrace();
				selectedSortOption = sortOptions.get(0);
			}
			for (int i = 0; i < sortOptions.size(); i++) {
				BeanSortoption currentItem = sortOptions.get(i);
				if (currentItem.getSortOrder().equalsIgnoreCase(sortOrderValue)
						&& currentItem.getSortBy().equalsIgnoreCase(sortByValue)) {
					selectedSortOption = currentItem;
				}
			}
		}
		else {
			selectedSortOption = sortOptions.get(0);
		}
	}

	/**
	 * This method is used to reset list.
	 *
	 */
	void clearResults(){
		// For the "sold" tab the shown ids are first removed from the global favourite id set;
		// then both local lists are emptied and the empty state is shown.
		if (favTypeCode.equalsIgnoreCase("sold")) {
			for(int i=0;i<boatItems.size();i++){
				Log.e("Removed Ids",boatItems.get(i).getId());
				Utility.favouriteIds.remove(boatItems.get(i).getId());
			}
		}
		boatItems.clear();
		loadedIds.clear();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		showEmptyState();
	}
	/**
	 * This method is used to parse favourite json.
	 * @param xmlObj
	 * @return boatobjbean
	 * @throws JSONException
	 */
	public List<BoatObjBean> parseFavourites(JSONObject xmlObj) throws JSONException {
		// A failed fetch is only printed and gives an empty list. Rows whose id is already in
		// loadedIds are skipped; each new row is marked as a favourite and its id recorded both
		// locally and in Utility.favouriteIds.
		List<BoatObjBean> tempItems=new ArrayList<BoatObjBean>();
		JSONArray jsonFavouriteArray = null;
		try {
			jsonFavouriteArray = fetchPage(xmlObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {

			Log.e("MY Totalads and pages", "ADs" + totalCount + pageCount);
			if (jsonFavouriteArray != null) {
				for (int i = 0; i < jsonFavouriteArray.length(); i++) {
					currentItem = jsonFavouriteArray.getJSONObject(i);
					if(!loadedIds.contains(currentItem.optString("id"))) {
						BoatObjBean newBoat = new FullBoatObj().parseBoat(currentItem);
						newBoat.setFavourite(true);
						loadedIds.add(newBoat.getId());
						Utility.favouriteIds.add(newBoat.getId());
						tempItems.add(newBoat);
					}
				}
				Log.e("Favourite JSON:", "" + xmlObj);
				// The adapter's query, page and count fields are refreshed only when an array came
				// back.
				adapter.queryJson = "" + xmlObj;
				adapter.currentPage = page;
				adapter.pageCount = pageCount;
				adapter.listType = totalCount;
				adapter.listName = "Favourites";
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.f("TEST", "Exception: "+e.getMessage());
		}
		return tempItems;
	}
	/**
	 * This method is used to fetch page accoding to page number.
	 * @param toPost
	 * @return
	 * @throws JSONException
	 */
	private JSONArray fetchPage(JSONObject toPost) throws JSONException {
		// Each key of toPost becomes a URL parameter, its value turned into a string by
		// concatenation; rows and page are appended after them. Example: sortBy price, status
		// forsale and isMyFavorite true on page 2 give
		// ?sortBy=price&status=forsale&isMyFavorite=true&rows=15&page=2.
		String paramString = "";
		Iterator<String> it = toPost.keys();
		while(it.hasNext()){
			String key = it.next();
		
		
			try {
			String value=  "" + toPost.get(key);
			Log.e("mykey-val",key+"-"+value);
			if (paramString.length() == 0) {
				paramString += "?";
			} else {
				paramString += "&";

			}
			paramString += key + "=" + value;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This "&" relies on at least one key above; the load task always puts isMyFavorite before
		// calling.
		paramString += "&rows="+15 ;
		paramString += "&page="+ page ;

		String url = Url.searchUrl;
		RestClient client = new RestClient(url);
		String response = client.getJsonArrayText(url+paramString);
		JSONArray jsonArr  = null;
		// A 200 answer parses the body, and a body that is not an array throws to the caller. A
		// 401 refreshes the access token and retries once, parsing the retry whatever its status;
		// if the retry fails, null is returned. Any other code gives an empty array.
		if(client.getResponseCode() == 200) {
			jsonArr = new JSONArray(response);
		}
		else if(client.getResponseCode() == 401){
			//attempt to refresh token.
			Log.e("FavoritePager","Unauthorized");
			try {
				Utility.refreshAccessToken();
				client = new RestClient(url);
				response = client.getJsonArrayText(url + paramString);
				jsonArr = new JSONArray(response);
			}
			catch (Exception e){
				e.printStackTrace();
			}

		} else {
			jsonArr = new JSONArray();
		}
		return jsonArr;
	}

	/**
	 * Creates a pager for the given favourite type and tab title.
	 * @param catType
	 * @param catTitle
	 * @return
	 */
	public static FavoritePager newInstance(String catType, String catTitle) {
		// The bundle keys match the ones onCreate reads back.
		FavoritePager pagerFrag = new FavoritePager();
		Bundle args = new Bundle();
		args.putString("favtypecode", catType);
		args.putString("favtabtitle", catTitle);
		pagerFrag.setArguments(args);
		return pagerFrag;
	}
	/**
	 * This method is used to call Unfavouriteview.
	 * @param favourityid
	 * @param position
	 */
	public void unfavourite(String favourityid,int position) {
		Unfavouriteview unFavourite = new Unfavouriteview(favourityid,position);
		unFavourite.execute();
	}

	/**
	 * This class is used to unfavourite item.
	 *
	 */
	public class Unfavouriteview extends AsyncTask<String, Void, List<BoatObjBean>> {

		private Dialog progressDialog;
		String adId;
		/**
		 * Adapter index of the row, already shifted past the list header.
		 */
		int position;

		public Unfavouriteview(String adId, int position){
			this.adId = adId;
			this.position = position;

		}

		@Override
		protected List<BoatObjBean> doInBackground(String... urls) {
			String url = Url.myFavoriteUrl + "?ad_id=" + adId;
			RestClient client = new RestClient(url);
			try {
				client.deleteItem(url,false);
				MyApplication.trackEvent("Suosikit", "Poista suosikeista", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<BoatObjBean> result) {
			// The screen was left while the request ran: the row is already gone from the lists.
			if (getActivity() == null)
				return;
			// onPreExecute already lowered the count, so the label shows the total after the
			// removal.
			updateKplText();
			int selID = -1;
			// The host's pager is attached again and moved to the same index, or to the one before
			// when the last row went. Example: removing index 5 of six rows leaves five; 5 is not
			// below 5, so the pager goes to 4.
			if (favTypeCode.equalsIgnoreCase("sold")) {
				((FavMainActivity) getActivity()).attachSoldAdapter();
				if (boatItems.size() > 0) {
					if (position < boatItems.size()) {
						selID = position;
						((FavMainActivity) getActivity()).soldViewPager.setCurrentItem(position);
					} else {
						selID = position - 1;
						((FavMainActivity) getActivity()).soldViewPager.setCurrentItem(position - 1);
					}
				}
				else {
					// With no rows left and no page after the current one, the host goes back
					// unless its list-hiding layout is mainFrame's third child; if more pages
					// exist, the next one is loaded.
					if(page+1>pageCount) {
						if(((FavMainActivity)getActivity()).mainFrame.getChildAt(2)!=((FavMainActivity)getActivity()).hideListLayout)
						activity.onBackPressed();
					}
					else {
						loadMore();
					}
				}
			} else {
				((FavMainActivity) getActivity()).attachSaleAdapter();
				if (boatItems.size() > 0) {
					if (position < boatItems.size()) {
						selID = position;
					} else {
						selID = position - 1;
					}
					((FavMainActivity) getActivity()).forSaleViewPager.setCurrentItem(selID);
				} else {
					if(page+1>pageCount) {
						if(((FavMainActivity)getActivity()).mainFrame.getChildAt(2)!=((FavMainActivity)getActivity()).hideListLayout)
						activity.onBackPressed();
					}
					else {
						loadMore();
					}
				}
			}
			if(selID>=0) {
				final int target = selID;
				// The page selection is posted 50 ms later and skipped if the fragment has lost
				// its activity by then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null)
							((FavMainActivity) getActivity()).selectPage(target, false);

					}
				}, 50);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			emptyLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

		}

		@Override
		protected void onPreExecute() {
			// The row is removed from every list before the request starts, so the screen updates
			// at once. The non-cancelable dialog stays until onPostExecute dismisses it.
			progressDialog = new Dialog(activity, com.rey.material.R.style.Material_App);
			progressDialog.setContentView(R.layout.transloading);
			Window window = progressDialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(android.R.color.transparent);
			}
			progressDialog.setCancelable(false);
			progressDialog.show();
			Utility.favouriteIds.remove(adId);
			loadedIds.remove(adId);
			boatItems.remove(position);
			totalCount--;
			adapter.listType--;
			adapter.notifyDataSetChanged();
			(favTypeCode.equalsIgnoreCase("sold") ?
					((FavMainActivity) getActivity()).soldAdapter
					: ((FavMainActivity) getActivity()).forSaleAdapter).notifyDataSetChanged();
		}
	}

	/**
	 * This method is used to display total number of kpls.
	 */
	public void updateKplText() {
		// Puts a space after the first digit of a four-digit count and after the first two digits
		// of a longer one. Examples: 987 gives "987 kpl", 1234 gives "1 234 kpl", 12345 gives "12
		// 345 kpl".
		if (("" + totalCount).length() == 4) {
			kplCountText.setText(("" + totalCount).
					substring(0, 1) + " " + ("" + totalCount).
					substring(1, ("" + totalCount).length()) + " kpl");

			headerKplText.setText(("" + totalCount).
					substring(0, 1) + " " + ("" + totalCount).
					substring(1, ("" + totalCount).length()) + " kpl");
		} else if (("" + totalCount).length() < 4) {
			kplCountText.setText(totalCount
					+ " kpl");
			headerKplText.setText(totalCount
					+ " kpl");
		} else {
			kplCountText.setText(("" + totalCount).
					substring(0, 2) + " " +
					("" + totalCount).
					substring(2, ("" + totalCount).length()) + " kpl");
			headerKplText.setText(("" + totalCount).
					substring(0, 2) + " " +
					("" + totalCount).
					substring(2, ("" + totalCount).length()) + " kpl");
		}
	}

	/**
	 * This class is used to fetch favourite ads.
	 *
	 */
	public class GetFavResultAsync extends AsyncTask<String, Void, List<BoatObjBean>> {
		/**
		 * True for a page-one load that replaces boatItems; false appends the next page.
		 */
		private boolean resetList;

		boolean cancelled = false;

		public GetFavResultAsync(boolean reset) {
			resetList = reset;

		}

		@Override
		protected List<BoatObjBean> doInBackground(String... urls2) {
			List<BoatObjBean> items = new ArrayList<BoatObjBean>();
			RestClient client = null;
			try {
				String url = Url.searchCountUrl + filterQuery;
				client = new RestClient(url);
				client.fetchPreparedGet(0);
				if (client.getResponseCode() == 200) {
					JSONObject counts = new JSONObject(client.getResponseBody());
					// Example: 31 favourites give ceil(31 / 15.0) = 3 pages.
					totalCount = counts.getInt("total");
					// 15 rows are requested per page
					pageCount =   (int) Math.ceil(totalCount / 15.0);
				}
			}catch (Exception e ){
				e.printStackTrace();
			}

			try {
				if(!resetList) {
					// An append takes its page from the rows already shown, not from the scroll
					// listener's counter: 15 rows give page 2, and 30 give page 3.
					int myPage = (int) Math.floor(boatItems.size() / 15.0);
					page = myPage + 1;
				}
				// A load cancelled by a sort change may still be recording its ids; tasks run one
				// after another, so the new first page starts from none.
				if (resetList)
					loadedIds.clear();
				// isMyFavorite goes into the shared requestParams, so it stays there for every
				// later query.
				requestParams.put("isMyFavorite",true);
				List<BoatObjBean> results = parseFavourites(requestParams);
				// An empty page and an error both return null, and onPostExecute treats the two
				// alike.
				if(results != null && results.size() > 0) {
					items = results;
				} else {
					return null;
				}
			} catch ( Exception  e)
			{
				e.printStackTrace();
				return null;
			}
			return items;
		}


		@Override
		protected void onPostExecute(List<BoatObjBean> result) {
			if(result != null && result.size() > 0) {
				if(resetList) {
					boatItems.clear();
				}
				boatItems.addAll(result);
				if (boatItems != null) {
					adapter.listType = totalCount;
				}
				if (boatItems != null && boatItems.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
				}

				// boatItems has already been updated at this point even when the fragment has lost
				// its activity; only the view work below is skipped.
				if(getActivity() == null) {
					return;
				}
				updateKplText();
				sortButton.setTypeface(Utility.fontTypeface);
				sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				headerSortButton.setTypeface(Utility.fontTypeface);
				headerSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				favouriteListView.removeFooterView(footerView);

				footerLayout.setVisibility(View.GONE);
				footerProgress.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				loadingMore = false;
				Log.f("LOADING COMPLETED so loadingmore setto:",""+loadingMore);
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				// After a reset the list scrolls back to the top once it has laid out the new
				// rows.
				if(resetList) {
					favouriteListView.post(new Runnable() {
						@Override
						public void run() {
							favouriteListView.setSelection(0);
						}
					});
				}

				}
				// When the tabs were marked stale, this tab's pager adapter is attached again
				// before it is refreshed.
				if(needsTabRefresh) {
					if (favTypeCode.equalsIgnoreCase("sold"))
						((FavMainActivity) getActivity()).attachSoldAdapter();
					else
						((FavMainActivity) getActivity()).attachSaleAdapter();
				}
				if (favTypeCode.equalsIgnoreCase("sold")) {
					if(((FavMainActivity) getActivity()).soldAdapter != null) {
						((FavMainActivity) getActivity()).soldAdapter.notifyDataSetChanged();
						if (((FavMainActivity) getActivity()).soldViewPager != null)
							((FavMainActivity) getActivity()).selectPage(((FavMainActivity) getActivity()).soldViewPager.getCurrentItem(), false);
					}
				} else {
					if(((FavMainActivity) getActivity()).forSaleAdapter != null) {
						((FavMainActivity) getActivity()).forSaleAdapter.notifyDataSetChanged();
						if (((FavMainActivity) getActivity()).forSaleViewPager != null)
							((FavMainActivity) getActivity()).selectPage(((FavMainActivity) getActivity()).forSaleViewPager.getCurrentItem(), false);
					}
				}
				loadingOverlay.setVisibility(View.GONE);

				try {
					if (!result.isEmpty()) {
							// The start index is 1-based: with 15 rows already shown and 15 new
							// ones it is 30 - 15 + 1 = 16.
							MyApplication.trackItemList(result, "Suosikkilistaus", boatItems.size() - result.size()+1, "view_item_list");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			else {
				// A failed or empty page ends this load, so the next scroll asks for it again.
				loadingMore = false;
				footerView.setVisibility(View.GONE);
				// Example: with 30 rows shown, page becomes 2, so the next scroll past the end
				// asks for page 3 again.
				if(!resetList)
					page = (int) Math.floor(boatItems.size() / 15.0);
				if(resetList) {
					if((!cancelled))
						showEmptyState();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelled = true;
			Log.e("Async", "CANCELLED");
		}

		@Override
		protected void onPreExecute() {
			loadingMore = true;
		}
	}
	/**
	 * This is used to load the next page of the Favourite list.
	 */
	public void loadMore() {
		// Stored as currentTask so that a later reset can cancel it.
		GetFavResultAsync task =  new GetFavResultAsync(false);
		currentTask = task;
		 task.execute();
	}

	/**
	 * This is used to reload the list on repeat request
	 * @param reset
	 */
	public void reloadResults(boolean reset) {
		if(reset) {
			// A reset cancels the running load with interruption, shows the overlay and sets page
			// and pageCount to 1; the scroll listener then asks for nothing more until the new
			// count arrives.
			AsyncTask task = currentTask;
			if(task != null) {
				task.cancel(true);
			}
			loadingOverlay.setVisibility(View.VISIBLE);

			pageCount = 1;
			page = 1;

			// The new task clears loadedIds before it reads its first page, and boatItems is
			// replaced in onPostExecute when that page arrives, so the old rows stay on screen
			// until then.
		}
	// The new task becomes currentTask whether or not it resets.
	GetFavResultAsync quota1 = new GetFavResultAsync(reset);
	currentTask = quota1;
	quota1.execute();

	}

/**
 * Stores the index of the chosen sort, the value applySort records after a reload.
 */
public void setSelectedPosition(int selectedPosition) {
	this.selectedPosition = selectedPosition;
}

	/**
	 * Type code read from the arguments; empty when none were given.
	 */
	public String getFavTypeCode(){
		return favTypeCode;
	}

}
