package com.galmetra.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.GetSSLToken;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.garnoro.WelcomeFragment;

/*
 * This Class includes The Top pannel Bar with the tab buttons.
 */
public class Toppannel extends Fragment {  

	
	public ImageButton  backButton,moreOptionsButton,searchButton,savedSearchButton,favouriteButton;
	private ImageButton  newPostButton;
	TextView menuBadge;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toppannelbar, container, false);
		
		
		
		//back button...
		backButton = (ImageButton) view.findViewById(R.id.back);
		// The back button is never shown in this bar.
		backButton.setVisibility(View.GONE);
		
		//search button...
		searchButton = (ImageButton) view.findViewById(R.id.search);
		searchButton.setImageDrawable(getResources().getDrawable(R.drawable.tab1));
		searchButton.setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				// Tab 1 relaunches Search as the root of a fresh task, clearing every activity
				// stacked above it.
				if(Utility.selectedTab != 1){
					Intent intent = new Intent();
					intent.setClass(getActivity(), Search.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_left);
					Utility.selectedTab = 1;
					Utility.tabChanged = true;
				}	
			
			}          
		});  
		
		
		
		
		//Saved Search button
		savedSearchButton = (ImageButton) view.findViewById(R.id.savedsearch);
		savedSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.tab2));
		savedSearchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Reopens Savedsearch when either the tab index or the current activity name
				// differs, so a stale selectedTab of 2 still navigates; SINGLE_TOP reuses an
				// instance already on top.
				if(Utility.selectedTab != 2 || !"Savedsearch".equalsIgnoreCase(Utility.getPendingUrl())){
					Intent intent = new Intent();
					intent.setClass(getActivity(), Savedsearch.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_left);
					Utility.selectedTab = 2;
					Utility.tabChanged = true;
				}
			}	
						
		});
		
		//Favourites button...
		favouriteButton = (ImageButton) view.findViewById(R.id.favourite);
		favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.tab3));
		favouriteButton.setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				// Only a logged-in user with a favourites count other than "0" gets
				// FavMainActivity; everyone else lands on Favourites. Neither path updates
				// selectedTab.
				if((Utility.getLoginToken(getActivity()).length() >0 ) && !Utility.getFavouritesCount(getActivity()).equalsIgnoreCase("0")){
					Intent intent = new Intent();
					intent.setClass(getActivity(), FavMainActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_left);
					Utility.tabChanged = true;
				}else{
				Intent intent = new Intent();
				intent.setClass(getActivity(), Favourites.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);	
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_left);
				}
			}          
		});  
		
		
	
		//Options button...
		moreOptionsButton = (ImageButton) view.findViewById(R.id.moreopt);
		moreOptionsButton.setImageDrawable(getResources().getDrawable(R.drawable.tab5));
		moreOptionsButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
			// Same rule as the saved search tab, with tab index 4 tied to UserOptions.
			if(Utility.selectedTab != 4 || !"UserOptions".equalsIgnoreCase(Utility.getPendingUrl())){
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserOptions.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_left);		
				Utility.selectedTab = 4;
				Utility.tabChanged = true;
			}
			}    

		});   
		
		
		//NEW POST BUTTON			
		newPostButton = (ImageButton) view.findViewById(R.id.btnNewPost); 
		newPostButton.setImageDrawable(getResources().getDrawable(R.drawable.tab4));
		newPostButton.setOnClickListener(new View.OnClickListener() {  

			public void onClick(View v) {
				
			// A non-empty login token counts as logged in; otherwise the welcome dialog is offered
			// instead.
			if(Utility.getLoginToken(MyApplication.getAppContext()).length() >0 ){//logged in	
				if(InternetConnectionChangeReceiver.isNetworkAvailable(MyApplication.getAppContext())){ 
					BaseFragmentActivity atv= null;
					// Any host whose current name is not SearchResult is cast as a Search, so this
					// bar must only sit in those two activities.
					if("SearchResult".equalsIgnoreCase(Utility.getPendingUrl()))//search result
					atv = (SearchResult) getActivity();
					else
						atv = (Search)getActivity();
					try{
					if(Utility.isMobileVerificationRequired(getActivity()) || Utility.isMissingDetails(MyApplication.getAppContext()))
					{
						// fetch a new SSL token before posting
						Utility.newPostPending = true;
						try{
						if(InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())){
							new GetSSLToken(getActivity(),Url.SSL_TOKEN_URL,Url.SSL_TOKEN_URL,true).execute();
						}
						else{
							Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
							// Without a network, this returns before any token request or sketch
							// load.
							return;
					}
						}catch (Exception e) {
							e.printStackTrace();
						}
				}
				else{
					new SketchOperation(atv).loadSketch("sketch-" + Utility.getUuid(MyApplication.getAppContext()));
					
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else{
					Toast.makeText(MyApplication.getAppContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
	    		}
			else{
				// The welcome dialog opens only while loginDialogShown is false.
				if(!Utility.loginDialogShown){
	    				FragmentManager fm = getActivity().getSupportFragmentManager();
			    		WelcomeFragment dialogFragment1= WelcomeFragment.newInstance(2,"");
			    		dialogFragment1.show(fm, "dialog");							
				} 
			}					
				
		} //end of onClick  

		});
		
		
		menuBadge=(TextView) view.findViewById(R.id.tvmnubadge);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		
		try{
			if(menuBadge!=null){
		    if(Utility.getLoginToken(MyApplication.getAppContext()).length() >0 ){
		    	// When logged in with a count of zero, the badge visibility is left as it was. A
		    	// count of 3 shows "3".
		    	if(Utility.unreadCount>0)
		    	{
		    	menuBadge.setVisibility(View.VISIBLE);	
		    	menuBadge.setText(Utility.unreadCount+"");
		    	}
		    }
		    else
		    menuBadge.setVisibility(View.GONE);		
			}
	     }catch (Exception e) {
				
				e.printStackTrace();
			}
		
	}
	
	
}
