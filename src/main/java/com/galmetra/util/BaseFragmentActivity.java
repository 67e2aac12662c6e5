/*
 * Base activity shared by the app's screens. Through its lifecycle callbacks it keeps a
 * process-wide count of started activities in static Utility fields, and it also drives a second
 * counter in GoogleAnalyticsSessionManager. When the Utility count drops to zero, onStop marks the
 * app as in the background. The next onStart brings it back to the foreground and sets
 * needsUserRefresh, which onResume consumes to reload the user once. The class also answers
 * fragment dialog actions (welcome, login, forgot password), hides the keyboard when a touch ends
 * outside the focused text field, and copies a GPS fix into Utility after request 503.
 */
package com.galmetra.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galmetra.main.InAppWeb;
import com.galmetra.main.MyApplication;
import com.galmetra.main.Search;
import com.garvolix.galmetra.R;
import com.garnoro.LoginFragment;
import com.garnoro.WelcomeFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseFragmentActivity extends AppCompatActivity implements WelcomeFragment.OnFragmentInteractionListener
	, LoginFragment.OnFragmentInteractionListener,LocationChangeListener {

	/**
	 * Never assigned in this class; the methods here only stop it or read its location when it is
	 * non-null.
	 */
	public GPSTracker gpsTracker;
	/**
	 * Set in onCreate, so it refers to the most recently created activity of any subclass.
	 */
	private static BaseFragmentActivity instance;
	private Tracker tracker;

	public static String currentDateString(){
		// Gives day/month/year with a US locale so the digits are always ASCII;
		// showWelcomeIfNeeded compares these strings for equality, so the format must stay the
		// same as the stored one.
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
	}

	@Override
	public void onLocationChanged(Location location){
		if (gpsTracker != null ){
			// The first location update turns GPS off, so only one fix is taken.
			gpsTracker.stopUsingGPS();
		}
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The focus is captured before dispatching, so the keyboard check only runs when a text
		// field had focus when the event arrived.
		View v = getCurrentFocus();
		boolean ret = false;
		try
		{
			ret = super.dispatchTouchEvent(event);
			if (v instanceof EditText)
			{
				View w = getCurrentFocus();
				int scrcoords[] = new int[2];
				w.getLocationOnScreen(scrcoords);
				// This converts raw screen coordinates into the parent's coordinates of the view
				// focused after dispatch. For example, with the view at screen x 100, left 20 and
				// right 220, a raw x of 50 gives 50 + 20 - 100 = -30, which is less than 20, so
				// the touch is outside.
				float x = event.getRawX() + w.getLeft() - scrcoords[0];
				float y = event.getRawY() + w.getTop() - scrcoords[1];
				// hide the keyboard when the touch ends outside the focused text field
				if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public void handleDialogAction(String dialogAction, Map<String, String> actionInputs, FragmentActivity
			activity, String fromActivity){
		if ("WELCOME".equalsIgnoreCase(dialogAction)){
			// Once any welcome dialog has been shown, further WELCOME actions do nothing.
			if (Utility.welcomeShown)
				return ;
			FragmentManager fm = getSupportFragmentManager();
			DialogFragment frg = WelcomeFragment.newInstance(0,fromActivity);
			frg.show(fm, "dialog");
		}
		else if ("LOGIN".equalsIgnoreCase(dialogAction)){
			FragmentManager fm = getSupportFragmentManager();
			DialogFragment frg = LoginFragment.newInstance(fromActivity,"");
			frg.show(fm, "dialog");
		}else if ("FORGOTPASS".equalsIgnoreCase(dialogAction)) {
			try {
				// The URL opens in an external viewer. If no app handles ACTION_VIEW, it falls
				// back to InAppWeb with the URL in the "shareurl" extra.
				String urlToCall = Url.forgotPasswordUrl;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlToCall));
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Intent intent = new Intent();
				intent.setClass(this, InAppWeb.class);
				intent.putExtra("shareurl", Url.forgotPasswordUrl);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAction(String dialogAction, Map<String, String> actionInputs, FragmentActivity activity) {
		// Forwards with an empty fromActivity, so dialogs opened this way get "" as their source.
		handleDialogAction(dialogAction, actionInputs, activity, "");
	}

	/**
	 * This is static, so the value last set by any subclass decides the transition every activity
	 * uses in onResume.
	 */
	protected static boolean reverseTransition = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("BaseFragmentActivityResult","called");
		if (requestCode == 503)
		{
			// The location is copied only when the latitude is above zero; otherwise Utility keeps
			// its old values and GPS keeps running.
			if (gpsTracker != null && gpsTracker.getLatitude() >0 )
			{

				Utility.currentLatitude = ""
						+ gpsTracker.getLatitude();

				Utility.currentLongitude = ""
						+ gpsTracker.getLongitude();

				Log.debug("onactires",gpsTracker.getLatitude()+Utility.currentLongitude);
				gpsTracker.stopUsingGPS();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		try {
			// Each created activity increments the analytics counter, and onDestroy decrements it.
			// Failures are only printed, so the activity is still created without a tracker.
			GoogleAnalyticsSessionManager.initialize(getApplication()).incrementActivityCount();
			MyApplication application = (MyApplication) getApplication();
			tracker = application.getTracker();
			mFirebaseAnalytics = application.getFirebaseAnalytics();
		}catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("ActivityState", "onCreate:" + Utility.activityCount);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}catch (Exception e){
			e.printStackTrace();
		}

		// This is the Utility start/stop counter, not the analytics one. At zero, when the
		// analytics count is still above 1 and a tracked class exists, that count is drained to
		// zero. The Search screen is then started if the last recorded URL names one of the three
		// listed screens.
		if (Utility.activityCount == 0) {
			Log.e("ActivityState", "APPLICATION CLOSED");
			Class trackedClass = GoogleAnalyticsSessionManager.getInstance().getTrackedClass();
			if (((GoogleAnalyticsSessionManager.getInstance()).getActivityCount() > 1) && trackedClass != null) {
				while ((GoogleAnalyticsSessionManager.getInstance()).getActivityCount() > 0) {
					(GoogleAnalyticsSessionManager.getInstance()).decrementActivityCount();
				}
			}

			if (trackedClass != null) {
				try {
					Log.e("Last Closed class", "" + Utility.getCurrentUrl() + "");

					if ("Savedsearch".equalsIgnoreCase(Utility.getCurrentUrl()) || "Favourites".equalsIgnoreCase(Utility.getCurrentUrl()) || "OwnAdActivity".equalsIgnoreCase(Utility.getCurrentUrl())) {
						Intent intent = new Intent(this, Search.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		try {
			if (Utility.needsUserRefresh) {
				// The flag is cleared before the request, so each return to the foreground reloads
				// the user at most once, and only when a login token is stored.
				Utility.needsUserRefresh = false;
				if (Utility.getLoginToken(this).length() > 0) {
					new GetUserinfo(this).execute();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			super.onResume();
			// A user without a token, or with user id "0", gets the daily welcome check, except
			// while the pending URL is the splash screen.
			if (Utility.getLoginToken(MyApplication.getAppContext()).length() == 0 || Utility.getUserId
					(MyApplication.getAppContext()).equalsIgnoreCase("0")) {
				if (!"SplashScreen".equalsIgnoreCase(Utility.getPendingUrl()))
					showWelcomeIfNeeded();
			}

			if (Utility.getPendingUrl().equalsIgnoreCase("CarAdviewSingle"))
				overridePendingTransition(R.anim.anim_actup, R.anim.stay);
			else {
				if (!reverseTransition) {
					overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_left);
				} else {
					overridePendingTransition(R.anim.stay, R.anim.anim_actdown);
				}
			}

			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			try {
				List myList = am.getRunningAppProcesses();
				// Takes the first running process entry. The recorded class is the runtime class
				// of that entry, so trackedClass becomes non-null once any onResume gets this far,
				// which the onDestroy checks depend on.
				ActivityManager.RunningAppProcessInfo runningActivityInfo = (ActivityManager.RunningAppProcessInfo) myList.get(0);

				GoogleAnalyticsSessionManager.getInstance().setTrackedClass(runningActivityInfo.getClass());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		}

	@Override
	public void onStart() {
		try {
			super.onStart();
			// Every started activity of any subclass raises the shared count. The first start
			// after going to the background flags the user refresh that onResume performs.
			Utility.activityCount++;
			if (Utility.inBackground) {
				Log.e("ActivityState", "FOREGROUND");
				Utility.inBackground = false;
				Utility.needsUserRefresh = true;
			}

			Log.e("ActivityState", "onStart:" + Utility.activityCount);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onStop(){
		super.onStop();
		Utility.activityCount--;
		// The inBackground test makes the background work run once per transition. That work
		// resets pendingItems and stops GPS.
		if (Utility.activityCount == 0 && !(Utility.inBackground)) {
			Log.e("ActivityState", "BACKGROUND");
			Utility.pendingItems = new ArrayList<>();
			Utility.inBackground = true;

			if(gpsTracker!=null ){
				gpsTracker.stopUsingGPS();
			}

		}
		Log.e("ActivityState", "onStop:" + Utility.activityCount);

	}

	/**
	 * Shows the welcome dialog at most once per day and stores today's date.
	 */
	public void showWelcomeIfNeeded()
	{
		// The first call only records the date, so no welcome appears that day. Later calls show
		// it when the stored date differs from today and no welcome has been shown. The date is
		// recorded either way, so a skipped showing still counts for the day.
		String oldDate = Utility.getOncePerDayDate(this);

		if (oldDate.trim().length() == 0) {
			Utility.setOncePerDayDate(this, currentDateString());
			return;
		}

		if (oldDate.equals(currentDateString())) {
			return;
		}
		if (!Utility.welcomeShown) {
			FragmentManager fm = getSupportFragmentManager();
			DialogFragment frg = WelcomeFragment.newInstance(0,"WEL");
			frg.show(fm, "dialog");
		}

		Utility.setOncePerDayDate(this, currentDateString());
	}
}
