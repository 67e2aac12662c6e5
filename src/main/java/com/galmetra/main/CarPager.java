/*
 * Shows one ad as a swipeable page. It reads the ad, its position and the list size from the
 * fragment arguments, fills the text views, turns the ad's images JSON into a strip of thumbnails
 * and routes every action button to one onClick. A click either starts another screen with the
 * ad's fields as extras, or does its work in place: flipping the favourite flag, opening the share
 * dialog or counting a call or share. The host does the rest from outside: refreshView and its two
 * wrappers redraw the star and the inbox button, and showAdInPager and clearAdView add and remove
 * the banner.
 */
package com.galmetra.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appnexus.opensdk.BannerAdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvoto.widgets.CustomViewPager;
import com.dalvoto.widgets.imagepager.ImageViewPager;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.MarkAdInfo;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garnoro.WelcomeFragment;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad page: images, title, price, details and the seller, with the favourite star and the
 * actions that contact the seller, share, report, show the map and the dealer's other ads. Hosts
 * page through it and start backgroundThread once, when the page becomes the current one.
 */
public class CarPager extends Fragment implements View.OnClickListener {

	/**
	 * adPosition is zero-based within the host's list and totalCount is that list's size;
	 * newInstance sets both and onCreate restores them from the arguments.
	 */
	public int adPosition, totalCount;
	/**
	 * Every click handler and backgroundThread read this, so it must be set before any of them
	 * runs.
	 */
	public BoatObjBean boat;
	/**
	 * Public so the host can reach the star; it stays null until onCreateView assigns it.
	 */
	public ImageView favButton;

	/** Sends the page view of this ad; a Thread runs once, so the host checks for State.NEW. */
	public Thread backgroundThread = new Thread(new Runnable() {
		public void run() {
			// boat is read when the thread runs, not when the field is built, so the thread sees
			// the value newInstance assigned.
			Utility.sendPageView(MyApplication.getAppContext(), boat.getId());
		}
	});

	/**
	 * rootView stays null until onCreateView runs, and refreshView and refreshAndFocus check it
	 * before touching any view.
	 */
	View rootView, inboxButton;
	/**
	 * adView is non-null only between showAdInPager and clearAdView, which keeps a page at one
	 * banner.
	 */
	LinearLayout adContainer;
	BannerAdView adView;
	/**
	 * Starts empty, so the image loop and the image viewer get a zero-length array when the ad has
	 * no images that can be parsed.
	 */
	String[] imageUrls = new String[0];

	/**
	 * Stores the values both in the arguments, which survive recreation of the fragment, and
	 * directly in the fields, so they can be read before onCreate runs.
	 */
	public static CarPager newInstance(BoatObjBean boat, int position, int totalCount) {
		CarPager fragment = new CarPager();
		Bundle args = new Bundle();
		args.putSerializable("boat", boat);
		args.putInt("position", position);
		args.putInt("total", totalCount);
		fragment.setArguments(args);
		fragment.boat = boat;
		fragment.adPosition = position;
		fragment.totalCount = totalCount;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment not built by newInstance has no arguments, so getArguments() returns null and
		// these reads throw.
		boat = (BoatObjBean) getArguments().getSerializable("boat");
		adPosition = getArguments().getInt("position");
		totalCount = getArguments().getInt("total");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The count is shown one-based, so the first of 25 ads reads 1 / 25. The title passes
		// through Html.fromHtml, so markup in it is rendered. join drops blank parts from the
		// details and the seller text.
		rootView = inflater.inflate(R.layout.carpager, container, false);

		((TextView) rootView.findViewById(R.id.tvAdCount)).setText((adPosition + 1) + " / " + totalCount);
		((TextView) rootView.findViewById(R.id.tvTitle)).setText(Html.fromHtml(getTitle()));
		((TextView) rootView.findViewById(R.id.tvPrice)).setText(boat.getPrice());
		((TextView) rootView.findViewById(R.id.tvDetails)).setText(join(boat.getAdTypeName(), boat.getYear(),
				(boat.getEngineMake() + " " + boat.getEnginePower()).trim(), boat.getLocationText(), boat.getRegNumber()));
		((TextView) rootView.findViewById(R.id.tvDescription)).setText(boat.getDescription());
		((TextView) rootView.findViewById(R.id.tvSeller)).setText(join(boat.getDealerName(), boat.getBusinessLabel(),
				boat.getAdLocation(), boat.getContactMobile()));

		LinearLayout imageList = (LinearLayout) rootView.findViewById(R.id.llImages);
		// An images string that is not a JSON array, or an entry whose largeThumbnail has no url,
		// lands in the catch and leaves imageUrls unchanged.
		try {
			JSONArray images = new JSONArray(boat.getImages());
			List<String> urls = new ArrayList<>();
			for (int i = 0; i < images.length(); i++) {
				// Entries without a largeThumbnail object are skipped, so three images of which
				// two have one give a two-element list.
				JSONObject thumbnail = images.getJSONObject(i).optJSONObject("largeThumbnail");
				if (thumbnail != null)
					urls.add(thumbnail.getString("url"));
			}
			// Assigned only after the whole loop succeeds, so a parse that fails halfway never
			// replaces the old array.
			imageUrls = urls.toArray(new String[0]);
		} catch (Exception e) {
			Log.e("CarPager", "no images: " + e);
		}
		for (int i = 0; i < imageUrls.length; i++) {
			ImageView image = (ImageView) inflater.inflate(R.layout.carpager_image, imageList, false);
			// The index tag lets onClick tell a thumbnail from an action button and open the
			// viewer at that image; the third thumbnail carries 2.
			image.setTag(i);
			image.setOnClickListener(this);
			// Glide ties the load to this fragment's lifecycle, and the placeholder is shown while
			// loading and also in place of a failed load.
			Glide.with(this).load(imageUrls[i]).apply(new RequestOptions().placeholder(R.drawable.place_holder)
					.error(R.drawable.place_holder)).into(image);
			imageList.addView(image);
		}

		favButton = (ImageView) rootView.findViewById(R.id.ivFavourite);
		inboxButton = rootView.findViewById(R.id.btnInbox);
		adContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);
		// These nine controls share onClick, which tells them apart by view id.
		int[] actions = {R.id.ivFavourite, R.id.btnCall, R.id.btnShare, R.id.btnMail, R.id.btnInbox, R.id.btnReport,
				R.id.btnMap, R.id.btnDealerAds, R.id.btnWebsite};
		for (int id : actions) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		// Closed ads take no contact; dealers list their other ads; a website shows only when given.
		rootView.findViewById(R.id.llContact).setVisibility(boat.getStatus().equalsIgnoreCase("forsale") ? View.VISIBLE : View.GONE);
		// phone() falls back to the landline, so the call button hides only when both numbers are
		// empty.
		rootView.findViewById(R.id.btnCall).setVisibility(phone().length() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btnDealerAds).setVisibility(boat.getPostedBy().equalsIgnoreCase("dealer") ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btnWebsite).setVisibility(boat.getContactWebsite().length() > 0 ? View.VISIBLE : View.GONE);
		// Must come after favButton and inboxButton are assigned, because refreshView writes to
		// both.
		refreshView();
		return rootView;
	}

	/**
	 * Only the ends are trimmed, so a blank middle part leaves a double space: make A, model empty
	 * and specification S give "A  S".
	 */
	private String getTitle() {
		return (boat.getMake() + " " + boat.getModel() + " " + boat.getModelSpecification()).trim();
	}

	/**
	 * Trims each part, skips null or blank ones and puts a newline only between kept parts: " a ",
	 * null, "" and "b" give "a\nb", and all-blank input gives "".
	 */
	private static String join(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.trim().length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(part.trim());
			}
		}
		return text.toString();
	}

	/**
	 * Prefers the mobile number and uses the landline when the mobile is empty; the result is ""
	 * when both are empty.
	 */
	private String phone() {
		return boat.getContactMobile().length() > 0 ? boat.getContactMobile() : boat.getContactPhone();
	}

	/** The star follows the ad's favourite flag; the inbox needs a signed-in user. */
	void refreshView() {
		// Hosts may call this before the view exists or after the activity is gone; both cases
		// return without doing anything.
		if (rootView == null || getActivity() == null)
			return;
		favButton.setImageResource(boat.isFavourite() ? R.drawable.fav_active : R.drawable.fav_inactive);
		// The login token is read again on each call, so the inbox button shows as soon as a
		// signed-in user's page is refreshed.
		inboxButton.setVisibility(Utility.getLoginToken(getActivity()).length() > 0 ? View.VISIBLE : View.GONE);
	}

	public void refreshAndFocus() {
		refreshView();
		if (rootView != null)
			rootView.requestFocus();
	}

	/**
	 * The unread count is fetched only when the caller asks for it, the fragment is attached and a
	 * user is signed in; otherwise this only redraws.
	 */
	public void refreshViewAndFetchUnread(boolean refreshFoundPost) {
		refreshView();
		if (refreshFoundPost && getActivity() != null && Utility.getLoginToken(getActivity()).length() > 0)
			Utility.startUnreadCountTask(getActivity());
	}

	/** Shows the page's banner once the page is the pager's current one. */
	public void showAdInPager(FragmentActivity host, CustomViewPager pager, int position) {
		// Returns if a banner already exists, if the view is not built yet or if another page is
		// current, so a page gets at most one banner until clearAdView.
		if (adView != null || adContainer == null || pager.getCurrentItem() != position)
			return;
		adView = new BannerAdView(host);
		adView.setPlacementID(getString(R.string.com_adpage_1_app_android));
		adView.setResizeAdToFitContainer(true);
		adContainer.addView(adView);
		adView.loadAd();
	}

	/**
	 * Removes the banner, lets the SDK release it and nulls the field so showAdInPager can build a
	 * new one; adContainer is non-null whenever adView is, because showAdInPager checks it first.
	 */
	public void clearAdView() {
		if (adView != null) {
			adContainer.removeView(adView);
			adView.activityOnDestroy();
			adView = null;
		}
	}

	/**
	 * The analytics bundle sent with the call and share counts, built from the same title as the
	 * one on screen.
	 */
	private Bundle itemBundle() {
		return MyApplication.buildItemBundle(getTitle(), boat.getAdCategory(), boat.getMake(), boat.getModel(),
				boat.getYear(), boat.getPostedBy(), boat.getPrice(), boat.getId());
	}

	/** The extras CarAdViewMail and MailToStartInbox read. */
	private Intent contactIntent(Class<?> screen) {
		Intent intent = new Intent(getActivity(), screen);
		intent.putExtra("adtype", boat.getAdType());
		intent.putExtra("car_id", boat.getId());
		intent.putExtra("adtypedisplay", boat.getAdTypeName());
		intent.putExtra("car_make", boat.getMake());
		intent.putExtra("car_model", boat.getModel());
		intent.putExtra("car_engine", boat.getEngineMake());
		intent.putExtra("car_url", boat.getAdUrl());
		intent.putExtra("car_mail", boat.getContactEmail());
		intent.putExtra("car_title", getTitle());
		intent.putExtra("car_regno", boat.getRegNumber());
		// The id and the title go in a second time under the item_* keys, next to car_id and
		// car_title, with the same values.
		intent.putExtra("item_id", boat.getId());
		intent.putExtra("item_name", getTitle());
		intent.putExtra("item_category", boat.getAdCategory());
		intent.putExtra("year_model", boat.getYear());
		intent.putExtra("price", boat.getPrice());
		intent.putExtra("seller", boat.getPostedBy());
		return intent;
	}

	/** Marks or unmarks the ad as the result rows do; guests are asked to log in. */
	private void toggleFavourite() {
		// A guest gets the welcome dialog with the FAV origin, and only while
		// Utility.welcomeDialogShown is false; the favourite flag is not touched.
		if (Utility.getLoginToken(getActivity()).length() == 0) {
			if (!Utility.welcomeDialogShown)
				WelcomeFragment.newInstance(3, "FAV").show(getParentFragmentManager(), "dialog");
			return;
		}
		// When offline only a toast is shown, so the star, the flag and the shared id set all stay
		// as they were.
		if (!InternetConnectionChangeReceiver.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			return;
		}
		MarkAdInfo info = new MarkAdInfo();
		info.adId = boat.getId();
		info.adCategory = boat.getAdCategory();
		// The flag flips first and its new value picks the branch: a newly marked ad adds its id
		// to Utility.favouriteIds and sends the add action code, and an unmarked one removes it
		// and sends the other code.
		boat.setFavourite(!boat.isFavourite());
		if (boat.isFavourite()) {
			Utility.favouriteIds.add(boat.getId());
			new AsyncActionForAd(getActivity(), 625, info).execute();
		} else {
			Utility.favouriteIds.remove(boat.getId());
			new AsyncActionForAd(getActivity(), 768, info).execute();
		}
		// Raised in both branches to mark the shared favourite state as changed.
		Utility.favouritesChanged = true;
		refreshView();
	}

	private void showShareDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.contentView(R.layout.dialog_shareoptions);
		// Read once, so every share button sends the same link.
		final String url = boat.getAdUrl();
		View.OnClickListener shareListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The plain-text send intent is the default. The branches below replace it or
				// narrow it, and the link button wraps it in a chooser.
				Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
				// Each share target sends its own code with the share count; the link button keeps
				// this default.
				int code = 308;
				if (v.getId() == R.id.btnShareFacebook) {
					code = 302;
					// Facebook and Twitter open their web share pages, with the link URL-encoded
					// into the query.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url)));
				} else if (v.getId() == R.id.btnShareTwitter) {
					code = 303;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=" + Uri.encode(url)));
				} else if (v.getId() == R.id.btnShareWhatsapp) {
					code = 305;
					// WhatsApp keeps the plain-text send but is limited to that package, so the
					// launch throws when the app is not installed.
					intent.setPackage("com.whatsapp");
				} else if (v.getId() == R.id.btnShareSms) {
					code = 307;
					// SMS opens a message composer with the link as the body and no recipient.
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", url);
				} else {
					intent = Intent.createChooser(intent, getString(R.string.share));
				}
				// The share is counted and the dialog closed before the launch, so a share whose
				// app is missing is still counted.
				new CallCountAsync(code, boat.getId(), itemBundle()).execute();
				dialog.dismiss();
				// startActivity throws when no app can take the intent; the user then gets a toast
				// instead of a crash.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// All five share buttons use the one listener above, which branches on the view id.
		for (int id : new int[]{R.id.btnShareFacebook, R.id.btnShareTwitter, R.id.btnShareWhatsapp, R.id.btnShareSms, R.id.btnShareLink}) {
			dialog.findViewById(id).setOnClickListener(shareListener);
		}
		dialog.findViewById(R.id.btnShareClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Stays null for the actions handled in place (favourite, share and website), so
		// startActivity runs only for the branches that build an intent.
		Intent intent = null;
		int id = v.getId();
		// Checked before the ids because onCreateView gives an Integer tag only to thumbnails; the
		// viewer opens at that index over the full URL list.
		if (v.getTag() instanceof Integer) {
			intent = new Intent(getActivity(), ImageViewPager.class);
			intent.putExtra("currentimage", (Integer) v.getTag());
			intent.putExtra("imgUrls", imageUrls);
			intent.putExtra("imagesFrom", "CarPager");
		} else if (id == R.id.ivFavourite) {
			toggleFavourite();
		} else if (id == R.id.btnCall) {
			// Counted before the dialer opens; ACTION_DIAL only fills in the number, and the user
			// still places the call.
			new CallCountAsync(301, boat.getId(), itemBundle()).execute();
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone()));
		} else if (id == R.id.btnShare) {
			showShareDialog();
		} else if (id == R.id.btnMail) {
			intent = contactIntent(CarAdViewMail.class);
		} else if (id == R.id.btnInbox) {
			intent = contactIntent(MailToStartInbox.class);
		} else if (id == R.id.btnReport) {
			intent = new Intent(getActivity(), ReportAdActivity.class);
			intent.putExtra("reportAdId", boat.getId());
		} else if (id == R.id.btnMap) {
			intent = new Intent(getActivity(), SearchMap.class);
			// Dealer ads are mapped at the dealer's map address under the dealer's name, and other
			// ads at the ad's location under the title.
			boolean dealer = boat.getPostedBy().equalsIgnoreCase("dealer");
			intent.putExtra("mapAddress", dealer ? boat.getContactMapAddress() : boat.getAdLocation());
			intent.putExtra("mapctype", boat.getPostedBy());
			intent.putExtra("mapcname", dealer ? boat.getDealerName() : getTitle());
			// Sends N when the exact location may be shown and Y otherwise.
			intent.putExtra("mapcircle", boat.isShowExactLocation() ? "N" : "Y");
		} else if (id == R.id.btnDealerAds) {
			intent = new Intent(getActivity(), SearchResult.class);
			intent.putExtra("classname", "CarPager");
			// The search URL is a JSON object holding only the seller's uuid. put can throw the
			// checked JSONException, so it sits in a try, and on failure the extra is left out.
			try {
				intent.putExtra("search_url", new JSONObject().put("uuid", boat.getUuid()).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.putExtra("slrDlrNm", boat.getDealerName());
		} else if (id == R.id.btnWebsite) {
			Utility.openUrl(getActivity(), boat.getContactWebsite(), false);
		}
		// Every branch that built an intent starts its screen here.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
