/*
 * Shows the signed-in user's saved searches in a swipeable list and keeps a local JSON cache of
 * that list in step with the server. On start, SavedAsync fills the list from the cache and then
 * chains a second SavedAsync that fetches the list from the server and rewrites the cache; onPause
 * cancels a running load and onResume starts it again. Row actions each run an AsyncTask:
 * ChangeSearchAgentStatus toggles a search's active flag, RemoveSearch deletes it,
 * SearchAgentdetailsforedit loads one search to open Search or SearchResult, and SearchCount
 * refreshes a row's ad counts. The delete and toggle tasks patch the matching cache entry by id,
 * while agentList, which the adapter shares, and activeCount change on the UI thread before
 * updateCountText redraws the totals. SavedAsync, RemoveSearch, ChangeSearchAgentStatus and
 * SearchAgentdetailsforedit refresh the access token and try once more when a request gets a 401.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvoto.widgets.swipelistvew.SwipeActionAdapter;
import com.dalvoto.widgets.swipelistvew.SwipeDirection;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.models.BoatObjBean;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.SavedSrchCache;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Switch;
import com.garnoro.WelcomeFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the sign-in link and sort buttons, as the swipe listener of
 * swipeAdapter, and as the CompleteTaskListner that receives the model list fetched before Search
 * is opened for editing.
 */
public class Savedsearch extends BaseFragmentActivity implements View.OnClickListener,SwipeActionAdapter.SwipeActionListener, CompleteTaskListner {
	private ListView savedSearchList;
	private View headerView;
	private LinearLayout headerLayout;
	private TextView headerInfoText;
	private LinearLayout headerProgress;
	/**
	 * True unless the activity was opened with a notification message; it picks the full-screen
	 * loader over the header progress for the first load.
	 */
	private boolean isInitialLoad;
	Dialog sortDialog;
	/**
	 * Written in the background by SearchAgentdetailsforedit and read both in its onPostExecute
	 * and later in onTaskComplete, so a newer details load replaces what onTaskComplete passes on.
	 */
	JSONObject lastResponse;
	
	Button cancelButton, lastUsedButton, newFirstButton, oldFirstButton;
	Resources resources;
	/**
	 * Static, but reassigned from this activity's layout in every initViews call.
	 */
	public static TextView searchCountText;
	View internetView;
	RelativeLayout loadingLayout;
	static RelativeLayout emptyStateLayout;
	/**
	 * Read from preferences under the lastusedfirst key, defaulting to 0.
	 */
	public int sortOrder;
	LinearLayout agentHeaderSignLayout;
	/**
	 * The list load that onPause cancels; the cache load replaces it with the network load it
	 * chains, so the reference always points at the latest load it started.
	 */
	private SavedAsync savedLoadTask;
	/**
	 * Set by onPause when it cancels a load that had not finished, so onResume knows to load
	 * again.
	 */
	private boolean loadCancelled;
	
	
	/**
	 * adapter binds rows from agentList; swipeAdapter wraps it to add swipe gestures, and it is
	 * swipeAdapter that the ListView actually uses.
	 */
	Savesearchdapter adapter;
	SwipeActionAdapter swipeAdapter;
	/**
	 * Binds BeanSaveSearchList rows. items is the same ArrayList object as the activity's
	 * agentList, so a remove or add through either name changes both, and notifyDataSetChanged
	 * must follow each change.
	 */
	public class Savesearchdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		public ArrayList<BeanSaveSearchList> items;
		public int selectedPosition = 0;
		/**
		 * Reset by each showDeleteDialog call and set only when the user confirms, so the dismiss
		 * listener can tell a confirmed delete from a cancelled one.
		 */
		boolean removedFlag = false;
		public Savesearchdapter(Context context, ArrayList<BeanSaveSearchList> item) {
			super();
			this.context = context;
			items = item;
			// The inflater is taken once here from the context and reused for every new row.
			inflater = LayoutInflater.from(context);
			
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Viewholder viewholder = null;			
			// A new row finds its child views once and stores them in a Viewholder kept as the
			// row's tag.
			if (view == null) {
				viewholder = new Viewholder();
				view = inflater.inflate(R.layout.svdsrchnw_row, null);
				viewholder.extraPartLayout=(LinearLayout)view.findViewById(R.id.llextpart);
				viewholder.agentNameText = (TextView) view.findViewById(R.id.tvAgentName);
				viewholder.totalAdsText = (TextView) view.findViewById(R.id.tvtotalAds);	
				viewholder.lastSevenDaysText = (TextView) view.findViewById(R.id.tvlastSvnDyAds);
				viewholder.notificationSwitch = (Switch) view.findViewById(R.id.SwichNotificationStatus);
				viewholder.deleteButton = (ImageView) view.findViewById(R.id.btn_delsvs);				
				viewholder.editButton = (TextView) view.findViewById(R.id.btn_edtsvs);	
				viewholder.adTypeText = (TextView) view.findViewById(R.id.adtypenametxt);
				viewholder.viewButton = (TextView)view.findViewById(R.id.btn_vwsvs);
				viewholder.expandImage = (ImageView)view.findViewById(R.id.imgSvAExp);
				view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
				view.setTag(viewholder);
			} else
				viewholder = (Viewholder) view.getTag();	
			viewholder.agentNameText.setText(items.get(position).getName());
			
			String totAds="0";	
			
			// The result count arrives as text; both "0" and the literal text "null" are shown as
			// 0, so a search with no count reads the same as an empty one.
			if(items.get(position).getSearchResults().equalsIgnoreCase("0") ||  items.get(position).getSearchResults().equalsIgnoreCase("null")){
				viewholder.totalAdsText.setText(totAds);	
			
			}
			else{
				totAds=items.get(position).getSearchResults();
				viewholder.totalAdsText.setText(totAds);	
				
			}
			// The buttons store the position in their tags, so the click handlers look up the item
			// when clicked instead of capturing it at bind time.
			viewholder.deleteButton.setTag(position);
			viewholder.editButton.setTag(position);			
			viewholder.viewButton.setTag(position);			
			String forrentPurch=items.get(position).getAdType();
			// isNotificationsEnabled works as a pending count refresh here: it is cleared before
			// SearchCount starts, so later binds of the same row do not start another request, and
			// SearchCount sets it back on failure so the next bind tries again.
			if(items.get(position).isNotificationsEnabled()){
				items.get(position).setNotificationsEnabled(false);
				new SearchCount(items.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}			
			// Matches adType case-insensitively: "forrent" and "purchase" show a label, any other
			// value hides it.
			if(forrentPurch.equalsIgnoreCase("forrent"))
			{
				viewholder.adTypeText.setVisibility(View.VISIBLE);
				viewholder.adTypeText.setText(" "+context.getString(R.string.adtype_rent)+" ");
			}else  if(forrentPurch.equalsIgnoreCase("purchase"))
			{
				viewholder.adTypeText.setVisibility(View.VISIBLE);
				viewholder.adTypeText.setText(" "+context.getString(R.string.adtype_purchase)+" ");
				
			}else {
				viewholder.adTypeText.setVisibility(View.GONE);
				viewholder.adTypeText.setText("");
			}
			// One listener object per bind; it reads the position from the switch's tag when it
			// fires, not from this bind.
			Switch.OnCheckedChangeListener notChange = (new Switch.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(
						Switch switch1, boolean flag) {
					
					// Without a network the switch goes back to its previous state and no request
					// is sent.
					if (!InternetConnectionChangeReceiver.isNetworkAvailable(context)) {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						// revert the switch without triggering this listener again
						switch1.setOnCheckedChangeListener(null);
						switch1.setCheckedImmediately(!flag);
						switch1.setOnCheckedChangeListener(this);
						return;
					}
					int i=(Integer)switch1.getTag();
					String agentId=items.get(i).getId()+"";
					// The switch has already moved, but the item's isActive is left alone until
					// ChangeSearchAgentStatus finishes; its onPostExecute then flips the item or
					// redraws it with the old value.
					new ChangeSearchAgentStatus(agentId,i,flag).execute();
				}
			});
			viewholder.lastSevenDaysText.setVisibility(View.VISIBLE);
			viewholder.editButton.setText(context.getResources().getString(R.string.lbl_edit));			
			// lastsevendyupdt is a format string that takes the item's last-seven-days value.
			viewholder.lastSevenDaysText.setText(String.format(getString(R.string.lastsevendyupdt),items.get(position).getSearchResultsLastSevenDaysValue()));
			viewholder.notificationSwitch.setTag(position);
			// The listener is detached while the switch is set to the bound value, so rebinding a
			// recycled row does not fire a status change to the server.
			viewholder.notificationSwitch.setOnCheckedChangeListener(null);
			viewholder.notificationSwitch.setCheckedImmediately(items.get(position).isActive());
			viewholder.notificationSwitch.setOnCheckedChangeListener(notChange);
			// The delete icon offers a one-entry popup menu; choosing it deletes at once, without
			// the confirm dialog that a swipe shows.
			viewholder.deleteButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if (!InternetConnectionChangeReceiver.isNetworkAvailable(context)) {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						return;
					}
			        // Kept final so the menu listener below can read the position it was opened
			        // for.
			        final int clickedPosition = (int) v.getTag();
			        PopupMenu popup = new PopupMenu(context, v);
			        popup.getMenu().add("Poista");
			        
			                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			                @Override
			                public boolean onMenuItemClick(MenuItem menuItem) {
			                	// execute runs RemoveSearch's onPreExecute right away, while the
			                	// row is still in items, which is why this handler checks for an
			                	// empty list itself after removing it.
			                	new RemoveSearch(items.get(clickedPosition).getId(), clickedPosition).execute();
			                	// Here activeCount is the activity's field; the count drops only
			                	// when the deleted search was active, and Utility is given the new
			                	// value.
			                	if(items.get(clickedPosition).isActive()){
			                		Utility.setActiveAgentNum(Savedsearch.this,--activeCount);	
			                	}				                	
			                	// The row leaves the list straight away, without waiting for
			                	// RemoveSearch's reply.
			                	items.remove(clickedPosition);
			            		adapter.notifyDataSetChanged();	
			            		if(items.size()==0){
			            			showEmptyState();				            			
			            		}
			            		updateCountText();
			            	 	popup.dismiss();
			                return true;
			                }
			            }); 
			        
			        popup.show();
				}
			});
			// Loads the full search from the server with request type "Editsearch", which opens
			// Search in SearchAgentdetailsforedit.onPostExecute.
			viewholder.editButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if (!InternetConnectionChangeReceiver.isNetworkAvailable(context)) {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						return;
					}
			    	int clickedPosition = (int) v.getTag();
			    	// updateMode false, so no date fields are copied from the row.
			    	new SearchAgentdetailsforedit(items.get(clickedPosition),"Editsearch",false).execute();
				}
			});
			viewholder.viewButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if (!InternetConnectionChangeReceiver.isNetworkAvailable(context)) {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						return;
					}
	    			int clickedPosition=(Integer)v.getTag();
	    			// Same no-results test as in binding, so a row showing 0 opens a message
	    			// dialog instead of an empty result screen.
	    			if(items.get(clickedPosition).getSearchResults().equalsIgnoreCase("0") ||  items.get(clickedPosition).getSearchResults().equalsIgnoreCase("null")){
	    				showMessageDialog(getString(R.string.noresults),false);
	    			}
	    			else{
	    				// Opens SearchResult with the row's own bean, without fetching the search
	    				// again.
	    				Intent i = new Intent();
	    				i.setClass(Savedsearch.this, SearchResult.class);
	    				i.putExtra("item_list_name", "Tallennettu haku");
	    				i.putExtra("classname","SearchAgentdetailsforedit");
	    				i.putExtra("fullSavedAgent", items.get(clickedPosition));
	    				startActivity(i);
	    			} 
				}
			});
			// A tap anywhere on the row acts as a tap on its view button, through the Viewholder
			// stored in the row's tag.
			view.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Viewholder v1=(Viewholder)v.getTag();
			    	v1.viewButton.performClick();
				}
			});
			return view;
			
		}
		
		/**
		 * Expects the swiped item to be removed from items at position already (onSwipe does
		 * this); the dialog either deletes it on the server or its dismiss listener puts it back
		 * at the same index.
		 */
		private void showDeleteDialog(final int position,final BeanSaveSearchList item,String swipeType){
			
			removedFlag=false;
			com.rey.material.app.Dialog.Builder builder=	Utility.createFullWidthDialogBuilder();
			builder.contentView(R.layout.delete_alert_dialog);			
			final com.rey.material.app.Dialog dialog=builder.build(Savedsearch.this);		
			com.rey.material.widget.TextView textView=(com.rey.material.widget.TextView)dialog.findViewById(R.id.title_name);
			textView.setText(String.format(getString(R.string.removeagentmsg),swipeType));
			// The layout's own OK and cancel buttons are hidden but kept as click targets: the
			// dialog's positive and negative actions call performClick on them, so both paths run
			// the same handlers.
			final com.rey.material.widget.Button okButton=(com.rey.material.widget.Button)dialog.findViewById(R.id.iv_ok);
			okButton.setVisibility(View.GONE);
			final com.rey.material.widget.Button cancelButton=(com.rey.material.widget.Button)dialog.findViewById(R.id.iv_cancel);
			cancelButton.setVisibility(View.GONE);
			dialog.positiveAction(getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	okButton.performClick();		        	
		        }
		    });
			dialog.negativeAction(getString(R.string.cancel)).negativeActionClickListener( new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	cancelButton.performClick();
		        }
		    });	
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(item!=null){
						// Set before dismiss, because dismiss runs the dismiss listener, which
						// would otherwise put the item back.
						removedFlag=true;
						new RemoveSearch(item.getId(),position).execute();
						// The item is already out of items, so only the active count and the
						// header text need updating here.
						if(item.isActive()){
	                		Utility.setActiveAgentNum(Savedsearch.this,--activeCount);	
	                	}
						updateCountText();
						if(items.size()==0){
		        			showEmptyState();	
		        		}
					}
					dialog.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Cancel, back and a tap outside all end here with removedFlag false; the item goes
			// back at its old index, which is its old place when the list did not change
			// meanwhile.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
				@Override
				public void onDismiss(DialogInterface dialogInterface) {					
					// put the swiped item back if it was not removed
					if(!removedFlag){
						if(item!=null){
							adapter.items.add(position, item);
							adapter.notifyDataSetChanged();	
						}
					}
					
				}
			});
			TextView textview=(TextView)dialog.findViewById(R.id.title_name);
			textview.setText(String.format(getString(R.string.removeagentmsg),swipeType));
			dialog.setTitle(getResources().getString(R.string.galmetra));
	  		dialog.show();
		}
		
		
		/**
		 * Child views of one row, found once when the row is inflated and reused on every rebind.
		 */
		class Viewholder {
			public TextView agentNameText;
			public TextView totalAdsText;
			public TextView lastSevenDaysText;
			public Switch notificationSwitch;
			public ImageView deleteButton;
			public TextView editButton;
			public TextView viewButton;
			public TextView adTypeText;
			public LinearLayout extraPartLayout;
			public ImageView expandImage;
		}

	}
	/**
	 * Backing list for the adapter; SavedAsync refills it in place with clear and addAll so the
	 * adapter keeps the same reference.
	 */
	ArrayList<BeanSaveSearchList> agentList;
	
	List<ListData.MyData> pendingItems=new ArrayList<ListData.MyData>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.setPendingUrl("Savedsearch");
		setContentView(R.layout.savedsearch);		
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		resources = this.getResources();
		initViews();
		Utility.refreshNeeded=true;
		Utility.cacheDirty=false;
		isInitialLoad=true;
		// Extras are present when the activity was opened from a notification.
		Bundle b = getIntent().getExtras();
		if(b!=null)
		{
			try{
				// A notification message is shown in a dialog and turns the first load into a
				// header-progress load.
				String notifMsg=b.getString("savSearchMsg");
				if(notifMsg!=null){
					showMessageDialog(notifMsg,false);
					isInitialLoad=false;
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			// A notification search opens its results straight away, with updateMode true so its
			// date field and value are carried over.
			BeanSaveSearchList search = (BeanSaveSearchList)b.getSerializable("notifAgent");   			
			if(search!=null){
				openSearchDetails(search,true);
			}
    	}
		MyApplication.trackScreen("Hakuagentit");
		// Normal start passes (true, true, false): full loader, cache read first. With a
		// notification message it passes (false, true, true): header progress only, still reading
		// the cache first.
		loadSearches(isInitialLoad, true, isInitialLoad? false : true);
		// Clears the app icon badge count through ShortcutBadger.
		ShortcutBadger.removeCount(this);
	}
	/**
	 * Negative header height used as the scroll offset that hides headerLayout.
	 */
	private int headerOffset=0;
	/**
	 * First visible position seen on the last scroll event, -1 before any.
	 */
	private int lastFirstVisible=-1;
	/**
	 * Slides headerLayout out of view while the list scrolls down and back in when it scrolls up,
	 * and hides it while the list's own header row is at the top.
	 */
	private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                			 int visibleItemCount, int totalItemCount) {
        	// The offset is measured again while it is 0 or above -90, so a header not yet laid
        	// out is measured later. Example: a header of 120 px gives -120, which is then kept.
        	if(headerOffset==0||headerOffset>-90){
        		headerOffset = headerView.getMeasuredHeight();
        		headerOffset = headerOffset * -1;
        	}
            
            int currentPosition = savedSearchList.getFirstVisiblePosition();
            
            // Only a change of first visible row counts; scrolling inside a row leaves
            // headerLayout where it is.
            if (currentPosition > lastFirstVisible) {
            	headerLayout.scrollTo(0, headerOffset);
            } else if (currentPosition < lastFirstVisible) {
            	headerLayout.scrollTo(0, 0);
            }
           
           // At position 0 the list's header view is on screen, so the separate headerLayout is
           // hidden.
           headerLayout.setVisibility((currentPosition==0)?View.GONE:View.VISIBLE);  
            
            lastFirstVisible = currentPosition;

        }
    }
	/**
	 * Creates the list, its header view and the swipe wrapper; it must run before any load, since
	 * SavedAsync and updateCountText use these fields.
	 */
	private void initViews() {
		headerLayout = (LinearLayout) findViewById(R.id.headrLL);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    headerView = inflater.inflate(R.layout.savedsearchlistheader, null,false);
	    headerInfoText=(TextView) headerView.findViewById(R.id.svdSearchlistinfo);
            headerProgress = (LinearLayout)headerView.findViewById(R.id.llHdrProgress);
		agentList=new ArrayList<BeanSaveSearchList>();
		// searchCountText comes from the activity layout and headerInfoText from the list header,
		// and updateCountText sets both to the same text.
		searchCountText = (TextView) findViewById(R.id.svdSearchlistinfo);
		sortOrder =Utility.preferences.getInt(getString(R.string.lastusedfirst), 0);
		Utility.refreshNeeded = true;
		internetView = (View) findViewById(R.id.internet);
		loadingLayout =  (RelativeLayout) findViewById(R.id.myrelative_layout);
		// The full-screen loader stays visible until a load's onPostExecute or showEmptyState
		// hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		emptyStateLayout = (RelativeLayout) findViewById(R.id.nosavedsearch);	
		agentHeaderSignLayout=(LinearLayout)findViewById(R.id.agentlistheadersignview);
		savedSearchList = ((ListView) findViewById(R.id.savedsearch_listView));
		// The header becomes list position 0, so hasActions refuses it and onSwipe subtracts one
		// to reach the adapter index.
		savedSearchList.addHeaderView(headerView);	
		adapter = new Savesearchdapter(this, agentList);	
		swipeAdapter = new SwipeActionAdapter(adapter);		
		swipeAdapter.setSwipeActionListener(this).setDimBackgrounds(Boolean.FALSE).setListView(savedSearchList);
		// One background layout per swipe direction and distance.
		swipeAdapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT,R.layout.row_bg_left_far)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT,R.layout.row_bg_left)
                .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT,R.layout.row_bg_right_far)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT,R.layout.row_bg_right);
		savedSearchList.setAdapter(swipeAdapter);
		savedSearchList.setOnScrollListener(new MyOnScrollListener());
	}

	/**
	 * Shows an OK dialog; with isFinish true, pressing OK also closes the activity.
	 */
	private void showMessageDialog(String message,boolean isFinish){
		SimpleDialog.Builder builder=new  SimpleDialog.Builder(R.style.SimpleDialogLight);
		builder.message(message).title(getString(R.string.galmetra) + "\t\t\t\t").positiveAction(getString(R.string.ok));
		final com.rey.material.app.Dialog dialog= builder.build(Savedsearch.this);
		dialog.positiveActionClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(isFinish){
					finish();
				}
			}
		});
		// Skips the dialog once the activity is finishing and its window may be gone.
		if(!isFinishing()){
			dialog.show();
		}
	}
	
	/**
	 * Loads the saved-search list. With refreshOnly true it reads only the cache and then starts a
	 * network load; with false it fetches the list from the server and writes the cache. Results
	 * go to agentList in onPostExecute.
	 */
	public class SavedAsync extends AsyncTask<String, String, String> {

		/**
		 * Created fresh in onPreExecute on the UI thread, filled in doInBackground, copied to
		 * agentList in onPostExecute.
		 */
		ArrayList<BeanSaveSearchList> items;
		/**
		 * Non-blank only for a 200 reply with an empty array or after an exception, and only then
		 * does onPostExecute show the empty state.
		 */
		String message = "";
		String[] times = new String[3];
		/**
		 * Counted per run; onPostExecute copies it to the activity's field of the same name only
		 * when the list is shown.
		 */
		int activeCount = 0;

		/**
		 * Stays 0 when the cache file is missing or empty, or when the request throws before a
		 * code is read, so nothing is parsed.
		 */
		int statusCode = 0;
		private boolean refreshOnly;
		private boolean showProgress;

		public SavedAsync(boolean refreshOnly, boolean showProgress){
			this.refreshOnly = refreshOnly;
			this.showProgress = showProgress;
		}

		@Override
		protected String doInBackground(String... urls) {

			// Without a login token or with user id "0" nothing is loaded; items stays empty and
			// message blank.
			if (Utility.getLoginToken(Savedsearch.this).length() <= 0 || Utility.getUserId(Savedsearch.this).equalsIgnoreCase("0")) {
				return null;
			}

			SavedSrchCache cache = new SavedSrchCache();
			try {
				JSONArray jsonArray = new JSONArray();
				if(refreshOnly){
					File cacheF = cache.getCacheFile(Savedsearch.this);
					if(cacheF.exists()&&cacheF.length()>0) {
						jsonArray = cache.readCache(cacheF);
						Log.e("Loaded SavedSearch Cache", "" + jsonArray);
						// A non-empty cache file is treated as a 200 reply so the parsing below
						// runs for it too.
						statusCode = 200;
					}
				}
				else {
					try {
						RestClient client = new RestClient(Url.agentListUrl);
						String responseStr = client.getJsonArrayText(Url.agentListUrl);
						statusCode = client.getResponseCode();
						if (statusCode == 200) {
							jsonArray = new JSONArray(responseStr);
						} else if (statusCode == 401) {
							try {
								Utility.refreshAccessToken();
								RestClient client1 = new RestClient(Url.agentListUrl);
								String str1 = client1.getJsonArrayText(Url.agentListUrl);
								// The body is parsed before the second status is read, so a body
								// that is not a JSON array throws and leaves statusCode at 401,
								// which skips the parsing.
								jsonArray = new JSONArray(str1);
								statusCode = client1.getResponseCode();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Other statuses give an empty array, but the parsing below is skipped
							// since the status is not 200.
							jsonArray = new JSONArray();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Only a 200 result fills items; anything else leaves items empty and message
				// blank, which onPostExecute treats as a server error for a signed-in user.
				if(statusCode==200) {

					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							BeanSaveSearchList sitem = new BeanSaveSearchList(object);
							if (sitem.active) {
								activeCount++;
							}
							items.add(sitem);
							message = "";
						}
						// A list of exactly one search marks it dummyUnused; RemoveSearch does the
						// same when a delete leaves one.
						if(items.size()==1){
							items.get(0).dummyUnused = true;
						}
					} else {
						try {
							message = "Ei yhtään hakuagenttia";
						} catch (Exception ex) {
							ex.printStackTrace();
							message = "empty";
						}

					}

					// Only a server reply rewrites the cache. A successful cache read sets
					// showProgress, which onPostExecute hands to the chained network load and uses
					// to show the header progress.
					if(!refreshOnly)
						cache.writeCache(Savedsearch.this, "" + jsonArray);
					else
						showProgress = true;
				}
			} catch (Exception ex) {
				// A parse error in any entry drops the whole run into this message; items can hold
				// the entries parsed before it.
				ex.printStackTrace();
				message = getResources().getString(R.string.somethingwrong);
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The empty state needs both no items and a non-blank message. A non-200 server reply
			// without an exception has neither, so for a signed-in user it keeps the shown list
			// and shows an error message.
			if (items.size() <= 0 && message.trim().length() > 0) {
				agentList.clear();
				adapter.notifyDataSetChanged();
				Savedsearch.this.activeCount = 0;
				showEmptyState();

			} else if (!refreshOnly && statusCode != 200 && Utility.getLoginToken(Savedsearch.this).length() > 0 && !Utility.getUserId(Savedsearch.this).equalsIgnoreCase("0")) {
				loadingLayout.setVisibility(View.GONE);
				headerProgress.setVisibility(View.GONE);
				showMessageDialog(getResources().getString(R.string.somethingwrong), false);
			} else {
				// Reached for a good reply and also when no one is signed in, where items is empty
				// and message blank, so the list is cleared and the loaders hidden.
				agentList.clear();
				agentList.addAll(items);
				adapter.notifyDataSetChanged();
				loadingLayout.setVisibility(View.GONE);
				headerProgress.setVisibility(View.GONE);
				emptyStateLayout.setVisibility(View.GONE);
				Utility.setActiveAgentNum(Savedsearch.this, activeCount);
				Utility.reloadPending = false;
				Savedsearch.this.activeCount = activeCount;
				// totalCount holds the number of searches shown.
				totalCount = agentList.size();
			}
			updateCountText();
			if (refreshOnly) {
				// cached list shown, now load the fresh one from the server
				if (agentList != null && agentList.size() == 0)
					loadingLayout.setVisibility(View.VISIBLE);
				if (showProgress)
					headerProgress.setVisibility(View.VISIBLE);
				// savedLoadTask now points at the network load, so onPause cancels that one.
				savedLoadTask = new SavedAsync(false, showProgress);
				savedLoadTask.execute();
			} else {
				// Without a login token the sign-in header and empty state are shown after the
				// network run.
				if (Utility.getLoginToken(Savedsearch.this).length() <= 0) {
					agentHeaderSignLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.agentlistheadertext2).setOnClickListener(Savedsearch.this);
					emptyStateLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			times = getResources().getStringArray(R.array.arr_times);
			// onPreExecute runs on the UI thread before doInBackground, so each run starts with an
			// empty list.
			items = new ArrayList<BeanSaveSearchList>();
		}
	}

	/**
	 * Active-search count shared by the adapter's delete handlers and the tasks; every write in
	 * this code happens on the UI thread. Inside SavedAsync a field of the same name hides it, so
	 * there it is reached as Savedsearch.this.activeCount.
	 */
	int activeCount = 0;
	int totalCount = 0;
	/**
	 * Builds the header text from the size of agentList and activeCount, with the singular wording
	 * only when activeCount is 1. Example: 3 searches with 1 active gives "3 tallennettua hakua, 1
	 * aktiivinen hakuagentti".
	 */
	private void updateCountText(){
		String activeStr = (activeCount==1) ? ", "+activeCount+" aktiivinen hakuagentti" :
				", "+activeCount+" aktiivista Hakuagenttia";
		int count = 0;
		if(agentList!=null)
			for (int i = 0; i < agentList.size(); i++) { count++; }
		// Both labels are hidden while the list is empty.
		headerInfoText.setVisibility((count==0)?View.GONE:View.VISIBLE);
		searchCountText.setVisibility((count==0)?View.GONE:View.VISIBLE);
		searchCountText.setText(count + " tallennettua hakua" + activeStr);
		headerInfoText.setText(count + " tallennettua hakua" + activeStr);
	}

	/**
	 * showProgress shows the full loader, cacheLoad makes the task read the cache first, and
	 * refreshOnly shows the header progress and becomes the task's showProgress.
	 */
	private void loadSearches(boolean showProgress,boolean cacheLoad, boolean refreshOnly){
		emptyStateLayout.setVisibility(View.GONE);
		if(showProgress) {
			loadingLayout.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
		}
		if(refreshOnly)
			headerProgress.setVisibility(View.VISIBLE);

		if(InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
			if (Utility.getLoginToken(this).length() > 0 && !Utility.getUserId(this).equalsIgnoreCase("0")) {
				// cacheLoad becomes the task's refreshOnly and refreshOnly becomes its
				// showProgress, matching SavedAsync's constructor order.
				savedLoadTask = new SavedAsync(cacheLoad, refreshOnly);
				savedLoadTask.execute();
				internetView.setVisibility(View.GONE);
				agentHeaderSignLayout.setVisibility(View.GONE);
			}
			else {
				// A signed-out user sees the sign-in link; the SavedAsync started here returns at
				// once and its onPostExecute shows the empty state.
				agentHeaderSignLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.agentlistheadertext2).setOnClickListener(this);
				new SavedAsync(false, false).execute();
			}
		} else{
			// Without a network nothing loads and the loader stays as set above.
			showNoInternetToast();
		}
	}

	/**
	 * Shows the empty-state layout and hides both progress views; the sign-in header is shown only
	 * when there is no login token or the user id is "0".
	 */
	private void showEmptyState(){
		emptyStateLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		headerProgress.setVisibility(View.GONE);
		if (Utility.getLoginToken(this).length() > 0 && !Utility.getUserId(this).equalsIgnoreCase("0")) {
			agentHeaderSignLayout.setVisibility(View.GONE);
		}
		else {
			agentHeaderSignLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.agentlistheadertext2).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.agentlistheadertext2:
			// The sign-in link opens WelcomeFragment only while Utility.isLoggedIn is false.
			if(!Utility.isLoggedIn)
				WelcomeFragment.newInstance(4,"").show(getSupportFragmentManager(),"dialog");
			break;
		case R.id.btnsortsearch:
		case R.id.btnsortsearchlist:
			showSortDialog();
			break;
		}
		
	}

	/**
	 * Builds a new sort dialog on every call; its three sort buttons send their clicks to this
	 * activity's onClick.
	 */
	private void showSortDialog() {
		sortDialog = new Dialog(this);
		sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sortDialog.setContentView(R.layout.savedsearch_sortdialog);
		sortDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
		sortDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		sortDialog.getWindow().setGravity(Gravity.CENTER);
		cancelButton = (Button) sortDialog.findViewById(R.id.peruuta);
		cancelButton.setTypeface(Utility.fontTypeface);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sortDialog.dismiss();
			}
		});

		TextView titleName=(TextView)sortDialog.findViewById(R.id.title_name);
		titleName.setTypeface(Utility.fontTypeface);
		titleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		lastUsedButton = (Button) sortDialog.findViewById(R.id.lastusedfirst);
		lastUsedButton.setTypeface(Utility.fontTypeface);
		lastUsedButton.setOnClickListener(this);
		lastUsedButton.setFocusable(true);
		lastUsedButton.setClickable(true);
		lastUsedButton.requestFocus();
		lastUsedButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		newFirstButton = (Button) sortDialog.findViewById(R.id.nwfirst);
		newFirstButton.setTypeface(Utility.fontTypeface);
		newFirstButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		newFirstButton.setOnClickListener(this);
		newFirstButton.requestFocus();
		oldFirstButton = (Button) sortDialog.findViewById(R.id.oldfirst);
		oldFirstButton.setTypeface(Utility.fontTypeface);
		oldFirstButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		oldFirstButton.setOnClickListener(this);
		oldFirstButton.requestFocus();
		sortDialog.show();
	}

	/**
	 * Fetches the current total and new-ad counts for one search and stores them in its bean, then
	 * redraws the list so the row shows them.
	 */
	protected class SearchCount extends AsyncTask<String, Void, List<BoatObjBean>> {
		BeanSaveSearchList search;
		String searchParams="";
		public SearchCount(BeanSaveSearchList search) {
			// The search's description is used as the query string for the count request.
			searchParams=search.getDescription();
			this.search=search;
		}
		@Override
		protected void onPreExecute() {
			
			
		}
		@Override
		protected List<BoatObjBean> doInBackground(String... params) {

			try {
				// The access token is refreshed first when none is stored.
				if (Utility.getXAccessToken(Savedsearch.this).length() == 0) 
					Utility.refreshAccessToken();
				try {
					// "&type=new" is appended to the description before the request.
					JSONObject json=Utility.fetchJson(searchParams+"&type=new",Savedsearch.this);
					// A null reply or a lost network sets the flag again so the next bind of this
					// row retries.
					if(("" + json).equalsIgnoreCase("null") || !InternetConnectionChangeReceiver.isNetworkAvailable(Savedsearch.this)){
						search.setNotificationsEnabled(true);
					}
					else {
						try{
							if (json.has("error")) {
								search.setNotificationsEnabled(true);
							} else {
								Log.e("", "DalvotoUrl--->SaveSearch " + json.toString());
								// totalNew must be a JSON string for the cast; any exception here
								// is logged and leaves the counts unchanged with the flag cleared,
								// so later binds do not fetch them again.
								String totalNew = (String) json.get("totalNew");
								String totalAds = json.getString("totalAds");
								if (null != search) {
									search.setSearchResultsLastSevenDays(totalNew);
									search.setSearchResults(totalAds);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.f("TEST", "Exception: " + e.getMessage());
						}
					}
				} catch (Exception e) {  e.printStackTrace();  }


			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		 protected void onPostExecute(List<BoatObjBean> result) {
			 adapter.notifyDataSetChanged();
		}
	}
	 /**
	  * Deletes one search on the server, removes its entry from the cache on success, and shows
	  * any error in onPostExecute; the row itself is removed by the caller.
	  */
	 public class RemoveSearch extends AsyncTask<String, String, String> {
		
			final Dialog progressDialog = new Dialog(Savedsearch.this,com.rey.material.R.style.Material_App);
			
			String searchId;
			int position;
			RestClient restClient;
			/**
			 * Starts as an empty object so the checks below work even when no reply was read.
			 */
			JSONObject response = new JSONObject();
			String errorMessage="";
		    public RemoveSearch(String searchId, int position){
		    	this.searchId = searchId;
		    	this.position = position;
		    }
			@Override
			protected String doInBackground(String... params) {
				try {
					
					restClient= new RestClient(Url.agentUrl+searchId);
	            	response = restClient.deleteItem(Url.agentUrl+searchId, false);
	            	// After a 401 the token is refreshed and the delete sent once more; if the
	            	// refresh fails the response text becomes the message, which the error parsing
	            	// below may replace.
	            	if(restClient.getResponseCode()==401){
	            		
						
            	        boolean valid = false;
            	        try {
            	        	valid = Utility.refreshAccessToken();
            	        } catch(Exception ex) {
            	        	ex.printStackTrace();
						}
            	        if(valid){
            	        	restClient= new RestClient(Url.agentUrl+searchId);
			            	response = restClient.deleteItem(Url.agentUrl+searchId, false);
            	        }else{
            	        	errorMessage=""+response;
            	        }
	            	}	
					
					// Success means a "success" field whose text is "true", compared
					// case-insensitively.
					if(response.has("success") && response.getString("success").equalsIgnoreCase("true")){
						try{
							SavedSrchCache cache = new SavedSrchCache();
							File cacheF = cache.getCacheFile(Savedsearch.this);
							if(cacheF.exists()&&cacheF.length()>0) {
								JSONArray jsonArray = cache.readCache(cacheF);
								JSONArray newJsonArray = new JSONArray();
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject object = jsonArray.getJSONObject(j);
									// Ids are compared case-insensitively; every other entry is
									// kept in order and the file is rewritten.
									if (!searchId.equalsIgnoreCase(object.getString("id")))
										newJsonArray.put(object);
									else {
										Log.e("Deleted:", searchId);
									}
								}
								cache.writeCache(Savedsearch.this, "" + newJsonArray);
							}
						}
						catch(Exception ex){ex.printStackTrace();}
					}
					else
					{
						// error_messages is either an object or plain text. An object gives its
						// error_description, or else the value of the first key the iterator
						// yields.
						if(response.getJSONObject("result").get("error_messages") instanceof JSONObject)
		            	{
		            		if(response.getJSONObject("result").getJSONObject("error_messages").has("error_description"))
		                    {
		                		errorMessage=(response.getJSONObject("result").getJSONObject("error_messages").getString("error_description"));
		                    }
		                    else
		                    {
		                    	JSONObject jObj=response.getJSONObject("result").getJSONObject("error_messages");
		                    	errorMessage=response.getJSONObject("result").getJSONObject("error_messages").toString();
		                    	Iterator<String> keys = jObj.keys();
		                    	while( keys.hasNext() ){
		                    	    String key = keys.next();
		                    	    try{
		                    	    	errorMessage=jObj.get(key)+"";
		                    	    	break;
		                    	    }
		                    	    catch(Exception ex){
		                    	    	ex.printStackTrace();
		                    	    }
		                    	}
		                    }
			            	
		            		
		            	}
		            	else
		            	{
		            		errorMessage=((response.getJSONObject("result").getString("error_messages")));
		            	}
					}
				} catch (Exception e) {
					// A reply without a "result" object also ends here, through getJSONObject, and
					// shows the generic message.
					e.printStackTrace();
					errorMessage = MyApplication.getAppContext().getResources().getString(R.string.somethingwrong);
				}	
				return null;
			}
		 
			@Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            // The progress dialog closes before any message is shown.
	            progressDialog.dismiss();
	            // A 410 reply shows the server's error, as does any other failure with an error
	            // message. Otherwise, when one search is left, it is marked dummyUnused as in
	            // SavedAsync.
	            if(restClient.getResponseCode()==410){
            		Utility.showErrorMessage(Savedsearch.this, response);
	            }else
	            if(errorMessage.trim().length()>0){
	            	showMessageDialog(errorMessage,false);
	            }else
	            if(adapter.items.size()==1){
    				adapter.items.get(0).dummyUnused = true;
    				adapter.notifyDataSetChanged();
    			}
	        }
		 
			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            progressDialog.setContentView(R.layout.transloading);
	            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	            progressDialog.setCancelable(true);
	            progressDialog.show();
                loadingLayout.setVisibility(View.GONE);
            	if(agentList.size()==0){
	           		showEmptyState();
	           	}
	        }
	 }

	/**
	 * Sets one search active or inactive on the server, replaces its cache entry with the reply,
	 * and in onPostExecute flips the item's flag and the active count or shows the error.
	 */
	public class ChangeSearchAgentStatus extends AsyncTask<String, String, String> {

		final Dialog progressDialog = new Dialog(Savedsearch.this,com.rey.material.R.style.Material_App);
		String agentId;
		int position;
		boolean active;
		String successMessage;
		String errorMessage = "";
		JSONObject response = new JSONObject();
		public ChangeSearchAgentStatus(String agentId, int position, boolean active){
			this.agentId = agentId;
			this.position = position;
			this.active = active;
			successMessage = "";
		}
		@Override
		protected String doInBackground(String... params) {
			RestClient restClient = null;
			try {
				JSONObject agentInfo = new JSONObject();
				// The request body is {"agentInfo": {"isActive": active}}.
				agentInfo.put("isActive", active);
				JSONObject mainJson = new JSONObject();
				mainJson.put("agentInfo", agentInfo);
				restClient = new RestClient(Url.agentUrl);
				response = restClient.putJson(Url.agentUrl+agentId, mainJson);
				// After a 401 the token is refreshed and the PUT sent again; a failed refresh puts
				// the response text into errorMessage, which the status checks below may replace.
				if(restClient.getResponseCode()==401){
            		
					
        	        boolean valid = false;
        	        try {
        	        	valid = Utility.refreshAccessToken();
        	        } catch(Exception ex) {
        	        	ex.printStackTrace();
					}
        	        if(valid){
        	        	  restClient = new RestClient(Url.agentUrl);
          				response = restClient.putJson(Url.agentUrl+agentId, mainJson);
        	        }else{
        	        	errorMessage=""+response;
        	        }
            	}	

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = MyApplication.getAppContext().getResources().getString(R.string.somethingwrong);
				// Returning here keeps the status checks below from running without a reply, since
				// restClient may still be null.
				return null;
			}
			try {
				// A 422 reply sets the message to the value of whichever key the iterator yields
				// last.
				if(restClient.getResponseCode()==422){
					try {
						JSONObject obj = response;
						Iterator<String> keys = obj.keys();
						while( keys.hasNext() ){
						    String key = keys.next();
						    errorMessage = obj.get(key)+"";
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else if(restClient.getResponseCode()!=200){
					if(response.has("result")){
						// Same error shapes as in RemoveSearch: error_description, else the first
						// key's value, else the plain text.
						if(response.getJSONObject("result").get("error_messages") instanceof JSONObject)
		            	{
		            		
		            		if(response.getJSONObject("result").getJSONObject("error_messages").has("error_description"))
		                    {
		                		errorMessage=(response.getJSONObject("result").getJSONObject("error_messages").getString("error_description"));
		                    }
		                    else
		                    {
		                    	JSONObject jObj=response.getJSONObject("result").getJSONObject("error_messages");
		                    	errorMessage=response.getJSONObject("result").getJSONObject("error_messages").toString();
		                    	Iterator<String> keys = jObj.keys();
		                    	while( keys.hasNext() ){
		                    	    String key = keys.next();
		                    	    try{
		                    	    	errorMessage=jObj.get(key)+"";
		                    	    	break;
		                    	    }
		                    	    catch(Exception ex){
		                    	    	ex.printStackTrace();
		                    	    }
		                    	}
		                    	
		                    }
			            }
			            else
			            {
			            	errorMessage=((response.getJSONObject("result").getString("error_messages")));
			            }
			            
					}
					else{
						// A non-200 reply without a "result" object gets the generic message.
						errorMessage = MyApplication.getAppContext().getResources().getString(R.string.somethingwrong);
					}
				}
				else{
					// The success message depends on the state that was asked for.
					successMessage = active ? getString(R.string.agttoactsuc) : getString(R.string.agttodctsuc);
					try{
						SavedSrchCache cache = new SavedSrchCache();
						File cacheF = cache.getCacheFile(Savedsearch.this);
						if(cacheF.exists()&&cacheF.length()>0) {
							JSONArray jsonArray = cache.readCache(cacheF);
							JSONArray newJsonArray = new JSONArray();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								// The entry with the matching id is replaced by the whole server
								// reply; all others are kept as they were.
								if (agentId.equalsIgnoreCase(object.getString("id"))) {
									Log.e("Updated", agentId + ":A");
									newJsonArray.put(response);
								} else
									newJsonArray.put(object);
							}
							cache.writeCache(Savedsearch.this, "" + newJsonArray);
						}
					}
					catch(Exception ex){ex.printStackTrace();}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = MyApplication.getAppContext().getResources().getString(R.string.somethingwrong);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(errorMessage.trim().length()>0){
				showMessageDialog(errorMessage,false);
				// The item's isActive was never changed, so redrawing puts the switch back to its
				// old state.
				adapter.notifyDataSetChanged();
			}else{
				// The flag is flipped, not set to the value sent; the bound check skips the flip
				// when a delete has shortened the list since the request started.
				if (position < adapter.items.size()) {
					adapter.items.get(position).setActive(!adapter.items.get(position).isActive());
					// Example: activeCount 2 and the item becomes active, so the count becomes 3;
					// becoming inactive would make it 1.
					activeCount = adapter.items.get(position).isActive() ? activeCount+1 : activeCount-1;
				}
				adapter.notifyDataSetChanged();
				Utility.setActiveAgentNum(Savedsearch.this,activeCount);
				// totalCount is set to the list size.
				totalCount = adapter.items.size();
				updateCountText();
				if(successMessage!=null&&successMessage.length()>0){
					showMessageDialog(successMessage,false);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setContentView(R.layout.transloading);
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}
	/**
	 * Fetches one full search by id into lastResponse. With request type "Editsearch" it opens
	 * Search for editing; with any other type it opens SearchResult, copying the caller's date
	 * field and value when updateMode is true.
	 */
	public class SearchAgentdetailsforedit extends AsyncTask<String, String, String> {

		final Dialog progressDialog = new Dialog(Savedsearch.this, com.rey.material.R.style.Material_App);
		String agentId,agentName,requestType;
		BeanSaveSearchList searchAgent;
		boolean updateMode;
		String errorMessage = "";
	    public SearchAgentdetailsforedit(BeanSaveSearchList item,String requestType,boolean updateMode){
	    	this.agentId = item.getId();
	    	this.agentName = item.getName();
	    	this.requestType = requestType;
	    	this.updateMode=updateMode;
	    	this.searchAgent=item;
	    }
		@Override
		protected String doInBackground(String... params) {
			try {
				String URL= Url.agentUrl+agentId;
				RestClient restClient= new RestClient(URL);
				restClient.fetchPreparedGet(0);
				// The body is parsed before the status is checked, so a body that is not a JSON
				// object ends in the generic message.
				lastResponse = new JSONObject(restClient.getResponseBody());
				// A 200 reply needs nothing more; lastResponse already holds it.
				if(restClient.getResponseCode()==200) {

				} else if(restClient.getResponseCode()==401){


					boolean valid = false;
					try {
						valid = Utility.refreshAccessToken();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					if(valid){
						// The retry goes through Utility.fetchJson, and its result replaces
						// lastResponse.
						lastResponse = Utility.fetchJson(URL,Savedsearch.this);
					}else{
						errorMessage= ""+lastResponse;
					}
				}
				else if(restClient.getResponseCode()==404 || restClient.getResponseCode()==403){
					// 404 and 403 replies carry their message in an "error" field.
					errorMessage=(lastResponse.getString("error"));
				}
				else{
					if((lastResponse.getJSONObject("result").get("error_messages") instanceof JSONObject))
					{
						if(lastResponse.getJSONObject("result").getJSONObject("error_messages").has("error_description"))
						{
							errorMessage=(lastResponse.getJSONObject("result").getJSONObject("error_messages").getString("error_description"));
						}
						else
						{
							JSONObject jObj=lastResponse.getJSONObject("result").getJSONObject("error_messages");
							errorMessage=lastResponse.getJSONObject("result").getJSONObject("error_messages").toString();
							Iterator<String> keys = jObj.keys();
							while( keys.hasNext() ){
								String key = keys.next();
								try{
									errorMessage=jObj.get(key)+"";
									break;
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
							}

						}


					}
					else
					{
						errorMessage=((lastResponse.getJSONObject("result").getString("error_messages")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = MyApplication.getAppContext().getResources().getString(R.string.somethingwrong);
			}
			return null;
		}
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
			// Nothing is shown once the activity is finishing.
			if(isFinishing()){
				return;
			}
            if(progressDialog != null)
               progressDialog.dismiss();
            if(errorMessage.trim().length()>0){
            	Toast.makeText(Savedsearch.this, ""+errorMessage, Toast.LENGTH_LONG).show();
            }
            else{
            	if(requestType.equalsIgnoreCase("Editsearch")){
					boolean isBMWSeries = false;
            		try {
						// Any makeModel entry with id 8 sends the flow through the model list
						// request below; a missing or null makeModel skips it.
						if(lastResponse.has("makeModel")&&JSONObject.NULL!=lastResponse.get("makeModel")) {
							JSONArray json = lastResponse.getJSONArray("makeModel");
							for (int i = 0; i < json.length(); i++) {
								JSONObject moddelCode = json.getJSONObject(i);
								if (moddelCode.getInt("id") == 8) {
									isBMWSeries = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
            			
					if (isBMWSeries) {
						// the model list is loaded first, Search is opened in onTaskComplete
						String url = Url.apiBaseUrl + "model?makeId=8";
						// Request code 1 with this activity as listener; onTaskComplete then opens
						// Search with the model list and lastResponse.
						new AsyncHttpsRequestManage(Savedsearch.this, url, Savedsearch.this, 1,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				}
					else {
						Intent searchIntent = new Intent(Savedsearch.this, Search.class);
						try {
							// Search gets the full search as JSON text under editadvResponse.
							searchIntent.putExtra("editadvResponse", "" + lastResponse);
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(searchIntent);
					}
            		
            		
            	}else{
            		
            		// The bean is built from the fresh reply, so the counts checked here are the
            		// server's, not the row's.
            		BeanSaveSearchList item = new BeanSaveSearchList(lastResponse);
            		if((item.getSearchResults().equalsIgnoreCase("0") ||  item.getSearchResults().equalsIgnoreCase("null")))
            		{
            			showMessageDialog(getString(R.string.noresults),false);
            		}
            		else{
	            		Intent i = new Intent();
	    				i.setClass(Savedsearch.this, SearchResult.class);
	    				// Results are opened sorted by lastModified, newest first.
	    				item.sortBy = "lastModified";
	    				item.sortOrder = "desc";
	    				if(updateMode){
	    					// In update mode the date field and value come from the bean passed
	    					// in, not from the reply.
	    					item.setDateField(searchAgent.getDateField());
		    				item.setDateValue(searchAgent.getDateValue());
		    				
	    				}
	    				i.putExtra("item_list_name", "Tallennettu haku");
	    				i.putExtra("fullSavedAgent", item);
	    				i.putExtra("classname","SearchAgentdetailsforedit");
	    				startActivity(i);
            		}
            	}
           		     
            }
            
            
        }
        @Override
        protected void onPreExecute() {
        	
            super.onPreExecute();
            // Shows a transparent, cancellable loading dialog until onPostExecute dismisses it.
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(true);
           progressDialog.show();  
            
        }
  }
	
	@Override
	public boolean hasActions(int position, SwipeDirection direction) {
		// the list header (position 0) cannot be swiped
		if(position==0)
			return false;
		// Any left or right swipe of a search row is allowed; other directions are not.
		if(direction.isLeft()){
			return true;
		}else if(direction.isRight()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean shouldDismiss(int i, SwipeDirection swipeDirection) {
		if (swipeDirection == SwipeDirection.DIRECTION_FAR_LEFT) return swipeDirection == SwipeDirection.DIRECTION_FAR_LEFT;
		if (swipeDirection == SwipeDirection.DIRECTION_FAR_RIGHT) return swipeDirection == SwipeDirection.DIRECTION_FAR_RIGHT;
		if (swipeDirection == SwipeDirection.DIRECTION_NEUTRAL) return swipeDirection == SwipeDirection.DIRECTION_NEUTRAL;
		return false;
	}

	@Override
	public void onSwipe(int[] arg0, SwipeDirection[] arg1) {
		for (int i = 0; i < arg0.length; i++) {

			SwipeDirection direction = arg1[i];
			int position = arg0[i];
			switch (direction) {
			case DIRECTION_FAR_LEFT:
			case DIRECTION_FAR_RIGHT:

				// Without a network the row stays and only a toast is shown.
				if (!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					break;
				}
				// skip the list header
				position=position-1;
				// The item is taken out before the confirm dialog opens; the dialog either deletes
				// it on the server or puts it back at this index.
				BeanSaveSearchList item = adapter.items.get(position);
				adapter.items.remove(position);
				adapter.notifyDataSetChanged();

				adapter.showDeleteDialog(position,item,item.getName());
				break;
			default:
				break;
			}
			
			// Redraws after each entry, including swipes that did nothing.
			adapter.notifyDataSetChanged();		
		}
	}
	public void showNoInternetToast(){
       
        runOnUiThread(new Runnable(){
            public void run(){
            	try{
            		Toast.makeText(getApplicationContext(),getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            	}
            	catch(Exception ex){
            		ex.printStackTrace();
            	}
            }
        });
        
    }
	@Override
	public void onTaskComplete(JSONArray jsonArray, int rescode) {
		if(jsonArray!= null){
    		Intent i = new Intent(this,Search.class);
    		try {
    			i.putExtra("bmwseariesresponse", ""+jsonArray);
    			i.putExtra("editadvResponse", ""+lastResponse);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		startActivity(i);
    	}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utility.setCurrentUrl("Savedsearch");
		if(savedLoadTask!=null){
			// Cancels the list load still running, if any.
			savedLoadTask.cancel(true);
			savedLoadTask=null;
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("Savedsearch","OnNewIntentCalled");
		Bundle b = intent.getExtras();

		if(b!=null)
		{
			try{
				String notifMsg=b.getString("savSearchMsg");
				if(notifMsg!=null){
					showMessageDialog(notifMsg,false);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			BeanSaveSearchList search = (BeanSaveSearchList)b.getSerializable("notifAgent");
			if(search!=null){
				openSearchDetails(search,true);
			}
		}
		Utility.reloadPending=true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up button closes the activity.
			finish();			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private void openSearchDetails(BeanSaveSearchList search,boolean update){
		// Always opens results, not the editor, with the given updateMode.
		new SearchAgentdetailsforedit(search,"SearchResult",update).execute();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(savedLoadTask!=null){
			savedLoadTask.cancel(true);
			// getStatus is read after cancel; a task that had already finished does not trigger a
			// reload.
			if(savedLoadTask.getStatus()!=AsyncTask.Status.FINISHED)
				loadCancelled=true;
			savedLoadTask=null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Utility.setPendingUrl("Savedsearch");
		// Marks this screen as the current tab and records it as the pending URL each time it
		// comes to the front.
		Utility.currentTab=2;
		// This flag is also cleared by a successful SavedAsync, so only a reload still pending at
		// this point, or a load cancelled in onPause, runs here. The load skips the cache and
		// shows only the header progress.
		if(Utility.reloadPending||loadCancelled){
			Utility.reloadPending=false;
			loadCancelled=false;
            loadSearches(false,false,true);

		}
	}
}
