/*
 * Shows a single ad by its id. onCreate refreshes the dealer and gender flags from the local user
 * record, then starts GetsingleidDetails if the intent carries fullAdId. That task fetches the ad
 * from the search endpoint, repeats the request once after a token refresh on a 401, and parses
 * the first array element. On success a CarPager fragment shows the result; an empty result or any
 * other status shows a no-data toast and finishes. Without network the activity finishes before
 * any layout is set.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.galmetra.handler.Database;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullBoatObj;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarAdviewSingle extends BaseFragmentActivity {


	/**
	 * Appended to the search URL as identificationList. When the extra is missing it stays empty,
	 * no fetch is started, and the frame stays blank.
	 */
	String fullAdId = "";
	private Database database;
	private FullUser fullUser;

	@Override
	public void onBackPressed() {
		overridePendingTransition(R.anim.anim_actdown, R.anim.anim_actdown);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean internetOn = InternetConnectionChangeReceiver
				.isNetworkAvailable(CarAdviewSingle.this);

		if (!internetOn) {
			Toast.makeText(this, getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {

			Utility.setPendingUrl("CarAdviewSingle");

			setContentView(R.layout.caradviewsingle_layout);
			database = new Database(CarAdviewSingle.this);
			database.open();

			String userGender = "";

			// A non-empty registration id is taken as a signed-in user, so only then is the local
			// user row read and isDealer set from userType "D", compared case-insensitively.
			// Otherwise isDealer keeps its previous static value, while userGender is reset to
			// empty.
			if (Utility.getRegistrationId(this).length() > 0) {
				fullUser = database.getUser(Utility
						.getUserId(this));

				if (fullUser.userType != null
						&& fullUser.userType
						.equalsIgnoreCase("D")) {
					Utility.isDealer = true;
				} else {
					Utility.isDealer = false;
				}
				userGender = fullUser.gender;

			}

			Utility.userGender = userGender;
			database.close();

			Intent intent = getIntent();

			if (intent != null) {

				if (intent.getExtras() != null) {
					if (intent.getExtras().get("fullAdId") != null) {
						setTheme(R.style.MyActivityTheme);
						fullAdId = intent.getExtras().getString("fullAdId");

						new GetsingleidDetails().execute();
					}
				}
			}

		}


	}
	
	@Override
	protected void onResume() {
		// Applied on every resume as well as in onCreate, so the value names this screen whenever
		// it returns to the foreground.
		Utility.setPendingUrl("CarAdviewSingle");
		super.onResume();
	}

	public class GetsingleidDetails extends AsyncTask<String, Void, BoatObjBean> {

		Dialog loadingDialog;
		RestClient client;
		private boolean retryMode;

		@Override
		protected BoatObjBean doInBackground(String... params) {

			try {
				retryMode = false;

				String url = Url.searchUrl + "?identificationList=" + fullAdId;
				client = new RestClient(url);

				String jsonArrText = client.getJsonArrayText(url);

				// A 401 triggers one token refresh, whose failure is only logged, and one repeat
				// of the request with a new client. The response code of that repeat decides the
				// outcome below.
				if (client.getResponseCode() == 401) {

					try {

						Utility.refreshAccessToken();

					} catch (Exception e) {
						e.printStackTrace();
					}

					if (retryMode) {
						client = new RestClient(url);
						client.fetchPreparedGet(0);

					} else {
						client = new RestClient(url);
						jsonArrText = client.getJsonArrayText(url);

					}

				}

				if (client.getResponseCode() == 200) {

					FullBoatObj fullBoatObj = new FullBoatObj();

					if (retryMode) {

						JSONObject fullad = new JSONObject(
								client.getResponseBody());

						return fullBoatObj.parseBoat(fullad);
					} else {

						if (jsonArrText != null){

							// Only the first element is parsed. A null text or an empty array
							// falls through to return null, which onPostExecute treats as no data.
							JSONArray jsonArr = new JSONArray(""+jsonArrText);

							if (jsonArr.length() > 0) {

								JSONObject jsonObj = jsonArr.getJSONObject(0);

								BoatObjBean bb = fullBoatObj
										.parseBoat(jsonObj);

								return bb;

							}

						}

					}

				}

			} catch (Exception e) {
				// Any network or JSON failure is logged here and ends in a null result.
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(final BoatObjBean boatobjbean) {
			super.onPostExecute(boatobjbean);

			if (loadingDialog != null) {

				if (!isFinishing()) {
					loadingDialog.dismiss();
				}
			}

			String message = "";

			// The client's last response code, not only the result object, chooses between the
			// display path and the no-data path.
			if (client.getResponseCode() == 200) {

				if (boatobjbean != null) {

					final CarPager adviewBasic = CarPager.newInstance(boatobjbean, 0, 1);

					// commitAllowingStateLoss avoids an exception if the activity state has
					// already been saved when the fetch finishes.
					getSupportFragmentManager().beginTransaction()
							.add(R.id.carframe, adviewBasic).commitAllowingStateLoss();

					// The commit is asynchronous, so the pager's background thread is started 100
					// ms later on the main thread; an exception from start() is logged and
					// ignored.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								adviewBasic.backgroundThread.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 100);

				} else {
					message = getString(R.string.nodatafound);

					Toast.makeText(CarAdviewSingle.this, "" + message,
							Toast.LENGTH_SHORT).show();

					finish();

				}

			} else {

				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(client.getResponseBody());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Walks the error body's keys and stops at the first one other than status,
				// reading its value as text. If the body cannot be parsed, jsonObj stays null and
				// this step is skipped.
				if (jsonObj != null) {
					Iterator iterator = jsonObj.keys();
					String key = null;
					String value = null;
					while (iterator.hasNext()) {
						key = (String) iterator.next();
						try {
							if (!"status".equalsIgnoreCase(key)) {
								value = "" + jsonObj.get(key);
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				message = getString(R.string.nodatafound);

				Toast.makeText(CarAdviewSingle.this, "" + message,
						Toast.LENGTH_SHORT).show();
				finish();

			}

		}

		protected void onPreExecute() {

			// Shown before the request starts and can be cancelled with back; onPostExecute
			// dismisses it only while the activity is not finishing.
			loadingDialog = new Dialog(CarAdviewSingle.this, com.rey.material.R.style.Material_App);
			loadingDialog.setContentView(R.layout.transloading);

			loadingDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			loadingDialog.setCancelable(true);

			if (!isFinishing()) {
				loadingDialog.show();
			}

		}

	}

}
