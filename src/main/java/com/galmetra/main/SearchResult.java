/*
 * Shows listing search results in two views that read the same boatList: a scrolling list with
 * sort, hide-hidden and save-search controls, and a swipeable pager with one item per page. The
 * intent's classname extra picks the mode, which decides how searchParams is built, which header
 * and footer parts show, whether a chosen sort is stored and whether banner ads load.
 * SearchResultAsync runs a count request, on a fresh load a fast-lane request for two items, and
 * then one page of 15 rows, and applies the rows on the UI thread. Reaching the list end or the
 * last pager item asks for the next page, while a new sort or a hidden-ads toggle restarts from
 * page 1. Favourite flags are kept in step with the shared Utility.favouriteIds set.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.XandrAd;
import com.ralrevio.AlmaGDPR;
import com.ralrevio.CustomXandr;
import com.dalvoto.widgets.CustomViewPager;
import com.galmetra.handler.Database;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullBoatObj;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.CommonPageAdapter;
import com.galmetra.util.GPSTracker;
import com.galmetra.util.GetSSLToken;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.MyListAdapter;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.welredor.android.EventProperties;
import com.welredor.android.PageTracker;
import com.welredor.android.appnexus.AdViewUtils;
import com.garnoro.WelcomeFragment;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, sort and save-search buttons, which all go through
 * onClick by view id.
 */
public class SearchResult extends BaseFragmentActivity implements OnClickListener {

	private Database database;
	private Database favouriteDb;

	private boolean fastLaneRemoved;

	/**
	 * Static, so it outlives this activity and other classes can read it; loadBoats swaps in a new
	 * list on each fresh load and adds only the ids of fast-lane items to it.
	 */
	public static ArrayList<String> searchResultIds = new ArrayList<String>();

	private boolean isCarDetailMode;

	private TextView searchKplText;
	private TextView menuBadge;

	LinearLayout emptyResultLayout;
	LinearLayout emptyAdsLayout;

	/**
	 * Set from the count response: totalResults is the count for the current filters, and
	 * totalPages is that count divided by 15 and rounded up, so 37 results give 3 pages.
	 */
	int totalResults;
	int totalPages;
	/**
	 * The last page requested. It is 0 before the first load, which lets the scroll listener's
	 * first end-of-list check move it to 1 and start a refresh.
	 */
	int pageNumber;

	LinearLayout footerLayout;
	private ProgressBar footerProgress;

	public String callerClassName = "";

	public CommonPageAdapter listAdapter;
	public VIFPagerAdapter pagerAdapter;

	private ListView resultListView;

	/**
	 * While true, the next loadBoats call first fetches fast-lane items and then clears it;
	 * reloadResults and both eye toggles set it again, so the items are fetched again after each
	 * restart.
	 */
	boolean needsFetch = true;

	public CarPager currentCarPager;
	public CarPager currentPagerItem;
	public CarPager selectedCarPager;

	private RelativeLayout loadingLayout;
	Intent launchIntent;
	/**
	 * Also checked by onPageSelected, so swiping to the last pager item starts no second page
	 * request while one is running.
	 */
	boolean loadingMore;
	/**
	 * Negative height of headerLayout, measured on the first scroll event that sees a non-zero
	 * height; 0 means it is not measured yet.
	 */
	int headerOffset = 0;
	private int lastFirstVisible;

	private ImageButton backButton;

	/**
	 * The task that onCancelled, showEmptyResult and the sort dialog act on; a task that is no
	 * longer current ignores its own cancellation, so an old task cannot reset paging for a newer
	 * one.
	 */
	private SearchResultAsync currentTask;

	/**
	 * Shared with CommonPageAdapter and VIFPagerAdapter. Rows are added or cleared only in
	 * onPostExecute on the UI thread, while doInBackground only reads its size to pick the next
	 * page.
	 */
	public List<BoatObjBean> boatList = new ArrayList<BoatObjBean>();
	private FullUser currentUser;

	View footerView;

	public Button sortButton;
	Button sortButtonList;
	Dialog sortDialog;
	private Button cancelButton;
	private ListView sortListView;
	public Button saveSearchButton;

	TextView headerKplText;

	View listHeaderView;

	private LinearLayout hideListHeaderLayout;
	private LinearLayout hideListScrollLayout;
	LinearLayout hideListLayout;

	ImageView headerEyeIcon;
	ImageView scrollEyeIcon;

	BannerAdView adBanner;
	JSONObject xandrJson;
	JSONObject xandrEncJson;
	BeanSaveSearchList savedSearch;

	/**
	 * True only when the caller is Search or ResultsForTags; adBanner is created only then, so it
	 * stays null otherwise.
	 */
	private boolean adsEnabled;

	String searchId = "";
	String searchName = "";
	public String searchUrl;
	public String registerNumber;
	public String vehicleData;

	private String agentName = "";

	LinearLayout searchHeaderLayout;
	LinearLayout headerLayout;

	LinearLayout fastLaneHeader;
	SimpleTooltip fastLaneTooltip;
	ImageView tipHintIcon;
	TextView promoteText;
	TextView fastLaneText;

	PageTracker pageTracker;

	FrameLayout mainLayout;
	public CustomViewPager viewPager;
	private boolean pendingPageSelect;
	/**
	 * Query parameters as a JSON object, turned into the URL query by Utility.buildQueryString.
	 * The sort dialog edits it on the UI thread and doInBackground edits excludeHidden on a worker
	 * thread; the sort dialog cancels currentTask before its own edits.
	 */
	private JSONObject searchParams;
	public String listName = "Listaussivu";
	private ArrayList<String> sortByKeys;
	private ArrayList<String> sortOrders;
	boolean allowSortSave = true;

	public Resources resources;
	String[] sortLabels;
	public boolean paused = false;
	/**
	 * Stays true until the pager first settles on page 0, so the onCarPageChanged call for that
	 * first page gets adFirst as false.
	 */
	private boolean firstPageLoad = true;
	/**
	 * Whether the search leaves out the ads the logged-in user has hidden; doInBackground forces
	 * it to false when nobody is logged in, and both eye toggles flip it and refresh.
	 */
	private boolean excludeHidden = true;

	public HashMap<Integer, JSONObject> jsonByPosition = new HashMap<>();

	boolean fastLanePage = false;
	/**
	 * Fast-lane items from the latest fresh load, kept so onPostExecute can track them under their
	 * own list name and leave them out of the main tracking call.
	 */
	List<BoatObjBean> fastLaneList = new ArrayList<>();

	/**
	 * Status of the parade banner: 11 until a load result arrives, 22 after either onAdLoaded
	 * callback and 33 after onAdRequestFailed; the list adapter is notified when it becomes 22.
	 */
	public int adStatus = 11;
	float footerMinHeight;
	boolean resultsFinished = false;
	public JSONObject currentJson;

	/**
	 * A Handler made with no Looper argument binds to the thread that creates it, here the UI
	 * thread building the activity, so a message sent from anywhere runs both adapter refreshes on
	 * the UI thread. Exceptions are printed, not rethrown.
	 */
	public Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try{
				listAdapter.notifyDataSetChanged();
				if(pagerAdapter!=null){
					pagerAdapter.notifyDataSetChanged();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	/**
	 * Reads the caller, sets the theme and user state, builds the views through setupViews and
	 * then wires the detail pager. No results are requested here; the first load comes from the
	 * list's scroll listener once it sees the list end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.setPendingUrl("SearchResult");
		launchIntent = getIntent();
		// Every later mode check tests this string with contains or equalsIgnoreCase, so a name
		// such as SearchAgentdetailsforedit also matches each contains("Search") check besides its
		// own.
		if(launchIntent!=null && launchIntent.getExtras()!=null && launchIntent.getExtras().get("classname")!=null){
			callerClassName = (String) getIntent().getExtras().get("classname");
		}
		if(launchIntent!=null && launchIntent.hasExtra("item_list_name")){
			listName = launchIntent.getStringExtra("item_list_name");
		}

		// Without a caller name no mode can be chosen, so the activity closes before it inflates
		// any layout.
		if(callerClassName==null || callerClassName.trim().length()==0){
			finish();
			return;
		}

		try {
			// The init callback is empty, so nothing here waits for it; the parade banner in
			// setupViews loads whatever the init outcome.
			XandrAd.init(6931,SearchResult.this,true, new InitListener() {
				@Override
				public void onInitFinished(boolean success) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// setTheme only takes effect if it is called before setContentView, which comes below;
		// these callers also get an up arrow and, through isCarDetailMode, the second empty-result
		// text.
		if(callerClassName.contains("CarAdView")|| callerClassName.contains("FavDealerActivity")
				||callerClassName.contains("CarPager")
				|| callerClassName.contains("SearchAgentdetailsforedit")
				|| callerClassName.contains("Savedsearch")){
			setTheme(R.style.MyActivityTheme);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			isCarDetailMode = true;
		}


		if(callerClassName.contains("ResultsForTags")){
			setTheme(R.style.MyActivityTheme);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// FavDealerActivity is matched with contains but CarPager with equalsIgnoreCase, so only
		// an exact CarPager caller name gets the dealer title here.
		if((callerClassName.contains("FavDealerActivity") ||callerClassName.equalsIgnoreCase("CarPager")) && getIntent().hasExtra("slrDlrNm")){
			getSupportActionBar().setTitle(getIntent().getStringExtra("slrDlrNm"));
		}


		setContentView(R.layout.search_result);

		viewPager = (CustomViewPager) findViewById(R.id.vifviewpager);
		mainLayout = (FrameLayout) findViewById(R.id.frammainLayout);
		emptyAdsLayout = (LinearLayout) findViewById(R.id.llemptyvisibleads);

		menuBadge = (TextView) findViewById(R.id.tvmnubadge);
		menuBadge.setVisibility(View.GONE);

		// With no login token, favourites come from the local database: the shared
		// Utility.favouriteIds set is cleared and refilled, and loadBoats and onResume mark items
		// from it. An exception leaves the set as it was at that point.
		if(Utility.getLoginToken(this).length()==0){
			try{
				favouriteDb = new Database(SearchResult.this);
				favouriteDb.open();
				String[] favIds = favouriteDb.getFavoriteIds();
				Utility.favouriteIds.clear();
				for(int i=0;i<favIds.length;i++){
					Utility.favouriteIds.add(favIds[i]);
					Log.e("InFavTable", favIds[i]);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		database = new Database(this);
		database.open();
		String gender="";
		// For a logged-in user the stored user record gives the dealer flag, true only for user
		// type D, and the gender that applyAdTargeting later reads; logged-out users get an empty
		// gender.
		if(Utility.getLoginToken(this).length()>0){
			currentUser = database.getUser(Utility.getUserId(SearchResult.this));
			if (currentUser.userType != null && currentUser.userType.equalsIgnoreCase("D")) {
				Utility.isDealer = true;
			} else {
				Utility.isDealer = false;
			}
			gender = currentUser.gender;
		}
		Utility.userGender = gender;

		resources = getResources();
		// sortLabels, sortByKeys and sortOrders are read as parallel arrays: index i gives the
		// label, field and order of one sort choice, and both applySortLabel and the sort dialog
		// rely on that.
		sortLabels = resources.getStringArray(R.array.searchsort_array);
		sortByKeys = new ArrayList<>(Arrays.asList(Utility.sortFields));
		sortOrders = new ArrayList<>(Arrays.asList(Utility.sortOrders));

		adStatus = 11;

		// Must run after sortLabels and Utility.userGender are set, since it reads sortLabels[2]
		// for the default label and may target and load the banner.
		setupViews();

		Utility.suppressRefresh=false;
		// 45 dp converted to pixels for this screen, used as the footer's minimum height while a
		// page loads.
		footerMinHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

		if(callerClassName.contains("SearchAgentdetailsforedit"))
			MyApplication.trackScreen("Hakuagentit - Tulokset");
		else
			MyApplication.trackScreen("Tulokset");

		hideListLayout = (LinearLayout)findViewById(R.id.llhideListvew);

		// SearchResultAsync replaces this adapter with a new one on each refresh load that returns
		// rows.
		pagerAdapter = new VIFPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {

				// Zero offsets mean the pager has settled on a page. ViewPager does not call
				// onPageSelected for the page it shows first, so the first settle on page 0 calls
				// it here once.
				if(positionOffset==0&&positionOffsetPixels==0){
					if(firstPageLoad){
						if(position==0) {
							onPageSelected(0);
							firstPageLoad = false;
						}
					}

					if(pendingPageSelect){
						pendingPageSelect=false;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Prepares the fragment at this position; adFirst is false only for the manual
				// first call, so showAdInPager is not called for that first page from this path.
				onCarPageChanged(position, !firstPageLoad);
				Log.e("number>onpageselected called", ""+position);
				// Asks for the next page when the last loaded item is selected and pages remain:
				// with 30 items loaded and page 2 of 3 done, position 29 gives 2 + 1 <= 3 and
				// starts a non-refresh task, which appends page 3. Without a network only a toast
				// is shown.
				if(position==boatList.size()-1 && pageNumber+1<=totalPages && !loadingMore) {

					if (InternetConnectionChangeReceiver.isNetworkAvailable(SearchResult.this)) {
						new SearchResultAsync(false).execute();
					} else {
						Toast.makeText(SearchResult.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					}
				} else{
					if(pageNumber==totalPages) {
						Log.e("Stop", "On last page");
					}else if(pageNumber==0) {
						Log.e("Stop", "On first page");
					}
				}
				Utility.suppressRefresh=false;
				pendingPageSelect = true;

				MyApplication.trackScreen("VIF");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Among the activity's fragments, remembers the CarPager at the pager's current item as
	 * selectedCarPager and prepares the one at position: its background thread starts once, an ad
	 * is shown when adFirst is true, it is refreshed, and its favourite icon follows boatList. The
	 * ad view of the previously selected page is cleared first.
	 */
	public void onCarPageChanged(int position, boolean adFirst){

		if(selectedCarPager!=null){
			selectedCarPager.clearAdView();
		}

		// getFragments returns every fragment the manager holds, not only pager pages, so the
		// instanceof check filters them; currentCarPager ends up pointing at the last CarPager
		// seen.
		List<Fragment> fragments =getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if(fragment instanceof CarPager){
				currentCarPager=(CarPager)fragment;
				if(currentCarPager.adPosition == viewPager.getCurrentItem()){
					currentPagerItem = currentCarPager;
					selectedCarPager = currentCarPager;
				}
				if(currentCarPager.adPosition == position){

					// A Thread can be started only once; checking for state NEW makes a repeated
					// selection of the same page skip the start instead of throwing
					// IllegalThreadStateException.
					if(currentCarPager.backgroundThread!=null && currentCarPager.backgroundThread.getState()==Thread.State.NEW){
						currentCarPager.backgroundThread.start();

						// bringToFront moves a child to the end of mainLayout, so viewPager not
						// being child 0 is taken to mean the pager is on top. Only then is a
						// view_item event sent, with a fast-lane item tracked under its own list
						// name and a 1-based position.
						if(mainLayout.getChildAt(0)!=viewPager) {
							String listName = currentCarPager.boat.isFastLane()? "Ohituskaista" : this.listName;
							List<BoatObjBean> carSelectedList = new ArrayList<>();
							carSelectedList.add(currentCarPager.boat);
							MyApplication.trackItemList(carSelectedList, listName, position + 1, "view_item");
						}
					}
					if(adFirst)
						currentCarPager.showAdInPager(SearchResult.this,viewPager,position);

					currentCarPager.refreshAndFocus();
					// The favourite icon is set from boatList at the fragment's position on each
					// selection, so a flag changed in onResume shows when the page is selected
					// again.
					if(boatList.size()>0) {
						if (boatList.get(currentCarPager.adPosition).isFavourite())
							currentCarPager.favButton.setImageResource(R.drawable.fav_active);
						else
							currentCarPager.favButton.setImageResource(R.drawable.fav_inactive);
					}

				}
			}

		}
	}

	/**
	 * Set up only for the standalone search modes; the embedded modes hide the top panel and use
	 * the action bar's up arrow instead.
	 */
	private void setupBackButton() {
		backButton=(ImageButton)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a new, separately targeted banner for the list placement on each call and does not
	 * call loadAd on it. It accepts nine sizes, turns off video demand and PSAs, sets auto-refresh
	 * to interval 0 and gives it 20 px side margins.
	 */
	public BannerAdView createListBanner() {
		BannerAdView listBanner = null;
		try {
			ArrayList<AdSize> adSizes = new ArrayList<AdSize>();
			adSizes.add(new AdSize(300, 300));
			adSizes.add(new AdSize(300, 250));
			adSizes.add(new AdSize(300, 431));
			adSizes.add(new AdSize(320, 320));
			adSizes.add(new AdSize(320, 300));
			adSizes.add(new AdSize(320, 100));
			adSizes.add(new AdSize(320, 50));
			adSizes.add(new AdSize(300, 150));
			adSizes.add(new AdSize(620, 891));
			listBanner = new BannerAdView(this);
			listBanner.setPlacementID(getResources().getString(R.string.com_listpage_list_1_app_android));
			listBanner.setResizeAdToFitContainer(true);
			listBanner.setAllowVideoDemand(false);
			listBanner.setAdSizes(adSizes);
			listBanner.setShouldServePSAs(false);
			listBanner.setAutoRefreshInterval(0);
			FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			adLayoutParams.setMargins(20, 0, 20, 0);
			listBanner.setLayoutParams(adLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BannerAdView tempBanner = applyAdTargeting(listBanner);
		if(AlmaGDPR.hasWelredorConsent(this))
			AdViewUtils.addWelredorTargeting(tempBanner, MyApplication.getInstance().getWelredor());
		return tempBanner;
	}

	/**
	 * Returns the single parade banner loaded in setupViews with its targeting applied again; it
	 * is null when ads are off. A View can have only one parent, and detachAdBanner is the method
	 * here that takes it out of its current one.
	 */
	public View getParadeAdView() {
		BannerAdView tempBanner = applyAdTargeting(adBanner);
		if(AlmaGDPR.hasWelredorConsent(this))
			AdViewUtils.addWelredorTargeting(tempBanner, MyApplication.getInstance().getWelredor());
		return tempBanner;
	}

	/**
	 * Starts a page-tracking session from the search's JSON description and keeps it in
	 * pageTracker, which onPause, onResume and onDestroy pause, resume and close. Its only caller
	 * here is setupViews, after the consent check.
	 */
	public void trackSearchPage(JSONObject xandrInfo) {
		EventProperties universalProperties = CustomXandr.setUniversalEventPropertiesFromObj(xandrInfo, this);
		EventProperties automotiveProperties = CustomXandr.setAutomotiveEventPropertiesFromObj(xandrInfo);
		pageTracker = MyApplication.getInstance().getWelredor()
				.trackPage(new EventProperties.Builder().with("automotive", automotiveProperties).with("universal", universalProperties)
						.with("isp_info", EventProperties.getISP_INFO()).with("geo_info", EventProperties.getGEO_INFO()).build(),
						"SearchResult", null, null);
	}

	/**
	 * Builds a new modal tooltip anchored to the hint icon, dismissed by an outside touch but not
	 * by one inside; tapping its text opens a fixed page through Utility.openUrl.
	 */
	public void setupFastLaneTooltip() {
		fastLaneTooltip = new SimpleTooltip.Builder(this).anchorView(tipHintIcon).dismissOnOutsideTouch(true).dismissOnInsideTouch(false)
				.contentView(R.layout.view_fastlane_tooltip).modal(true).backgroundColor(-1).arrowColor(-16777216).transparentOverlay(false).build();
		TextView tooltipText = (TextView) fastLaneTooltip.findViewById(R.id.tvTooltip);
		tooltipText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utility.openUrl(SearchResult.this,
						"https://www.marketplace.example/markkinapaikkaehdot/#listajarjestys-ja-lisanakyvyys", true);
			}
		});
	}

	/**
	 * Takes the shared parade banner out of whatever ViewGroup holds it; when ads are off adBanner
	 * is null, and the exception is caught and printed.
	 */
	public void detachAdBanner() {
		try {
			if(adBanner.getParent()!=null) {
				((ViewGroup) adBanner.getParent()).removeView(adBanner);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds custom keys from the encoded JSON, an IAB keyword for boatType 3 and the user's gender;
	 * the second keyword needs purpose consent. If searchParams is null or unreadable, the catch
	 * skips the keywords but gender is still set, and any gender other than male or female leaves
	 * it unset.
	 */
	public BannerAdView applyAdTargeting(BannerAdView banner) {
		BannerAdView targetedBanner = CustomXandr.setXandrAdCustomKeyFromObj(xandrEncJson, banner);
		List<String> iabNames = new ArrayList<>();
		boolean hasPurposeConsent = AlmaGDPR.hasPurposeConsent(this);
		try {
			if (searchParams.has("boatType") && "3".equalsIgnoreCase(searchParams.getString("boatType"))) {
				Log.d("IAB-SELECTED", "IAB17-31");
				targetedBanner.addCustomKeywords("iabTier2_CT", AlmaGDPR.getIABNames("IAB17-31"));
				if (hasPurposeConsent) {
					targetedBanner.addCustomKeywords("iabTier2_RE", AlmaGDPR.getIABNames("IAB17-31"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String gender = Utility.userGender;
		Log.d("IAB-GENDER", "" + gender);
		if (gender != null && gender.length() > 0) {
			if ("male".equalsIgnoreCase(gender)) {
				targetedBanner.setGender(AdView.GENDER.MALE);
			} else if ("female".equalsIgnoreCase(gender)) {
				targetedBanner.setGender(AdView.GENDER.FEMALE);
			}
		}
		return targetedBanner;
	}

	/**
	 * Sets both sort buttons to the label of a stored sort: the index is where sortBy first
	 * appears in sortByKeys, moved on by one if that entry's order differs. If indices 3 and 4
	 * hold one field with asc and desc and sortOrder is desc, label 4 is shown; if neither entry
	 * matches, the buttons keep their text.
	 */
	private void applySortLabel(String sortBy, String sortOrder) {
		try {
			int index = sortByKeys.indexOf(sortBy);
			// For closest the label is set first; coordinates are added only when location is
			// available and a latitude is known, otherwise a dialog or toast is shown and
			// searchParams is left without them.
			if (sortBy.equalsIgnoreCase("closest")) {
				String label = sortLabels[index];
				sortButton.setText("" + label);
				sortButtonList.setText("" + label);
				gpsTracker = new GPSTracker(this, this);
				if (!gpsTracker.updateProviderStatus()) {
					Utility.showLocationDialog(this);
					return;
				}
				String latitude = Utility.currentLatitude;
				if (latitude == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.nearlocation_message), Toast.LENGTH_LONG).show();
					return;
				}
				try {
					searchParams.put("latitude", latitude);
					searchParams.put("longitude", Utility.currentLongitude);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A field missing from sortByKeys leaves the default label that setupViews set.
				if (index < 0) {
					return;
				}
				if (sortOrders.get(index).equalsIgnoreCase("" + sortOrder)) {
					sortButton.setText("" + sortLabels[index]);
					sortButtonList.setText("" + sortLabels[index]);
					return;
				}
				try {
					// The same sort field may be listed twice, once per sort order
					int nextIndex = index + 1;
					if (sortOrders.get(nextIndex).equalsIgnoreCase("" + sortOrder)) {
						sortButton.setText("" + sortLabels[nextIndex]);
						sortButtonList.setText("" + sortLabels[nextIndex]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the header, footer, sort, hide-hidden and save-search views and builds searchParams
	 * for the caller's mode. The Search, similar/dealer/tag and saved-agent branches each set
	 * searchParams their own way, and the list adapter is created after them with the resulting
	 * object. The banner is created and loaded only when adsEnabled.
	 */
	public void setupViews(){
		// These embedded modes hide the top search panel and, through allowSortSave, do not store
		// the chosen sort as the user's default.
		if(callerClassName.contains("CarAdView") || callerClassName.contains("Savedsearch")
				||callerClassName.contains("FavDealerActivity")
				|| callerClassName.contains("SearchAgentdetailsforedit")
				|| callerClassName.equalsIgnoreCase("CarPager")
				|| callerClassName.equalsIgnoreCase("ResultsForTags")
		){
			findViewById(R.id.panelSrchTop).setVisibility(View.GONE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			allowSortSave = false;
		}
		else{
			setupBackButton();
			allowSortSave = true;
		}


		// registerNumber is set only when regNo is present and has a non-empty text form.
		if(launchIntent != null && launchIntent.getExtras() != null &&
				launchIntent.getExtras().get("regNo") != null &&
				launchIntent.getExtras().get("regNo").toString().length() >0){

			registerNumber = (String) launchIntent.getExtras().get("regNo");

		}

		// totalPages 1 with pageNumber 0 lets the first end-of-list check pass pageNumber <
		// totalPages and start the refresh for page 1; the Savedsearch check below sets the same
		// values.
		if(callerClassName!=null && (callerClassName.contains("Search")||callerClassName.contains("Savedsearch")
				|| callerClassName.contains("SearchAgentdetailsforedit"))) {
			totalPages = 1;
			pageNumber = 0;
		}

		if(callerClassName!=null && callerClassName.contains("Savedsearch")){
			totalPages = 1;
			pageNumber = 0;
		}

		resultsFinished = false;
		Utility.searchFlag = false;
		Utility.searchFlag = true;

		headerLayout = (LinearLayout)findViewById(R.id.headrLL);
		searchHeaderLayout=(LinearLayout)findViewById(R.id.searchHeaderLayout);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added below as the ListView's header, so it scrolls with
		// the rows and takes list position 0.
		listHeaderView = inflater.inflate(R.layout.searchresult_list_header,null, false);

		headerKplText = (TextView) listHeaderView.findViewById(R.id.searchlist_kpl);

		sortButtonList = (Button) listHeaderView.findViewById(R.id.btnsortsearchlist);
		// Index 2 of sortLabels is the label shown until a stored or passed sort is applied.
		sortButtonList.setText(""+sortLabels[2]);
		sortButtonList.setOnClickListener(this);
		sortButtonList.setTypeface(Utility.fontTypeface);
		sortButtonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


		hideListHeaderLayout = (LinearLayout)listHeaderView.findViewById(R.id.llexcludehidden);
		// The tag holds the excludeHidden value at setup; the click handlers here read the field,
		// not the tag.
		hideListHeaderLayout.setTag(excludeHidden);

		headerEyeIcon = (ImageView)hideListHeaderLayout.findViewById(R.id.imgeye);


		fastLaneHeader = (LinearLayout)listHeaderView.findViewById(R.id.llFastlaneHeader);
		tipHintIcon = (ImageView)listHeaderView.findViewById(R.id.imgTipHint);
		promoteText = (TextView)listHeaderView.findViewById(R.id.tvWanttopromote);
		fastLaneText = (TextView)listHeaderView.findViewById(R.id.tvFastLaneTxtLint);


		// A logged-in user with a network gets an SSL-token request for the promotion page; a
		// logged-out user gets the welcome dialog unless Utility.isLoggedIn is set.
		promoteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (Utility.getLoginToken(SearchResult.this).length() > 0) {

						if (InternetConnectionChangeReceiver.isNetworkAvailable(SearchResult.this)) {
							String finalUrl = Url.siteUrl + "korostukset/ohituskaista?promotionFromApp=Y";
							new GetSSLToken(SearchResult.this, finalUrl, Url.siteUrl, true).execute();
						} else {
							Toast.makeText(SearchResult.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						}

					} else {
						if(!Utility.isLoggedIn)
							WelcomeFragment.newInstance(0,"WEL").show(getSupportFragmentManager(),"dialog");
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		});

		setupFastLaneTooltip();

		// Toggles the tooltip; a new one is built before each show.
		tipHintIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(fastLaneTooltip.isShowing())
					fastLaneTooltip.dismiss();
				else {
					setupFastLaneTooltip();
					fastLaneTooltip.show();
				}
			}
		});



		hideListScrollLayout = (LinearLayout)findViewById(R.id.llexcludehiddenscrll);
		hideListScrollLayout.setTag(excludeHidden);

		scrollEyeIcon = (ImageView)findViewById(R.id.imgeyescroll);



		// Both eye buttons flip excludeHidden, update both icons and restart from page 1 with
		// fast-lane items fetched again. The task runs through execute, so it queues behind any
		// task already on AsyncTask's serial executor.
		hideListHeaderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				excludeHidden= !excludeHidden;
				int eye ;
				if(excludeHidden){
					eye = R.drawable.hdr_eye_hidden;
				}else{
					eye = R.drawable.hdr_eye_visible;
				}
				headerEyeIcon.setImageResource(eye);
				scrollEyeIcon.setImageResource(eye);

				loadingLayout.setVisibility(View.VISIBLE);
				pageNumber = 1;
				totalPages = 1;
				needsFetch = true;
				currentTask = new SearchResultAsync(true);
				currentTask.execute();
			}
		});

		// Same steps as the header toggle, for the copy that stays on screen while the list
		// scrolls.
		hideListScrollLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				excludeHidden= !excludeHidden;
				int eye ;
				if(excludeHidden){
					eye = R.drawable.hdr_eye_hidden;
				}else{
					eye = R.drawable.hdr_eye_visible;
				}
				headerEyeIcon.setImageResource(eye);
				scrollEyeIcon.setImageResource(eye);
				loadingLayout.setVisibility(View.VISIBLE);
				pageNumber = 1;
				totalPages = 1;
				needsFetch = true;
				currentTask = new SearchResultAsync(true);
				currentTask.execute();
			}
		});

		searchKplText = (TextView) findViewById(R.id.search_kpl);

		sortButton = (Button) findViewById(R.id.btnsortsearch);
		sortButton.setText(""+sortLabels[2]);
		sortButton.setOnClickListener(this);
		sortButton.setTypeface(Utility.fontTypeface);
		sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


		saveSearchButton = (Button) findViewById(R.id.btntallenna);
		saveSearchButton.setText(getString(R.string.tallennahaku));
		// For a saved search the button shows that search's name instead of the save label;
		// typeface and size are set again below for every mode.
		if(callerClassName.contains("Savedsearch")) {
			saveSearchButton.setText((String) getIntent().getExtras().get("Savedsearchname"));
			saveSearchButton.setTypeface(Utility.fontTypeface);
			saveSearchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		saveSearchButton.setTypeface(Utility.fontTypeface);
		saveSearchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		saveSearchButton.setOnClickListener(this);

		loadingLayout = (RelativeLayout)findViewById(R.id.myrelative_layout);

		xandrJson = new JSONObject();
		xandrEncJson = new JSONObject();

		// Search mode: search_url holds the query as a JSON string, and the two xandr extras hold
		// the JSON used for page tracking and ad keys.
		if (callerClassName.equalsIgnoreCase("Search")) {

			searchUrl = (String) getIntent().getExtras().get("search_url");

			String xandrInfoVal = getIntent().getStringExtra("xandrjsonval");
			String xandrEncVal = getIntent().getStringExtra("xandrjsonEnval");
			try {
				// A missing extra becomes the text null, which is not a JSON object, so parsing
				// throws and the empty objects set above stay; the encoded one is parsed first, so
				// its failure also skips the other.
				xandrEncJson = new JSONObject(""+xandrEncVal);
				xandrJson = new JSONObject(""+xandrInfoVal);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(AlmaGDPR.hasWelredorConsent(this)){
				try{
					trackSearchPage(xandrJson);
				}catch(Exception e ){
					e.printStackTrace();
				}
			}

			try{
				searchParams = new JSONObject(searchUrl);
				// When the query carries id and name, both are kept in fields for the title and
				// the save screen and removed from searchParams, so buildQueryString no longer
				// includes them.
				if(searchParams.has("id")){
					searchName = searchParams.getString("name");
					searchId = searchParams.getString("id");
					searchParams.remove("id");
					searchParams.remove("name");
					getSupportActionBar().setTitle(searchName);
				}else{
					searchName = "";
					searchId = "";
				}

				// A registration-number search hides the result footer.
				if(searchParams.has("registerNumber")){
					findViewById(R.id.searchResultFooter).setVisibility(View.GONE);
				}

				// The stored default has the form order##field, the form the sort dialog saves, so
				// part 0 is sortOrder and part 1 is sortBy. A value without ## throws at
				// orderBy[1] and is caught; getString("sortBy") below then throws as well, leaving
				// the default label.
				if(!searchParams.has("sortBy")) {
					String userStoredSort = Utility.getUserSortOpt(SearchResult.this);
					String[] orderBy = userStoredSort.toString().split("##");
					try {
						searchParams.put("sortOrder", orderBy[0]);
						searchParams.put("sortBy", orderBy[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				applySortLabel(searchParams.getString("sortBy"), searchParams.getString("sortOrder"));

			}catch(Exception e){
				e.printStackTrace();
			}

			try {
				agentName = (String) getIntent().getExtras().get("tempAgntName");
				if(agentName==null)
					agentName="";
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// removeFastLane hides the fast-lane header here, and doInBackground reads fastLaneRemoved
		// to skip the fast-lane fetch.
		try{
			if(launchIntent.getExtras()!=null){
				fastLaneRemoved = launchIntent.getExtras().getBoolean("removeFastLane", false);
				if(fastLaneRemoved) {
					fastLaneHeader.setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Similar-listing, dealer and tag modes: search_url is parsed into a new searchParams,
		// replacing any object set above.
		if (callerClassName.contains("CarAdView") || callerClassName.contains("CarPager") ||
				callerClassName.contains("ResultsForTags") ||
				callerClassName.contains("FavDealerActivity")){
			totalPages = 1;
			pageNumber = 0;
			searchUrl = (String) getIntent().getExtras().get("search_url");
			if(searchParams==null)
				searchParams = new JSONObject();

			try {
				searchParams = new JSONObject(searchUrl);

				// The first tag id rewrites a tag query whose adType and status start as forsale:
				// 7 sorts by viewCount descending, 17 switches adType to purchase and 20 to
				// forrent, each dropping the tags; 19 sets adType to JSON null and keeps the tags,
				// as does any other id.
				if(callerClassName.contains("ResultsForTags")) {
					String headerTagname = (String)getIntent().getExtras().get("hdrtagname");
					getSupportActionBar().setTitle(headerTagname);
					int tagId = searchParams.getJSONArray("tags").getInt(0);

					searchParams.put("adType", "forsale");
					searchParams.put("status", "forsale");
					if (tagId == 7 ) {
						searchParams.put("sortBy", "viewCount");
						searchParams.put("sortOrder", "desc");
						searchParams.remove("tags");

					}else if(tagId == 17 ) {
						searchParams.put("adType", "purchase");
						searchParams.remove("tags");

					}else if (tagId == 19){
						searchParams.put("adType",JSONObject.NULL);
					}else if (tagId == 20){
						searchParams.put("adType", "forrent");
						searchParams.remove("tags");
					}

					// A caller-given sort other than viewCount keeps the default button label;
					// only a missing sort is filled from the stored default and labelled.
					if(searchParams.has("sortBy") && "viewCount".equalsIgnoreCase(searchParams.getString("sortBy"))){
						sortButton.setText(""+getResources().getString(R.string.srt_date_desc));
						sortButtonList.setText(""+getResources().getString(R.string.srt_date_desc));

					}else{
						if(!searchParams.has("sortBy")){
							String userStoredSort= Utility.getUserSortOpt(SearchResult.this);
							String[] orderBy = userStoredSort.toString().split("##");
							try {
								searchParams.put("sortOrder", orderBy[0]);
								searchParams.put("sortBy", orderBy[1]);
							} catch (Exception e) {
								e.printStackTrace();
							}

							applySortLabel(searchParams.getString("sortBy"), searchParams.getString("sortOrder"));
						}
					}

				}else if(callerClassName.equalsIgnoreCase("CarPager")) {
					sortButton.setText(""+getResources().getString(R.string.srt_price_asc));
					sortButtonList.setText(""+getResources().getString(R.string.srt_price_asc));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Overwritten only when the extra is present, while the Search branch sets an empty
			// name for null.
			try {
				if(launchIntent.getExtras().get("tempAgntName")!=null)
					agentName = (String) getIntent().getExtras().get("tempAgntName");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// When slrDlrNm is present the result footer is hidden, as it is for tag results
				// below.
				if(launchIntent.getExtras().get("slrDlrNm")!=null) {
					findViewById(R.id.searchResultFooter).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(callerClassName.contains("ResultsForTags")){
				findViewById(R.id.searchResultFooter).setVisibility(View.GONE);
			}

			Log.e("CARADVIEW ViewSimilar", "URL"+searchUrl+"Data:-->"+vehicleData);
		}else if(callerClassName.equalsIgnoreCase("SearchAgentdetailsforedit")){

			String defaultSortBy = Utility.sortFields[0];
			String defaultSortOrder = Utility.sortOrders[0];

			savedSearch = (BeanSaveSearchList) getIntent().getExtras().get("fullSavedAgent");
			searchId = savedSearch.getId();
			searchName = savedSearch.getName();
			String sortBy = savedSearch.getSortBy();
			String sortOrder = savedSearch.getSortOrder();

			findViewById(R.id.searchResultFooter).setVisibility(View.GONE);
			getSupportActionBar().setTitle(searchName);

			if(searchParams==null)
				searchParams = new JSONObject();
			try {
				searchParams.put("id", searchId);
				searchParams.put("name", searchName);
				// The saved query string is split into params before each part is URL-decoded, and
				// sort and date values are added after it, so they override any same-named keys.
				putQueryParams(savedSearch.getQueryString());
				searchParams.put("sortBy", sortBy);
				searchParams.put("sortOrder", sortOrder);

				// A non-empty date field adds one more parameter, named by that field.
				if(savedSearch.getDateField().length()>0){
					searchParams.put(savedSearch.getDateField(), savedSearch.getDateValue());
				}

				applySortLabel(sortBy, sortOrder);

			}catch(Exception e){
				e.printStackTrace();
			}
		}

		adsEnabled = callerClassName.equalsIgnoreCase("Search") || callerClassName.equalsIgnoreCase("ResultsForTags");

		if(adsEnabled) {

			try {
				// Seven sizes are accepted, and auto-refresh is turned off with interval 0.
				ArrayList<AdSize> adSizes = new ArrayList<AdSize>();
				adSizes.add(new AdSize(300, 300));
				adSizes.add(new AdSize(300, 250));
				adSizes.add(new AdSize(300, 431));
				adSizes.add(new AdSize(300, 600));
				adSizes.add(new AdSize(320, 250));
				adSizes.add(new AdSize(320, 320));
				adSizes.add(new AdSize(620, 891));

				adBanner = new BannerAdView(this);
				adBanner.setPlacementID(getResources().getString(R.string.com_listpage_parade_1_app_android));
				adBanner.setResizeAdToFitContainer(true);
				adBanner.setAllowVideoDemand(false);
				adBanner.setAdSizes(adSizes);
				adBanner.setShouldServePSAs(false);
				adBanner.setAutoRefreshInterval(0);
				FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				adLayoutParams.setMargins(20, 0, 20, 0);
				adBanner.setLayoutParams(adLayoutParams);
			}catch(Exception e){
				e.printStackTrace();
			}

			try {
				// The listener is attached before loadAd, so the load result reaches adStatus;
				// targeting and the consent-gated extra targeting go onto the same banner.
				initAdListener();

				BannerAdView tempBanner = applyAdTargeting(adBanner);

				if(AlmaGDPR.hasWelredorConsent(this))
					AdViewUtils.addWelredorTargeting(tempBanner, MyApplication.getInstance().getWelredor());

				tempBanner.loadAd();
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		resultListView = (ListView)findViewById(R.id.searchresult_listView);
		// Because listHeaderView is list position 0, positions in ListView callbacks and
		// setSelection are one above the adapter index.
		resultListView.addHeaderView(listHeaderView);

		listAdapter = new CommonPageAdapter(this,R.layout.searchresult_row,boatList,searchParams,getSupportFragmentManager());

		LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.listfooter,null,false);
		footerLayout=(LinearLayout)footerView.findViewById(R.id.listfooter);
		footerProgress = (ProgressBar)footerView.findViewById(R.id.wait_progressbar);

		// The footer is added once and hidden; the scroll listener shows it while a page loads,
		// and onPostExecute removes it again once rows arrive.
		if(resultListView.getFooterViewsCount()==0){
			resultListView.addFooterView(footerView);
		}
		footerView.setVisibility(View.GONE);
		resultListView.setAdapter(listAdapter);
		refreshHandler.sendEmptyMessage(0);

		resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean skipNext =false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

				// Handles layout passes that report no visible items. Example with first 0 and
				// total 2: an empty pass gives last 0 + 0 + 1 = 1 and sets skipNext below; the
				// next empty pass counts one item, gives 0 + 1 + 1 = 2 = total and starts the
				// load.
				if(skipNext && visibleItemCount == 0){
					skipNext=false;
					visibleItemCount+=1;
				}

				// The item after the last visible one, capped at the total, which counts the
				// header and footer. With first 10, 6 visible and total 17 this gives 17, so the
				// end is reached; with 5 visible it gives 16 and nothing loads.
				int lastVisibleItem = firstVisibleItem + visibleItemCount+1;
				if (lastVisibleItem > totalItemCount)
				{
					lastVisibleItem -= 1;
				}

				// loadingMore is set in onPreExecute and cleared when a load finishes or is cancelled.
				// While it is true, further scroll events start no new page.
				if (lastVisibleItem == totalItemCount && !loadingMore)
				{
					if (InternetConnectionChangeReceiver.isNetworkAvailable(SearchResult.this)) {
						if (pageNumber < totalPages) {
							// pageNumber moves on before the task runs; for appends doInBackground
							// recomputes it from boatList, and a failed load rolls it back in
							// endUnfinishedLoad.
							pageNumber = pageNumber+1;

							if (resultListView.getFooterViewsCount() == 0)
								resultListView.addFooterView(footerView);
							footerLayout.setMinimumHeight((int) footerMinHeight);
							footerLayout.setVisibility(View.VISIBLE);
							footerProgress.setVisibility(View.VISIBLE);
							footerView.setVisibility(View.VISIBLE);
							// Page 1 is a fresh load and runs as a refresh task that clears
							// boatList; later pages append.
							if (pageNumber == 1)
								startSearchTask(true);
							else
								startSearchTask(false);

						}

					} else {
						Toast.makeText(SearchResult.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					}

				}

				// Measured lazily because the header has no height before layout; it is stored as
				// a negative number so scrollTo shifts the header's content by its full height.
				if(headerOffset==0)
				{
					headerOffset = headerLayout.getMeasuredHeight();
					headerOffset = headerOffset * -1;
				}

				int currentFirstVisible = resultListView.getFirstVisiblePosition();

				// Moving forward shifts the header content away and moving back restores it; the
				// check compares whole item positions, not pixels.
				if (currentFirstVisible > lastFirstVisible)
				{
					headerLayout.scrollTo(0, headerOffset);
				}
				else if (currentFirstVisible < lastFirstVisible)
				{
					headerLayout.scrollTo(0, 0);
				}

				// At the top, the list's own header row with the same sort, count and eye controls
				// is visible, so headerLayout is hidden.
				if(currentFirstVisible==0){
					headerLayout.scrollTo(0, 0);
					headerLayout.setVisibility(View.GONE);
				}
				else
					headerLayout.setVisibility(View.VISIBLE);

				lastFirstVisible = currentFirstVisible;

				if(lastVisibleItem==1 && visibleItemCount==0){
					skipNext = true;
				}

			}
		});
	}

	/**
	 * Called only when adsEnabled, as adBanner is null otherwise. On failure the banner's parent
	 * is hidden and the banner removed from it; on either load callback adStatus becomes 22 and
	 * the list adapter is notified.
	 */
	private void initAdListener() {

		adBanner.setAdListener(new AdListener() {

			@Override
			public void onAdRequestFailed(AdView adView, ResultCode errorCode) {
				try {
					adStatus = 33;
					if(adBanner.getParent()!=null) {
						((ViewGroup) adBanner.getParent()).setVisibility(View.GONE);
						((ViewGroup) adBanner.getParent()).removeView(adBanner);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLazyAdLoaded(AdView adView) {
			}

			@Override
			public void onAdLoaded(AdView adView) {
				adStatus = 22;
				if(listAdapter!=null) {
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onAdClicked(AdView adView) {
			}

			@Override
			public void onAdExpanded(AdView adView) {
			}

			@Override
			public void onAdCollapsed(AdView adView) {
			}

			@Override
			public void onAdImpression(AdView adView) {
			}

			@Override
			public void onAdClicked(AdView adView, String s) {
			}

			@Override
			public void onAdLoaded(NativeAdResponse adResponse) {
				adStatus = 22;
				if(listAdapter!=null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * With the pager on top, back slides it down for 300 ms and brings the list to the front when
	 * the animation ends, instead of leaving. The list jumps to the pager's current item and the
	 * pager's ad view is cleared; otherwise the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if(mainLayout.getChildAt(0)!=viewPager){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_actdown);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hideListLayout.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			viewPager.startAnimation(animation);
			try{
				setActionBarHidden(false);
				listAdapter.notifyDataSetChanged();
				resultListView.setSelection(viewPager.getCurrentItem());
			}catch(Exception e){
				e.printStackTrace();
			}

			if(currentPagerItem!=null)
				currentPagerItem.clearAdView();
		}
		else
			super.onBackPressed();
	}

	/**
	 * On a denied location request, a false rationale flag, which Android returns once the user
	 * has chosen not to be asked again, leads to Utility.showPermissionDialog; otherwise a toast
	 * reports the missing permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == CheckPermission.locationRequestCode) {
			if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){

				if (!shouldShowRequestPermissionRationale(permissions[0])) {
					Utility.showPermissionDialog(this,permissions);
				}else{
					Toast.makeText(this, getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Shows Utility.unreadCount on the menu badge and hides the badge at 0 or below.
	 */
	public void updateFavouriteBadge(){
		if(Utility.unreadCount>0){
			menuBadge.setVisibility(View.VISIBLE);
			menuBadge.setText(""+Utility.unreadCount);
		}else{
			menuBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the UI thread whichever thread calls it, cancels the running load and shows the
	 * zero-results panel. Its text differs for car-detail callers and tag results, and two ranges
	 * in it become links.
	 */
	public void showEmptyResult(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(currentTask!=null)
					currentTask.cancel(true);
				try{
					loadingLayout.setVisibility(View.GONE);
					emptyResultLayout =(LinearLayout)findViewById(R.id.llzerosearchresult);
					emptyResultLayout.setVisibility(View.VISIBLE);
					TextView emptyText = (TextView)findViewById(R.id.tvEmptyDesc);
					String emptyString = getResources().getString(R.string.voitkok);
					if(isCarDetailMode)
						emptyString = getResources().getString(R.string.voitkok2);

					if(callerClassName.contains("ResultsForTags")){
						emptyString = getResources().getString(R.string.empty_tag_result);
					}

					SpannableString spannable_text = new SpannableString(emptyString);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(final View textView) {
							finish();
						}

						@Override
						public void updateDrawState(final TextPaint textPaint) {
							super.updateDrawState(textPaint);
							textPaint.setUnderlineText(false);
							textPaint.setColor(getResources().getColor(R.color.colorControlActivated));
						}

					};
					ClickableSpan clickableSpan1 = new ClickableSpan() {
						@Override
						public void onClick(final View textView) {
							saveSearchButton.performClick();
						}

						@Override
						public void updateDrawState(final TextPaint textPaint) {
							super.updateDrawState(textPaint);
							textPaint.setUnderlineText(false);
							textPaint.setColor(getResources().getColor(R.color.colorControlActivated));
						}

					};

					// The first link spans 10 characters from where the searched word starts,
					// which is that word's length, and closes the activity. The second runs from
					// the other word to the end of the text and clicks the save-search button. A
					// text without either word gets no link for it.
					int startIndexOfLink = emptyString.indexOf("hakuehtoja");
					int endIndexOfLink = emptyString.indexOf("Tee");
					if(startIndexOfLink!=-1)
						spannable_text.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink+10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					if(endIndexOfLink!=-1)
						spannable_text.setSpan(clickableSpan1, endIndexOfLink, emptyString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					emptyText.setText(spannable_text);
					emptyText.setMovementMethod(LinkMovementMethod.getInstance());
					emptyText.setHighlightColor(Color.TRANSPARENT);
				}catch(Exception e){
					e.printStackTrace();
				}
			}});
	}

	/**
	 * Supplies one CarPager per loaded item and, while more results exist, a trailing end-of-list
	 * page.
	 */
	public class VIFPagerAdapter extends FragmentStatePagerAdapter {

		public VIFPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returning null means this adapter saves no page states.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}


		@Override
		public Fragment getItem(int i) {

			if(i>=boatList.size()){
				//Show end of list
				return TabTwoFragment.newInstance(1);
			}else{
				return CarPager.newInstance(boatList.get(i), i, totalResults);
			}
		}

		/**
		 * A CarPager reports its own adPosition, so notifyDataSetChanged keeps loaded pages in
		 * place. Anything else, such as the end-of-list page, fails the cast and returns
		 * POSITION_NONE, so ViewPager drops it and builds it again for its new position.
		 */
		@Override
		public int getItemPosition(Object object) {
			try {
				return ((CarPager) object).adPosition;
			}catch(Exception e) {
				return POSITION_NONE;
			}
		}

		/**
		 * With 15 of 37 loaded this gives 16 pages, the last one being the end page; with none
		 * loaded it gives 1; once all 37 are in, it gives 37. A null boatList also gives 1.
		 */
		@Override
		public int getCount() {

			if(boatList!=null){
				//Add one to total count to add empty pager showing end of list
				if(boatList.size()< totalResults)
					return boatList.size()+1;
				else if(boatList.size()==0){
					return 1;
				}
				else
					return boatList.size();
			}

			return 1;
		}

	}

	/**
	 * Loads one page of results in the background: a refresh puts page 1 in place of boatList,
	 * otherwise the next page is appended. Its count request also sets totalResults and totalPages
	 * for the paging checks.
	 */
	protected class SearchResultAsync extends AsyncTask<String, Void,List<BoatObjBean>>{

		private boolean refreshMode;

		public SearchResultAsync(boolean refreshMode){
			this.refreshMode = refreshMode;
		}

		/**
		 * Result count without the hidden-ads filter; set only in refresh mode and 0 otherwise.
		 */
		int resultTotal=0;
		@Override
		protected void onPreExecute(){
			loadingMore = true;
		}

		/**
		 * Only the task that is still current rolls back paging and hides the footer.
		 */
		@Override
		protected void onCancelled() {
			if(currentTask==this) {
				endUnfinishedLoad();
				footerView.setVisibility(View.GONE);
			}
		}

		/**
		 * A failed or cancelled load: the page this task was to append did not land, so the next
		 * scroll asks for it again.
		 */
		private void endUnfinishedLoad() {
			loadingMore = false;
			// Example: after a failed append with 30 items held, pageNumber becomes floor(30 / 15)
			// = 2, so the next end-of-list check moves it to 3 and asks for the missing page
			// again. Refresh loads keep pageNumber as it is.
			if(!refreshMode)
				pageNumber = (int) Math.floor(boatList.size() / 15.0);
		}

		/**
		 * Runs the count request or requests, then loadBoats for the page. Errors and empty pages
		 * both return null, which onPostExecute treats as an unfinished load.
		 */
		@Override
		protected List<BoatObjBean> doInBackground(String... params) {
			String actualUrl=null;
			List<BoatObjBean> list = new ArrayList<BoatObjBean>();

			try {
				// A status other than forsale, or removeFastLane, turns off the fast-lane fetch
				// for this load and the loads after it.
				if(searchParams.has("status") && !"forsale".equalsIgnoreCase(searchParams.getString("status")) || fastLaneRemoved){
					needsFetch = false;
				}

				if (refreshMode){
					// Count without hidden ads excluded, to know whether hidden ads exist
					searchParams.remove("excludeHidden");
					String normalQuery = Utility.buildQueryString(searchParams);
					String normalListUrl = Url.searchCountUrl+normalQuery;
					RestClient client1 = new RestClient(normalListUrl);
					client1.fetchPreparedGet(0);
					int responsecode1=client1.getResponseCode();
					if(responsecode1==200) {
						JSONObject normalListresp = new JSONObject(client1.getResponseBody());
						resultTotal = normalListresp.getInt("total");
					}
				}

				// excludeHidden carries the user id, so only a logged-in user whose id is not "0"
				// gets the filter; for anyone else the flag is also turned off, and onPostExecute
				// then skips the toggle visibility check.
				if(Utility.getLoginToken(MyApplication.getAppContext()).length()>0 && !Utility.getUserId(MyApplication.getAppContext()).equalsIgnoreCase("0")){

					if(excludeHidden)
						searchParams.put("excludeHidden",  Utility.getUserId(MyApplication.getAppContext()));
					else
						searchParams.remove("excludeHidden");
				}else {
					searchParams.remove("excludeHidden");
					excludeHidden = false;
				}
				// The same filter string is used for the count and for the page fetch, so
				// totalResults and the rows returned describe the same search. If an earlier step
				// throws, it stays null and no page is fetched.
				actualUrl= Utility.buildQueryString(searchParams);
				String url = Url.searchCountUrl+actualUrl;
				RestClient client = new RestClient(url);
				client.fetchPreparedGet(0);
				int responsecode=client.getResponseCode();
				// Any other response code leaves totalResults and totalPages at their earlier
				// values.
				if(responsecode==200) {
					JSONObject responsemain = new JSONObject(client.getResponseBody());
					totalResults = responsemain.getInt("total");
					totalPages = (int) Math.ceil(totalResults / 15.0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Only an exception before the query string exists ends the task here; a failed
				// count after that still lets the page fetch run.
				if(actualUrl==null)
					return null;
			}

			try {

				// A refresh always asks for page 1. An append derives the page from the rows
				// already held, e.g. 30 rows give 1 + floor(30 / 15) = 3, and sets pageNumber to
				// match.
				int page = 1;
				if(!refreshMode) {
					page = 1 + (int)Math.floor(boatList.size()/15.0);
					pageNumber = page;
				}

				// rows=15 fixes the page size that totalPages and the page arithmetic divide by.
				String queryString = actualUrl;
				queryString += "&rows=15";
				queryString += "&page=" + page;

				list= loadBoats(queryString);

				// An empty page returns null, like a failure.
				if(list != null && list.size() > 0) {
					return list;
				}

			} catch (Exception localException) {
				localException.printStackTrace();
			}
			return null;
		}

		/**
		 * On the UI thread: updates the count and hidden-ads toggles, applies the rows to boatList
		 * and both adapters, hides the loading overlay and sends list tracking.
		 */
		@Override
		protected void onPostExecute(List<BoatObjBean> list) {
			emptyAdsLayout.setVisibility(View.GONE);
			// With hidden ads excluded, the toggles show only when the unfiltered count differs:
			// 40 against 37 means 3 hidden ads, so they appear; equal counts hide them.
			if(refreshMode && excludeHidden) {
				if (resultTotal == totalResults)  {
					hideListHeaderLayout.setVisibility(View.GONE);
					hideListScrollLayout.setVisibility(View.GONE);
				}
				else{
					hideListHeaderLayout.setVisibility(View.VISIBLE);
					hideListScrollLayout.setVisibility(View.VISIBLE);
				}
			}

			// Cleared before the result check, so a refresh that returns no rows leaves the list
			// empty.
			if(refreshMode)
				boatList.clear();

			setResultCount(totalResults);
			if(list!=null && list.size()>0) {
				boatList.addAll(list);
				if(pagerAdapter!=null)
					pagerAdapter.notifyDataSetChanged();

				sortButton.setTypeface(Utility.fontTypeface);
				sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

				sortButtonList.setTypeface(Utility.fontTypeface);
				sortButtonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// The footer comes off the list once rows arrive; the scroll listener adds it back
				// for the next page.
				resultListView.removeFooterView(footerView);
				footerLayout.setVisibility(View.GONE);
				footerProgress.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				loadingMore = false;
				Log.f("LOADING COMPLETED so loadingmore setto:", "" + loadingMore);

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
					if (refreshMode)
						resultListView.setSelection(0);
				}

				try {
					// A refresh installs a new pager adapter, so pages built for the old results
					// are not reused.
					if(refreshMode){
						pagerAdapter = new VIFPagerAdapter(getSupportFragmentManager());
						viewPager.setAdapter(pagerAdapter);
						if(pagerAdapter!=null)
							pagerAdapter.notifyDataSetChanged();
					}


					// Only a current item above 0 is prepared again here.
					if(viewPager!=null && viewPager.getCurrentItem()>0)
						onCarPageChanged(viewPager.getCurrentItem(), false);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// No rows: paging is rolled back. Both counts 0 means nothing matches and the
				// empty panel shows; a filtered count of 0 with a positive unfiltered one means
				// every match is hidden, and the hidden-ads notice shows instead.
				endUnfinishedLoad();
				if (totalResults == 0 && resultTotal == 0) {
					showEmptyResult();
				} else {
					resultListView.removeFooterView(footerView);
					footerLayout.setVisibility(View.GONE);
					footerProgress.setVisibility(View.GONE);
					footerView.setVisibility(View.GONE);
					if(totalResults==0 && resultTotal>0){
						emptyAdsLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			loadingLayout.setVisibility(View.GONE);

			if(list!=null && !list.isEmpty()) {
				try {
					// start is the 1-based list position of the first new row. After a refresh
					// that puts 2 fast-lane rows and 15 others into an empty list, it is 17 - 17 +
					// 1 = 1; the fast-lane rows are tracked from position 1, start moves past them
					// to 3, and only the 15 others are tracked under listName.
					int start = boatList.size() - list.size() + 1;
					if (fastLanePage) {
						fastLanePage = false;
						MyApplication.trackItemList(fastLaneList, "Ohituskaista", 1, "view_item_list");
						List<BoatObjBean> itemsWithoutFastLane = new ArrayList<>();
						if (fastLaneList != null && !fastLaneList.isEmpty()) {
							start += fastLaneList.size();
							for (BoatObjBean itemInList : list) {
								if (!itemInList.isFastLane())
									itemsWithoutFastLane.add(itemInList);
							}
							list = itemsWithoutFastLane;
						}
					}

					MyApplication.trackItemList(list, listName, start, "view_item_list");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Builds the page's items on the worker thread: on a fresh load the flagged fast-lane items
	 * first, the first of them marked, then the regular results. Each favourite flag comes from
	 * Utility.savedIds when logged out or from the parsed item when logged in, and
	 * Utility.favouriteIds is updated to match.
	 */
	public List<BoatObjBean> loadBoats(String actualUrl) throws JSONException {
		List<BoatObjBean> list = new ArrayList<BoatObjBean>();
		List<String> savedIdsList = new ArrayList<String>();

		// Without savedIds the empty list matches nothing, so logged-out items are not marked as
		// favourites.
		if (Utility.savedIds != null)
			savedIdsList = Arrays.asList(Utility.savedIds);

		JSONArray recsMain = null;
		try{
			if(needsFetch) {
				// On first load fetch the fast lane results and put them at the top of the list
				needsFetch = false;
				fastLanePage = true;
				recsMain = fetchFastLane(actualUrl);

				// A null fast-lane result still replaces both lists with empty ones; an exception
				// from the fetch skips the replacement and leaves the previous lists.
				searchResultIds = new ArrayList<>();
				fastLaneList = new ArrayList<>();

				if (recsMain != null) {
					BoatObjBean boatObj;
					for (int i = 0; i < recsMain.length(); i++) {
						boolean favourite = false;
						currentJson = recsMain.getJSONObject(i);
						boatObj = new FullBoatObj().parseBoat(currentJson);

						//Check favourite list only when token is empty
						if (Utility.getLoginToken(this).length() == 0) {
							if (savedIdsList.contains(boatObj.getId())) {
								Log.e("Tag","MATCH FOUND");
								favourite = true;
							}
						} else {
							favourite = boatObj.isFavourite();
						}

						// Utility.favouriteIds is shared with other screens, so each parsed item
						// adds or removes its id to match this result.
						if(favourite)
							Utility.favouriteIds.add(boatObj.getId());
						else
							Utility.favouriteIds.remove(boatObj.getId());

						searchResultIds.add(boatObj.getId());
						// Only the first fast-lane item gets firstInList set to true.
						if (i == 0) {
							boatObj.setFirstInList(true);
						} else {
							boatObj.setFirstInList(false);
						}

						boatObj.setFastLane(true);
						boatObj.setFavourite(favourite);
						list.add(boatObj);

						fastLaneList.add(boatObj);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// Reset so that a failed regular fetch does not parse the fast-lane array a second time.
		recsMain = null;
		try
		{
			// Regular results always load, on fresh loads too, and follow the fast-lane items in
			// the same list.
			recsMain = fetchFavourites(actualUrl);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try {
			Log.e("MY Totalads and pages","ADs"+totalResults+totalPages);
			if (recsMain != null) {

				BoatObjBean boatObj;
				for (int i = 0; i < recsMain.length(); i++) {
					boolean favourite = false;
					currentJson = recsMain.getJSONObject(i);
					boatObj = new FullBoatObj().parseBoat(currentJson);

					//Check favourite list only when token is empty
					if (Utility.getLoginToken(this).length() == 0){
						if (savedIdsList.contains(boatObj.getId())){
							Log.e("Tag","MATCH FOUND");
							favourite =true;
						}
					}
					else{
						favourite = boatObj.isFavourite();
					}
					if(favourite)
						Utility.favouriteIds.add(boatObj.getId());
					else
						Utility.favouriteIds.remove(boatObj.getId());
					boatObj.setFavourite(favourite);
					list.add(boatObj);

				}

				Log.e("Favourite JSON:","" + actualUrl);
				// The adapter's paging fields are updated only when the regular fetch returned an
				// array, and they are written here on the worker thread.
				listAdapter.queryJson = "" + actualUrl;
				listAdapter.currentPage = pageNumber;
				listAdapter.pageCount = totalPages;
				listAdapter.listType = totalResults;
				listAdapter.listName = callerClassName;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.f("TEST", "Exception: " + e.getMessage());
		}

		return list;
	}


	/**
	 * Gets the regular result array. On 401 it refreshes the access token and retries once,
	 * parsing the retry's body whatever its code, and returns null if that retry throws. Any other
	 * non-200 code gives an empty array, and a 200 body that is not a JSON array throws to the
	 * caller.
	 */
	private JSONArray fetchFavourites(String actualUrl) throws JSONException {
		//Fetch regular results
		String url = Url.searchUrl;
		RestClient client = new RestClient(url);
		String result = client.getJsonArrayText(url + actualUrl);
		int statusCode = client.getResponseCode();

		if(statusCode == 200 ){
			return new  JSONArray(result);
		}else if(statusCode == 401){
			Log.e("FavoritePager", "Unauthorized");
			try {

				Utility.refreshAccessToken();
				client = new RestClient(url);
				result = client.getJsonArrayText(url + actualUrl);
				return new  JSONArray(result);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			return new JSONArray();
		}
		return null;
	}

	/**
	 * Same flow as fetchFavourites against the fast-lane endpoint, with resultSize=2 added to ask
	 * for two items.
	 */
	private JSONArray fetchFastLane(String actualUrl) throws JSONException {
		//Fetch fastlane results
		String url = Url.fastlaneSearchUrl;
		RestClient client = new RestClient(url);
		String result = client.getJsonArrayText(url + actualUrl + "&resultSize=2");
		int statusCode = client.getResponseCode();

		if(statusCode == 200 ){
			return new  JSONArray(result);
		}else if(statusCode == 401){
			Log.e("FavoritePager", "Unauthorized");
			try {

				Utility.refreshAccessToken();
				client = new RestClient(url);
				result = client.getJsonArrayText(url + actualUrl + "&resultSize=2");
				return new  JSONArray(result);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			return new JSONArray();
		}
		return null;
	}

	/**
	 * Restarts the search from page 1 after a sort change: resets paging, asks for fast-lane items
	 * again and shows the loading overlay, which onPostExecute hides.
	 */
	protected void reloadResults(){
		loadingLayout.setVisibility(View.VISIBLE);

		Log.e("", "SortMyList==>>"+pageNumber);
		pageNumber = 1;
		Log.e("", "SortMyList==>>"+pageNumber);
		totalPages = 1;
		resultsFinished = false;
		needsFetch = true;

		currentTask = new SearchResultAsync(true);
		currentTask.execute();
	}

	/**
	 * Refresh tasks run on the thread pool, so they do not wait behind an append on the serial
	 * executor; appends keep the serial order.
	 */
	protected void startSearchTask(boolean reset){

		currentTask = new SearchResultAsync(reset);
		if(reset){
			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			currentTask.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){

			case R.id.back: {
				// Back finishes only for these caller names; for any other caller this click does
				// nothing.
				if(callerClassName.contains("Search")||callerClassName.contains("Savedsearch")||callerClassName.contains("CarAdView")){
					finish();
				}
				break;
			}
			case R.id.btnsortsearch:
			case R.id.btnsortsearchlist: {
				// A running load is cancelled first, since a chosen sort starts a new one through
				// reloadResults.
				final SearchResultAsync asyncTask =currentTask;
				if(asyncTask!=null){
					asyncTask.cancel(true);
				}
				sortDialog = new Dialog(SearchResult.this);
				sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				sortDialog.setContentView(R.layout.searchresult_sortdialog);
				sortDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
				int width = WindowManager.LayoutParams.MATCH_PARENT;
				int height = WindowManager.LayoutParams.WRAP_CONTENT;
				sortDialog.getWindow().setLayout(width, height);
				cancelButton = (Button) sortDialog.findViewById(R.id.peruuta);
				cancelButton.setTypeface(Utility.fontTypeface);
				cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						sortDialog.dismiss();
					}
				});

				TextView titleName = (TextView)sortDialog.findViewById(R.id.title_name);
				titleName.setTypeface(Utility.fontTypeface);
				titleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				sortListView = (ListView) sortDialog.findViewById(R.id.sortlistView);
				final MyListAdapter adapter = new MyListAdapter(this, sortLabels);

				sortListView.setAdapter(adapter);
				sortListView.setOnItemClickListener(new OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.e("Positiion>>>>",""+position+":"+adapter.getItem(position));
						Log.e("Orderby...",""+Utility.sortFields[position]);
						String selectedLabel = (String) adapter.getItem(position);
						sortDialog.dismiss();
						// Closest needs location permission and a known latitude; if either is
						// missing, a dialog or toast is shown and neither the labels nor the
						// search change. Otherwise the coordinates are stored along with sortBy
						// and sortOrder.
						if("closest".equalsIgnoreCase(Utility.sortFields[position])){
							gpsTracker = new GPSTracker(SearchResult.this, SearchResult.this);
							boolean hasLocationPermission = gpsTracker.updateProviderStatus();
							if (!hasLocationPermission) {
								Utility.showLocationDialog(SearchResult.this);
							}else if (Utility.currentLatitude == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.nearlocation_message), Toast.LENGTH_LONG).show();
							}else{
								Log.e("Latitude", ""+Utility.currentLatitude);
								Log.e("Longitude", ""+Utility.currentLongitude);

								sortButton.setText(selectedLabel);
								sortButton.setTypeface(Utility.fontTypeface);
								sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

								sortButtonList.setText(selectedLabel);
								sortButtonList.setTypeface(Utility.fontTypeface);
								sortButtonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

								try{
									searchParams.put("latitude", Utility.currentLatitude);
									searchParams.put("longitude", Utility.currentLongitude);
									searchParams.put("sortBy", Utility.sortFields[position]);
									searchParams.put("sortOrder", Utility.sortOrders[position]);

									// Stored as order##field, the form setupViews splits when no
									// sort was passed; embedded modes skip this.
									if(allowSortSave)
										Utility.setUserSortOpt(SearchResult.this, Utility.sortOrders[position]+"##"+Utility.sortFields[position]);
								}catch(Exception e){
									e.printStackTrace();
								}
								reloadResults();
							}
						}else {
							sortButton.setText(selectedLabel);
							sortButton.setTypeface(Utility.fontTypeface);
							sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


							sortButtonList.setText(selectedLabel);
							sortButtonList.setTypeface(Utility.fontTypeface);
							sortButtonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

							try {
								// Other sorts drop any coordinates left over from a closest sort.
								searchParams.remove("latitude");
								searchParams.remove("longitude");
								searchParams.put("sortOrder", Utility.sortOrders[position]);
								searchParams.put("sortBy", Utility.sortFields[position]);

							}catch(Exception e){
								e.printStackTrace();
							}

							if(allowSortSave)
								Utility.setUserSortOpt(SearchResult.this, Utility.sortOrders[position]+"##"+Utility.sortFields[position]);

							reloadResults();
						}
						// Logs the chosen label for every choice, including a closest choice that
						// was not applied.
						MyApplication.trackEvent("Haun järjestys",
								selectedLabel, "");
					}

				});

				sortDialog.show();
				break;
			}
			// Only for search, car-ad and pager callers: a logged-in user gets the save screen
			// with all of searchParams as a JSON string plus agent name and id; a logged-out user
			// gets the welcome dialog unless Utility.isLoggedIn is set.
			case R.id.btntallenna:{

				if(callerClassName.contains("Search") || callerClassName.contains("com.galmetra.main.CarAdView")
						|| callerClassName.contains("CarAdView")||callerClassName.contains("CarPager")){

					if(Utility.getLoginToken(SearchResult.this).length()>0){

						Intent saveSearchActivity =new Intent();
						saveSearchActivity.setClass(SearchResult.this, ActSaveSearchAgent.class);
						saveSearchActivity.putExtra("editadvResponse", ""+searchParams);
						saveSearchActivity.putExtra("name", ""+agentName);
						saveSearchActivity.putExtra("id", searchId);

						startActivity(saveSearchActivity);

					}else{
						if(!Utility.isLoggedIn){
							WelcomeFragment.newInstance(4,"SVS").show(getSupportFragmentManager(),"dialog");
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}



	/**
	 * Formats with US grouping and then swaps commas for spaces, so 12345 shows as "12 345 kpl" in
	 * both count views.
	 */
	private void setResultCount(int totalResults) {
		try {
			String temp = NumberFormat.getNumberInstance(Locale.US).format(totalResults).replace(",", " ");
			searchKplText.setText(temp + " kpl");
			headerKplText.setText(temp + " kpl");
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * With an action extra, it loads a sketch keyed by Utility.getUuid when no mobile verification
	 * or missing details are flagged; otherwise it marks an SSL token as pending and, when online,
	 * requests one for the login URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getStringExtra("action") != null) {
			try {
				if (!Utility.isMobileVerificationRequired(this) && !Utility.isMissingDetails(MyApplication.getAppContext())) {
					new SketchOperation(this).loadSketch("sketch-" + Utility.getUuid(MyApplication.getAppContext()));
				} else {
					Utility.sslTokenPending = true;
					try {
						if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
							String loginUrl = Url.loginUrl;
							new GetSSLToken(this, loginUrl, loginUrl, true).execute();
						} else {
							Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses the banner and the page tracker together with the activity and dismisses any open DSA
	 * dialog.
	 */
	@Override
	public void onPause(){
		paused = true;
		if(adBanner!=null)
			adBanner.activityOnPause();

		try {
			if(pageTracker!=null)
				pageTracker.pause();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Utility.dismissDsaDialog();
		super.onPause();
	}

	/**
	 * On return, favourite flags are reset from Utility.favouriteIds, so changes made on other
	 * screens show. Logged out, the flags are set on boatList; logged in, the adapter's items are
	 * walked instead; both adapters are then refreshed.
	 */
	@Override
	public void onResume(){
		Utility.setPendingUrl("SearchResult");
		if(adBanner!=null)
			adBanner.activityOnResume();

		try {
			if(pageTracker!=null)
				pageTracker.resume();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
		if(Utility.getLoginToken(SearchResult.this).length()==0){
			try{
				for (int i = 0; i < boatList.size(); i++) {
					BoatObjBean boatObj = boatList.get(i);
					if(Utility.favouriteIds.contains(boatObj.getId())){
						boatObj.setFavourite(true);
					} else{
						boatObj.setFavourite(false);
					}
				}
				refreshHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				try{
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}else{
			for (int i = listAdapter.getCount()-1; i >= 0; i--) {
				BoatObjBean boatObj = (BoatObjBean)listAdapter.getItem(i);
				if(Utility.favouriteIds.contains(boatObj.getId())){
					boatObj.setFavourite(true);
				} else{
					boatObj.setFavourite(false);
				}
			}
			refreshHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Splits "a=1&b=2" into two string params, each name and value URL-decoded. Pairs without a
	 * value are skipped, and for "a=b=c" only "b" is stored.
	 */
	void putQueryParams(String queryString) {
		try {
			String[] params = queryString.split("&");
			for (String param : params) {
				String[] name = param.split("=");
				if(name.length>1) {
					try {
						// URLDecoder turns + and %20 into spaces, so "q=two+words" stores "two
						// words"; a malformed escape throws, and only that pair is skipped.
						searchParams.put(URLDecoder.decode(name[0], "UTF-8"), URLDecoder.decode(name[1], "UTF-8"));
						Log.e("FromQuery>>",name[0]+":"+name[1]);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Stackoverflow",e.getMessage());
		}
	}

	/**
	 * Releases the banner and closes the page tracker before the activity is destroyed.
	 */
	@Override
	public void onDestroy(){
		Utility.setCurrentUrl("SearchResult");
		if(adBanner!=null)
			adBanner.activityOnDestroy();
		try{
			if(pageTracker!=null) {
				pageTracker.close();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The action bar's up arrow closes this screen.
		if(id==android.R.id.home){
			finish();
			return  true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows or hides the action bar, and does nothing when the theme has none.
	 */
	public void setActionBarHidden(boolean hidden){
		if(getSupportActionBar()!=null) {
			if (hidden) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}
		}
	}

	/**
	 * True only for Search and tag-result callers; adBanner is null whenever this is false.
	 */
	public boolean isAdsEnabled(){
		return adsEnabled;
	}

}
