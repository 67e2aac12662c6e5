/*
 * Launch screen that resets global session state and completes a pending forced logout, including
 * clearing stored tokens, user fields, favorites and users. It then opens Search, either after
 * splashDelay through delayedNavigation or at once when offline. openSearch cancels the pending
 * callback before starting Search, forwards any launch extras and finishes the splash. Pressing
 * back also cancels the callback so Search does not open afterwards.
 */
package com.galmetra.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.galmetra.handler.Database;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.ArrayList;

public class SplashScreen extends BaseFragmentActivity
{
	private Handler handler;
	/**
	 * Milliseconds before delayedNavigation opens Search.
	 */
	private int splashDelay = 3000;
	protected String logTag = "SplashScreen";
	protected boolean navigated;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utility.setPendingUrl("SplashScreen");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The instance is not stored; it is created for its constructor's work with this context
		// and the current API environment.
		new Url(this, Utility.getApiEnvironment(this));


		Utility.dataLoaded = false;

		Utility.sessionItems=new ArrayList<>();
		Utility.refreshRequired=true;

		// A pending logout clears the stored session and local user data
		if(Utility.isForceLogout(MyApplication.getInstance())){
			Utility.setXAccessToken(this,"");
			Utility.setRefreshToken(this,"");
			Utility.setUserId(this, "0");
			Utility.setUserName(this,"");
			Utility.setUserEmail(this, "");
			Utility.setUserType(this, "");
			Utility.setCompanyName(this,"");
			Utility.setUnreadCount(this, 0);
			Utility.sessionCache.clear();

			// Declared outside the try so the finally block can close it even if open or a delete
			// throws.
			Database database = null;
			try {
				database = new Database(this);
				database.open();
				database.deleteFavorites();
				database.deleteUsers();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (database != null) {
					database.close();
				}
			}

			Utility.refreshRequired=true;
			// Clearing the flag makes this wipe run once per logout request.
			Utility.setForceLogout(MyApplication.getInstance(), false);
			Utility.setLoggedIn(this, false);
			Utility.setRememberLogin(this, false);
			Utility.selectedPosition = -1;
			System.out.println("setLogoutRequired :DONE");

		}else{
			System.out.println("setLogoutRequired :PROBLEM");

		}

		Utility.activityCount=0;
		Utility.inBackground=false;
		Utility.appLaunched=true;
		Log.e("ActivityState", "APP LAUNCHED");

		Utility.setBadgeCount(MyApplication.getInstance(), 0);

		setContentView(R.layout.splashscreen);
		navigated = false;

		handler = new Handler();
		// Queues navigation first; the offline check below can cancel it and leave at once.
		handler.postDelayed(delayedNavigation, splashDelay);

		if (!InternetConnectionChangeReceiver.isConnected(this)) {
			openSearch();
		}

		RestClient.retrofit=null;


	}
	private void openSearch() {
		try {
			handler.removeCallbacks(delayedNavigation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Launch extras, such as those from a notification, are copied to Search along with
		// isFromNotification true; without extras Search starts plain.
		if (this.getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			Intent i = new Intent(this, Search.class);
			i.putExtras(extras);
			i.putExtra("isFromNotification", true);
			startActivity(i);
		} else {
			startActivity(new Intent(this, Search.class));
		}
		// Finishing removes the splash from the back stack, so back from Search does not return
		// here.
		finish();
	}
	@Override
	protected void onDestroy() {
		Utility.setCurrentUrl("SplashScreen");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Utility.setPendingUrl("SplashScreen");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		try {
			// Cancelling here stops Search from opening after the user has left the splash.
			handler.removeCallbacks(delayedNavigation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onBackPressed();
	}

	private Runnable delayedNavigation = new Runnable() {
		@Override
		public void run() {
			if (!navigated) {
				openSearch();
			}
		}

	};
}
