/*
 * Runs a two-tab favourites screen: a top pager whose tabs are list fragments for for-sale and
 * sold ads, and two detail pagers that show single ads from whichever list is active. The list
 * fragments own the data (boatItems, page, pageCount, totalCount), and the detail adapters read it
 * live to build one CarPager per loaded ad plus a trailing placeholder while more results remain.
 * Selecting a detail page goes through selectPage, which finds the matching CarPager among the
 * activity's fragments, starts its background thread once and can show the ad. Back presses bring
 * hideListLayout to the front again and restore the list position before normal back handling
 * applies. The options menu opens a dialog for bulk deletion and a dealer-visibility switch,
 * fetching the user's settings from the server first for non-dealers.
 */
package com.galmetra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.XandrAd;
import com.google.android.material.tabs.TabLayout;
import com.dalvoto.widgets.CustomViewPager;
import com.galmetra.handler.Database;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullUser;
import com.galmetra.models.MarkAdInfo;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FavMainActivity extends BaseFragmentActivity{
	private SectionsPagerAdapter sectionsAdapter;
	public CustomViewPager mainPager;
	public CustomViewPager forSaleViewPager,soldViewPager;
	private FullUser userInfo;
	private Database database;
	int startTab;
	private TabLayout tabLayout;
	public VIFsalePagerAdapter forSaleAdapter;
	public VIFsoldPagerAdapter soldAdapter;
	public LinearLayout hideListLayout;
	public FavoritePager forSalePage,soldPage;
	public CarPager forSalePager, soldPager,currentPager;
	public FrameLayout mainFrame;
	/**
	 * Each detail pager gets its adapter only the first time its tab is selected; on later
	 * selections the existing adapter is just told its data changed.
	 */
	private boolean forSaleAttached = false, soldAttached = false;
	/**
	 * ViewPager does not report a selection for the page it starts on, so the first settled scroll
	 * callback invokes onPageSelected(0) by hand once and then clears this flag.
	 */
	private boolean initialScrollPending = true;
	
	public HashMap<Integer, JSONObject> pageJsonCache = new HashMap<Integer, JSONObject>();
	
	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate and clears the shared vifOpen flag as the screen
		// goes away.
		Utility.setCurrentUrl("Favourites");
		if (database != null)
			database.close();
		super.onDestroy();
		Utility.vifOpen = false;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utility.setPendingUrl("Favourites");
		setContentView(R.layout.layout_favmain);
		Utility.vifOpen = false;
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mainFrame = (FrameLayout) findViewById(R.id.frammainLayout);
		forSaleViewPager = (CustomViewPager) findViewById(R.id.vifsaleviewpager);
		// A limit of 1 keeps one ad page on each side of the current one alive in each detail
		// pager.
		forSaleViewPager.setOffscreenPageLimit(1);
		Utility.favouritesChanged =  false;
		soldViewPager = (CustomViewPager) findViewById(R.id.vifsoldviewpager);
		soldViewPager.setOffscreenPageLimit(1);
		try {
			// The SDK is initialised inside a try block so a failure only prints a stack trace;
			// the listener does nothing with the result.
			XandrAd.init(6931, this, true, new InitListener() {
				@Override
				public void onInitFinished(boolean success) {
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	    startTab = 0;
		hideListLayout = (LinearLayout)findViewById(R.id.llhideListvew);
		database = new Database(this);
	    database.open();
	    String gender = "";
	    // Only a logged-in user (non-empty token) is read from the local database; a userType of
	    // "D", in any case, marks a dealer, and without a login the gender stays empty.
	    if (Utility.getLoginToken(this).length() > 0){
	    	userInfo = database.getUser(Utility.getUserId(this));
	    	
	    	if(userInfo.userType!=null && userInfo.userType.equalsIgnoreCase("D")){
	    		Utility.isDealer = true;
			}else{
				Utility.isDealer = false;
			}
	    	gender = userInfo.gender;
	    }
	    Utility.userGender = gender;
	    
		sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mainPager = (CustomViewPager) findViewById(R.id.container);
		mainPager.enabled =true;
		mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) {
				// Offset 0 with 0 pixels means the pager has settled exactly on a page.
				if (initialScrollPending && arg1 == 0.0f && arg2 == 0) {
					this.onPageSelected(0);
					initialScrollPending = false;
				}
			}

			@Override
			public void onPageSelected(int position) {
				mainPager.enabled = true;
				// getItem returns the cached tab fragment, so this is the same instance the pager
				// shows and not a new one.
				FavoritePager aBoatSearchFragment = sectionsAdapter.getItem(position);
				String keyword = aBoatSearchFragment.getFavTypeCode();
				if(keyword.equalsIgnoreCase("forsale"))
					MyApplication.trackScreen(getResources().getString(R.string.favmain_ttl)+ " - "+getResources().getString(R.string.activefav_tabttl));
				else
					MyApplication.trackScreen(getResources().getString(R.string.favmain_ttl)+ " - "+getResources().getString(R.string.expfav_tabttl));
				// Position 1 is the sold tab and position 0 the for-sale tab; the chosen fragment
				// is stored so the detail pager listeners and adapters read its data.
				if(position == 1){
					soldPage = aBoatSearchFragment;
					if(!soldAttached) {
						soldViewPager.setAdapter(soldAdapter);
						soldAttached  = true;
					} else {
						if(soldAdapter!=null)
							soldAdapter.notifyDataSetChanged();	
					}
				}else if(position == 0){
					forSalePage = aBoatSearchFragment;
					
					if(!forSaleAttached) {
						forSaleViewPager.setAdapter(forSaleAdapter);
						forSaleAttached = true;
					}else {
						if(forSaleAdapter!=null)
							forSaleAdapter.notifyDataSetChanged();
					}
				}
				// The list is sorted again on every tab selection.
				aBoatSearchFragment.reapplySort();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		mainPager.setAdapter(sectionsAdapter);
		
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Tab labels come from SectionsPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(mainPager);
		Bundle b = getIntent().getExtras();
		// A launching intent carrying fullAdId opens that single ad straight away; onNewIntent
		// does the same when the activity is reused.
		if (b != null){
			String fullAdId = b.getString("fullAdId");
			if (fullAdId != null){
				openAdView(fullAdId);
			}
		}
		
		// Both detail adapters share the activity's fragment manager, so their CarPager fragments
		// sit in one fragment list that selectPage searches.
		forSaleAdapter = new VIFsalePagerAdapter(getSupportFragmentManager());
		soldAdapter = new VIFsoldPagerAdapter(getSupportFragmentManager());
		
		
		forSaleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int pos, float arg1, int arg2) {
						// Without a for-sale list fragment the detail pager has no data source, so
						// the activity finishes.
						if (forSalePage == null){
							finish();
							return;
						}
						if(arg1 == 0F && arg2 == 0){
							// When the list asks for the detail view at position 0, the pager is
							// already on that page and reports no selection, so the selection is
							// run by hand and listEnabled is cleared.
							if(forSalePage.listEnabled&&pos == 0 ){
								this.onPageSelected(0);
								forSalePage.listEnabled = false;
							}
							// favouritesEnabled is set true by onPageSelected and cleared at the
							// next settled scroll, so it stays true only until the pager comes to
							// rest after a selection.
							if(forSalePage.favouritesEnabled){
								forSalePage.favouritesEnabled = false;
							}
						}
					}
			@Override
			public void onPageSelected(int pos) {
				// The ad is shown only when the list is not the one asking for this page (open =
				// !listEnabled).
				selectPage(pos,!forSalePage.listEnabled); 
				Log.e("number>onpageselected called", ""+pos);
				// Loads the next result page when the last loaded item is reached and another page
				// exists; with 20 items, pos 19, page 1 and pageCount 3, 2 <= 3 so loadMore runs.
				if(pos==forSalePage.boatItems.size()-1&& forSalePage.page+1 <=forSalePage.pageCount){
					forSalePage.loadMore();
				}else{
					// These branches only log and change nothing.
					if(forSalePage.page == forSalePage.totalCount){
						Log.e("Stop","On last page");
					} else if(forSalePage.page == 0){
						Log.e("Stop","On first page");
					} 
				}
				forSalePage.favouritesEnabled = true;
				MyApplication.trackScreen("VIF");
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

		// Mirrors the for-sale listener for the sold list, additionally clearing vifOpen on each
		// selection.
		soldViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) {
					if(arg1 ==0F && arg2 == 0){
						if(soldPage.listEnabled&&pos == 0 ){
							this.onPageSelected(0);
							soldPage.listEnabled = false;
						}
						if(soldPage.favouritesEnabled){
							soldPage.favouritesEnabled = false;
						}
					}
			}
			@Override
			public void onPageSelected(int pos) {
				
				selectPage(pos,!soldPage.listEnabled); 
				Log.e("number>onpageselected called", ""+pos);
				if(pos==soldPage.boatItems.size()-1&& soldPage.page+1 <=soldPage.pageCount){
					soldPage.loadMore();
				}else{
					if(soldPage.page == soldPage.totalCount){
						Log.e("Stop","On last page");
					} else if(soldPage.page == 0){
						Log.e("Stop","On first page");
					} 
				}
				Utility.vifOpen = false;
				soldPage.favouritesEnabled = true;
				MyApplication.trackScreen("VIF");
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// Removes the badge count from the launcher icon.
		ShortcutBadger.removeCount(this);
		MyApplication.trackScreen(getResources().getString(R.string.favmain_ttl)+ " - "+getResources().getString(R.string.activefav_tabttl));
	}
	

	
	/**
	 * Flags both lists for a tab refresh; the sold list is taken from the tab adapter if unset,
	 * while forSalePage is expected to be set already because it is used unchecked.
	 */
	public void markPagersStale(){
		if(soldPage == null)
			soldPage = sectionsAdapter.getItem(1);
		soldPage.needsTabRefresh = true;
		forSalePage.needsTabRefresh = true;
	}

	// Starts the selected ad page and shows its ad when requested
	public void selectPage(int pos,boolean open){

		// The branch is picked by the top tab: 0 uses the for-sale detail pager, otherwise the
		// sold one.
		if (mainPager.getCurrentItem() ==0 ){
			// Does nothing when the detail pager is on its first page and hideListLayout is
			// mainFrame's child at index 2, that is when the list is on top.
			if(!(forSaleViewPager.getCurrentItem() > 0 || (forSaleViewPager.getCurrentItem() == 0 && mainFrame.getChildAt(2)!=hideListLayout)))
				return;
			if(forSalePage == null)
				findPagers();
			if(forSalePage!=null ){
				// The previous page's ad view is cleared before a new current page is picked.
				if(currentPager != null)
					currentPager.clearAdView();
				try {
					// Scans every fragment the activity holds and matches CarPagers only by
					// adPosition.
					FragmentManager fm = forSalePage.getActivity().getSupportFragmentManager();
					List<Fragment> pgrs = fm.getFragments();  
			        for (Fragment frag : pgrs)
			        {               
			        	if (frag instanceof CarPager) 
			        	{
			        		// currentPager follows the page the detail pager is on, so the next
			        		// call or a back press can clear its ad view.
			        		if(((CarPager) frag).adPosition == forSaleViewPager.getCurrentItem()){
			        			forSalePager = (CarPager) frag;
				        		currentPager = forSalePager;
					        }
			        		Log.e("Created PagePos:pos", ((CarPager) frag).adPosition+":"+pos);
			        		if(((CarPager) frag).adPosition==pos){
			        			CarPager pg = ((CarPager) frag);
			        			// A Thread can be started only once, so backgroundThread starts
			        			// only while still NEW; this also limits the view_item event to
			        			// the first time a page is selected.
			        			if(pg.backgroundThread.getState() == Thread.State.NEW){
				        			pg.backgroundThread.start(); 
			        				// The analytics event is sent only while the detail view is
			        				// open, with a 1-based position: pos 0 is reported as 1.
			        				if(mainFrame.getChildAt(2)!=hideListLayout){
			        					List<BoatObjBean> boatLst = new ArrayList<BoatObjBean>();
			        					boatLst.add(pg.boat);
			        					MyApplication.trackItemList(boatLst, "Suosikkilistaus",pos+1, "view_item");
			        				}
			        			}
			        			if(open){
			        				pg.showAdInPager(this,forSaleViewPager, pos);
			        				// open is reset so at most one matching fragment shows the ad
			        				// per call.
			        				open = false;
			        			}	
			        			pg.refreshAndFocus();
			        		}
			        		
				        }
			        } 
			        // Returning here skips the fallback at the end of the method.
			        return;
				} catch (NullPointerException e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		}else{
			if(!(soldViewPager.getCurrentItem() > 0 || (soldViewPager.getCurrentItem() == 0 && mainFrame.getChildAt(2)!=hideListLayout)))
				return;
			if(soldPage == null)
				findPagers();
		    if(soldPage!=null){
		    	if(currentPager != null)
					currentPager.clearAdView();
		    	FragmentManager fm = soldPage.getActivity().getSupportFragmentManager();
				List<Fragment> pgrs = fm.getFragments();  
		        for (Fragment frag : pgrs)
		        {               
		        	if (frag instanceof CarPager) 
		        	{
		        		
		        		if(((CarPager) frag).adPosition == soldViewPager.getCurrentItem()){
			        		soldPager = (CarPager) frag;
			        		currentPager = soldPager;
				        }
		        		
		        		if(((CarPager) frag).adPosition==pos){
		        			CarPager pg = ((CarPager) frag);
		        			
		        			if(pg.backgroundThread.getState() == Thread.State.NEW){
			        			pg.backgroundThread.start(); 
		        				if(mainFrame.getChildAt(2)!=hideListLayout){
		        					List<BoatObjBean> boatLst = new ArrayList<BoatObjBean>();
		        					boatLst.add(pg.boat);
		        					MyApplication.trackItemList(boatLst, "Suosikkilistaus",pos+1, "view_item");
		        				}
		        			}
		        			if(open){
		        				pg.showAdInPager(this,soldViewPager, pos);
		        				open = false;
		        			}	
		        			pg.refreshAndFocus();
		        		}
		        		
			        }
		        } 
		        return;
		    }
		}
		// Reached only when the list fragment is still unknown after findPagers; the list is
		// brought back on top and the action bar shown.
		findPagers();
		hideListLayout.bringToFront();
		setActionBarHidden(false);
	}
	
	/**
	 * Any FavoritePager whose favTypeCode is not "forsale" in some case, including a null code,
	 * becomes soldPage.
	 */
	public void findPagers(){
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> pgrs = fm.getFragments();  
        for (Fragment frag : pgrs)
        {               
        	if(frag instanceof FavoritePager) {
        		FavoritePager pg = ((FavoritePager) frag);
            	if ("forsale".equalsIgnoreCase(pg.favTypeCode)) {
            		forSalePage = pg;
	        	} else {
	        		soldPage = pg;
	        	}
        	}
        }
	}
	
	private void showFavOptionsDialog(final Activity ctx, Boolean showFavToDealer){
		Dialog.Builder builder = null;			
		builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
		
		// One dialog layout serves several actions: two buttons are hidden here and the two
		// bulk-delete buttons shown.
		View dView = ctx.getLayoutInflater().inflate(R.layout.dialog_askfav, null);
		final Dialog dialog = builder.build(ctx);
		dialog.contentView(dView);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		final Button btnClose = (Button)dView.findViewById(R.id.btnCloseFavDlg);
		btnClose.setText(ctx.getResources().getString(R.string.cancel));
		
		btnClose.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {		
				dialog.dismiss();				
			}
		});
		final Button btnHide = (Button)dView.findViewById(R.id.btnHideAd);
		btnHide.setVisibility(View.GONE);
		final Button btnDelAll = (Button)dView.findViewById(R.id.btnMakRmvFav);
		btnDelAll.setVisibility(View.GONE);
		final Button btnDelallfav = (Button)dView.findViewById(R.id.btnFavDelAll);
		btnDelallfav.setVisibility(View.VISIBLE);
		btnDelallfav.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Without a connection only a toast appears and the dialog stays open; otherwise
				// the confirmation for "ads" or "sold" opens and this dialog closes.
				if(InternetConnectionChangeReceiver.isConnected(ctx)){
					confirmDelete("ads");
					dialog.dismiss();
				}else{
					Toast.makeText(ctx, ctx.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final Button btnDelallExpFav = (Button)dView.findViewById(R.id.btnFavDelExp);
		btnDelallExpFav.setVisibility(View.VISIBLE);
		btnDelallExpFav.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(InternetConnectionChangeReceiver.isConnected(ctx)){
					confirmDelete("sold");
					dialog.dismiss();
				}else{
					Toast.makeText(ctx, ctx.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final TextView tvSwtl = (TextView) dView.findViewById(R.id.tvallowofferlbl);	
		// Tapping the label toggles the switch found through the label's parent layout.
		tvSwtl.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				((Switch)((LinearLayout)v.getParent()).findViewById(R.id.sw_allowoffer)).toggle();
			}
		});
		final Switch swtch = (Switch)dView.findViewById(R.id.sw_allowoffer);
		final LinearLayout llShowtoDlr = (LinearLayout)dView.findViewById(R.id.llshowtodlrsec);
		// Dealers do not get the show-to-dealer section at all.
		if(Utility.isDealer){
			llShowtoDlr.setVisibility(View.GONE);
		}else{
			// The server value is set before the listener is attached, so this preset does not
			// trigger a save.
			swtch.setChecked(showFavToDealer);
			swtch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(Switch arg0, boolean arg1) {
					if(InternetConnectionChangeReceiver.isConnected(FavMainActivity.this)){
						// A change is saved in the background and the dialog closes 2000 ms later;
						// offline, the switch keeps its new position but nothing is sent.
						saveDealerSetting(arg1); 
						dismissDelayed(dialog,ctx);
					}else{
						Toast.makeText(FavMainActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					}
					
					
				}
				
			});	
		}
			// Showing a dialog for a finishing activity would fail on its window, so it is shown
			// only while the activity is live.
			if (!ctx.isFinishing())
		dialog.show();
		
	}
	
     private void refreshFavPagers() {
		// The flag is cleared first so one change causes one refresh; each existing list is
		// flagged, its selection reset to -1 and its sort applied again.
		if( Utility.favouritesChanged){
			Utility.favouritesChanged = false;
			try{
				if(forSalePage!=null)
				{
					forSalePage.needsTabRefresh = true;
					forSalePage.setSelectedPosition(-1);
					forSalePage.reapplySort();
				}
				if(soldPage!=null)
				{
					soldPage.needsTabRefresh = true;
					soldPage.setSelectedPosition(-1);
					soldPage.reapplySort();
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	private void dismissDelayed(final Dialog dialog, final Activity ctx){
		// The Handler is bound to the calling thread's looper, the UI thread here, so the
		// dismissal runs there after 2000 ms unless the activity is finishing.
		Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
           public void run() {
        	   if (null != dialog && !ctx.isFinishing()){
   					dialog.dismiss();
        	   }
           }
        }, 2000);
	}
	
	private void openAdView(String fullAdId) {
		Intent adDetails=new Intent();
		adDetails.setClass(FavMainActivity.this, CarAdviewSingle.class);
		adDetails.putExtra("fullAdId", fullAdId);
		startActivity(adDetails);
	}
	
	private void confirmDelete(final String title) {
    	int strId1 = 0;
    	String str = "";
 	    String title1 = getResources().getString(R.string.galmetra);
 	    String ok = getResources().getString(R.string.ok);
 	    String cancel = getResources().getString(R.string.cancel);
 	   // "ads" and "sold" pick the confirmation text; any other title leaves the message empty.
 	   if (title.equalsIgnoreCase("ads")) {
 		   strId1 = R.string.fav_quedelall;
 		  str = getString(strId1);
 	    } else if (title.equalsIgnoreCase("sold")) {
 		  strId1 = R.string.fav_quedelexp;
 		 str = getString(strId1);
 	    } else {
 	      str = "";
 	    }
 	   SimpleDialog.Builder builder1 = new SimpleDialog.Builder(R.style.SimpleDialogLight);
 	   builder1.message(str)
 	      .title(title1)
 	      .positiveAction(ok)
 	      .negativeAction(cancel);
 	   com.rey.material.app.Dialog dialog = builder1.build(this);
 	   
 	   dialog.negativeActionClickListener(new View.OnClickListener() {
 	      public void onClick(View v) {
 	         dialog.dismiss();
 	      }
 	   });
 	  dialog.positiveActionClickListener(new View.OnClickListener() {
 	      public void onClick(View v) {
 	    	 // The title passed in travels on as MarkAdInfo.title and is handed to
 	    	 // AsyncActionForAd with both lists; the sold list is resolved from the tab adapter if
 	    	 // still unknown.
 	    	 MarkAdInfo markAd = new MarkAdInfo();
 	    	 markAd.title = title;
 	    	 if(soldPage == null)
 	    		 soldPage  = sectionsAdapter.getItem(1);
 	    	 
 	    	 (new AsyncActionForAd(FavMainActivity.this, markAd, forSalePage,soldPage)).execute();
 	    	 dialog.dismiss();
 	      }
 	   });          
 	   dialog.show();
    }

	
	 private void saveDealerSetting(final Boolean checkedVal) 
	    {
	    	// Runs on a plain thread. It PUTs {"Galmetra":{"showFavoriteListToDealer":value}} to
	    	// the settings URL for this uuid, and failures are only printed.
	    	Runnable r = new Runnable() {
	            public String result = "";

	            @Override
	            public void run() {
	                try {
	                	JSONObject jObj = new JSONObject();
	                	JSONObject jo = new JSONObject();
	                	jo.put("showFavoriteListToDealer", checkedVal);
	                	jObj.put("Galmetra", jo);
	                	JSONObject response = new JSONObject();
	                	String url = Url.USER_SETTINGS + Utility.getUuid(FavMainActivity.this);
	                	RestClient client = new RestClient(url);
		                try {
		                    client.putJson(url, jObj);
		                    
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        };
	        new Thread(r).start();
	    }
	 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.favoptmenu, menu);
        // Returns what the base class returns after the menu items are added.
        return super.onCreateOptionsMenu(menu);
    }
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The home arrow finishes the activity.
			finish();
			return true;
		case R.id.action_favoptions:
			// Dealers skip the server fetch and open the dialog with the switch value false, since
			// their switch section is hidden; others load their settings first through
			// GetUserInfoTask.
			if(InternetConnectionChangeReceiver.isConnected(this)){
				if(Utility.isDealer)
					showFavOptionsDialog(this,false);
				else				 
					new GetUserInfoTask(this).execute();
			}else
				Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		
		}
		// Every item except home also reaches the base handler.
		return super.onOptionsItemSelected(item);
	}
	
	public void setActionBarHidden(boolean hidden){
		if(hidden){
			getSupportActionBar().hide();
		}else
			getSupportActionBar().show();
	}
	
	/**
	 * A fresh adapter replaces the old one so every page is rebuilt from the current list data,
	 * and the list's refresh flag is cleared.
	 */
	public void attachSaleAdapter(){
		forSalePage.needsTabRefresh = false;
		forSaleAdapter = new VIFsalePagerAdapter(getSupportFragmentManager());
		forSaleViewPager.setAdapter(forSaleAdapter);
	}
	
	public void attachSoldAdapter(){
		soldPage.needsTabRefresh = false;
		soldAdapter = new VIFsoldPagerAdapter(getSupportFragmentManager());
		soldViewPager.setAdapter(soldAdapter);
	}
	
	@Override
	public void onBackPressed() {
		// The detail view counts as open whenever hideListLayout is not mainFrame's child at index
		// 2; bringing it to front returns to the list.
		if(mainFrame.getChildAt(2) != hideListLayout){
			Utility.vifOpen = false;
			hideListLayout.bringToFront();
			final Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_actdown);
			ani.setDuration(300);
			
			// After a favourites change the lists are refreshed instead of restoring the scroll
			// position and animating.
			if(Utility.favouritesChanged){
				refreshFavPagers();
			}else{
				// The detail pager's current page is captured so the list can scroll to the same
				// item.
				final int b;
				if(mainPager.getCurrentItem() ==0 ){
					forSaleViewPager.startAnimation(ani);
					b = forSaleViewPager.getCurrentItem();
					
					if (forSalePage == null || forSalePage.favouriteListView == null)
						findPagers();							
					try {
						// post defers setSelection until the list view has handled its pending
						// layout; failures are only printed.
						forSalePage.favouriteListView.post(new Runnable() {							
							@Override
							public void run() {
								forSalePage.favouriteListView.setSelection(b);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						forSalePage.updateKplText();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A list whose adapter holds no items shows its empty state.
					if (forSalePage.adapter!= null && forSalePage.adapter.getCount()==0) {
						forSalePage.showEmptyState();
					}
				
					
				}else{
					soldViewPager.startAnimation(ani);
					b  =soldViewPager.getCurrentItem();
					if( soldPage == null)
						findPagers();	
					
					try {
						soldPage.favouriteListView.post(new Runnable() {							
							@Override
							public void run() {
								soldPage.favouriteListView.setSelection(b);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
					soldPage.updateKplText();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (soldPage.adapter!= null && soldPage.adapter.getCount()==0) {
						soldPage.showEmptyState();
					}
				}
				// When the slide animation ends the list is brought to front again, keeping it on
				// top after the animation.
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						hideListLayout.bringToFront();
					}
		         });
			}
			// In both paths the action bar comes back and the current page's ad view is cleared.
			setActionBarHidden(false);
			if(currentPager != null)
				currentPager.clearAdView();
		}else 
		{
			// With the list already on top, back behaves as usual.
			super.onBackPressed();
		}
		
	}
	
	
	/*
	 * Class to load view pager for this page.
	 */
	public class VIFsalePagerAdapter extends FragmentStatePagerAdapter  {
		public VIFsalePagerAdapter(FragmentManager fm) {
			// Only the current page's fragment is resumed; the neighbours kept by the offscreen
			// limit stay started.
			super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// Without list data, or at the slot past the loaded items, a placeholder fragment is
			// returned instead of an ad page.
			if(forSalePage == null || forSalePage.boatItems == null)
				return TabTwoFragment.newInstance(1);
			if (position >= forSalePage.boatItems.size()){
				return TabTwoFragment.newInstance(1);
			}
			return CarPager.newInstance(forSalePage.boatItems.get(position), position,forSalePage.totalCount);
		}

		@Override
		public int getCount() {
			if(forSalePage == null || forSalePage.boatItems == null)
				return 1;
			// One extra slot is counted while more results remain: 20 loaded of 45 gives 21, 45 of
			// 45 gives 45, and an empty list still gives 1.
			if (forSalePage.boatItems.size() < forSalePage.totalCount){
				return forSalePage.boatItems.size()+1;
			}else
				if(forSalePage.boatItems.size()==0){
				return 1;
			}else{
					return forSalePage.boatItems.size();
			}
		}
		@Override
		public int getItemPosition(Object object){
			try{
				Log.e("Refresh FavMain", ""+((CarPager) object).adPosition);
				return ((CarPager) object).adPosition;
			}catch(Exception e){
				
			}
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public android.os.Parcelable saveState() {
			 return null;
		}
	}

	/*
	 * Class to load view pager for this page.
	 */
	public class VIFsoldPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Mirrors VIFsalePagerAdapter, reading soldPage instead of forSalePage.
		 */
		public VIFsoldPagerAdapter(FragmentManager fm) {
			super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			if(soldPage == null || soldPage.boatItems == null)
				return TabTwoFragment.newInstance(1);
			
			if (position >= soldPage.boatItems.size()){
				return TabTwoFragment.newInstance(1);
			}
			return CarPager.newInstance(soldPage.boatItems.get(position), position,soldPage.totalCount);
		}

		@Override
		public int getCount() {
			if(soldPage == null || soldPage.boatItems == null)
				return 1;
			// Same counting as the for-sale adapter: loaded items plus one slot while fewer than
			// totalCount are loaded, and at least 1.
			if (soldPage.boatItems.size() < soldPage.totalCount){
				return soldPage.boatItems.size()+1;
			}else
				if(soldPage.boatItems.size()==0){
				return 1;
			}else
				return soldPage.boatItems.size();
		}
		
		@Override
		public int getItemPosition(Object object){
			try{
				Log.e("Refresh", ""+((CarPager) object).adPosition);
				return ((CarPager) object).adPosition;
			}catch(Exception e){
				
			}
			return POSITION_NONE;
		}
		@Override
		public android.os.Parcelable saveState() {
			 return null;
		}
	}
	
	
	/**
	 * Feeds the top pager with the two list tabs.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		FavoritePager forSaleTab, soldTab;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Each tab fragment is created once and cached, so activity code calling getItem gets the
		 * instance the pager shows; any position other than 0 or 1 yields null.
		 */
		@Override
		public FavoritePager getItem(int position) {
			FavoritePager page = null;
			switch(position){
				case 0:
					if(forSaleTab == null)
						forSaleTab = FavoritePager.newInstance("forsale",getResources().getString(R.string.activefav_tabttl));
					page = forSaleTab;
					break;
				case 1:
					if(soldTab == null)
						soldTab = FavoritePager.newInstance("sold",getResources().getString(R.string.expfav_tabttl));
					page = soldTab;
					break;
			}
			return page;
			
	    }

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public int getItemPosition(Object object){
			return  POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String lbl = null;
			switch(position){
				case 0:
					lbl = getResources().getString(R.string.activefav_tabttl);
					break;
				case 1:
					lbl = getResources().getString(R.string.expfav_tabttl);
					break;
			}
			return lbl;
		}
	}

	 /**
	  * Fetches the full user record before the options dialog opens, so the dealer switch shows
	  * the server value.
	  */
	 public class GetUserInfoTask extends AsyncTask<Void, Void, FullUser> {
		 	Activity activity;
	    	android.app.Dialog progressDialog;
	    	public GetUserInfoTask(Activity ctx){
	    		activity = ctx;
	    	}
	    	@Override
	    	protected void onPreExecute() {
				super.onPreExecute();
				// A cancelable, transparent loading dialog covers the screen during the request.
				progressDialog = new android.app.Dialog(activity, com.rey.material.R.style.Material_App);
				progressDialog.setContentView(R.layout.transloading);
			    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				progressDialog.setCancelable(true);
				progressDialog.show();
	     
			}
	    	
	    	@Override
	    	protected FullUser doInBackground(Void... params) {
	    		JSONObject response = new JSONObject();
	    		FullUser useInfo = null;
	    		try {
	    			// Asks the user-info endpoint for the current uuid; a 404 causes one retry
	    			// with the same query built from the activity itself.
	    			String url = Url.FULL_USER_INFO + "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid="+Utility.getUuid(activity);
	    			RestClient client = new RestClient(url);
	    		try{
					client.fetchPreparedGet(0);
				} catch(Exception e){
					e.printStackTrace();
				}
		    		response = new JSONObject();
					Log.e("Response", ""+response);
		    		if(client.getResponseCode()==404){
		    			url = Url.FULL_USER_INFO + "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid="+Utility.getUuid(FavMainActivity.this);
		    			client = new RestClient(url);
		    			try{
							client.fetchPreparedGet(0);
		    			} catch(Exception e){
		    				e.printStackTrace();
		    			}
		    		}
		    		int statusCode = client.getResponseCode();
		    		// Only a 200 response is parsed into a FullUser, and its email is stored
		    		// locally; any other status or exception returns null.
		    		if (statusCode == 200){
	    				JSONObject userInfoJobj = new JSONObject(client.getResponseBody());
	    				
	    			      useInfo = new FullUser(userInfoJobj);
	    			      Utility.setUserEmail(activity,useInfo.email);
		    		}else{
		    			statusCode = client.getResponseCode();
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
				return useInfo;
	    	}
	    	
	    	@Override
			protected void onPostExecute(FullUser useInfo) {
				super.onPostExecute(useInfo);
				if(progressDialog!=null)
					progressDialog.dismiss();
				try {
					// The dialog opens only for a user with a non-empty id, preset with the
					// server's showFavoriteListToDealer.
					if(useInfo!=null && useInfo.id.length()>0){
						showFavOptionsDialog(FavMainActivity.this,useInfo.showFavoriteListToDealer); 
					}
				}catch(Exception e) 
				{
					e.printStackTrace();
				}
			}
	    }

	@Override
	public void onResume() {
		// Marks this screen as the pending one each time it returns to the foreground.
		Utility.setPendingUrl("Favourites");
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("FavMainActivity","OnNewIntentCalled");
		Bundle b = intent.getExtras();
		if (b != null){
			String fullAdId = b.getString("fullAdId");
			if (fullAdId != null){
				openAdView(fullAdId);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the location request is handled; on denial, a false rationale result (the user
		// chose not to be asked again) leads to the permission dialog, otherwise a toast explains
		// the missing permission.
		if(requestCode == CheckPermission.locationRequestCode){
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				if (!shouldShowRequestPermissionRationale(permissions[0]) ) {
					Utility.showPermissionDialog(FavMainActivity.this, permissions);
				}else{
					Toast.makeText(this, getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
