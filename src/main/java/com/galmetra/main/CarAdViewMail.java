/*
 * Shows a form for sending a contact message about one ad, with an optional exchange offer that
 * describes a vehicle the sender would trade in. initViews reads the ad from intent extras and
 * prefills the contact fields, either from the local user record or from values saved earlier in
 * Utility statics and activity preferences. It also sets up the exchange section according to the
 * ad type. Exchange fields are rows inflated into exchangeFieldsLayout, each tagged with its key,
 * and three paths build them: blank from the label and key lists, from a picked own ad, or from an
 * ad looked up by id. Background tasks load makes, models and the user's own ads into list fields
 * that the filtering adapters also read. onClick validates the form and starts SendmailServer,
 * which calls buildAndSendLead to turn the fields and the rows' tags and text into one request
 * body.
 */
package com.galmetra.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.XandrAd;
import com.google.android.material.textfield.TextInputLayout;
import com.galmetra.handler.Database;
import com.galmetra.models.BeanExchangecarMailview;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;
import com.rey.material.widget.Switch.OnCheckedChangeListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarAdViewMail extends BaseFragmentActivity implements
		OnClickListener {
	/**
	 * Exchange-section labels. exchangeSpinnerText shows the summary of the chosen own ad or
	 * looked-up ad; exchangeDialogValue shows the id or registration that was entered or picked.
	 */
	TextView exchangeSpinnerText, exchangeDialogValue, exchangeSpinnerValue,
			sendCopyText, exchangeDialogText, exchangeLabel, mailTitle;
	/**
	 * sendCopySwitch gates the copy flag in buildAndSendLead. exchangeSwitch decides whether the
	 * exchange rows are validated and sent.
	 */
	Switch sendCopySwitch, exchangeSwitch;
	EditText nameField, phoneField, emailField, messageField;
	/**
	 * Set in buildAndSendLead from the email length and the copy switch, then written to the
	 * request body as "sendCopy".
	 */
	boolean sendCopy;
	LinearLayout contentLayout, switchLayout, exchangeFieldsLayout;
	ScrollView scrollView;

	RelativeLayout loadingLayout, exchangeSpinnerLayout, exchangeDialogLayout;

	/**
	 * Ids from the last published make filter, in the same order as the dropdown entries, so a
	 * dropdown position indexes straight into this list when a make is picked.
	 */
	ArrayList<String> matchedMakeIds;
	/**
	 * Response of the lead post. It is written on the background thread in SendmailServer and read
	 * in its onPostExecute on the UI thread.
	 */
	JSONObject sendResult = null;
	boolean isSearching = false;
	boolean isSending = false;
	/**
	 * Taken from the "adtype" extra. "forrent" hides the whole exchange section, "purchase" keeps
	 * it visible but hides the switch row, and any other value keeps the switch usable.
	 */
	String adType = "";
	/**
	 * Parallel lists: the label at index i belongs to the key at index i. rebuildExchangeFields
	 * inflates one row per pair, and the key becomes the row field's tag.
	 */
	ArrayList<String> exchangeLabels = new ArrayList<>();
	ArrayList<String> exchangeKeys = new ArrayList<>();

	/**
	 * Entries for the own-ads spinner: a header entry per site followed by that site's ads.
	 * GetOwnAdsData replaces the whole list on the UI thread, and ExchangeAdapter and the
	 * selection listener read it by position.
	 */
	ArrayList<BeanExchangecarMailview> exchangeAdsList = new ArrayList<>();

	/**
	 * Names and ids are parallel lists by index. makeNames and modelNames are also the locks that
	 * the loader tasks and the filters hold while reading or replacing both lists. The filtered
	 * lists back the two dropdown adapters.
	 */
	private ArrayList<String> makeNames, modelNames, makeIds, modelIds,
			filteredMakeNames, filteredMakeIds, filteredModelNames,
			filteredModelIds;
	/**
	 * Built in onCreate and attached to the make and model rows, so they must exist before any row
	 * builder runs.
	 */
	private ArrayAdapter<String> makeAdapter, modelAdapter;
	/**
	 * selectedMakeId holds one picked id, or all matched ids joined by "%7C". previousMakeId
	 * starts as " ", which never equals the initial "", so the first focus on a model row fetches
	 * models even before a make is chosen.
	 */
	String selectedMakeId = "", previousMakeId = " ";
	/**
	 * Guards the make load started from the exchange switch. It is set before the task runs and
	 * cleared by GetMakeData when no makes arrive, so the next switch-on retries.
	 */
	private boolean makesLoaded;
	String carId;
	String carMake, carModel, carEngine, carUrl, carMail, adTypeDisplay;
	/**
	 * pageSize is the row count per page request. The three counts are page counts per site,
	 * written by a counting run of GetOwnAdsData and read by a later full run.
	 */
	private int pageSize, forsaleCount, motorcycleCount, boatCount;
	/**
	 * errorMessage is filled by buildAndSendLead from a failed response and shown by
	 * SendmailServer. exchangeAdIdRegNo and exchangeAdSite describe the offered vehicle in the
	 * request. carTitle and carRegNo come from the intent extras.
	 */
	private String errorMessage, exchangeAdIdRegNo,
			exchangeAdSite, carTitle, carRegNo;
	private ImageView backButton;
	private ImageButton sendButton;
	/**
	 * Holds only the full own-ads load started from a spinner tap, which onDestroy cancels. The
	 * counting run started in onCreate is not stored here.
	 */
	private AsyncTask<String, String, Integer> ownAdsTask;
	private Spinner exchangeSpinner;
	InputMethodManager inputMethodManager;

	/**
	 * Gives the string fields empty defaults so later trim() and length() calls do not meet null
	 * before initViews runs. pageSize of 50 fixes both page requests and the page-count
	 * arithmetic.
	 */
	public CarAdViewMail() {
		super();
		errorMessage = "";
		pageSize = 50;
		exchangeSpinnerLayout = null;
		exchangeDialogLayout = null;
		exchangeAdIdRegNo = "";
		exchangeAdSite = "";
		carTitle = "";
		carRegNo = "";
	}

	/**
	 * Fetches one page of ads as a JSON array. It builds a query string from every key of listMap,
	 * picks the list endpoint for the site code, and parses the body on 200. On 401 it refreshes
	 * the token and retries once; if the retry fails to parse, the exception is printed and null
	 * is returned. Any other status gives an empty array. An unrecognised site code leaves the
	 * endpoint empty.
	 */
	private JSONArray requestAdList(JSONObject listMap, String siteCode)
			throws JSONException {
		JSONArray responseArray = null;

		// Query string built from the request parameters
		String values = "";

		// Values go in as given, in the key order of listMap. For example, {rows:50, page:"2"}
		// becomes "?rows=50&page=2".
		Iterator<String> keys = listMap.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				String value = "" + listMap.get(key);
				Log.e("mykey-myVal ", key + "-" + value);

				// The first pair opens the query with "?" and later pairs are joined with "&".
				if (values.length() == 0) {
					values += "?";
				} else {
					values += "&";
				}
				values += key + "=" + value;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String urlType = "";

		if ("NA".equalsIgnoreCase(siteCode)) {
			urlType = Url.AUTO_ADS_URL;
		} else if ("NM".equalsIgnoreCase(siteCode)) {
			urlType = Url.MOTO_ADS_URL;
		} else if ("NV".equalsIgnoreCase(siteCode)) {
			urlType = Url.BOAT_ADS_URL;
		}

		RestClient client = new RestClient(urlType);
		// The endpoint is passed both to the constructor and to the request, and the request uses
		// it with the query appended.
		String resp = client.getJsonArrayText(urlType + values);
		Log.e("Response ownads", resp + "");

		if (client.getResponseCode() == 200) {
			responseArray = new JSONArray(resp);
		} else if (client.getResponseCode() == 401) {
			Log.e("ownads", "Unauthorized");
			try {
				Utility.refreshAccessToken();
				client = new RestClient(urlType);
				resp = client.getJsonArrayText(urlType + values);
				responseArray = new JSONArray(resp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			responseArray = new JSONArray();

		return responseArray;
	}

	/**
	 * Returns a watcher that strips leading zeros from a numeric exchange field as it is typed.
	 * For example, "007" becomes "7", and a lone "0" becomes empty. The setText call fires the
	 * watcher again, but the new text no longer starts with "0", so the recursion stops after one
	 * step.
	 */
	private TextWatcher createLeadingZeroWatcher(
			final AutoCompleteTextView textView) {
		return new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.toString().startsWith("0")) {
					String result = StringUtils.stripStart(s.toString(), "0");

					textView.setText(result);
				}

			}

			public void afterTextChanged(Editable s) {
			}
		};
	}

	/**
	 * Whole-string match against Utility.registrationPattern. It screens lookup input in
	 * showSearchDialog before any request is made.
	 */
	private boolean isValidExchangeId(final String hex) {
		return Utility.registrationPattern.matcher(hex).matches();
	}

	/**
	 * Whole-string match against Utility.emailPattern. It drives the send-copy switch state and
	 * the guest email check in onClick.
	 */
	private boolean isValidEmail(final String hex) {
		return Utility.emailPattern.matcher(hex).matches();
	}

	/**
	 * Runs on the background thread of SendmailServer. It reads the form, builds the lead body,
	 * posts it, and returns the parsed response. On 401 it refreshes the token and posts once
	 * more. On 422, or when the refresh fails, it also leaves a readable error in errorMessage for
	 * onPostExecute. The returned object starts as an empty JSONObject and is replaced by whatever
	 * postJson returns.
	 */
	private JSONObject buildAndSendLead() {

		String edt_email = emailField.getText().toString();
		mailTitle.getText().toString();
		String edt_name = nameField.getText().toString();
		String edt_phone = phoneField.getText().toString();

		String emailMessage = messageField.getText().toString();

		Log.e("Mysend body text", "edit_body" + emailMessage);

		JSONObject object = new JSONObject();

		String sendMailUrl = Url.LEAD_BASE_URL + "lead";

		RestClient client = new RestClient(sendMailUrl);
		JSONObject body = new JSONObject();

		// The copy flag needs more than three characters of email as well as the switch. For
		// example, "a@b" (three characters) sends false even when the switch is on.
		if (edt_email.length() > 3 && sendCopySwitch.isChecked()) {
			sendCopy = true;
		} else
			sendCopy = false;

		try {
			body.put("sendCopy", sendCopy);
			body.put("name", edt_name);
			body.put("email", edt_email);
			// The phone key is left out of the body when the field is empty, rather than being
			// sent as an empty string.
			if (edt_phone.length() > 0)
				body.put("phone", edt_phone);
			body.put("message", emailMessage);
			// A carId that is not numeric throws NumberFormatException, which this catch does not
			// handle. The exception leaves this method and is caught in
			// SendmailServer.doInBackground, so no request goes out.
			body.put("adId", Integer.parseInt(carId));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The exchange block runs only while the switch is checked. Rows in exchangeFieldsLayout
		// are read whether they came from the blank builder, an own ad, or a looked-up ad.
		if (exchangeSwitch.isChecked()) {
			JSONObject object2 = new JSONObject();

			// adIdRegNo is added only when it is not blank. The object it goes into reaches the
			// body only if there is at least one row.
			if (exchangeAdIdRegNo.trim().length() > 0) {
				try {
					object2.put("adIdRegNo", exchangeAdIdRegNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The site name goes on the top level of the body, not inside the exchange object.
			if (exchangeAdSite.trim().length() > 0) {

				try {
					body.put("exchangeAdSite", exchangeAdSite);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// With no rows, neither leadType nor exchangeAd is sent, even with the switch checked.
			if (exchangeFieldsLayout.getChildCount() > 0) {
				try {
					body.put("leadType", "exchange");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < exchangeFieldsLayout.getChildCount(); i++) {
					LinearLayout childLayout = (LinearLayout) exchangeFieldsLayout
							.getChildAt(i);

					TextInputLayout inputLayout = (TextInputLayout) childLayout
							.findViewById(R.id.txtInptLyout);

					AutoCompleteTextView myfield = ((AutoCompleteTextView) inputLayout
							.findViewById(R.id.edtExcnmval));
					try {
						// Kilometers, year and price are sent as integers, and an empty one is
						// omitted. Text that cannot be parsed throws, and the catch skips that
						// key. Every other tag is sent as text, including empty text. For example,
						// a year row holding "2015" becomes "year":2015.
						if ("kilometers".equalsIgnoreCase(myfield.getTag()+"") ||
								"year".equalsIgnoreCase(myfield.getTag()+"") || 
								"price".equalsIgnoreCase(myfield.getTag()+"")
								) {
							if(myfield.getText().toString().length() > 0)
								object2.put(myfield.getTag() + "",
									Integer.parseInt(myfield.getText()
											.toString()));
						} else
							object2.put(myfield.getTag().toString(), myfield
									.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {

					String engineData = "";

					if (object2.has("make"))
						engineData += object2.getString("make") + " ";
					if (object2.has("model"))
						engineData += object2.getString("model");

					// The collected rows go under "exchangeAd" as one nested object keyed by the
					// row tags.
					body.put("exchangeAd", object2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		try {

			object = client.postJson(sendMailUrl, body);
			// After a 401 the body is posted once more only if the token refresh reports success.
			if (client.getResponseCode() == 401) {
				boolean refreshed = false;
				try {
					refreshed = Utility.refreshAccessToken();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (refreshed) {
					client = new RestClient(sendMailUrl);
					object = client.postJson(sendMailUrl, body);
				} else {
					// When the refresh fails, the whole 401 response text becomes the error shown
					// to the user.
					errorMessage = ""+object;
				}

			} else if(client.getResponseCode() == 422){
				try {
					// Use the last validation message of the response
					Iterator<String> keys = object.keys();
					while( keys.hasNext() ){
						String key= keys.next();
						if ( object.get(key) instanceof JSONObject ) {
							JSONObject objectVal = (JSONObject)object.get(key);
							Iterator<String> iteKeys = objectVal.keys();
							while (iteKeys.hasNext()){
								String s = iteKeys.next();
								errorMessage = ""+ objectVal.get(s);
							}
						}else
						{
							errorMessage = ""+object.get(key);
						}

					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;

	}

	/**
	 * Both buttons route to this activity's onClick, which tells them apart by view id.
	 */
	private void setupButtons() {
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		sendButton = (ImageButton) findViewById(R.id.sendMail);
		sendButton.setOnClickListener(this);

	}

	/**
	 * Initialize the fields
	 */
	private void initViews() {

		// Requesting focus on the container keeps focus off the first text field when the screen
		// opens.
		contentLayout = (LinearLayout) findViewById(R.id.linear);

		contentLayout.requestFocus();
		scrollView = (ScrollView) findViewById(R.id.exscrollbar);

		loadingLayout = (RelativeLayout) findViewById(R.id.myrelative_layout);
		loadingLayout.setVisibility(View.GONE);

		// Extras describe the target ad. car_id becomes the numeric adId in the request and, with
		// car_regno, blocks offering the same ad in exchange. car_url goes into the default
		// message body.
		adType = (String) getIntent().getExtras().get("adtype");
		carId = (String) getIntent().getExtras().get("car_id");
		adTypeDisplay = (String) getIntent().getExtras().get("adtypedisplay");
		carMake = (String) getIntent().getExtras().get("car_make");
		carModel = (String) getIntent().getExtras().get("car_model");
		carEngine = (String) getIntent().getExtras().get("car_engine");
		carUrl = (String) getIntent().getExtras().get("car_url");
		carMail = (String) getIntent().getExtras().get("car_mail");
		carTitle = (String) getIntent().getExtras().get("car_title");
		carRegNo = (String) getIntent().getExtras().get("car_regno");

		mailTitle = (TextView) findViewById(R.id.mail_title);
		mailTitle.setText(getString(R.string.mail_title));

		mailTitle.setTypeface(Utility.fontTypeface, Typeface.BOLD);

		mailTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Send copy

		sendCopyText = ((TextView) findViewById(R.id.sendCopytxt));

		sendCopySwitch = (Switch) findViewById(R.id.sendCopy);

		// The copy switch starts checked but disabled and dimmed. The branches below enable it for
		// logged-in users or for a valid email.
		sendCopySwitch.setEnabled(false);
		sendCopySwitch.setChecked(true);
		sendCopySwitch.setOnCheckedChangeListener(null);
		sendCopySwitch.setClickable(false);
		sendCopySwitch.setFocusable(false);
		sendCopySwitch.setAlpha(0.5f);
		sendCopyText.setText(getResources().getString(R.string.lbl_mailcopy));

		// Nothing in this class makes the switch visible again. It stays checked, so the copy flag
		// in buildAndSendLead follows the email length alone.
		sendCopySwitch.setVisibility(View.GONE);
		sendCopyText.setTextColor(getResources().getColor(
				R.color.emailtextcolor));

		ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);

		sendCopyText.setLayoutParams(lp);

		nameField = (EditText) findViewById(R.id.first);

		nameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Restores the name typed in an earlier visit, which the guest text watcher below saved in
		// Utility.
		if (Utility.savedNameValue != null)
			nameField.setText(Utility.savedNameValue);

		nameField.setTypeface(Utility.fontTypeface);

		nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// Clearing focus here, together with the container's requestFocus and the hidden
		// soft-input mode, keeps the keyboard closed on entry.
		nameField.clearFocus();

		// Any focus change clears the error mark that onClick's validation may have set.
		nameField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				nameField.setError(null);

			}
		});

		phoneField = (EditText) findViewById(R.id.second);
		phoneField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		if (Utility.savedPhoneValue != null)
			phoneField.setText(Utility.savedPhoneValue);

		phoneField.setTypeface(Utility.fontTypeface);
		phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		phoneField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneField.setError(null);
			}
		});

		emailField = (EditText) findViewById(R.id.third);

		emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Setting details if it is a registered user
		if (Utility.getLoginToken(CarAdViewMail.this).length() > 0) {
			// Logged-in branch: the profile comes from the local Database, which is closed in
			// finally even if getUser throws. A null user or any other failure is caught below and
			// leaves the fields as they were.
			try {
				Database db = new Database(CarAdViewMail.this);
				db.open();
				FullUser user;
				try {
					user = db.getUser(Utility
							.getUserId(CarAdViewMail.this));
				} finally {
					db.close();
				}

				// The name is "first last". When both parts are empty, the result is a single
				// space, which trims to empty, so the name field stays editable.
				nameField.setText(user.firstname + " " + user.lastname);
				phoneField.setText(user.mobile != null ? user.mobile : "");
				emailField.setText(user.email != null ? user.email : "");

				// Fields that already hold profile values are made read-only, so the lead goes out
				// with the registered identity. Empty ones stay editable.
				if (nameField.getText().toString().trim().length() > 0) {
					nameField.setKeyListener(null);
					nameField.setFocusable(false);
					nameField.setFocusableInTouchMode(false);
				}

				if (user.mobile != null && user.mobile.trim().length() > 0) {
					phoneField.setKeyListener(null);
					phoneField.setFocusable(false);
					phoneField.setFocusableInTouchMode(false);
				}

				if (user.email != null && user.email.trim().length() > 0) {
					emailField.setKeyListener(null);
					emailField.setFocusable(false);
					emailField.setFocusableInTouchMode(false);
				}

				// Logged-in users get an enabled copy switch whatever the email holds.
				sendCopySwitch.setEnabled(true);
				sendCopySwitch.setClickable(true);
				sendCopySwitch.setFocusable(true);
				sendCopySwitch.setAlpha(1);
				sendCopyText.setTextColor(getResources().getColor(
						R.color.textcolor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Restore the values typed earlier
			if (Utility.savedEmailValue != null) {
				// Guest branch: the saved email is restored first, and the copy switch state
				// follows whether it passes isValidEmail.
				emailField.setText(Utility.savedEmailValue);
				if (isValidEmail(Utility.savedEmailValue)) {
					sendCopySwitch.setEnabled(true);
					sendCopySwitch.setClickable(true);
					sendCopySwitch.setFocusable(true);
					sendCopySwitch.setAlpha(1);
					sendCopyText.setTextColor(getResources().getColor(
							R.color.textcolor));
				} else {
					sendCopySwitch.setEnabled(false);
					sendCopySwitch.setOnCheckedChangeListener(null);
					sendCopySwitch.setClickable(false);
					sendCopySwitch.setFocusable(false);
					sendCopySwitch.setAlpha(0.5f);
					sendCopyText.setTextColor(getResources().getColor(
							R.color.emailtextcolor));
				}
				sendCopyText.setTypeface(Utility.fontTypeface);
			}

			emailField.setTypeface(Utility.fontTypeface);
			emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			// On any focus change, the email error is cleared and the copy switch is set again
			// from the current email.
			emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					emailField.setError(null);

					String edt_email = emailField.getText().toString();
					if (isValidEmail(edt_email)) {
						sendCopySwitch.setEnabled(true);
						sendCopySwitch.setClickable(true);
						sendCopySwitch.setFocusable(true);
						sendCopySwitch.setAlpha(1);
						sendCopyText.setTextColor(getResources().getColor(
								R.color.textcolor));
					} else {
						sendCopySwitch.setEnabled(false);
						sendCopySwitch.setOnCheckedChangeListener(null);
						sendCopySwitch.setClickable(false);
						sendCopySwitch.setFocusable(false);
						sendCopySwitch.setAlpha(0.5f);
						sendCopyText.setTextColor(getResources().getColor(
								R.color.emailtextcolor));
					}
					sendCopyText.setTypeface(Utility.fontTypeface);
				}
			});

			// Guest-only watchers: each edit goes into a Utility static and into this activity's
			// private preferences (mode 0). The static is then read back from the preferences.
			// They are added after the saved values were restored, so restoring does not write
			// again.
			nameField.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {

					Utility.savedNameValue = s.toString();

					SharedPreferences settings = getPreferences(0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("savedNameValue", nameField.getText()
							.toString());
					editor.commit();
					Log.e("Check my text", Utility.savedNameValue + "");
					settings = getPreferences(0);

					Utility.savedNameValue = settings.getString(
							"savedNameValue", null);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			phoneField.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					Utility.savedPhoneValue = s.toString();

					SharedPreferences settings = getPreferences(0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("savedPhoneValue", phoneField
							.getText().toString());
					editor.commit();
					Log.e("Check my text", Utility.savedPhoneValue + "");
					settings = getPreferences(0);

					Utility.savedPhoneValue = settings.getString(
							"savedPhoneValue", null);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			emailField.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {

					Utility.savedEmailValue = s.toString();

					SharedPreferences settings = getPreferences(0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("savedEmailValue", emailField
							.getText().toString());
					editor.commit();
					Log.e("Check my text", Utility.savedEmailValue + "");
					settings = getPreferences(0);

					Utility.savedEmailValue = settings.getString(
							"savedEmailValue", null);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Re-checks the email on each keystroke. On invalid input the label uses graytext,
				// while the focus and startup paths use emailtextcolor.
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String edt_email = emailField.getText().toString();
					if (isValidEmail(edt_email)) {
						sendCopySwitch.setEnabled(true);
						sendCopySwitch.setClickable(true);
						sendCopySwitch.setFocusable(true);
						sendCopySwitch.setAlpha(1);
						sendCopyText.setTextColor(getResources().getColor(
								R.color.textcolor));
					} else {
						sendCopySwitch.setEnabled(false);
						sendCopySwitch.setOnCheckedChangeListener(null);
						sendCopySwitch.setClickable(false);
						sendCopySwitch.setFocusable(false);
						sendCopySwitch.setAlpha(0.5f);
						sendCopyText.setTextColor(getResources().getColor(
								R.color.graytext));
					}
					sendCopyText.setTypeface(Utility.fontTypeface);

				}
			});
		}

		// A saved, non-blank message is restored. Otherwise the body is built from three string
		// resources with the ad URL between them.
		messageField = (EditText) findViewById(R.id.mail_body);
		messageField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		if (Utility.savedMessageValue != null
				&& Utility.savedMessageValue.trim().length() > 0)
			messageField.setText(Utility.savedMessageValue);
		else
			messageField.setText(getString(R.string.car_mailbody_part1) + "\n"
					+ getString(R.string.car_mailbody_part2) + "\n" + carUrl + "\n\n"
					+ getString(R.string.car_mailbody_part4));

		messageField.setTypeface(Utility.fontTypeface);
		messageField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// Clears the blank error that onClick sets when the message is empty.
		messageField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				messageField.setError(null);

			}
		});

		// Unlike the contact watchers, this one is registered for every user, so a message draft
		// is kept for logged-in users too.
		messageField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Utility.savedMessageValue = s.toString();

				SharedPreferences settings = getPreferences(0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("savedMessageValue", messageField
						.getText().toString());
				editor.commit();
				Log.e("Check my text", Utility.savedMessageValue + "");
				settings = getPreferences(0);

				Utility.savedMessageValue = settings.getString(
						"savedMessageValue", null);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Used by onClick to hide the keyboard before validation.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		switchLayout = (LinearLayout) findViewById(R.id.llSwitch);

		exchangeSpinner = (Spinner) findViewById(R.id.exlstspinner);

		exchangeFieldsLayout = (LinearLayout) findViewById(R.id.llParentitemLayout);

		exchangeSwitch = (Switch) findViewById(R.id.swtExcopt);

		exchangeLabel = (TextView) findViewById(R.id.tvexclbl);

		// For "forrent" both lists stay empty. onCreate also skips rebuildExchangeFields for that
		// type.
		if (adType.equalsIgnoreCase("forrent")) {

		} else {
			// The blank form has four rows, keyed make, model, year and price. It has no
			// kilometers row, so kilometers checks apply only to rows built from an ad.
			exchangeLabels.add("Merkki");
			exchangeLabels.add("Malli");
			exchangeLabels.add("Vuosimalli");
			exchangeLabels.add("Vaihdokin arvo");

			exchangeKeys.add("make");
			exchangeKeys.add("model");
			exchangeKeys.add("year");
			exchangeKeys.add("price");
		}

		// For rentals the switch is turned off and the whole exchange block is hidden.
		if (adType.equalsIgnoreCase("forrent")) {
			exchangeSwitch.setEnabled(false);
			exchangeSwitch.setChecked(false);
			exchangeSwitch.setOnCheckedChangeListener(null);
			exchangeSwitch.setClickable(false);
			exchangeSwitch.setFocusable(false);

			findViewById(R.id.fullcarExchangelayout).setVisibility(View.GONE);
		} else if (adType.equalsIgnoreCase("purchase")) {

			// Purchase: the switch is locked, the exchange fields stay visible, the header text is
			// replaced, and the switch row is hidden.
			exchangeSwitch.setEnabled(false);
			exchangeSwitch.setOnCheckedChangeListener(null);
			exchangeSwitch.setClickable(false);
			exchangeSwitch.setFocusable(false);
			switchLayout.setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.tvtitleheader))
					.setText("Tarjoamasi veneen tiedot");

			findViewById(R.id.switchLayout).setVisibility(View.GONE);
		} else {
			// Hide the switch Layout
			switchLayout.setVisibility(View.GONE);
			// The checked state is reset before the listener below is attached, so no listener
			// runs for it.
			exchangeSwitch.setCheckedImmediately(false);
		}

		// The spinner and dialog rows, with their labels and values, all send taps to onClick.
		// That method groups the ids into the lookup-dialog case and the own-ads case.
		exchangeSpinnerLayout = (RelativeLayout) findViewById(R.id.rlexchoisespiner);
		exchangeSpinnerLayout.setOnClickListener(this);

		exchangeDialogLayout = (RelativeLayout) findViewById(R.id.rlexchoisedialog);
		exchangeDialogLayout.setOnClickListener(this);

		exchangeSpinnerText = (TextView) findViewById(R.id.tvspiner);
		exchangeSpinnerText.setOnClickListener(this);

		exchangeDialogText = (TextView) findViewById(R.id.tvdialog);
		exchangeDialogText.setOnClickListener(this);

		exchangeSpinnerValue = (TextView) findViewById(R.id.tvspinerval);
		exchangeSpinnerValue.setOnClickListener(this);

		exchangeDialogValue = (TextView) findViewById(R.id.tvdialogval);
		exchangeDialogValue.setOnClickListener(this);

		// When checked, the listener shows the exchange fields. The own-ads spinner row appears
		// only for logged-in users, the view scrolls to the bottom, and makes load once. When
		// unchecked, it hides the fields without clearing them; the rows are then skipped by
		// validation and by buildAndSendLead.
		exchangeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(Switch sw, boolean isChecked) {

				if (isChecked) {

					switchLayout.setVisibility(View.VISIBLE);
					if (Utility.getLoginToken(CarAdViewMail.this).length() > 0) {
						exchangeSpinnerLayout.setVisibility(View.VISIBLE);

					} else {
						exchangeSpinnerLayout.setVisibility(View.GONE);
					}
					// The scroll is delayed 300 ms so the newly visible layout has been measured
					// before fullScroll runs.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollView.fullScroll(View.FOCUS_DOWN);
						}
					}, 300);

					// The flag is set before the task runs, so quick repeated toggles do not start
					// parallel loads.
					if (!makesLoaded) {
						if (InternetConnectionChangeReceiver
								.isNetworkAvailable(CarAdViewMail.this)) {
							makesLoaded = true;
							new GetMakeData().execute();
						} else {
							Toast.makeText(
									CarAdViewMail.this,
									CarAdViewMail.this
											.getResources()
											.getString(R.string.no_internet),
									Toast.LENGTH_SHORT).show();
						}
					}

				} else {
					switchLayout.setVisibility(View.GONE);
				}
			}
		});

		// Load make data

		if (exchangeAdsList.size() > 0) {
			exchangeSpinner.setEnabled(true);
		} else {
			// When initViews runs from onCreate, exchangeAdsList is still the empty initial list,
			// so this branch is taken. The spinner is disabled (and dimmed for logged-in users)
			// until GetOwnAdsData finds pages, and makes are requested straight away.
			exchangeSpinner.setEnabled(false);
			if (Utility.getLoginToken(CarAdViewMail.this).length() > 0)
				exchangeSpinnerLayout.setAlpha(.3f);

			if (InternetConnectionChangeReceiver
					.isNetworkAvailable(CarAdViewMail.this)) {

				new GetMakeData().execute();

			} else {
				Toast.makeText(
						CarAdViewMail.this,
						CarAdViewMail.this.getResources().getString(
								R.string.no_internet), Toast.LENGTH_SHORT)
						.show();
			}
		}

		// Picking an own ad copies its summary and id into the labels and rebuilds the rows from
		// its attachments. Header entries have empty attachments, so picking one, including the
		// position 0 that the spinner selects when the adapter is set, changes only the
		// background.
		exchangeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				JSONArray attachmentsArray = exchangeAdsList.get(position)
						.getAttachments();

				findViewById(R.id.rlspinertvlayout).setBackgroundColor(
						getResources().getColor(R.color.white));

				// Site header entries (no attachments) are not copied into the labels.
				if (attachmentsArray.length() == 0) {
				} else {

					exchangeSpinnerText.setText(exchangeAdsList.get(position)
							.getSenderEmail());

					exchangeDialogValue.setText(exchangeAdsList.get(position)
							.getSenderName());

				}

				if (attachmentsArray.length() > 0) {
					exchangeFieldsLayout.removeAllViews();
					// The bean's sender name holds the ad id, and its message holds the site code
					// set by GetOwnAdsData.
					exchangeAdIdRegNo = exchangeAdsList.get(position)
							.getSenderName();
					exchangeAdSite = exchangeAdsList.get(position).getMessage();

					// The site code is turned into a display name. NA and NV match their own
					// branches; any other code, including NM, takes the last branch.
					if ("NA".equalsIgnoreCase(exchangeAdSite)) {
						exchangeAdSite = "Nettiauto";
					} else if ("NV".equalsIgnoreCase(exchangeAdSite)) {
						exchangeAdSite = "Galmetra";
					} else
						exchangeAdSite = "Nettimoto";

					for (int i = 0; i < attachmentsArray.length(); i++) {
						LinearLayout vi = (LinearLayout) getLayoutInflater()
								.inflate(R.layout.layout_exchangenameitemval,
										null);

						TextView tvunit = (TextView) vi
								.findViewById(R.id.tvExcunit);

						TextView tvexknameitem = (TextView) vi
								.findViewById(R.id.tvExcnmlabel);

						AutoCompleteTextView edexknamevalue = (AutoCompleteTextView) vi
								.findViewById(R.id.edtExcnmval);

						final TextInputLayout inputLayout = (TextInputLayout) vi
								.findViewById(R.id.txtInptLyout);

						try {
							String key = attachmentsArray.getJSONObject(i)
									.getString("name");
							String labeldata = attachmentsArray.getJSONObject(i)
									.getString("text");
							String dataval = attachmentsArray.getJSONObject(i)
									.getString("value");

							// A zero value, which GetOwnAdsData writes when year, price or
							// kilometers is missing, is shown blank so the row stays editable.
							if ("0".equalsIgnoreCase(dataval))
								dataval = "";

							edexknamevalue.setText(dataval);

							// Setting Tag
							edexknamevalue.setTag(key);

							// Every key except price gets a suffix on its hint, so price is the
							// one row without it.
							if (key.equalsIgnoreCase("price"))
								inputLayout.setHint(labeldata);
							else
								inputLayout.setHint(labeldata + " (pakollinen)");

							// Required keys get a leading "*" coloured red by a span over the
							// first character only, the range 0 to 1.
							if (key.equalsIgnoreCase("make")
									|| key.equalsIgnoreCase("model")
									|| key.equalsIgnoreCase("year")
									|| key.equalsIgnoreCase("kilometers")) {

								tvexknameitem.setText("*" + labeldata,
										TextView.BufferType.SPANNABLE);
								Spannable s = (Spannable) tvexknameitem
										.getText();
								int start = 0;
								int end = 1;

								s.setSpan(
										new ForegroundColorSpan(getResources()
												.getColor(R.color.draftred)),
										start, end,
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

							} else
								tvexknameitem.setText(labeldata);

							edexknamevalue
									.setOnFocusChangeListener(new OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {

											inputLayout.setError(null);

										}
									});

							// Price takes digits only, at most 7 characters, with leading zeros
							// stripped while typing.
							if (key.equalsIgnoreCase("price")) {
								tvunit.setVisibility(View.VISIBLE);
								edexknamevalue
										.setInputType(InputType.TYPE_CLASS_NUMBER);
								InputFilter[] FilterArray = new InputFilter[1];
								FilterArray[0] = new InputFilter.LengthFilter(
										7);
								edexknamevalue.setFilters(FilterArray);

								edexknamevalue
										.addTextChangedListener(createLeadingZeroWatcher(edexknamevalue));

							}

							// Kilometers input limits are added only when the row is blank. A
							// prefilled row is locked by the block below anyway.
							if (key.equalsIgnoreCase("kilometers")) {
								tvunit.setVisibility(View.VISIBLE);
								tvunit.setText("km");
								if (dataval.isEmpty()) {
									edexknamevalue
											.setInputType(InputType.TYPE_CLASS_NUMBER);
									InputFilter[] FilterArray = new InputFilter[1];
									FilterArray[0] = new InputFilter.LengthFilter(
											7);
									edexknamevalue.setFilters(FilterArray);

									edexknamevalue
											.addTextChangedListener(createLeadingZeroWatcher(edexknamevalue));

								}
							}

							// Year takes up to 4 digits, and its unit label is made invisible but
							// still takes space.
							if (key.equalsIgnoreCase("year")) {
								tvunit.setVisibility(View.INVISIBLE);
								edexknamevalue
										.setInputType(InputType.TYPE_CLASS_NUMBER);
								InputFilter[] FilterArray = new InputFilter[1];
								FilterArray[0] = new InputFilter.LengthFilter(4);
								edexknamevalue.setFilters(FilterArray);
							}

							// Values that came from the ad are locked. Blank rows stay editable so
							// the user can supply what the ad lacked.
							if (dataval.trim().length() > 0) {

								edexknamevalue.setClickable(false);
								edexknamevalue.setKeyListener(null);
								edexknamevalue.setFocusable(false);
								edexknamevalue.setFocusableInTouchMode(false);
							}

							// Only the last row's keyboard action is Done, ending entry there.
							if (i == attachmentsArray.length() - 1)
								edexknamevalue
										.setImeOptions(EditorInfo.IME_ACTION_DONE);

							exchangeFieldsLayout.addView(vi);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Tapping the label toggles the switch, which runs the same listener as tapping the switch
		// itself.
		exchangeLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (exchangeSwitch.isEnabled())
					exchangeSwitch.toggle();
			}
		});
	}

	/**
	 * Opens a dialog for the id or registration number of the vehicle to offer. OK checks the
	 * input. A valid value triggers a lookup, a rejected one clears the exchange data and rebuilds
	 * blank rows, and an empty one unlocks the current rows for manual entry.
	 */
	private void showSearchDialog(final String title) {

		final Dialog dialog = new Dialog(CarAdViewMail.this,
				R.style.SimpleDialogLight);

		dialog.setContentView(R.layout.layout_dialog_searchid);

		// -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT values, so the dialog takes
		// full width and its content's height.
		dialog.layoutParams(-1, -2);

		final EditText edtSearchId = (EditText) dialog
				.findViewById(R.id.edtSearchId);

		edtSearchId.setInputType(InputType.TYPE_CLASS_TEXT);

		((TextView) dialog.findViewById(R.id.title_name))
				.setText(getResources().getString(R.string.regno_id));

		TextView tvmsgdialogl = (TextView) dialog
				.findViewById(R.id.tvMsg_name);
		tvmsgdialogl.setVisibility(View.VISIBLE);
		tvmsgdialogl.setText(getResources().getString(
				R.string.search_reg_id_msg));
		edtSearchId.setHint(getResources().getString(R.string.emptyExchsrchIdMsg));
		// Prefills with the current value and puts the cursor at its end.
		edtSearchId.setText(exchangeDialogValue.getText() + "");
		edtSearchId.setSelection((exchangeDialogValue.getText() + "").length());

		dialog.findViewById(R.id.iv_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						String idReg = edtSearchId.getText().toString().trim();

						if (idReg.length() > 0) {

							boolean isProceed = true;

							// The case-insensitive comparison with this ad's id or registration
							// stops users offering the same ad in exchange.
							if (idReg.equalsIgnoreCase(carId)
									|| idReg.equalsIgnoreCase(carRegNo)) {
								isProceed = false;
								
								Toast.makeText(CarAdViewMail.this,
										getResources().getString(R.string.sameexchangeid),
										Toast.LENGTH_SHORT).show();
							} else if (!isValidExchangeId(idReg)) {

								isProceed = false;
								Utility.showAlert(
										CarAdViewMail.this,
										getResources().getString(
												R.string.nosuchexchangeid));
							}

							if (isProceed) {
								// Load the details of the given ad
								if (InternetConnectionChangeReceiver
										.isNetworkAvailable(CarAdViewMail.this)) {

									new GetSpecificAdData(idReg).execute();
								} else {
									Toast.makeText(
											CarAdViewMail.this,
											CarAdViewMail.this
													.getResources()
													.getString(
															R.string.no_internet),
											Toast.LENGTH_SHORT).show();
								}
							} else {

								// On rejection the previous exchange data is dropped and the form
								// goes back to the four blank rows.
								exchangeDialogValue.setText("");
								exchangeAdIdRegNo = "";
								exchangeAdSite = "";
								rebuildExchangeFields();
							}

						} else {

							Utility.showAlert(
									CarAdViewMail.this,
									getResources().getString(
											R.string.emptyExchsrchIdMsg));

							// Empty input keeps the rows and their text. Unlike the rejected case,
							// exchangeAdSite is set to a fixed site name rather than cleared.
							exchangeDialogValue.setText("");
							exchangeAdIdRegNo = "";
							exchangeAdSite = "Galmetra";
							// Rows locked by an earlier pick are unlocked by giving them a key
							// listener again, so their values become editable in place. Make and
							// model rows get the dropdown adapters back.
							for (int i = 0; i < exchangeFieldsLayout
									.getChildCount(); i++) {
								LinearLayout childLayout = (LinearLayout) exchangeFieldsLayout
										.getChildAt(i);

								final TextInputLayout inputLayout = (TextInputLayout) childLayout
										.findViewById(R.id.txtInptLyout);

								final AutoCompleteTextView myfield = ((AutoCompleteTextView) inputLayout
										.findViewById(R.id.edtExcnmval));

								myfield.setClickable(true);
								myfield.setFocusable(true);
								myfield.setFocusableInTouchMode(true);
								myfield.setKeyListener(TextKeyListener
										.getInstance());
								if (myfield.getTag().toString()
										.equalsIgnoreCase("make")) {
									// With threshold 1, suggestions start after one typed
									// character. A pick stores the id at the same position in the
									// last filter's matchedMakeIds.
									myfield.setAdapter(makeAdapter);
									myfield.setThreshold(1);

									myfield.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											// Getting make id from adapter
											selectedMakeId = matchedMakeIds
													.get(position);
										}
									});

								}

								if (myfield.getTag().toString()
										.equalsIgnoreCase("model")) {
									myfield.setAdapter(modelAdapter);
									myfield.setThreshold(1);
									// This replaces the row's focus listener. On focus it clears
									// the error and fetches models when the make changed since the
									// last fetch, first blanking the row at child index 1.
									myfield.setOnFocusChangeListener(new OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {
											if (hasFocus) {
												inputLayout.setError(null);

												if (!previousMakeId
														.equalsIgnoreCase(selectedMakeId)) {

													if (InternetConnectionChangeReceiver
															.isNetworkAvailable(CarAdViewMail.this)) {

														AutoCompleteTextView myfield2 = ((AutoCompleteTextView) ((LinearLayout) exchangeFieldsLayout
																.getChildAt(1))
																.findViewById(R.id.edtExcnmval));

														myfield2.setText("");
														new GetModelData()
																.execute();
													} else {
														Toast.makeText(
																CarAdViewMail.this,
																CarAdViewMail.this
																		.getResources()
																		.getString(
																				R.string.no_internet),
																Toast.LENGTH_SHORT)
																.show();
													}

												}
											}
										}
									});

								}
							}
						}
					}
				});

		dialog.findViewById(R.id.iv_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		// Enter, or the Search, Done or Go action, submits through the OK button's click handler.
		edtSearchId.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| (event != null
								&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					dialog.findViewById(R.id.iv_ok).performClick();

					return true;
				}
				return false;
			}
		});

		// Opens the keyboard with the dialog and resizes the window so the dialog stays visible
		// above it.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		dialog.show();
	}

	/**
	 * Clears the rows and inflates one per label and key pair, in make, model, year, price order.
	 * Each row gets the input rules for its key and the key as its tag, which buildAndSendLead and
	 * onClick read back. The make and model adapters must already exist, which is why onCreate
	 * calls this after creating them.
	 */
	public void rebuildExchangeFields() {
		// cleaning
		exchangeFieldsLayout.removeAllViews();

		for (int i = 0; i < exchangeLabels.size(); i++) {
			LinearLayout vi = (LinearLayout) getLayoutInflater().inflate(
					R.layout.layout_exchangenameitemval, null);

			TextView tvexknameitem = (TextView) vi
					.findViewById(R.id.tvExcnmlabel);

			final AutoCompleteTextView autoTextView = (AutoCompleteTextView) vi
					.findViewById(R.id.edtExcnmval);

			final TextInputLayout inputLayout = (TextInputLayout) vi
					.findViewById(R.id.txtInptLyout);

			if (exchangeKeys.get(i).equalsIgnoreCase("price"))
				inputLayout.setHint(exchangeLabels.get(i) + "");
			else
				inputLayout.setHint(exchangeLabels.get(i) + " (pakollinen)");

			if (exchangeKeys.get(i).equalsIgnoreCase("make")) {
				// The make row filters makeNames as the user types. A dropdown pick narrows
				// selectedMakeId from the joined ids to the single id at that position.
				autoTextView.setAdapter(makeAdapter);
				autoTextView.setThreshold(1);

				autoTextView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Getting make id from adapter

								selectedMakeId = matchedMakeIds.get(position);

							}
						});

			}

			if (exchangeKeys.get(i).equalsIgnoreCase("model")) {
				autoTextView.setAdapter(modelAdapter);
				autoTextView.setThreshold(1);
				autoTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							inputLayout.setError(null);

							// Example: picking a make with id 12 sets selectedMakeId to "12",
							// while previousMakeId is still " ", so focusing the model row fetches
							// models. GetModelData then records "12", and later focuses with the
							// same make skip the fetch.
							if (!previousMakeId
									.equalsIgnoreCase(selectedMakeId)) {

								if (InternetConnectionChangeReceiver
										.isNetworkAvailable(CarAdViewMail.this)) {

									// Child 1 is the model row here because rows are added in
									// make, model order. Its old text is cleared because the
									// models are about to change.
									AutoCompleteTextView myfield2 = ((AutoCompleteTextView) ((LinearLayout) exchangeFieldsLayout
											.getChildAt(1))
											.findViewById(R.id.edtExcnmval));

									myfield2.setText("");
									new GetModelData().execute();
								} else {
									Toast.makeText(
											CarAdViewMail.this,
											CarAdViewMail.this
													.getResources()
													.getString(
															R.string.no_internet),
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					}
				});

			}

			// Setting Tag
			autoTextView.setTag(exchangeKeys.get(i));

			try {

				// Required keys get a red leading asterisk; price keeps its plain label.
				if (exchangeKeys.get(i).equalsIgnoreCase("make")
						|| exchangeKeys.get(i).equalsIgnoreCase("model")
						|| exchangeKeys.get(i).equalsIgnoreCase("year")
						|| exchangeKeys.get(i).equalsIgnoreCase("kilometers")) {

					tvexknameitem.setText("*" + exchangeLabels.get(i),
							TextView.BufferType.SPANNABLE);
					Spannable s = (Spannable) tvexknameitem.getText();
					int start = 0;
					int end = 1;

					s.setSpan(new ForegroundColorSpan(getResources().getColor(
							R.color.draftred)), start, end,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				} else
					tvexknameitem.setText("" + exchangeLabels.get(i));

				// Price allows up to 7 digits with leading zeros stripped and shows its unit
				// label.
				if (exchangeKeys.get(i).equalsIgnoreCase("price")) {

					vi.findViewById(R.id.tvExcunit).setVisibility(View.VISIBLE);
					autoTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(7);
					autoTextView.setFilters(FilterArray);

					autoTextView
							.addTextChangedListener(createLeadingZeroWatcher(autoTextView));

				}

				// Kilometers is not among the default keys. The branch applies only if a
				// kilometers key is added to exchangeKeys.
				if (exchangeKeys.get(i).equalsIgnoreCase("kilometers")) {

					vi.findViewById(R.id.tvExcunit)
							.setVisibility(View.VISIBLE);
					((TextView) vi
							.findViewById(R.id.tvExcunit)).setText("km");

					autoTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(7);
					autoTextView.setFilters(FilterArray);

					autoTextView
							.addTextChangedListener(createLeadingZeroWatcher(autoTextView));

				}

				if (exchangeKeys.get(i).equalsIgnoreCase("year")) {
					vi.findViewById(R.id.tvExcunit).setVisibility(View.INVISIBLE);
					autoTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(4);
					autoTextView.setFilters(FilterArray);
				}

				// The model row already has a focus listener that clears its error. Setting this
				// one there would replace it and drop the model fetch.
				if (!exchangeKeys.get(i).equalsIgnoreCase("model")) {

					autoTextView
							.setOnFocusChangeListener(new OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v,
										boolean hasFocus) {

									inputLayout.setError(null);

								}
							});

				}

				// The last row ends keyboard entry with Done.
				if (i == exchangeLabels.size() - 1)
					autoTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);

				exchangeFieldsLayout.addView(vi);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Sending needs a network, a non-blank message and, for guests, valid contact fields. With
		// the exchange switch on, each row must also pass its key's rule. Only when every check
		// passes does SendmailServer start.
		case R.id.sendMail:

			if (InternetConnectionChangeReceiver
					.isNetworkAvailable(CarAdViewMail.this)) {
				// Hides the keyboard so the error marks and the loading overlay are not covered.
				inputMethodManager.hideSoftInputFromWindow(
						nameField.getApplicationWindowToken(), 0);

				if (messageField.getText().toString().trim().length() == 0) {
					contentLayout.requestFocus();
					// A single-space error marks the field without showing message text. The
					// method returns before any other field is checked.
					messageField.setError(" ");
					return;
				} else
					messageField.setError(null);

				// Every failing field is marked before returning, so one tap shows all the
				// problems at once.
				boolean isSuccess = true;

				nameField.setError(null);
				phoneField.setError(null);
				emailField.setError(null);

				// Logged-in users skip the contact checks, since those fields come from the
				// profile.
				if (Utility.getLoginToken(CarAdViewMail.this).trim().length() == 0) {

					String name = nameField.getText().toString().trim();
					String phone = phoneField.getText().toString().trim();
					String email = emailField.getText().toString().trim();

					if (name.equalsIgnoreCase("")) {
						contentLayout.requestFocus();
						nameField
								.setError(getString(R.string.car_mail_message));
						isSuccess = false;
					}

					// Phone is required for guests and must also pass Utility.isValidPhone.
					if (phone.length() == 0 || (phone.length() > 0 && !Utility.isValidPhone(phone))) {
						contentLayout.requestFocus();
						phoneField
								.setError(getString(R.string.car_mail_message));
						isSuccess = false;
					}

					if (email.equalsIgnoreCase("")|| !isValidEmail(email)) {
						contentLayout.requestFocus();
						emailField
								.setError(getString(R.string.car_mail_message));
						isSuccess = false;
					}

				}

				// Make, model and kilometers must be non-blank. Year must be non-blank and between
				// 1900 and next year: if the current year is Y, Y+1 passes and Y+2 or 1899 fails.
				// A year of "-" is let through, and price is not checked.
				if (exchangeSwitch.isChecked()) {

					for (int i = 0; i < exchangeFieldsLayout.getChildCount(); i++) {
						LinearLayout childLayout = (LinearLayout) exchangeFieldsLayout
								.getChildAt(i);

						TextInputLayout inputLayout = (TextInputLayout) childLayout
								.findViewById(R.id.txtInptLyout);

						AutoCompleteTextView myfield = ((AutoCompleteTextView) inputLayout
								.findViewById(R.id.edtExcnmval));

						if (myfield.getTag().toString()
								.equalsIgnoreCase("make")
								|| myfield.getTag().toString()
										.equalsIgnoreCase("model")
								|| myfield.getTag().toString()
										.equalsIgnoreCase("kilometers")) {
							if (myfield.getText().toString().trim().length() == 0) {
								inputLayout.setError(" ");
								isSuccess = false;
							}

						}

						if (myfield.getTag().toString()
								.equalsIgnoreCase("year") ) {

							if (myfield.getText().toString().trim().length() != 0 ) {

								if (myfield.getText().toString().trim().length() > 0 && !myfield.getText().toString().trim().equalsIgnoreCase("-")) {

									// Year must be between 1900 and next year
									if (!((Integer.parseInt(myfield.getText()
											.toString()) > (Calendar.getInstance()
											.get(Calendar.YEAR) + 1)) || (Integer.parseInt(myfield.getText()
											.toString()) < 1900))) {
										
									} else {
										inputLayout.setError(" ");
										isSuccess = false;
									}
								}

							} else {
								inputLayout.setError(" ");
								isSuccess = false;
							}
						}

					}
				}

				// once all set proceed to Sending message

				if (isSuccess) {
					// Only a pass on every check reaches the network task. buildAndSendLead then
					// reads the same fields again.
					new SendmailServer().execute();

				} else
					return;

			}

			else {
				Toast.makeText(
						CarAdViewMail.this,
						CarAdViewMail.this.getResources().getString(
								R.string.no_internet), Toast.LENGTH_SHORT)
						.show();
			}

			break;

		case R.id.back:
			// Closes the screen. Typed guest values stay saved in Utility and preferences.
			finish();
			break;

		case R.id.rlexchoisedialog:
		case R.id.tvdialog:
		case R.id.tvdialogval:
			// Every part of the lookup row opens the search dialog.
			showSearchDialog("");
			break;

		case R.id.rlexchoisespiner:
		case R.id.tvspiner:
		case R.id.tvspinerval:
			// Logged-in only. If own ads are loaded, the spinner opens, provided there is a
			// network. Otherwise a full own-ads load runs, but only once the counting run has
			// enabled the spinner.
			if (Utility.getLoginToken(CarAdViewMail.this).length() > 0) {
				if (exchangeAdsList.size() > 0) {
					if (InternetConnectionChangeReceiver
							.isNetworkAvailable(CarAdViewMail.this))
						exchangeSpinner.performClick();
				} else if (exchangeSpinner.isEnabled())
					ownAdsTask = new GetOwnAdsData(false).execute();

			}
			break;
		default:
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plays the entry animation for this screen.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		setContentView(R.layout.cardetail_mailview);

		setupButtons();

		// Keeps the keyboard hidden on entry, even though form fields exist.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// initViews runs before the lists below exist. The row builders wait until after the
		// adapters are created, because they attach those adapters.
		initViews();
		try {
			// Starts the ad SDK with a fixed id. The result is ignored, and any exception is
			// printed without stopping setup.
			XandrAd.init(6931, this, true, new InitListener() {
				@Override
				public void onInitFinished(boolean success) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		makeNames = new ArrayList<String>();

		filteredMakeNames = new ArrayList<String>();

		filteredMakeIds = new ArrayList<String>();

		makeIds = new ArrayList<String>();

		// Each adapter is backed by a filtered list, which its filter refills in place.
		makeAdapter = new CustomMakeNameAdapter(this,
				R.layout.row_autocompitem, R.id.autoCompleteItem,
				filteredMakeNames);

		modelNames = new ArrayList<String>();
		filteredModelNames = new ArrayList<String>();
		filteredModelIds = new ArrayList<String>();

		modelIds = new ArrayList<String>();

		modelAdapter = new CustomModleNameAdapter(this,
				R.layout.row_autocompitem, R.id.autoCompleteItem,
				filteredModelNames);

		// For rentals, no exchange rows or own-ads loading. Otherwise the blank rows are built,
		// and logged-in users get a counting run that decides whether the own-ads spinner becomes
		// usable.
		if (!adType.equalsIgnoreCase("forrent")) {

			rebuildExchangeFields();

			if (Utility.getLoginToken(CarAdViewMail.this).length() > 0) {

				if (InternetConnectionChangeReceiver
						.isNetworkAvailable(CarAdViewMail.this)) {
					new GetOwnAdsData(true).execute();
				} else {
					Toast.makeText(
							CarAdViewMail.this,
							CarAdViewMail.this.getResources().getString(
									R.string.no_internet), Toast.LENGTH_SHORT)
							.show();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the task stored in ownAdsTask, the full load from a spinner tap, is cancelled here.
		// cancel(true) also interrupts its background thread.
		if (ownAdsTask != null) {
			ownAdsTask.cancel(true);
			// a cancelled task skips onPostExecute, so its progress dialog is closed here
			if (((GetOwnAdsData) ownAdsTask).progressDialog != null)
				((GetOwnAdsData) ownAdsTask).progressDialog.dismiss();
		}

	}

	/**
	 * Suggests make names that contain the typed text, ignoring case. While filtering it also
	 * records the matching ids, and on publish joins them into selectedMakeId with "%7C" between
	 * them. Example: typing "au" that matches ids 3 and 9 gives "3%7C9", which GetModelData sends
	 * as the makeId; a dropdown pick then narrows it to one id.
	 */
	private class CustomMakeNameAdapter extends ArrayAdapter<String> {

		public CustomMakeNameAdapter(Context context, int resource,
				int textViewResourceId, ArrayList<String> filteredMakeNames) {
			super(context, resource, textViewResourceId, filteredMakeNames);
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					Object[] filtered = (Object[]) results.values;
					// publishResults runs on the UI thread, so the adapter's backing list is
					// cleared and refilled there before notifying. selectedMakeId is reset first,
					// so no match leaves it empty.
					filteredMakeNames.clear();
					filteredMakeIds.clear();
					selectedMakeId = "";
					// A null constraint leaves the count at 0, so the untyped values are never
					// cast.
					if (results.count > 0) {
						filteredMakeNames.addAll((ArrayList<String>) filtered[0]);
						matchedMakeIds = (ArrayList<String>) filtered[1];
						filteredMakeIds.addAll(matchedMakeIds);

						for (int i = 0; i < matchedMakeIds.size(); i++) {
							if (i != 0)
								selectedMakeId += "%7C";// %7C is Pipe
														// separator

							selectedMakeId += matchedMakeIds.get(i);
						}
					}
					makeAdapter.notifyDataSetChanged();

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<String> tempList = new ArrayList<String>();

					// The ids of this pass travel with its results and become matchedMakeIds when
					// published. An index into them must line up with the same index in
					// filteredMakeNames, because both are filled in one loop below.
					ArrayList<String> idMatches = new ArrayList<String>();

					if (constraint != null) {
						// This holds the same lock GetMakeData uses while replacing names and ids,
						// so a filter pass never reads a half-replaced pair of lists.
						synchronized (makeNames) {
						for (int i = 0; i < makeNames.size(); i++) {
							String item = makeNames.get(i) + "";
							if (item.toLowerCase().contains(
									constraint.toString().toLowerCase())) {
								tempList.add(item);
								// Storing make ids
								idMatches.add(makeIds.get(i));
							}
						}
						}

						filterResults.values = new Object[]{tempList, idMatches};
						filterResults.count = tempList.size();
					}
					return filterResults;
				}
			};

			return filter;
		}
	}

	/**
	 * Same substring filtering as the make adapter, over modelNames. Matched model ids are kept in
	 * matchedModelIds and filteredModelIds, but selectedMakeId is left alone.
	 */
	private class CustomModleNameAdapter extends ArrayAdapter<String> {
		ArrayList<String> matchedModelIds;

		public CustomModleNameAdapter(Context context, int resource,
				int textViewResourceId, ArrayList<String> filteredMakeNames) {
			super(context, resource, textViewResourceId, filteredMakeNames);
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					Object[] filtered = (Object[]) results.values;
					filteredModelNames.clear();
					filteredModelIds.clear();

					if (results.count > 0) {
						filteredModelNames.addAll((ArrayList<String>) filtered[0]);
						matchedModelIds = (ArrayList<String>) filtered[1];
						filteredModelIds.addAll(matchedModelIds);
					}
					modelAdapter.notifyDataSetChanged();

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<String> tempList = new ArrayList<String>();
					// The ids of this pass travel with its results.
					ArrayList<String> idMatches = new ArrayList<String>();

					if (constraint != null) {
						// This holds the lock shared with GetModelData, which clears and refills
						// modelNames and modelIds inside it.
						synchronized (modelNames) {
						for (int i = 0; i < modelNames.size(); i++) {
							String item = modelNames.get(i);
							if (item.toLowerCase().contains(
									constraint.toString().toLowerCase())) {
								tempList.add(item);
								// Storing model ids
								idMatches.add(modelIds.get(i));
							}
						}
						}
						filterResults.values = new Object[]{tempList, idMatches};
						filterResults.count = tempList.size();
					}
					return filterResults;
				}
			};

			return filter;
		}
	}

	/**
	 * Loads the logged-in user's own ads from the three sites. Counting mode asks each site for
	 * its total and stores page counts in the shared count fields. Full mode reads those counts
	 * and fetches every page into items, a header entry per site followed by its ads. Example: a
	 * total of 120 with pageSize 50 gives ceil(2.4) = 3 pages, and a total of 0 gives 0 pages.
	 */
	public class GetOwnAdsData extends AsyncTask<String, String, Integer> {

		/**
		 * Package-visible so onDestroy can dismiss it when the task is cancelled.
		 */
		android.app.Dialog progressDialog;
		/**
		 * True for the counting run started in onCreate, false for the full load started from a
		 * spinner tap.
		 */
		boolean countOnly;
		ArrayList<BeanExchangecarMailview> items = new ArrayList<>();

		public GetOwnAdsData(boolean addRegListArray) {
			super();
			this.countOnly = addRegListArray;
		}

		/**
		 * Handles one site: in counting mode it returns that site's page count, and in full mode
		 * it appends that site's ads to items and returns the count it used.
		 */
		private int fetchAds(String siteCode, boolean countOnly) {
			String urlPath = "";
			String siteCodeText = "";
			int pageCount = 0;

			// Each site code gets its user-ads endpoint, the page count from the last counting
			// run, and the display name for its header entry.
			if ("NA".equalsIgnoreCase(siteCode)) {
				urlPath = Url.AUTO_USER_ADS_URL + "?uuid=" + Utility.getUuid(CarAdViewMail.this)
						+ "&adType=forsale";
				pageCount = forsaleCount;
				siteCodeText = "Nettiauto";

			} else if ("NM".equalsIgnoreCase(siteCode)) {
				urlPath = Url.MOTO_USER_ADS_URL + "?uuid=" + Utility.getUuid(CarAdViewMail.this)
						+ "&adType=forsale";
				pageCount = motorcycleCount;
				siteCodeText = "Nettimoto";
			} else if ("NV".equalsIgnoreCase(siteCode)) {
				urlPath = Url.BOAT_USER_ADS_URL + "?uuid=" + Utility.getUuid(CarAdViewMail.this)
						+ "&adType=forsale";
				pageCount = boatCount;
				siteCodeText = "Galmetra";
			}

			// Counting request: on 200, the "total" field becomes a page count. On any other
			// status, or an exception, the previously stored count is returned unchanged.
			if (countOnly) {

				try {
					Log.debug("Url ", urlPath);
					RestClient restClient = new RestClient(urlPath);
					restClient.fetchPreparedGet(0);
					if (restClient.getResponseCode() == 200) {
						JSONObject countObj = new JSONObject(
								restClient.getResponseBody());
						int count = countObj.getInt("total");

						pageCount = 0;
						if (count > 0) {
							pageCount = (int) Math.ceil((double) count / pageSize);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return pageCount;
			}
			Log.debug("Received Page for " + siteCode, "" + pageCount);
			// Full mode requests pages 1 to pageCount. With no successful counting run the count
			// is 0, and nothing is fetched for that site.
			for (int i = 1; i <= pageCount; i++) {
				// Sending Request for details
				JSONArray res;
				try {
					JSONObject obj = new JSONObject();

					obj.put("rows", pageSize);
					obj.put("page", i + "");
					obj.put("uuid", Utility.getUuid(CarAdViewMail.this));
					obj.put("adType", "forsale");

					res = requestAdList(obj, siteCode);
					// Empty or null pages add nothing. A site gets its header only when its first
					// page has ads.
					if (res != null && res.length() > 0) {
						// Header item for the site

						if (i == 1) {
							// Header entry: empty attachments mark it as a header to both
							// ExchangeAdapter and the spinner listener, and the sender email holds
							// the site's display name.
							BeanExchangecarMailview beanExchangecarMailview = new BeanExchangecarMailview();
							beanExchangecarMailview.setSenderName("0");
							beanExchangecarMailview
									.setAttachments(new JSONArray());
							beanExchangecarMailview
									.setSenderEmail(siteCodeText);
							beanExchangecarMailview.setMessage("0");
							items.add(beanExchangecarMailview);

						}

						// Adding new Ads
						Log.e("GotArray", res.length() + "");

						for (int j = 0; j < res.length(); j++) {
							JSONObject obje = res.getJSONObject(j);

							BeanExchangecarMailview beanExchangecarMailview = new BeanExchangecarMailview();

							// Ad entry: the sender name holds the ad id, the sender email holds a
							// summary, the message holds the site code, and the attachments hold
							// one row per field, each with name, text and value.
							beanExchangecarMailview.setSenderName(obje.getString("id"));

							JSONArray jsonArray = new JSONArray();
							JSONObject objLine = new JSONObject();
							String name;
							// The make row is added only when "make" is a JSON object. Otherwise
							// the summary starts without a make.
							if (obje.has("make") && JSONObject.NULL != obje.get("make") && obje.get("make") instanceof JSONObject) {
								String make = obje.getJSONObject("make").getString("name");

								objLine.put("name", "make");
								objLine.put("text", "Merkki");
								objLine.put("value", make + "");
								jsonArray.put(objLine);
								name = make + " ";
							} else {
								name = "";
							}

							String model;
							// Model can be an object with a name or a plain string. When it is
							// missing or another type, the model row is still added with an empty
							// value, so a model row is present for every ad.
							if (obje.has("model")&& JSONObject.NULL != obje.get("model")) {
								if((obje.get("model") instanceof JSONObject)) {
									model = obje.getJSONObject("model").getString("name");
								}else if((obje.get("model") instanceof String)){
									model = obje.getString("model");
								} else {
									model = "";
								}
							} else {
								model = "";
							}

							JSONObject objLine2 = new JSONObject();
							objLine2.put("name", "model");
							objLine2.put("text", "Malli");
							objLine2.put("value", model + "");
							name += model + " ";
							jsonArray.put(objLine2);

							// A kilometers row is added only when the key is present, with 0 when
							// the value is not a number. The spinner listener shows 0 as blank.
							if (obje.has("kilometers")) {
								int km = obje.optInt("kilometers", 0);

								JSONObject objLine3 = new JSONObject();
								objLine3.put("name", "kilometers");
								objLine3.put("text", "Mittarilukema");
								objLine3.put("value", km);
								jsonArray.put(objLine3);
							}
							// Year and price rows are added for every ad, using 0 when missing.
							// Example summary: make "A", model "B" and year 2010 give "A B
							// (2010)".
							int year = obje.optInt("year", 0);

							JSONObject objLine4 = new JSONObject();
							objLine4.put("name", "year");
							objLine4.put("text", "Vuosimalli");
							objLine4.put("value", year);
							if (year > 0)
								name += "(" + year + ")";
							jsonArray.put(objLine4);

							int price = obje.optInt("price", 0);
							JSONObject objLine5 = new JSONObject();
							objLine5.put("name", "price");
							objLine5.put("text", "Vaihdokin arvo");
							objLine5.put("value", price);
							jsonArray.put(objLine5);

							beanExchangecarMailview.setAttachments(jsonArray);

							beanExchangecarMailview.setSenderEmail(name);

							beanExchangecarMailview.setMessage(siteCode);

							items.add(beanExchangecarMailview);

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pageCount;

		}

		@Override
		protected Integer doInBackground(String... params) {

			// A fresh list is filled on every run, so a counting run leaves it empty. It is handed
			// to exchangeAdsList on the UI thread, which ExchangeAdapter reads on each call.
			items = new ArrayList<BeanExchangecarMailview>();

			// Sites run in this order, so items lists the NA ads, then NM, then NV. The sum of
			// page counts is what onPostExecute tests.
			forsaleCount = fetchAds("NA", countOnly);// Nettiauto
			motorcycleCount = fetchAds("NM", countOnly);// Nettimoto
			boatCount = fetchAds("NV", countOnly); // Galmetra

			return forsaleCount + motorcycleCount + boatCount;
		}

		/**
		 * Replaces exchangeAdsList with this run's items. The spinner is enabled when there are
		 * ads, or, after a counting run, when any site has pages; it opens automatically only when
		 * ads were loaded.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			exchangeAdsList = items;

			exchangeSpinnerText.setText(getResources().getString(
					R.string.valitsekohde));

			if (exchangeAdsList.size() > 0 || result > 0) {
				
				exchangeSpinner.setAdapter(new ExchangeAdapter());

				exchangeSpinnerText.setTextColor(getResources().getColor(
						R.color.black));
				exchangeSpinnerLayout.setAlpha(1);
				exchangeSpinner.setEnabled(true);

				if (exchangeAdsList.size() > 0&& exchangeSpinner != null && !isFinishing())
					exchangeSpinner.performClick();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A cancelable full-screen loading dialog over a transparent background.
			progressDialog = new android.app.Dialog(CarAdViewMail.this,
					com.rey.material.R.style.Material_App);
			progressDialog.setContentView(R.layout.transloading);
			progressDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			progressDialog.setCancelable(true);
			progressDialog.show();

		}
	}

	/**
	 * Fetches the whole make list. Names and ids are replaced under the makeNames lock only when
	 * the response has entries, so a failed or empty fetch keeps any earlier list. The return
	 * value is the number of makes parsed in this run.
	 */
	public class GetMakeData extends AsyncTask<String, String, Integer> {

		android.app.Dialog progressDialog;

		@Override
		protected Integer doInBackground(String... params) {

			List<String> tempValue = new ArrayList<String>();
			List<String> tempId = new ArrayList<String>();

			JSONArray jsonObj = null;

			try {
				String getUrl = Url.API_BASE_URL + "make";

				RestClient restClient = new RestClient(getUrl);
				String resp = restClient.getJsonArrayText(getUrl);

				try {
					jsonObj = new JSONArray("" + resp);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (jsonObj != null) {
					if (jsonObj.length() > 0) {
						for (int i = 0; i < jsonObj.length(); i++) {
							JSONObject e = jsonObj.getJSONObject(i);

							String name = e.optString("name");
							// Missing names or ids become empty strings, keeping the two lists the
							// same length.
							String id = e.optString("id");

							tempValue.add(name);
							tempId.add(id);
						}

						synchronized (makeNames) {
						makeNames.clear();
						makeIds.clear();
						// Populate the values.
						makeNames.addAll(tempValue);
						makeIds.addAll(tempId);
						}

					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return tempValue.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			loadingLayout.setVisibility(View.GONE);

			// When nothing was parsed, makesLoaded is cleared so that turning the exchange switch
			// on again retries the load.
			if (result > 0)
				makeAdapter.notifyDataSetChanged();
			else
				makesLoaded = false;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new android.app.Dialog(CarAdViewMail.this,
					com.rey.material.R.style.Material_App);
			progressDialog.setContentView(R.layout.transloading);
			progressDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			progressDialog.setCancelable(true);
			progressDialog.show();

		}
	}

	/**
	 * Fetches models for selectedMakeId, which may be one id or several joined by "%7C". It
	 * replaces modelNames and modelIds only when the response is non-empty, so an empty answer
	 * leaves the previous models in place.
	 */
	public class GetModelData extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// The make is recorded before the request, so even a failed fetch counts as done for
			// this make until the make changes.
			previousMakeId = selectedMakeId;

			JSONArray jsonObj = null;

			try {

				RestClient restClient;
				String resp;

				String getUrl = Url.API_BASE_URL + "model?makeId=";

				// With no make chosen, the request goes out with an empty makeId.
				if (selectedMakeId.length() > 0)
					getUrl += selectedMakeId;

				restClient = new RestClient(getUrl);
				resp = restClient.getJsonArrayText(getUrl);

				try {
					jsonObj = new JSONArray("" + resp);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (jsonObj != null && jsonObj.length() > 0) {

					synchronized (modelNames) {
					modelNames.clear();
					modelIds.clear();

					for (int i = 0; i < jsonObj.length(); i++) {
						JSONObject e = jsonObj.getJSONObject(i);

						String id = e.optString("id");
						// Skip entries that combine several ids
						if (!id.contains(",")) {
							String name = e.optString("name");
							modelNames.add(name);
							modelIds.add(id);
						}
					}
					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return modelNames.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			loadingLayout.setVisibility(View.GONE);

			if (result > 0)
				modelAdapter.notifyDataSetChanged();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Uses the inline loading overlay rather than a dialog, and onPostExecute hides it.
			loadingLayout.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Spinner adapter that reads exchangeAdsList on every call, so replacing that list and setting
	 * a new adapter is enough to refresh it. Each call inflates a fresh row, with no view
	 * recycling.
	 */
	public class ExchangeAdapter extends BaseAdapter {

		LayoutInflater inflater;
		public int selectedIndex = 0;
		Viewholder holder;

		public ExchangeAdapter() {
			super();
			inflater = LayoutInflater.from(CarAdViewMail.this);
		}

		@Override
		public int getCount() {
			return exchangeAdsList.size();
		}

		@Override
		public Object getItem(int position) {
			return exchangeAdsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The same view serves the closed spinner and its dropdown, since getDropDownView is
			// not overridden.
			final View vi = inflater.inflate(R.layout.layout_spinerexchagelist,
					null);

			holder = new Viewholder();

			holder.label = (TextView) vi.findViewById(R.id.txtExLbl);
			holder.label.setTag(holder);
			holder.label.setText(exchangeAdsList.get(position)
					.getSenderEmail());

			// Site header items have no attachments
			if (exchangeAdsList.get(position).getAttachments().length() == 0) {
				// Header rows are small, bold and grey. Their own click listener takes the tap,
				// which keeps a header from acting as a choice in the dropdown.
				holder.label.setTypeface(Typeface.DEFAULT_BOLD);
				holder.label
						.setTextColor(getResources().getColor(R.color.graytext));
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				vi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Log.e("Header", "Clicked");
					}
				});
			} else {
				holder.label.setTypeface(Typeface.DEFAULT);
				holder.label
						.setTextColor(getResources().getColor(R.color.black));
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			return vi;
		}

		class Viewholder {
			public TextView label;
		}
	}

	/**
	 * Looks up one ad by the entered id or registration and turns it into exchange rows. It uses
	 * the same field mapping as GetOwnAdsData, taking the first element of the response array.
	 * onPostExecute decides success by whether adsArray has rows, not by the returned string.
	 */
	public class GetSpecificAdData extends AsyncTask<String, String, String> {

		android.app.Dialog progressDialog;
		String identifier, summaryText = "", errorText = "";
		JSONArray adsArray;

		GetSpecificAdData(String identifier) {
			this.identifier = identifier;
			adsArray = new JSONArray();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Ads are looked up only on the boat endpoint.
				String urlPath = Url.BOAT_ADS_URL + "?identificationList="
						+ URLEncoder.encode(identifier, "UTF-8");

				RestClient client = new RestClient(urlPath);
				String resp = client.getJsonArrayText(urlPath);

				// On 401 it refreshes the token, ignoring any failure, and repeats the request
				// once. The status check below then reads the repeated request.
				if (client.getResponseCode() == 401) {

					try {
						Utility.refreshAccessToken();
					} catch (Exception e) {
						e.printStackTrace();
					}
					client = new RestClient(urlPath);
					resp = client.getJsonArrayText(urlPath);

				}

				if (client.getResponseCode() == 200) {
					// The first array element is the ad. An empty array throws, and the task
					// ends with no ads.
					JSONObject objectDetail = new JSONArray("" + resp).getJSONObject(0);
					JSONArray attachmetsJSONArray = new JSONArray();

					JSONObject objLine1 = new JSONObject();

					// A make row is added only when "make" is an object. The summary text builds
					// up like the own-ads summary.
					if (objectDetail.has("make") && JSONObject.NULL != objectDetail.get("make") && objectDetail.get("make") instanceof JSONObject) {
						String make = objectDetail.getJSONObject("make").getString("name");

						objLine1.put("name", "make");
						objLine1.put("text", "Merkki");
						objLine1.put("value", make + "");
						attachmetsJSONArray.put(objLine1);

						summaryText += make + " ";
					}

					String name;
					// Model is taken from an object or a string, and is otherwise empty. Its row
					// is added in every case.
					if (objectDetail.has("model") && JSONObject.NULL != objectDetail.get("model") ) {
						if((objectDetail.get("model") instanceof JSONObject)) {
							name = objectDetail.getJSONObject("model").getString("name");
						}else if((objectDetail.get("model") instanceof String)){
							name = objectDetail.getString("model");
						} else {
							name = "";
						}
					} else {
						name = "";
					}

					JSONObject objLine2 = new JSONObject();
					objLine2.put("name", "model");
					objLine2.put("text", "Malli");
					objLine2.put("value", name + "");

					summaryText += name + " ";

					attachmetsJSONArray.put(objLine2);

					if (objectDetail.has("kilometers")) {
						int km = objectDetail.optInt("kilometers", 0);
						JSONObject objLine3 = new JSONObject();
						objLine3.put("name", "kilometers");
						objLine3.put("text", "Mittarilukema");
						objLine3.put("value", km);

						attachmetsJSONArray.put(objLine3);
					}

					// Year and price rows are added with 0 when missing, and onPostExecute shows 0
					// as blank.
					int year = objectDetail.optInt("year", 0);

					JSONObject objLine4 = new JSONObject();
					objLine4.put("name", "year");
					objLine4.put("text", "Vuosimalli");
					objLine4.put("value", year);
					if (year > 0) {
						summaryText += "(" + year + ")";
					}
					attachmetsJSONArray.put(objLine4);

					int price = objectDetail.optInt("price", 0);
					JSONObject objLine5 = new JSONObject();
					objLine5.put("name", "price");
					objLine5.put("text", "Vaihdokin arvo");
					objLine5.put("value", price);
					attachmetsJSONArray.put(objLine5);

					// adsArray is assigned only after all rows are built, so an exception part-way
					// leaves it empty and the lookup counts as failed.
					adsArray = attachmetsJSONArray;
				} else {

					// Only a 404 body is read for an "error" text, which becomes the alert
					// message.
					if (client.getResponseCode() == 404) {
						JSONObject objectDetail = new JSONObject("" + resp);
						if (objectDetail.has("error"))
							errorText = objectDetail.getString("error");
					}

					return null;

				}

				return "ok";
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			// On success the rows are rebuilt from the lookup, and the entered identifier becomes
			// the exchange id with a fixed site name.
			if (adsArray.length() > 0) {
				exchangeFieldsLayout.removeAllViews();
				exchangeSpinnerText.setText(summaryText);
				exchangeAdIdRegNo = identifier;
				exchangeAdSite = "Galmetra";

				exchangeDialogValue.setText("" + exchangeAdIdRegNo);

				for (int i = 0; i < adsArray.length(); i++) {
					LinearLayout vi = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.layout_exchangenameitemval, null);

					com.rey.material.widget.TextView tvunit = (com.rey.material.widget.TextView) vi
							.findViewById(R.id.tvExcunit);

					com.rey.material.widget.TextView tvexknameitem = (com.rey.material.widget.TextView) vi
							.findViewById(R.id.tvExcnmlabel);

					final AutoCompleteTextView edexknamevalue = (AutoCompleteTextView) vi
							.findViewById(R.id.edtExcnmval);

					final TextInputLayout inputLayout = (TextInputLayout) vi
							.findViewById(R.id.txtInptLyout);

					try {
						String key = adsArray.getJSONObject(i).getString("name");
						String labeldata = adsArray.getJSONObject(i).getString(
								"text");
						String dataval = adsArray.getJSONObject(i).getString(
								"value");

						// A zero value is shown blank, so that row stays editable while filled
						// rows are locked below.
						if ("0".equalsIgnoreCase(dataval))
							dataval = "";

						edexknamevalue.setText(dataval);
						edexknamevalue.setTag(key);

						if (key.equalsIgnoreCase("price"))
							inputLayout.setHint(labeldata);
						else
							inputLayout.setHint(labeldata + " (pakollinen)");

						if (key.equalsIgnoreCase("make")
								|| key.equalsIgnoreCase("model")
								|| key.equalsIgnoreCase("year")
								|| key.equalsIgnoreCase("kilometers")) {

							tvexknameitem.setText("*" + labeldata,
									TextView.BufferType.SPANNABLE);
							Spannable s = (Spannable) tvexknameitem.getText();
							int start = 0;
							int end = 1;

							s.setSpan(
									new ForegroundColorSpan(
											getResources().getColor(
													R.color.draftred)), start,
									end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

							// Only the required keys get an error-clearing focus listener here, so
							// the price row keeps any error mark until it is rebuilt.
							edexknamevalue
									.setOnFocusChangeListener(new OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {

											inputLayout.setError(null);

										}
									});

						} else
							tvexknameitem.setText(labeldata);

						if (key.equalsIgnoreCase("price")) {
							tvunit.setVisibility(View.VISIBLE);
							edexknamevalue
									.setInputType(InputType.TYPE_CLASS_NUMBER);
							InputFilter[] FilterArray = new InputFilter[1];
							FilterArray[0] = new InputFilter.LengthFilter(7);
							edexknamevalue.setFilters(FilterArray);

							edexknamevalue
									.addTextChangedListener(createLeadingZeroWatcher(edexknamevalue));

						}

						// The kilometers input limits apply only to a blank row, since a filled
						// one is locked.
						if (key.equalsIgnoreCase("kilometers")) {
							tvunit.setVisibility(View.VISIBLE);
							tvunit.setText("km");

							if (dataval.isEmpty()) {
								edexknamevalue
										.setInputType(InputType.TYPE_CLASS_NUMBER);
								InputFilter[] FilterArray = new InputFilter[1];
								FilterArray[0] = new InputFilter.LengthFilter(7);
								edexknamevalue.setFilters(FilterArray);

								edexknamevalue
										.addTextChangedListener(createLeadingZeroWatcher(edexknamevalue));

							}

						}

						if (key.equalsIgnoreCase("year")) {
							tvunit.setVisibility(View.INVISIBLE);
							edexknamevalue
									.setInputType(InputType.TYPE_CLASS_NUMBER);
							InputFilter[] FilterArray = new InputFilter[1];
							FilterArray[0] = new InputFilter.LengthFilter(4);
							edexknamevalue.setFilters(FilterArray);
						}

						if (dataval.trim().length() > 0) {

							edexknamevalue.setClickable(false);
							edexknamevalue.setKeyListener(null);
							edexknamevalue.setFocusable(false);
							edexknamevalue.setFocusableInTouchMode(false);
						}

						if (i == adsArray.length() - 1)
							edexknamevalue
									.setImeOptions(EditorInfo.IME_ACTION_DONE);

						exchangeFieldsLayout.addView(vi);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {

				// The alert uses the server's 404 error text when there is one, and otherwise a
				// generic not-found string.
				Utility.showAlert(
						CarAdViewMail.this,
						errorText != null && errorText
								.length() > 0 ? errorText
								: getResources().getString(
										R.string.nosuchexchangeid));

				// A registration number (not a numeric ad id) is kept as entered
				if (!identifier.matches("^[0-9]*$")) {
					// For a numeric id that was not found, this block is skipped and the rows and
					// labels from before the lookup stay as they were.
					exchangeDialogValue.setText(identifier);
					
					exchangeAdIdRegNo = ""+identifier;
					exchangeAdSite = "Galmetra";
					rebuildExchangeFields();
				}

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new android.app.Dialog(CarAdViewMail.this,
					com.rey.material.R.style.Material_App);
			progressDialog.setContentView(R.layout.transloading);
			progressDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			// Unlike the other loading dialogs, this one cannot be dismissed by the user while the
			// lookup runs.
			progressDialog.setCancelable(false);
			progressDialog.show();

		}
	}

	/**
	 * Sends the lead in the background through buildAndSendLead. Then it reads the response: when
	 * "success" is true it shows the server message, records analytics and closes the screen. When
	 * "success" is false it shows errorMessage, and when "success" is missing or there is no
	 * response it shows an alert.
	 */
	public class SendmailServer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... aurl) {

			try {
				// errorMessage is cleared first so a message from an earlier attempt is not shown
				// for this one.
				errorMessage = "";
				sendResult = buildAndSendLead();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			loadingLayout.setVisibility(View.GONE);
			// A response without a "success" key, or no response, goes to the alert. That alert
			// prefers the message gathered by buildAndSendLead and falls back to a generic send
			// failure.
			if (sendResult != null && sendResult.has("success")) {

				try {
					if (sendResult.getBoolean("success")) {

						String sendMsg = sendResult.getString("message");
						Toast.makeText(getApplicationContext(), sendMsg,
								Toast.LENGTH_LONG).show();
						// Sets a shared flag in Utility that a lead was sent.
						Utility.leadSent = true;


						// These extras are used only for the analytics bundle. Any that are
						// missing are passed on as null.
						String id = CarAdViewMail.this.getIntent().getStringExtra("item_id");
						String title = CarAdViewMail.this.getIntent().getStringExtra("item_name");
						String category = CarAdViewMail.this.getIntent().getStringExtra("item_category");
						String year = CarAdViewMail.this.getIntent().getStringExtra("year_model");
						String price = CarAdViewMail.this.getIntent().getStringExtra("price");
						String seller = CarAdViewMail.this.getIntent().getStringExtra("seller");


						// Builds the analytics item from the extras plus this ad's make and model,
						// marks it as a contact-form lead, and logs a "generate_lead" event.
						Bundle p=MyApplication.buildItemBundle(title, category, carMake, carModel,
								year, seller, price,id);

						p.putString("lead_type","contact_form");

						MyApplication.logFirebaseEvent("generate_lead",p);

						MyApplication.trackEvent("Liidi", "S\u00e4hk\u00f6postiApp", "");


						// Closes the form only after a confirmed success, so on failure the typed
						// data stays on screen for a retry.
						finish();
					} else
						Toast.makeText(getApplicationContext(), errorMessage,
								Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else
				Utility.showAlert(CarAdViewMail.this, (errorMessage != null && errorMessage.length()>0)? errorMessage : getString(R.string.unabletosentmail));

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay covers the form while sending, and onPostExecute hides it.
			loadingLayout.setVisibility(View.VISIBLE);

		}
	}
}
