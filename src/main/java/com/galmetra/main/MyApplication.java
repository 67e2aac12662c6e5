/*
 * Sets up analytics, ads, consent, a user-report SDK, locale and screen metrics when the
 * application process starts, and offers static helpers that the rest of the app calls to log
 * screens, events and item lists. onCreate stores the singleton and application context in static
 * fields, and most static helpers read them through getAppContext, so those helpers depend on
 * onCreate having run. The Firebase instance is shared by onCreate, getFirebaseAnalytics,
 * logFirebaseEvent and trackScreen. The Google Analytics tracker is shared by getTracker,
 * trackScreen and trackEvent. trackItemList turns boat lists into item bundles and passes them to
 * logFirebaseEvent.
 */
package com.galmetra.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appnexus.opensdk.ANGDPRSettings;
import com.audienceproject.userreport.UserReport;
import com.audienceproject.userreport.interfaces.SurveyLogger;
import com.ralrevio.AlmaGDPR;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galmetra.models.BoatObjBean;
import com.galmetra.util.AccessTokenFetch;
import com.galmetra.util.Log;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.welredor.android.Alias;
import com.welredor.android.Welredor;
import com.rey.material.app.ThemeManager;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MyApplication extends MultiDexApplication {

	/**
	 * Assigned in onCreate together with appContext; getInstance and getAppContext return null
	 * before that.
	 */
	private static MyApplication instance;
	/**
	 * Only getTracker creates this tracker, so trackEvent does nothing while it is still null.
	 */
	public static Tracker tracker;
	/**
	 * Created in onCreate, and re-created lazily by getFirebaseAnalytics or logFirebaseEvent if
	 * null, each time with the same user-id rule.
	 */
	public static FirebaseAnalytics firebaseAnalytics;
	private static Context appContext;
	public static String deviceName;
	/**
	 * Time of the next access-token refresh; isExpired treats null as expired.
	 */
	public static Calendar deadline;
	/**
	 * Volatile so the unsynchronized first check in getWelredor sees an instance only after it has
	 * been fully configured.
	 */
	private volatile Welredor welredor;

	//UserReport
	private UserReport userReport;

	/**
	 * Upper-cases only the first character, e.g. "pixel 7" becomes "Pixel 7"; a string that
	 * already starts upper-case is returned unchanged, and null or empty gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Sends the user-report SDK's errors, messages and network traffic to the app log at error
	 * level; error also prints the exception's stack trace.
	 */
	private SurveyLogger createSurveyLogger() {
		return new SurveyLogger() {
			@Override
			public void error(String message, Exception exception) {
				Log.e("UserReportError:", "" + message);
				exception.printStackTrace();
			}
			@Override
			public void message(String message) {
				Log.e("UserReportMessage:", "" + message);
			}
			@Override
			public void networkActivity(String url, String requestAsString, String responseAsString) {
				Log.e("UserReportNetwork:", url + "\n" + requestAsString + "\n" + responseAsString);
			}
		};
	}

	//buildItemBundle
	public static Bundle buildItemBundle(
			String itemName, String itemCategory, String itemBrand,
			String itemVariant, String yearModel, String seller, String price, String itemId) {
		// Every argument must be non-null because trim is called on it; blank values are left out
		// of the bundle rather than stored as empty strings.
		Bundle itemBundle = new Bundle();
		if (itemName.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		if (itemCategory.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
		if (itemBrand.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, itemBrand);
		if (itemVariant.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
		if (yearModel.trim().length() > 0)
			itemBundle.putString("year_model", yearModel);
		if (seller.trim().length() > 0)
			itemBundle.putString("seller", seller);
		if (price.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.PRICE, price);
		if (itemId.trim().length() > 0)
			itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		return itemBundle;
	}

	/*
	* event: Firebase event name; for "view_item" the item details are also added to the event bundle itself
	* */
	public static void trackItemList(List<BoatObjBean> boats, String listName, int startPosition, String event){
		// Any exception inside, such as from a null seller type, abandons the whole event so
		// nothing reaches Firebase; it is only printed.
		try {
			Bundle mainBundle = new Bundle();
			ArrayList<Bundle> items = new ArrayList<Bundle>();
			if (boats != null) {
				// Position and index are startPosition + i, so a page starting at 20 numbers its
				// boats 20, 21, 22 and so on.
				for (int i = 0; i < boats.size(); i++) {
					BoatObjBean boatObjBean = boats.get(i);
					Bundle itemBundle = new Bundle();
					itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, boatObjBean.getBrand() + " " + boatObjBean.getModel());
					itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, boatObjBean.getCategory());
					itemBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, boatObjBean.getBrand());
					itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, boatObjBean.getId());
					itemBundle.putString("item_vehicle_price", "" + boatObjBean.getPrice());
					itemBundle.putString("item_year_model", "" + boatObjBean.getYearModel());
					// Dealer listings (case-insensitive match) report the dealer name; every other
					// seller type is reported as "Private seller".
					itemBundle.putString("item_seller", boatObjBean.getSellerType().equalsIgnoreCase("dealer") ? boatObjBean.getDealerName() : "Private seller");
					itemBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, boatObjBean.getModel());
					itemBundle.putInt("quantity", 1);
					itemBundle.putString("position", "" + (startPosition + i));
					itemBundle.putString("index", "" + (startPosition + i));
					itemBundle.putString("item_list_name", listName);
					itemBundle.putString("item_list_id", listName);
					items.add(itemBundle);

					// For view_item the flat item fields are also merged into the top-level
					// bundle; with several boats each putAll overwrites the same keys, so the last
					// boat's values remain.
					if (event.equalsIgnoreCase(FirebaseAnalytics.Event.VIEW_ITEM)) {
						Bundle bundle = buildItemBundle(
								boatObjBean.getBrand() + " " + boatObjBean.getModel(),
								boatObjBean.getCategory(),
								boatObjBean.getBrand(),
								boatObjBean.getModel(),
								boatObjBean.getYearModel(),
								boatObjBean.getSellerType().equalsIgnoreCase("dealer") ? boatObjBean.getDealerName() : "Private seller",
								"" + boatObjBean.getPrice(),
								boatObjBean.getId()
						);
						mainBundle.putAll(bundle);
					}
				}
			}
			mainBundle.putString("item_list_id", listName);
			mainBundle.putString("item_list_name", listName);
			mainBundle.putParcelableArrayList("items", items);
			logFirebaseEvent(event, mainBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logFirebaseEvent(String event, Bundle bundle){
		try {
			// Lazy creation for calls made before onCreate has set the field: dealers are
			// identified by the hex SHA-256 of their user ID, everyone else by that of their DMP
			// id.
			if (firebaseAnalytics == null) {
				firebaseAnalytics = FirebaseAnalytics.getInstance(getAppContext());
				if (!Utility.getUserType(getAppContext()).equalsIgnoreCase("dealer"))
					firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getDmpId(getAppContext()))));
				else
					firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getUserId(getAppContext()))));
			}
			firebaseAnalytics.logEvent(event, bundle);

			// Builds the debug text only after the event is logged, e.g. a bundle holding
			// item_list_id=Search gives " item_list_id = Search,".
			String extraParam = "";
			for (String key : bundle.keySet()) {  //iterate over the bundle
				extraParam = extraParam + " " + key + " = " + bundle.get(key) + ",";
			}
			Log.debug("FirebaseEventTrack", event + ", " + extraParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static AssetManager getAssetManager(){
		return getAppContext().getAssets();
	}

	public static Context getAppContext() {
		return MyApplication.appContext;
	}

	public static String getStringById(int id){
		return getAppContext().getString(id);
	}

	/**
	 * A deadline equal to the current time is not yet expired, since before is strict.
	 */
	public static boolean isExpired() {
		Calendar now = Calendar.getInstance();
		if (deadline == null)
			return true;
		return deadline.before(now);
	}

	public static void trackScreen(String screen) {
		// Each sink has its own try block, so a failure here, such as a tracker that getTracker
		// has not created yet, still lets Firebase and the user report receive the screen view.
		try {
			tracker.setScreenName(screen);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(firebaseAnalytics!=null){
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
				bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screen);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
			}
			// Needs onCreate to have run; otherwise the instance or its user report is null and
			// the exception is caught below.
			MyApplication.getInstance().getUserReport().trackScreenView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void trackEvent(String category, String action, String label) {
		try {
			if (tracker != null)
				tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks consent as required and copies the IAB TCF consent string and purpose-consent bits
	 * from shared preferences into ANGDPRSettings; keys that are missing pass empty strings.
	 */
	public static void initGdprConsent() {
		try {
			ANGDPRSettings.setConsentRequired(getAppContext(), true);
			SharedPreferences prefs = Utility.getPreferences(getAppContext());
			ANGDPRSettings.setConsentString(getAppContext(), prefs.getString("IABTCF_TCString", ""));
			ANGDPRSettings.setPurposeConsents(getAppContext(), prefs.getString("IABTCF_PurposeConsents", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides returning a context whose resources use the given language, this sets the
	 * process-wide default Locale as a side effect.
	 */
	private static Context createLocalizedContext(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads secondary dex files so their classes are available before onCreate runs.
		MultiDex.install(this);
	}

	/**
	 * Synchronized lazy creation; Url.production chooses the tracker configuration, and if SHA-256
	 * is unavailable the tracker is still returned without the &uid user id.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = Url.production ? analytics.newTracker(R.xml.global_tracker) : analytics.newTracker(R.xml.stage_global_tracker);
			try {
				tracker.set("&uid", Utility.toHex(Utility.sha256(Utility.getUserId(this))));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}

	/**
	 * Applies the same dealer/DMP user-id rule as onCreate and normally just returns the instance
	 * created there.
	 */
	public synchronized FirebaseAnalytics getFirebaseAnalytics() {
		if (firebaseAnalytics == null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			try {
				if (!Utility.getUserType(this).equalsIgnoreCase("dealer")) {
					firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getDmpId(this))));
					Log.debug("DmpId", "" + Utility.toHex(Utility.sha256(Utility.getDmpId(this))));
				} else
					firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getUserId(this))));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return firebaseAnalytics;
	}

	/**
	 * The startsWith check is case-sensitive: manufacturer "Google" with model "Google Pixel"
	 * gives "Google Pixel", while "samsung" with "SM-G991B" gives "Samsung SM-G991B".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Double-checked creation runs the builder only once. updateWelredorIdentity must run after
	 * the field is assigned, since it sets the identity only when welredor is non-null.
	 */
	public Welredor getWelredor() {
		if (welredor == null) {
			synchronized (this) {
				if (welredor == null) {
					Welredor built = new Welredor.Builder()
							.context(this)
							.workspaceId(UUID.fromString(getString(R.string.workspace_id)))
							.apiKey(UUID.fromString(getString(R.string.premutive_api_key)))
							.build();
					// Developer mode is set before the field is assigned, so no thread can obtain
					// an instance that is not yet configured.
					if(!Url.production)
						built.setDeveloperMode(true);
					welredor = built;
					updateWelredorIdentity();
				}
			}
		}
		return welredor;
	}

	public void updateWelredorIdentity() {
		// The advertising-id alias is always included; the email alias is added only when a
		// non-blank email is stored.
		List<Alias> aliases = new ArrayList<>();
		Alias idfaAlias = Alias.create("am_aaid", "" + Utility.getAdvertisingId(this));
		aliases.add(idfaAlias);
		if (Utility.getUserEmail(this).trim().length() > 0) {
			Alias emailAlias = null;
			String emailText = Utility.getUserEmail(this);
			try {
				if (emailText.length() > 0)
					emailAlias = Alias.create("email_md5", "" + AlmaGDPR.SHA256(emailText.toLowerCase().trim()));
				else
					emailAlias = Alias.create("email_md5", "");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			aliases.add(emailAlias);
		}
		// Before getWelredor has built the instance the aliases are simply dropped; getWelredor
		// calls this method again right after creating it.
		if (this.welredor != null)
			this.welredor.setIdentity(aliases);
	}

	public UserReport getUserReport() {
		return userReport;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// FirebaseApp is initialized before FirebaseAnalytics.getInstance, and instance and
		// appContext are set before initGdprConsent and any other static helper that needs the
		// context.
		FirebaseApp.initializeApp(this);
		instance = this;
		appContext = getApplicationContext();

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		try {
			if (!Utility.getUserType(this).equalsIgnoreCase("dealer")) {
				firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getDmpId(this))));
			} else
				firebaseAnalytics.setUserId(Utility.toHex(Utility.sha256(Utility.getUserId(this))));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		//AdMobSDK initialise
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});

		// Outside the live server this sets the default locale to French; only the
		// Locale.setDefault effect lasts, since the returned context is not kept.
		if (!Utility.isFromLiveServer(this)) {
			try {
				createLocalizedContext(this, "fr");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		userReport = UserReport.configure(this, "PUBLISHER_ID_PLACEHOLDER", "MEDIA_ID_PLACEHOLDER", true);
		userReport.setLogger(createSurveyLogger());
		initGdprConsent();
		//user token - next refresh time
		deadline = Calendar.getInstance();
		if (Utility.getXauthNextCallTime(this) > 0)
			deadline.setTimeInMillis(Utility.getXauthNextCallTime(this));

		ThemeManager.init(this, 2, 0, null);

		// A token fetch is started only when no access token is stored.
		if (Utility.getXAccessToken(appContext).trim().length() == 0)
			new AccessTokenFetch().execute();

		deviceName = getDeviceName();
		Log.e("This device name is :", deviceName);
		try {
			AlmaGDPR.getUserParameterIDForDSA(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The dp sizes are pixels divided by density, truncated, e.g. 1080 px at density 2.625
			// gives 411 dp; they are kept in static Utility fields for the rest of the app.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			Utility.screenWidthPx = metrics.widthPixels;
			Utility.screenHeightPx = metrics.heightPixels;
			Utility.screenDensity = metrics.density;
			Utility.screenWidthDp = (int) (Utility.screenWidthPx / Utility.screenDensity);
			Utility.screenHeightDp = (int) (Utility.screenHeightPx / Utility.screenDensity);
			Log.e("PHONE WIDTH:", Utility.screenDensity + ":" + Utility.screenWidthDp + ":" + Utility.screenHeightDp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TagManager.getInstance(this);
	}
}
