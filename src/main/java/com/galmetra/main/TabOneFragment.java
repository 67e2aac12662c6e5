/*
 * Shows one tab of the signed-in user's own ads, picked by a status code, as a paged list with a
 * matching swipe pager. Each load first asks a count endpoint for the total and page count, then
 * fetches one page of 10 rows with the query held in queryParams. Results are parsed on a
 * background task and appended to the shared boats list, which feeds both OwnAdsAdapter and
 * VIFOwnAdsPagerAdapter. Scrolling near the end of the list starts the next page. Picking a sort
 * cancels the running load and restarts from page 1. The loading flag keeps a second page load
 * from starting while one is in flight.
 */
package com.galmetra.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullBoatObj;
import com.galmetra.models.FullUser;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.MyListAdapter;
import com.galmetra.util.OwnAdsAdapter;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabOneFragment extends Fragment implements View.OnClickListener {
	/**
	 * The one list behind both the ListView adapter and the pager adapter; it is changed in
	 * onPostExecute and removeBoat on the UI thread, and only its size is read from the background
	 * task.
	 */
	protected List<BoatObjBean> boats = new ArrayList<BoatObjBean>();
	private View footerView;
	public ListView adListView;
	public OwnAdsAdapter adapter;
	public String userId = "";
	private android.widget.Button sortButton;
	/**
	 * Total ad count from the count endpoint; removeBoat lowers it by one, and the pager adds a
	 * trailing page while fewer boats than this are held.
	 */
	public int totalAds;
	private float footerHeightPx;
	private TextView kplText;
	public boolean hasMore = true;
	private RelativeLayout loadingOverlay;
	private RelativeLayout noDataLayout;
	Button postAdButton;
	private String sortQuery;
	private ListView sortDialogList;
	private String totalCountText;
	/**
	 * 1-based number of the page being requested; pageCount is the ceiling of totalAds over 10, so
	 * 23 ads give 3 pages.
	 */
	protected int currentPage;
	private LinearLayout headerLayout;
	private android.widget.Button listSortButton;
	/**
	 * True from onPreExecute until a load finishes, so the scroll listener starts no overlapping
	 * page load.
	 */
	private boolean loading;
	private View listHeaderView;
	/**
	 * Zero until first measured, then the header's height negated, used as the scroll distance
	 * that hides the header.
	 */
	private int headerScrollOffset;
	private int lastFirstVisible;
	private TextView listKplText;
	private android.widget.Button sortDialogCancelButton;
	/**
	 * Only the most recent task is held here; a sort change and onDestroyView cancel this one.
	 */
	private OwnAdsResultAsync loadTask;
	private String[] sortLabels;
	private LinearLayout footerLayout;
	private ProgressBar footerProgressBar;
	/**
	 * Query sent with every page: status, sortBy and sortOrder set here, plus rows, page and uuid
	 * added by each task before fetchAds turns it into URL parameters.
	 */
	private JSONObject queryParams;
	private boolean loadComplete;
	protected int pageCount;
	/**
	 * Compared with the activity's currentPage so only the tab on screen reacts to scrolling.
	 */
	int tabPosition = -1;

	private String statusCode = "";
	private String tabTitle = "";
	private FullUser fullUser;
	public boolean refreshPending;
	public VIFOwnAdsPagerAdapter pagerAdapter;
	/**
	 * When true, the next successful load builds a fresh pager adapter and sets it on the
	 * activity's pager; a sort change sets it again.
	 */
	public boolean needsPagerSetup = true;
	/**
	 * Fetches the user's own ads with the given query parameters.
	 */
	private JSONArray fetchAds(JSONObject qParams) throws JSONException {
		JSONArray _results = null;
		Iterator<?> keys = qParams.keys();

		// Each key becomes key=value, the first joined with "?" and the rest with "&", in the
		// order keys() yields them; for example {status: forsale, page: 2} gives
		// ?status=forsale&page=2.
		String urlParam = "";

		while (keys.hasNext()) {

			String key = (String) keys.next();
			try {

				// Concatenation turns any value to text, so rows 10 is sent as "10"; a key that
				// throws is logged and left out.
				String value = qParams.get(key) + "";

				Log.e("mykey-myVal ", key + "-" + value);

				if (urlParam.length() == 0) {
					urlParam += "?";
				} else {
					urlParam += "&";
				}
				urlParam += key + "=" + value;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		String theUrl = Url.searchUrl;

		RestClient rest = new RestClient(theUrl);

		String jString = rest.getJsonArrayText(theUrl + urlParam);
		Log.e("Response ownads", "" + jString);

		// A 200 body is parsed as an array, and a JSONException goes up to the caller. A 401
		// refreshes the token and retries once, and any failure there leaves the result null.
		// Other codes give an empty array.
		if (rest.getResponseCode() == 200) {
			_results = new JSONArray(jString);
		} else if (rest.getResponseCode() == 401) {
			Log.e("ownads", "Unauthorized");
			try {
				Utility.refreshAccessToken();
				rest = new RestClient(theUrl);
				jString = rest.getJsonArrayText(theUrl + urlParam);
				_results = new JSONArray(jString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			_results = new JSONArray();
		}

		return _results;

	}

	public static TabOneFragment newInstance(String statuscode, String title,
			FullUser fullUser, int tabPosition) {
		TabOneFragment f = new TabOneFragment();

		Bundle args = new Bundle();
		args.putString("statuscode", statuscode);
		args.putString("tabtitle", title);
		args.putSerializable("userFullInfo", fullUser);
		// putSerializable boxes the int as an Integer, which getInt in onCreate still reads back.
		args.putSerializable("tabposition", tabPosition);
		f.setArguments(args);

		return f;
	}

	/**
	 * sortQuery is only logged; the sort itself travels in queryParams.
	 */
	private void startLoad(String sortQuery, int tabLocation) {
		Log.info("Gotta conditions", sortQuery);
		this.loadingOverlay.setVisibility(View.VISIBLE);
		// This reads loadTask before it is replaced, so it may still be null.
		Log.e("AsyncTask...", "Status" + (loadTask != null ? loadTask.getStatus() : null));
		// Paging restarts at page 1, and the count request in the new task sets the real
		// pageCount.
		currentPage = 1;
		pageCount = 1;
		loadComplete = false;
		loadTask = new OwnAdsResultAsync(true);
		// The thread pool executor lets this run beside other AsyncTasks instead of queuing behind
		// them on the default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

	}

	/**
	 * One task fetches one page. isRefresh true replaces the list with page 1, false appends the
	 * next page after the rows already held.
	 */
	protected class OwnAdsResultAsync extends
			AsyncTask<String, Void, List<BoatObjBean>> {
		/**
		 * Stays null when fetchAds throws, which skips parsing.
		 */
		JSONArray results;
		public List<BoatObjBean> loadedBoats = new ArrayList<BoatObjBean>();
		String label = "";
		private boolean isRefresh;

		public OwnAdsResultAsync(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected List<BoatObjBean> doInBackground(String... arg0) {
			Log.e("Doinbackground......", "Do in background....");
			// The count request runs on every load, so totals follow ads added or removed
			// elsewhere; if it fails, the earlier totalAds and pageCount stay.
			int i = 0;
			try {
				// Get the number of ads listed for themselves.
				String myUrl = Url.searchCountUrl + "?uuid="
						+ Utility.getUuid(getActivity()) + "&status="
						+ statusCode;
				Log.debug("Url ", myUrl);
				RestClient countRest = new RestClient(myUrl);
				countRest.fetchPreparedGet(0);
				if (countRest.getResponseCode() == 200) {
					JSONObject countResults = new JSONObject(
							countRest.getResponseBody());
					totalAds = countResults.getInt("total");
					totalCountText = String.valueOf(totalAds);
					if (totalAds > 0) {
						// Example: 23 ads gives ceil(2.3) = 3 pages. No ads gives 0 pages, so the
						// scroll listener's currentPage < pageCount check never asks for more.
						pageCount = (int) Math.ceil(totalAds / 10.0);
					} else {
						pageCount = 0;
					}

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				try {
					// A task cancelled by a sort change leaves the shared paging state alone.
					if (isCancelled())
						return null;

					if (!isRefresh) {

						// The next page follows from what is already held. Example: 20 boats gives
						// 20 / 10 + 1 = page 3.
						currentPage = boats.size() / 10 + 1;

					}
					// Ten rows per page matches the divide by 10 in both the page count and the
					// next-page sum.
					queryParams.put("rows", 10);
					queryParams.put("page", "" + currentPage);
					queryParams.put("uuid",
							Utility.getUuid(getActivity()));
					results = fetchAds(queryParams);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// A task cancelled during the fetch drops its rows here instead of handing them
				// on.
				if (results != null && !isCancelled()) {
					loadedBoats.clear();
					for (i = 0; i < results.length(); i++) {
						JSONObject myObject = (JSONObject) results.get(i);
						// Rows whose adType is "Advertise" are left out, so a page can yield fewer
						// than ten boats.
						if (!myObject.optString("adType").equalsIgnoreCase(
								"Advertise")) {

							// This checks whether this task itself has been cancelled, as a sort
							// change does.
							if (isCancelled())
								break;

							BoatObjBean boatObj = new FullBoatObj().parseBoat(myObject);
							// The index is the row's place in this page's JSON array, skipped rows
							// included.
							boatObj.setIndex(i);
							boatObj.prepareDisplay();

							loadedBoats.add(boatObj);

						}

					}

					// Paging state is copied onto the adapter: the query JSON as text, the current
					// page, the page count, the total, and the fixed tag "OwnAds", each in the
					// field named here.
					adapter.adTypeFilter = "" + queryParams;
					adapter.adsCount = currentPage;
					adapter.pageSize = pageCount;
					adapter.sortOrder = totalAds;
					adapter.priceFilter = "OwnAds";
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// An empty page returns null, which onPostExecute handles as no data.
			if (loadedBoats != null && loadedBoats.size() > 0) {
				return loadedBoats;
			} else {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the background work, so the flag is set before any
			// further scroll callback.
			loading = true;

		}

		@Override
		protected void onPostExecute(List<BoatObjBean> boats) {

			// A refresh clears the old rows and tells both adapters even when the new page is
			// empty, which then leads to the no-data layout.
			if (this.isRefresh){
				TabOneFragment.this.boats.clear();
				TabOneFragment.this.adapter.notifyDataSetChanged();
				if(pagerAdapter != null)
			    	pagerAdapter.notifyDataSetChanged();
			}
			if (boats != null && boats.size() > 0) {
				if (loadedBoats != null) {
					TabOneFragment.this.boats.addAll(loadedBoats);
					// 1-based list position of the first new boat: with 10 held and 10 loaded, 20
					// - 10 + 1 = 11.
					int insertPos = TabOneFragment.this.boats.size()
							- loadedBoats.size() + 1;
					MyApplication.trackItemList(loadedBoats, "Omat ilmoitukset",
							insertPos, "view_item_list");
					loadedBoats.clear();
				}

				// A single ad starts out selected.
				if (TabOneFragment.this.boats.size() == 1){
					TabOneFragment.this.boats.get(0).setSelected(true);
				}
				
				if(!TabOneFragment.this.boats.isEmpty()){
					TabOneFragment.this.adapter.notifyDataSetChanged();
					if(pagerAdapter != null)
					    pagerAdapter.notifyDataSetChanged();
				}

				if (TabOneFragment.this.boats != null
						&& TabOneFragment.this.boats.size() > 0) {
					// A detached fragment has no activity, so the view updates below are skipped.
					if (TabOneFragment.this.getActivity() == null) {
						return;
					}

					// onPostExecute already runs on the UI thread, where runOnUiThread runs the
					// block at once.
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							updateKplCount(totalAds);

							sortButton.setTypeface(Utility.fontTypeface);
							sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									14);
							listSortButton.setTypeface(Utility.fontTypeface);
							listSortButton.setTextSize(
									TypedValue.COMPLEX_UNIT_SP, 14);
							// The footer spinner the scroll listener added for this page is taken
							// away again.
							adListView.removeFooterView(footerView);
							footerLayout.setVisibility(View.GONE);
							footerProgressBar.setVisibility(View.GONE);
							footerView.setVisibility(View.GONE);
							loading = false;
							// The first load after creation or a sort change installs a new pager
							// adapter; later pages only notify the existing one.
							if(needsPagerSetup){
								pagerAdapter = new VIFOwnAdsPagerAdapter(
										getActivity().getSupportFragmentManager());
								((OwnAdActivity) getActivity()).vifPager
								.setAdapter(pagerAdapter);
								needsPagerSetup = false;
							}
							
					    	
					    	if(pagerAdapter != null)
					    		pagerAdapter.notifyDataSetChanged();
                            
							if (pagerAdapter != null) {
								((OwnAdActivity) getActivity())
										.refreshCarPager(((OwnAdActivity) getActivity()).vifPager
												.getCurrentItem(),
												false, true);
							}
							Log.info("LOADING COMPLETED so loadingmore setto:",
									loading + "");
							loadingOverlay.setVisibility(View.GONE);
							loadComplete = true;
						}
					});

				}

			} else {
				if (TabOneFragment.this.boats.isEmpty())
					noDataLayout.setVisibility(View.VISIBLE);
				loading = false;
				adListView.removeFooterView(footerView);
				footerLayout.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				loadingOverlay.setVisibility(View.GONE);

			}

		}
	}

	/**
	 * Uses the default serial executor, and the previous loadTask reference is replaced without
	 * cancelling it.
	 */
	public void loadAds(boolean isRefresh) {

		loadTask = new OwnAdsResultAsync(isRefresh);
		loadTask.execute();
	}

	
	/**
	 * Runs on the UI thread. It removes the row and lowers both counts. An empty list shows the
	 * no-data layout, and otherwise a new pager adapter is set so the pages match the shorter
	 * list. A bad position, or a count text that was never loaded, throws and is caught, leaving
	 * later steps undone.
	 */
	public void removeBoat(final Activity act, final String status, final int adPos) {
		try {
			act.runOnUiThread(new Runnable() {

				public void run() {
					try {
						boats.remove(adPos);
						totalAds--;

						adapter.notifyDataSetChanged();
						
						int countVal = Integer.parseInt(totalCountText) - 1;
						totalCountText = countVal + "";
						
						// A count that reaches zero leaves the labels unchanged, because
						// updateKplCount ignores 0.
						updateKplCount(countVal);

						if (adapter.getCount() == 0) {
							noDataLayout.setVisibility(View.VISIBLE);
						} else {
							
							pagerAdapter = new VIFOwnAdsPagerAdapter(
									getActivity().getSupportFragmentManager());
							((OwnAdActivity) getActivity()).vifPager
							.setAdapter(pagerAdapter);
					    	
					    	if(pagerAdapter != null)
					    		pagerAdapter.notifyDataSetChanged();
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

	/**
	 * Groups digits with US commas and then swaps them for spaces: 12345 becomes "12,345", then
	 * "12 345 kpl" in both count labels. A count of 0 leaves both labels as they were.
	 */
	public void updateKplCount(final int countVal) {
		if (countVal != 0) {
			try {
				NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);  
				String formatted = formatter.format(countVal);
				formatted = formatted.replace(",", " ");
				kplText.setText(formatted + " kpl");
				listKplText.setText(formatted + " kpl");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Flips one ad's selected flag on the UI thread and redraws the list; an out-of-range position
	 * is caught.
	 */
	public void toggleBoatFlag(final Activity act,final String status,
			final int adPos) {
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (boats != null) {
							boolean flagVal = boats.get(adPos).isSelected();
							boats.get(adPos).setSelected(!flagVal);
							adapter.notifyDataSetChanged();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOwnadsAdpost:
			((OwnAdActivity) getActivity()).startAdPost();
			break;
		// Both sort buttons, the one in the list header and the one in the floating header, open
		// the same dialog.
		case R.id.btnsortsearchlist:
		case R.id.btnsortsearch:
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.searchresult_sortdialog);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.dialog_full_holo_light);
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			sortDialogCancelButton = (android.widget.Button) dialog
					.findViewById(R.id.peruuta);
			sortDialogCancelButton.setTypeface(Utility.fontTypeface);
			sortDialogCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			sortDialogCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView title = (TextView) dialog.findViewById(R.id.title_name);
			title.setTypeface(Utility.fontTypeface);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			sortDialogList = (ListView) dialog.findViewById(R.id.sortlistView);

			final MyListAdapter adapter = new MyListAdapter(getActivity(),
					sortLabels);
			sortDialogList.setAdapter(adapter);

			// position indexes sortLabels, Utility.favSortFields and Utility.favSortOrders
			// together, so the three arrays must line up.
			sortDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// When offline the dialog stays open and only a toast is shown.
					if (InternetConnectionChangeReceiver.isNetworkAvailable(TabOneFragment.this.getActivity())){
					Log.e("", "DalvotoUrl---Positiion " + position + ":"
							+ adapter.getItem(position).toString());
					Log.e("", "DalvotoUrl  Orderby..."
							+ Utility.favSortFields[position]);
					String labelName = adapter.getItem(position).toString();
					// and start downloading the json ...
					dialog.dismiss();
					// The running load is cancelled before the new sort starts, so its rows are not
					// mixed with the re-sorted results.
					if (loadTask != null)
						loadTask.cancel(true);
					sortQuery = "";
					needsPagerSetup = true;
					// Both old sort keys are removed first, so a choice with an empty order does
					// not keep the previous sortOrder.
					queryParams.remove("sortOrder");
					queryParams.remove("sortBy");
					sortQuery += "&sortBy=" + Utility.favSortFields[position];
					try {
						queryParams.put("sortBy",
								Utility.favSortFields[position]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An empty order string means no sortOrder is sent and only sortBy applies.
					if (!Utility.favSortOrders[position].equalsIgnoreCase("")) {
						sortQuery += "&sortOrder="
								+ Utility.favSortOrders[position];
						try {
							queryParams.put("sortOrder",
									Utility.favSortOrders[position]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					sortButton.setText(labelName);

					sortButton.setTypeface(Utility.fontTypeface);
					sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					listSortButton.setText(labelName);
					listSortButton.setTypeface(Utility.fontTypeface);
					listSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					startLoad(sortQuery, position);
                    // The dealer's for-sale tab keeps its own sort position, matching the dealer
                    // label array chosen in onCreateView, which reads it back when the view is
                    // rebuilt.
                    if("forsale".equalsIgnoreCase(statusCode) &&  "d".equalsIgnoreCase(fullUser.userType)){
                   	 ((OwnAdActivity) getActivity()).dealerSortPosition = position;
                    }else{
                   	 ((OwnAdActivity) getActivity()).sortPosition = position;
                    }
					// Track event
					MyApplication.trackEvent("Haun järjestys", labelName, "");
					
					}else{
			            Toast.makeText(getActivity(), getString(R.string.no_internet),Toast.LENGTH_SHORT).show();   
			          }
				}
			});

			dialog.show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			statusCode = getArguments().getString("statuscode");
			tabTitle = getArguments().getString("tabtitle");
			fullUser = (FullUser) getArguments().getSerializable("userFullInfo");
			tabPosition = getArguments().getInt("tabposition");
		}
		// Signed out, OwnAdActivity has no user to hand on; the tab then reads an empty one.
		if (fullUser == null)
			fullUser = new FullUser();
	}

	public class VIFOwnAdsPagerAdapter extends FragmentStatePagerAdapter {

		public VIFOwnAdsPagerAdapter(FragmentManager fm) {

			super(fm);
			

		}

		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount() {
			// While fewer boats are held than totalAds, one extra page is counted: 10 of 23 held
			// gives 11 pages, the last a placeholder.
			if (boats != null) {
				if(boats.size()<totalAds){
					return (boats.size()+1);
				}
				return boats.size();
			} else {
				return 0;
			}

		}

		@Override
		public Fragment getItem(int position) {

				// A position past the held boats is the trailing placeholder page.
				if (position >= boats.size()) {
					return TabTwoFragment.newInstance(1);
				} else {
					return CarPager.newInstance(boats.get(position), position,
							totalAds);

				}

		}

		@Override
		public int getItemPosition(Object object) {
			// Each CarPager keeps the adPosition it reports. Any other fragment, such as the
			// placeholder, fails the cast and gets POSITION_NONE, so notifyDataSetChanged
			// recreates it.
			try {

				Log.e("Refresh", "" + ((CarPager) object).adPosition);
				return ((CarPager) object).adPosition;

			} catch (Exception e) {
				return POSITION_NONE;
			}

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ownadlist, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// The dealer's for-sale tab uses its own set of sort labels.
		if("forsale".equalsIgnoreCase(statusCode) &&  "d".equalsIgnoreCase(fullUser.userType)){
           	 sortLabels = getResources().getStringArray(
 					R.array.ownads_array_dealer);
        }else{
           	 sortLabels = getResources().getStringArray(
					R.array.ownads_array);
        }
		userId = Utility.getUserId(MyApplication.getAppContext());
		// The 45 dp footer height is turned into pixels for the current screen density.
		footerHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				45, getResources().getDisplayMetrics());
		pagerAdapter = new VIFOwnAdsPagerAdapter(getActivity()
				.getSupportFragmentManager());
		// currentPage 0 under pageCount 1 lets the scroll listener's first end-of-list trigger
		// step to page 1, and currentPage == 1 makes that a refresh load.
		pageCount = 1;
		currentPage = 0;
		int currentsort = 0;
		if("forsale".equalsIgnoreCase(statusCode) &&  "d".equalsIgnoreCase(fullUser.userType)){
          	 currentsort = ((OwnAdActivity) getActivity()).dealerSortPosition;
       }else{
         	 currentsort = ((OwnAdActivity) getActivity()).sortPosition;
       }

		headerLayout = (LinearLayout) view.findViewById(R.id.headrLL);

		listHeaderView = inflater.inflate(R.layout.searchresult_list_header,
				null, false);
		listKplText = (TextView) listHeaderView
				.findViewById(R.id.searchlist_kpl);
		listSortButton = (android.widget.Button) listHeaderView
				.findViewById(R.id.btnsortsearchlist);
		LinearLayout ableToSellHeader = (LinearLayout) listHeaderView
				.findViewById(R.id.llFastlaneHeader);
		ableToSellHeader.setVisibility(View.GONE);

		noDataLayout = (RelativeLayout) view.findViewById(R.id.rlNoDataFound);

		postAdButton = (Button) view.findViewById(R.id.btnOwnadsAdpost);

		// The post-ad button appears only on the "forsale" tab.
		if ("forsale".equalsIgnoreCase(statusCode)) {
			postAdButton.setVisibility(View.VISIBLE);
		} else {
			postAdButton.setVisibility(View.GONE);
		}

		postAdButton.setOnClickListener(this);

		listSortButton.setText(sortLabels[currentsort]);

		listSortButton.setOnClickListener(this);
		listSortButton.setTypeface(Utility.fontTypeface);
		listSortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		kplText = (TextView) view.findViewById(R.id.search_kpl);
		kplText.setTypeface(Utility.fontTypeface);
		kplText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		listKplText.setTypeface(Utility.fontTypeface);
		listKplText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		sortButton = (android.widget.Button) view.findViewById(R.id.btnsortsearch);
		sortButton.setText(sortLabels[currentsort]);
		sortButton.setOnClickListener(this);
		sortButton.setTypeface(Utility.fontTypeface);
		sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		loadComplete = false;
		loadingOverlay = (RelativeLayout) view
				.findViewById(R.id.myrelative_layout);
		sortQuery = "&sortBy=" + Utility.favSortFields[currentsort]
				+ "&sortOrder=" + Utility.favSortOrders[currentsort];

		queryParams = new JSONObject();
		try {
			queryParams.put("status", statusCode);
			queryParams.put("sortBy", Utility.favSortFields[currentsort]);
			queryParams.put("sortOrder", Utility.favSortOrders[currentsort]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		headerLayout = (LinearLayout) view.findViewById(R.id.headrLL);

		adListView = (ListView) view.findViewById(R.id.lvOwnAds);

		adListView.setOnItemClickListener(null);
		// The header is added before setAdapter, which older ListView versions require, and it
		// takes list position 0.
		adListView.addHeaderView(listHeaderView);
		adapter = new OwnAdsAdapter(getActivity(), R.layout.ownad_row, boats,
				this);
		
		adapter.accountType = fullUser.userType;
		adapter.userInfo = new JSONObject();
		try {
			// Permissions text becomes the adapter's JSON only when it is present, non-empty and
			// not the literal "null"; otherwise an empty object stays.
			if (fullUser.permissions != null && !fullUser.permissions.equalsIgnoreCase("null")
					&& fullUser.permissions.length() > 0) {
				adapter.userInfo = new JSONObject(
						fullUser.permissions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter.adStatus = statusCode;
		adapter.listingFilter = tabTitle;
		adapter.activateDesc = fullUser.activationCode;

		footerView = inflater.inflate(R.layout.listfooter, null, false);

		footerLayout = (LinearLayout) footerView
				.findViewById(R.id.listfooter);
		footerProgressBar = (ProgressBar) footerView
				.findViewById(R.id.wait_progressbar);
		// The footer is attached and then hidden; each finished load removes it and the scroll
		// listener adds it back for the next page.
		adListView.addFooterView(footerView);
		footerView.setVisibility(View.GONE);
		
		adListView.setAdapter(adapter);
		adListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean wasAtTop = false;

			@Override
			public void onScroll(AbsListView view, int first, int visible,
					int total) {

				if (tabPosition == ((OwnAdActivity) getActivity()).currentPage) {

					// A callback with no visible rows right after one flagged at the top is
					// counted as one visible row, so the end check below can still fire.
					if (wasAtTop && visible == 0) {

						wasAtTop = false;

						visible++;

					}

					// Example: first 5, visible 6, total 12 gives last 12, equal to total, so the
					// next page loads once the second-to-last item shows; a sum of 13 is lowered
					// back to 12 and still matches.
					int last = first + visible + 1;

					int listLastPos = last;

					if (listLastPos > total) {

						listLastPos--;

					}

					if (listLastPos == total && !loading) {

						if (currentPage < pageCount) {

							if (InternetConnectionChangeReceiver.isNetworkAvailable(TabOneFragment.this.getActivity())){
								currentPage++;
								Log.e("INfo...", "Myval:" + currentPage + ":"
										+ pageCount + ":" + total);
								// The footer spinner shows while the page loads; onPostExecute
								// removes it again.
								adListView.addFooterView(footerView);
								footerLayout
										.setMinimumHeight((int) footerHeightPx);
								footerLayout.setVisibility(View.VISIBLE);
								footerProgressBar.setVisibility(View.VISIBLE);
								footerView.setVisibility(View.VISIBLE);
	
								loadAds(currentPage == 1);
								
							}else{
					            Toast.makeText(getActivity(), getString(R.string.no_internet),Toast.LENGTH_SHORT).show();   
					          }

						}

					}

					// An unmeasured header reads 0, so the offset is tried again on the next
					// scroll.
					if (headerScrollOffset == 0) {

						headerScrollOffset = headerLayout.getMeasuredHeight();

						headerScrollOffset *= -1;

					}

					int firstVisible = adListView.getFirstVisiblePosition();

					// Scrolling down slides the header up by its own height, and scrolling back up
					// restores it.
					if (firstVisible > lastFirstVisible) {

						headerLayout.scrollTo(0, headerScrollOffset);

					} else if (firstVisible < lastFirstVisible) {

						headerLayout.scrollTo(0, 0);

					}

					// At the top of the list the header is reset and hidden.
					if (firstVisible == 0) {

						headerLayout.scrollTo(0, 0);

						headerLayout.setVisibility(View.GONE);

					} else {

						headerLayout.setVisibility(View.VISIBLE);

					}

					lastFirstVisible = firstVisible;

					if (listLastPos == 1 && visible == 0) {

						wasAtTop = true;

					}

				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (loadTask != null) {

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this task does
			// not touch the destroyed views afterwards.
			loadTask.cancel(true);
		}

	}
}
