/*
 * Holds a boat search screen's criteria as a JSON object, counts the listings that match and opens
 * the result list. searchParams is filled by the screen and read by searchCounter, which sends it
 * (or a single identification list instead) for a count, then either shows the count on
 * countButton or routes to one ad or the result list. PreviousSearchTask reads saved searches from
 * the local Database into a dialog whose rows reopen those searches. GetUserInfoTask and
 * AppUpdateCheck run independently to refresh stored user data and to decide whether to offer an
 * update, and InputFilterMinMax limits numeric input to a range.
 */
package com.galmetra.main;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.galmetra.handler.Database;
import com.galmetra.handler.MultiCHKBoxDialog;
import com.galmetra.models.BeanPreviousSearch;
import com.galmetra.models.FullUser;
import com.galmetra.util.AsyncRegIdToServer;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Error code matched case-insensitively in a count response; on a match the stored access
	 * token is cleared.
	 */
	private static final String INVALID_TOKEN_ERR_CODE = "invalid_token";
	public TextView freeTextField, boatTypeText3, agents, conditionText,
			adTypeText, engineMakeText;
	public TextView berthsText, heightText, countryText, lengthText,
			bedsToText, filterText;
	public ProgressView progressView;
	public TextView lengthValue, boatLengthLabel;
	TextView countrySelector, dayText, durationText, engineOptionText;

	private TextView dialogTitleLabel;

	private LinearLayout disableEngineLayout;

	LinearLayout dateCriteriaLayout;

	LinearLayout extrasSectionLayout, engineLayout;

	LinearLayout accessoriesOptionsLayout, agentsLayout, searchOptionsLayout;
	CheckBox undrivenCheckBox;
	/**
	 * Written by searchCounter in the background and read in onPostExecute; a failed request
	 * leaves the value from the previous count.
	 */
	int totalCount = 0;
	com.rey.material.widget.TextView countButton;
	/**
	 * Shared search state: the count task reads it, so criteria must be put here before a
	 * searchCounter runs.
	 */
	public JSONObject searchParams = new JSONObject();
	public MultiCHKBoxDialog checkBoxDialog;

	/**
	 * Sent once from the next finished count and then reset to empty, so later counts do not send
	 * it again.
	 */
	private String gcmRegistrationId = "";

/**
 * Passing true shows disableEngineLayout, clears the group named llEngineCriteria inside
 * engineLayout and records boatWithoutEngine=true in searchParams; passing false only hides the
 * layout and leaves searchParams unchanged.
 */
public void  setEngineCriteriaVisible(boolean isboatWithEngine)
{
	if(isboatWithEngine)
	{   
		disableEngineLayout.setVisibility(View.VISIBLE);
		try {
			clearGroup("llEngineCriteria", engineLayout);
		  searchParams.put("boatWithoutEngine",true);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	else
	{
	  disableEngineLayout.setVisibility(View.INVISIBLE);
	}
}

	/**
	 * The connectivity check comes first so that no SearchResult screen opens without a network;
	 * the JSON reaches the next activity only as its string form.
	 */
	public void openSearchResults(JSONObject jsonObject, String hdrtagname) {
		if (!InternetConnectionChangeReceiver.isConnected(this)) {
			Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent();

		i.setClass(this, SearchResult.class);

		i.putExtra("search_url", jsonObject + "");
		i.putExtra("classname", "ResultsForTags");
		i.putExtra("removeFastLane", true);
		i.putExtra("item_list_name", "Listaussivu");
		i.putExtra("hdrtagname", hdrtagname);

		startActivity(i);

	}

	/**
	 * Runs in one of two modes chosen by identificationList: empty means count the current
	 * searchParams and show the total on countButton, non-empty means look up that list and
	 * navigate by how many results come back.
	 */
	public class searchCounter extends
			AsyncTask<String, String, String> {
		boolean editAgentsHidden;
		JSONObject requestParams = new JSONObject();
		String message = "", identificationList = "";

		public searchCounter() {
			identificationList = "";

		}

		/**
		 * Builds a separate request holding only identificationList, so searchParams is not
		 * touched by a lookup.
		 */
		public searchCounter(String identificationList) {
			requestParams = new JSONObject();
			this.identificationList = identificationList;
			try {
				requestParams.put("identificationList",
						identificationList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// Blank or whitespace-only lists count as empty here, e.g. "  " still sends
				// searchParams.
				JSONObject jsonObjRecv = requestSearchCount(identificationList
						.trim().length() == 0 ? searchParams : requestParams);
				// A "total" key marks success; any other shape is read as an error and puts text
				// into message, which later suppresses the count display.
				if (jsonObjRecv.has("total")) {
					totalCount = jsonObjRecv.getInt("total");
					message = "";
				} else {
					// error_messages may be an object or a plain string; an object without
					// error_description yields the value of its first key only, and the early
					// return skips all other keys.
					if (jsonObjRecv.has("result")) {
						if (jsonObjRecv.getJSONObject("result").get(
								"error_messages") instanceof JSONObject) {
							if (jsonObjRecv.getJSONObject("result")
									.getJSONObject("error_messages")
									.has("error_description"))
								message = jsonObjRecv.getJSONObject("result")
										.getJSONObject("error_messages")
										.getString("error_description");
							else {
								message = jsonObjRecv.getJSONObject("result")
										.getJSONObject("error_messages")
										.toString();
								JSONObject jsn = jsonObjRecv.getJSONObject(
										"result").getJSONObject(
										"error_messages");
								Iterator<String> keys = jsn.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									try {
										// only the first error message is shown
										message = "" + jsn.get(key);
										return null;
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}
						} else
							message = jsonObjRecv.getJSONObject("result")
									.getString("error_messages");
					} else if (jsonObjRecv.has("error")
							&& jsonObjRecv.getString("error").equalsIgnoreCase(
									INVALID_TOKEN_ERR_CODE)) {
						// Clearing the token happens on the background thread, before
						// onPostExecute shows the error_description text.
						Utility.setXAccessToken(Search.this, "");						
						message = jsonObjRecv.optString("error_description", "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Any non-empty message wins: the error is toasted and neither the count nor
			// navigation happens.
			if (message.trim().length() > 0) {
				Toast.makeText(Search.this, "" + message, Toast.LENGTH_LONG)
						.show();
			} else {
				if (identificationList.trim().length() == 0)
					countButton.setText(" (" + totalCount + ")");
				else {
					// A total of 0 gives a toast, exactly 1 opens that ad directly, and more than
					// 1 opens SearchResult with requestParams; e.g. total 3 takes only the last
					// branch.
					if (totalCount == 0)
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.nodatafound),
								Toast.LENGTH_LONG).show();
					else if (totalCount == 1) {
						openAdView(identificationList);

					}
					if (totalCount > 1) {
						Intent intent = new Intent();
						intent.setClass(Search.this, SearchResult.class);
						intent.putExtra("search_url", requestParams + "");
						intent.putExtra("tempAgntName", "");
						intent.putExtra("item_list_name", "Listaussivu");
						intent.putExtra("classname", "Search");
						startActivity(intent);
					}
				}
			}
			// Pending registration id is sent after the first finished count, whether that count
			// succeeded or not.
			if (gcmRegistrationId != null && gcmRegistrationId.length() > 0) {
				new AsyncRegIdToServer().execute(gcmRegistrationId);
				gcmRegistrationId = "";
			}
			runStartupChecks();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (findViewById(R.id.btnEdtSrchAgts).getVisibility() == View.GONE)
				editAgentsHidden = true;

			// isDefaultSearch is only called in count mode, before the request is built in
			// doInBackground.
			if (identificationList.trim().length() == 0) {
				isDefaultSearch();
			}
			// dayText marks the heating section as edited when either heating key is present, and
			// is shown only while accessoriesOptionsLayout is collapsed.
			if (searchParams.has("heatingMake")
					|| searchParams.has("heatingFuelType")) {
				dayText.setText(getResources().getString(R.string.muokattu));
			} else
				dayText.setText("");

			if (accessoriesOptionsLayout.getVisibility() == View.GONE) {
				dayText.setVisibility(View.VISIBLE);
			} else
				dayText.setVisibility(View.GONE);

			if (searchParams.has("sailType")
					|| searchParams.has("sailMake")
					|| searchParams.has("sailMaterial")) {
				durationText.setText(getResources().getString(
						R.string.muokattu));
			} else
				durationText.setText("");
			// A sailCondition other than "and" also marks the sail section edited even without any
			// sail type, make or material.
			if (searchParams.has("sailCondition")) {
				try {
					if (!searchParams.getString("sailCondition")
							.equalsIgnoreCase("and"))
						durationText.setText(getResources().getString(
								R.string.muokattu));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// As with dayText, the marker is only visible while its section, extrasSectionLayout,
			// is collapsed.
			if (extrasSectionLayout.getVisibility() == View.GONE) {
				durationText.setVisibility(View.VISIBLE);

			} else
				durationText.setVisibility(View.GONE);

		}

	}

	/**
	 * The dialog is built and shown in onPreExecute with a progress bar, then filled or dismissed
	 * in onPostExecute once the database read completes.
	 */
	public class PreviousSearchTask extends
			AsyncTask<Void, JSONObject, ArrayList<BeanPreviousSearch>> {

		Context context;
		Dialog dialog;
		ListView lvPrvSrch;
		Database dbHnd;

		/**
		 * Opens the database at construction, so the later background read relies on this open
		 * handle.
		 */
		public PreviousSearchTask(Context mcontext) {
			this.context = mcontext;
			this.dbHnd = new Database(context);
			dbHnd.open();
		}

		@Override
		protected ArrayList<BeanPreviousSearch> doInBackground(Void... params) {

			ArrayList<BeanPreviousSearch> psnews = new ArrayList<BeanPreviousSearch>();

			psnews = dbHnd.getPreviousSearches();

			return psnews;
		}

		@Override
		protected void onPostExecute(ArrayList<BeanPreviousSearch> result) {
			super.onPostExecute(result);

			if (result != null && result.size() > 0) {

				// Dialog height is at least 230dp and grows by 150dp per saved search; e.g. 1 row
				// stays 230dp, 3 rows give 450dp.
				float gridViewHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 230, getResources()
								.getDisplayMetrics());

				float eachRowHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, getResources()
								.getDisplayMetrics());

				if (gridViewHeight < (result.size()) * eachRowHeight) {
					gridViewHeight = (result.size()) * eachRowHeight;
				}

				PrvSechAdapter prvAdp = new PrvSechAdapter(context, result);
				lvPrvSrch.setAdapter(prvAdp);

				// Hiding the progress bar only after the adapter is set keeps it visible during
				// the database read.
				View view = dialog.findViewById(R.id.ll_progress_bar);
				view.setVisibility(View.GONE);

				WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
				p.width = (int) LinearLayout.LayoutParams.MATCH_PARENT;
				p.height = (int) gridViewHeight;

				dialog.getWindow().setAttributes(p);
			} else {
				// An empty or null list closes the dialog that onPreExecute already showed.
				dialog.dismiss();
				Toast.makeText(context, "No Previous Search Data", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new Dialog(context,R.style.SimpleDialogLight);
			dialog.setContentView(R.layout.layout_previous);
			dialog.K(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			lvPrvSrch = (ListView) dialog.findViewById(R.id.lvPrvSrch);

			dialog.findViewById(R.id.ivCancelps).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			lvPrvSrch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos,
						long id) {

					if (!InternetConnectionChangeReceiver.isConnected(context)) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.no_internet), Toast.LENGTH_SHORT)
								.show();
					} else {
						Utility.isSearchUpdated = true;
						Intent intent = new Intent(context, SearchResult.class);
						// The clicked row's Viewholder carries the BeanPreviousSearch set in
						// getView, so query and title come from that row.
						PrvSechAdapter.Viewholder vh = (PrvSechAdapter.Viewholder) v.getTag();
						intent.putExtra("search_url", vh.search.getQuery()
								+ "");
						intent.putExtra("item_list_name", "Listaussivu");

						// The stored title is parsed as JSON to build tempAgntName; if parsing
						// fails the extra is left out but the search still opens.
						try {
							 String title=vh.search.getTitle() ;
							JSONObject o = new JSONObject(title);
							String sn = describeSearch(o);
							intent.putExtra("tempAgntName", sn);
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent.putExtra("classname", "Search");

						startActivity(intent);
					}
					// The dialog closes after every click, including when there is no network.
					dialog.dismiss();

				}
			});

			dialog.show();

		}
	}

	/**
	 * Lists saved searches by category; each row's tag keeps the bean for the click handler in
	 * PreviousSearchTask.
	 */
	public class PrvSechAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		/**
		 * Single holder field reassigned on every getView call, so it only points at the row being
		 * bound at that moment.
		 */
		Viewholder holder;
		ArrayList<BeanPreviousSearch> prvSch;

		class Viewholder {

			public TextView selectionText;
			BeanPreviousSearch search;

		}

		PrvSechAdapter(final Context context,
				ArrayList<BeanPreviousSearch> prvSch) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.prvSch = prvSch;
		}

		@Override
		public int getCount() {
			return prvSch.size();
		}

		@Override
		public Object getItem(int pos) {
			return prvSch.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup vg) {

			if (view == null) {

				view = inflater.inflate(R.layout.prvsearch_row, null);
				holder = new Viewholder();
				holder.selectionText = (TextView) view
						.findViewById(R.id.savedsearch_selection);

				view.setTag(holder);
			} else {
				holder = (Viewholder) view.getTag();
			}
			// Text and bean are set on every call, since a reused row view still holds the
			// previous position's data.
			holder.selectionText.setText(prvSch.get(pos).getCategory());
			holder.search = prvSch.get(pos);
			return view;
		}
	}

	/**
	 * Lookup by stored email first; a 404 retries once by device uuid, and only a 200 response
	 * produces a FullUser, otherwise null is returned.
	 */
	public class GetUserInfoTask extends AsyncTask<Void, Void, FullUser> {
		Activity context;

		public GetUserInfoTask(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected FullUser doInBackground(Void... arg0) {
			JSONObject jsonObjSend = new JSONObject();
			FullUser user = null;
			try {
				String email = Utility.getUserEmail(context);

				// Email is URL-encoded as UTF-8 so characters such as '+' or '@' pass intact in
				// the query.
				RestClient client = new RestClient(Url.internalUserUrl
						+ "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&email="
						+ URLEncoder.encode(email, "UTF-8"));

				try {
					client.fetchPreparedGet(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("Response", jsonObjSend + "");

				if (client.getResponseCode() == 404) {
					client = new RestClient(Url.internalUserUrl
							+ "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid="
							+ Utility.getUuid(Search.this));

					try {
						client.fetchPreparedGet(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				
				// A successful response refreshes the stored email and image limit and clears the
				// force-fetch flag, so a later start need not fetch again.
				if (client.getResponseCode() == 200) {
					JSONObject jobj = new JSONObject(
							client.getResponseBody());

					user = new FullUser(jobj);
					Utility.setUserEmail(context, user.email);
					Utility.setMaxImageLimit(context,
							user.maxImageLimit);
					Utility.setForceUserDataFetch(context, false);
				} else {
					client.getResponseCode();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return user;
		}

		@Override
		protected void onPostExecute(FullUser result) {
			super.onPostExecute(result);
		}
	}

	public class AppUpdateCheck extends
			AsyncTask<String, String, JSONObject> {
		boolean forceShow;

		public AppUpdateCheck(boolean forceShow) {
			this.forceShow = forceShow;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String apiVersion = Build.VERSION.SDK_INT + "";
			try {

				// The version sent in the query is the same key "424" looked up under "android" in
				// the response.
				String url = Url.restBaseUrl
						+ "app-versions?os=android&version=424&systemVersion="
						+ apiVersion;
				RestClient rs = new RestClient(url);
				rs.getGeneral(url);

				String str = rs.getResponseBody();
				// Bodies not starting with "{" are ignored and the method returns null, which
				// makes onPostExecute do nothing.
				if (str.startsWith("{")) {

					JSONObject jsn = new JSONObject(str);
					if (jsn.has("android")) {
						jsn = jsn.getJSONObject("android");
						if (jsn.has("424")) {
							try {
								return jsn.getJSONObject("424");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result == null)
				return;
			try {
				// Missing fields fall back to defaults, e.g. duration "1" and minimumOsVersion 15.
				String title = result.optString("title", "Uusi versio saatavilla");
				String message = result.optString("message", "Ole hyvä ja päivitä applikaatio paremman suorituskyvyn saamiseksi");
				String priority = result.optString("priority", "low");
				String duration = result.optString("duration", "1");
				int minSdkVersion=result.optInt("minimumOsVersion", 15);

				// Dialog is shown when forced or when duration is "0", and only if the device SDK
				// is at least minimumOsVersion; e.g. minimumOsVersion 21 on SDK 19 never shows it.
				if ((forceShow || "0".equalsIgnoreCase(duration))
						&& minSdkVersion <= Build.VERSION.SDK_INT) {
					showUpdateDialog(title, message, priority, duration);
				} else {
					Log.e("AppUpdate", "Dont show update dialog wait for it");
					// Next check is set 24 * 60 * 60000 = 86,400,000 ms from now, i.e. one day
					// later.
					long next24hrs = new Date().getTime() + (24 * 60 * 60000);
					Utility.setAppUpdateCheckTime(MyApplication.getInstance(), next24hrs);
					Log.e("Next Update time set to:", new Date(next24hrs)
							+ "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Both bounds are parsed with Long.parseLong, so a non-numeric bound throws
	 * NumberFormatException at construction.
	 */
	public class InputFilterMinMax implements InputFilter {
	    private Long minValue;
	    private Long maxValue;
	    public InputFilterMinMax(String min, String max) {
	        this.minValue = Long.parseLong(min);
	        this.maxValue = Long.parseLong(max);
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end,
	                               Spanned dest, int dstart, int dend) {
	        try {
	            // Candidate is the current text followed by the typed text; e.g. dest "12" plus
	            // source "3" gives 123. Returning null keeps the input, and unparsable text such
	            // as "" or "-" falls through to rejection.
	            long input = Long.parseLong(dest.toString() + source.toString());
	            if (isInRange(minValue, maxValue, input))
	                return null;
	        } catch (NumberFormatException nfe) {
	        }
	        // Empty string replaces the typed characters, so out-of-range or non-numeric input is
	        // dropped.
	        return "";
	    }

	    private boolean isInRange(Long a, Long b, Long c) {
	        // Bounds may come in either order; e.g. a=10, b=1 still accepts 1 through 10
	        // inclusive.
	        return b > a ? c >= a && c <= b : c >= b && c <= a;
	    }
	}
}
