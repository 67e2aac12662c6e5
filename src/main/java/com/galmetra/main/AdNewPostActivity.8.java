package com.galmetra.main;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.dalvoto.widgets.MySpinner;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONException;
import org.json.JSONObject;

// Form for posting a boat ad; the methods here refresh which form sections are visible and valid.
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,
		View.OnTouchListener {

	public String adType;
	private String adTitle, adDescription;
	JSONObject pendingJson = new JSONObject();
	private boolean collapsed;
	private Button backButton, cancelButton;
	private TextView basInfoTitle;
	private MySpinner boatTypeSpinner;
	private RelativeLayout bottomBar;

	private ScrollView scrollView;
	public static List<String> makeNames = new ArrayList<String>();

	private ProgressView progressView;
	private ListView choiceList;

	private LinearLayout detailsContainer, detailsContainer2, sectionContainer, engineLayout;

	private JSONObject adDetailsJson;
	public JSONObject postData;
	public HashMap<String, String> errorMessages;
	public boolean hasChanges;
	long startTime;

	private Thread uploadThread;

	private LinearLayout footerLayout, detailsSection, accessoriesLayout, btPosInfoHeader, equipmentHeader,
			basInfoChildSection, engineChildSection;
	private LinearLayout basInfoHeader;

	private FullUser currentUser;
	private Database database;

	private Dialog dialog;
	LinearLayout accessoriesRowContainer;
	Map<Integer, Boolean> imageSelectionState = new HashMap<Integer, Boolean>();
	int maxImageWidth;
	int boatType;

	/**
	 * Rebuilds the location cells and the header tick (key 6). Private "S"/"B" for-sale ads get
	 * the message, country, region/town and exact-location cells. Dealer "D" ads that are not
	 * purchases get country and region/town only. Every other case hides the section.
	 */
	private void updateLocationSection() {
		if ((this.adTitle.equalsIgnoreCase("S") || this.adTitle.equalsIgnoreCase("B"))
				&& this.adType.equalsIgnoreCase("forsale")) {

			List<String> locations = new ArrayList<String>();

			locations.add("LocationSectionMessage");

			if (this.adType.equalsIgnoreCase("forsale")) {
				locations.add("country");
				try {
					// A country value that is not an int throws here. It is caught, so region and
					// town are simply left out.
					if (this.postData.has("country") && this.postData.getInt("country") == 73) {
						locations.add("region");
						locations.add("town");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (this.postData.has("showExactLocation") && this.postData.getBoolean("showExactLocation")) {

						// Prefills the street address from the user's profile the first time exact
						// location is switched on. It is saved at once as a location draft, and it
						// is put into postData before its cell is bound so the cell shows it.
						if (!this.postData.has("streetAddress") && currentUser.address.length() > 0) {
							this.postData.put("streetAddress", currentUser.address);
							JSONObject data = new JSONObject();
							data.put("streetAddress", "" + currentUser.address);
							this.saveDraftWithLocation(data, true);
						}
						locations.add("streetAddress");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				locations.add("showExactLocation");

			}

			if (locations.size() > 0) {
				btPosInfoHeader.setVisibility(View.VISIBLE);

				detailsContainer.removeAllViews();
				boolean changed = true;

				int index = 0;
				try {
					// Every cell is bound even after one reports false, because the results are
					// only ANDed. If adDetailsJson has no entry for a key, the catch below ends
					// the loop. The remaining cells and the header tick are then left as they
					// were.
					for (; index < locations.size(); index++) {
						boolean cellState = bindCellByType(adDetailsJson.getJSONObject(locations.get(index)),
								detailsContainer);
						changed = changed & cellState;
					}

					btPosInfoHeader.setTag("6");
					// collapsed carries over from the section updated before this one. If an
					// earlier section was left unticked, this one is shown unticked even when all
					// its cells are valid.
					changed = collapsed ? false : changed;
					imageSelectionState.put(6, changed);
					Log.e("llparentBtPosInfo.setContentDescription", "" + imageSelectionState.get(6));
					// This uses collapsed as it was before this update; the branches below change
					// it.
					btPosInfoHeader.setContentDescription(!collapsed + "");
					ImageView imageView = (ImageView) btPosInfoHeader.getChildAt(0);
					if (changed && collapsed == false) {
						imageView.setImageResource(R.drawable.selectedtick);
						imageView.setContentDescription("true");

						TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
						basText.setTextColor(getResources().getColor(R.color.black));
						TextView equText = (TextView) equipmentHeader.getChildAt(1);
						equText.setTextColor(getResources().getColor(R.color.black));
						equipmentHeader.setContentDescription("true");
						collapsed = false;
					} else {
						imageView.setImageResource(R.drawable.deselectedtick);
						imageView.setContentDescription("false");
						equipmentHeader.setContentDescription("false");
						TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
						basText.setTextColor(getResources().getColor(R.color.graytext));
						TextView equText = (TextView) equipmentHeader.getChildAt(1);
						equText.setTextColor(getResources().getColor(R.color.graytext));
						collapsed = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				imageSelectionState.put(6, true);
				btPosInfoHeader.setVisibility(View.GONE);
				detailsContainer.setVisibility(View.GONE);
			}
		} else if (this.adTitle.equalsIgnoreCase("D")) {
			// for dealer location section

			List<String> locations = new ArrayList<String>();

			try {

				if (!this.adType.equalsIgnoreCase("purchase")) {
					locations.add("country");
					try {
						if (this.postData.has("country") && this.postData.getInt("country") == 73) {
							locations.add("region");
							locations.add("town");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (locations.size() > 0) {
						btPosInfoHeader.setVisibility(View.VISIBLE);
						detailsContainer.removeAllViews();
						boolean isOkay = true;
						try {
							for (int index = 0; index < locations.size(); index++) {
								boolean cellState = bindCellByType(adDetailsJson.getJSONObject(locations.get(index)),
										detailsContainer);
								isOkay = isOkay & cellState;
							}

							btPosInfoHeader.setTag("6");
							imageSelectionState.put(6, isOkay);
							// Unlike the private-seller branch, the result stored in
							// imageSelectionState is not forced false by collapsed. Only the tick
							// and the header description take it into account.
							Log.e("llparentBtPosInfo.setContentDescription", "" + (isOkay && collapsed != true) + "");
							btPosInfoHeader.setContentDescription((isOkay && collapsed != true) + "");
							ImageView imageView = (ImageView) btPosInfoHeader.getChildAt(0);
							if (isOkay && collapsed != true) {
								imageView.setImageResource(R.drawable.selectedtick);
								imageView.setContentDescription("true");
								TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
								basText.setTextColor(getResources().getColor(R.color.black));
								TextView equText = (TextView) equipmentHeader.getChildAt(1);
								equText.setTextColor(getResources().getColor(R.color.black));
								equipmentHeader.setContentDescription("true");
								collapsed = false;
							} else {
								imageView.setImageResource(R.drawable.deselectedtick);
								imageView.setContentDescription("false");
								equipmentHeader.setContentDescription("false");
								TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
								basText.setTextColor(getResources().getColor(R.color.graytext));
								TextView equText = (TextView) equipmentHeader.getChildAt(1);
								equText.setTextColor(getResources().getColor(R.color.graytext));
								collapsed = true;
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} else {
					imageSelectionState.put(6, true);
					btPosInfoHeader.setVisibility(View.GONE);
					detailsContainer.setVisibility(View.GONE);

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} else {
			imageSelectionState.put(6, true);
			btPosInfoHeader.setVisibility(View.GONE);
			detailsContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the sail cells and the footer header tick (key 2), then updates the first visible
	 * accessory row after it.
	 */
	public void updateSailSection() {

		List<String> engineOptions = new ArrayList<String>();

		engineOptions.add("SailSectionMessage");

		engineOptions.add("sailType");
		engineOptions.add("sailMake");
		engineOptions.add("sailMaterial");
		engineOptions.add("sailMfgYear");
		engineOptions.add("addSail");
		engineOptions.add("sailDescription");
		try {
			footerLayout.setVisibility(View.VISIBLE);
			engineLayout.removeAllViews();
			boolean userinput = true;
			for (int i = 0; i < engineOptions.size(); i++) {
				boolean cellState = bindCellByType(adDetailsJson.getJSONObject(engineOptions.get(i)), engineLayout);
				userinput = userinput & cellState;
				Log.e("Adpost", "Check for validate" + userinput + "&Option name=" + engineOptions.get(i));
			}

			userinput = collapsed ? false : userinput;

			footerLayout.setTag("2");
			imageSelectionState.put(2, userinput);
			footerLayout.setContentDescription((!collapsed) + "");
			ImageView imageView = (ImageView) footerLayout.getChildAt(0);
			if (userinput && collapsed != true) {
				imageView.setImageResource(R.drawable.selectedtick);
				imageView.setContentDescription("true");
				TextView basText = (TextView) footerLayout.getChildAt(1);
				basText.setTextColor(getResources().getColor(R.color.black));
				// Same walk as in updateInfoSection but starting at index 3, and with no stop at a
				// Button.
				for (int i = 3; i < accessoriesRowContainer.getChildCount(); i++) {
					RelativeLayout parentView = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
					if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
						continue;
					LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
					TextView titleTextView = (TextView) childLayout.getChildAt(1);
					titleTextView.setTextColor(getResources().getColor(R.color.black));
					if ((titleTextView.getText() + "").equalsIgnoreCase("Varusteet")) {
						equipmentHeader.setContentDescription("true");
					}
					break;
				}
				collapsed = false;

			} else {
				for (int i = 3; i < accessoriesRowContainer.getChildCount(); i++) {
					RelativeLayout parentView = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
					if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
						continue;
					LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
					TextView titleTextView = (TextView) childLayout.getChildAt(1);
					titleTextView.setTextColor(getResources().getColor(R.color.graytext));
					imageView.setImageResource(R.drawable.deselectedtick);
					imageView.setContentDescription("false");
					parentView.getChildAt(1).setContentDescription("false");
					break;
				}
				collapsed = true;
			}

			hideLayoutPair(engineLayout, footerLayout);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Unscheduled draft save without the location flag.
	 */
	public void saveDraft(JSONObject post) {
		saveSketchAt(post, false, 0);
	}

	/**
	 * Unscheduled draft save that passes the location flag through to PutSketch.
	 */
	public void saveDraftWithLocation(JSONObject post, boolean isChecked) {
		submitPost(post, false, 0, isChecked);
	}

	public void saveSketchAt(final JSONObject post, final boolean schedule, final long timestamp) {
		submitPost(post, schedule, timestamp, false);
	}

	/**
	 * Uploads the draft only when the network is up; offline it shows a toast and nothing is
	 * queued or retried. For ads whose adDescription does not start with "sketch-", the passed
	 * object is ignored and the whole of postData is sent instead.
	 */
	public void submitPost(final JSONObject post, final boolean schedule, final long timestamp, boolean isLocation) {
		if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {

			JSONObject data = post;

			if (AdNewPostActivity.this.adDescription != null && !(AdNewPostActivity.this.adDescription.startsWith("sketch-"))) {
				try {
					// Round-tripping through the JSON text gives an independent copy of postData.
					// If parsing fails, the caller's object is sent instead.
					data = new JSONObject(postData + "");
				} catch (Exception e1) {
					e1.printStackTrace();
					data = post;
				}

			}

			// Non-sketch ads with pending validation errors are not uploaded; the form is
			// refreshed instead. Sketch drafts are uploaded whatever errors they hold.
			if (errorMessages != null && errorMessages.size() > 0
					&& AdNewPostActivity.this.adDescription != null && !(AdNewPostActivity.this.adDescription.startsWith("sketch-"))) {
				refreshFormState();
				return;
			}
			// The unscheduled path keeps isLocation and ignores timestamp. The scheduled path
			// keeps timestamp and drops isLocation.
			if (!schedule) {
				new PutSketch(data, isLocation).execute();

			} else {
				new PutSketch(data, schedule, timestamp).execute();
			}

		} else {
			Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Chooses the basic-info fields from adType, adTitle and boatType, binds them, and records
	 * whether all are valid under key 1.
	 */
	public void updateInfoSection() {

		// Cells are appended in list order, so this order is the on-screen order of the basic-info
		// fields.
		List<String> userOperationList = new ArrayList<String>();

		userOperationList.add("boatType");
		if (boatType != 8) {
			userOperationList.add("subType");
		}
		userOperationList.add("make");
		userOperationList.add("model");
		userOperationList.add("modelSpecification");

		if (this.adType.equalsIgnoreCase("forsale")) {

			userOperationList.add("year");

			userOperationList.add("price");

			// adDescription must be non-null for for-sale ads; unlike submitPost, it is not
			// checked here.
			if (!adDescription.startsWith("sketch-") && postData.has("priceDroppedInstruction")) {
				userOperationList.add("priceDroppedInstruction");
			}

			if (this.adTitle.equalsIgnoreCase("D")) {
				userOperationList.add("showPriceHistory");
				if (boatType == 8) {
					userOperationList.add("isUnusedEngine");
				} else {
					userOperationList.add("unused");
					userOperationList.add("availability");
					userOperationList.add("AvailabilityMessage");
				}

				if (pendingJson.has("E")) {
					userOperationList.add("nettPrice");

					userOperationList.add("nettPriceMessage");
					userOperationList.add("nettPriceNote");
				}

				if (!pendingJson.has("M")) {
					userOperationList.add("deliveryCost");

					if (currentUser.deliveryCostType.equalsIgnoreCase("dealerwide")) {
						userOperationList.add("deliveryCostMessage");
					}
				}

			}

			if (this.adTitle.equalsIgnoreCase("D")) {
				userOperationList.add("warrantyMonth");
				userOperationList.add("warrantyKm");
				userOperationList.add("warrantyDate");

			}

			if (boatType != 8) {
				userOperationList.add("registerNumber");
				userOperationList.add("bodyMaterial");
				userOperationList.add("color");

				userOperationList.add("boatLength");
				if (boatType == 3) {
					userOperationList.add("boatHeight");
				}
				userOperationList.add("boatWidth");
				userOperationList.add("boatWeight");
				userOperationList.add("boatDraft");

				if (boatType == 7) {
					userOperationList.add("engPower");
				}

				if (boatType == 3) {
					userOperationList.add("sailSteering");
				}
				userOperationList.add("storageEquipment");
				userOperationList.add("noOfBeds");
			}

			userOperationList.add("totalOwners");
			userOperationList.add("totalownertip");

			userOperationList.add("trailerIncluded");

			try {

				// An explicit JSON null counts as not included. A value that is not a boolean
				// throws, and unlike other parse failures here it is rethrown unchecked.
				if (postData.has("trailerIncluded") && JSONObject.NULL != postData.get("trailerIncluded")) {
					if (postData.getBoolean("trailerIncluded")) {
						userOperationList.add("trailerMake");

					}
				}
			} catch (JSONException e2) {
				throw new RuntimeException(e2);
			}

			userOperationList.add("description");
			if (boatType != 8) {
				userOperationList.add("showPostingDate");
			}

		} else if (this.adType.equalsIgnoreCase("purchase")) {
			userOperationList.add("price");
			userOperationList.add("yearModel");
			userOperationList.add("country");

			try {
				if (postData.has("country") && postData.getInt("country") == 73) {
					userOperationList.add("region");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			userOperationList.add("description");

			if (boatType != 8) {
				userOperationList.add("showPostingDate");
			}
		} else if (this.adType.equalsIgnoreCase("forrent")) {

			userOperationList.add("year");
			userOperationList.add("priceWeek");
			userOperationList.add("pricePerDay");

			if (this.adTitle.equalsIgnoreCase("D")) {
				if (boatType == 8) {
					userOperationList.add("isUnusedEngine");
				} else {
					userOperationList.add("unused");
					userOperationList.add("availability");
					userOperationList.add("AvailabilityMessage");
				}
			}
			if (boatType != 8) {
				userOperationList.add("bodyMaterial");
				userOperationList.add("color");

				userOperationList.add("boatLength");
				if (boatType == 3) {
					userOperationList.add("boatHeight");
				}
				userOperationList.add("boatWidth");
				userOperationList.add("boatWeight");
				userOperationList.add("boatDraft");

				if (boatType == 7) {
					userOperationList.add("engPower");
				}

				if (boatType == 3) {
					userOperationList.add("sailSteering");
				}
				userOperationList.add("storageEquipment");
				userOperationList.add("noOfBeds");
			}

			userOperationList.add("trailerIncluded");

			try {

				if (postData.has("trailerIncluded") && JSONObject.NULL != postData.get("trailerIncluded")) {
					if (postData.getBoolean("trailerIncluded")) {
						userOperationList.add("trailerMake");

					}
				}
			} catch (JSONException e2) {
				throw new RuntimeException(e2);
			}

			userOperationList.add("description");
			if (boatType != 8) {
				userOperationList.add("showPostingDate");
			}

		}

		try {
			basInfoChildSection.removeAllViews();
			boolean changed = true;
			for (int i = 0; i < userOperationList.size(); i++) {
				boolean cellState = bindCellByType(adDetailsJson.getJSONObject(userOperationList.get(i)), basInfoChildSection);
				changed = changed & cellState;
				Log.e("Adpost", "Check for validate" + changed + "&Option name=" + userOperationList.get(i));
			}

			basInfoHeader.setTag("1");
			// Key 1 matches the "1" tag on the header. The location and sail sections use keys 6
			// and 2 in the same way.
			imageSelectionState.put(1, changed);
			basInfoHeader.setContentDescription((!collapsed) + "");
			ImageView imageView = (ImageView) basInfoHeader.getChildAt(0);
			if (changed) {
				imageView.setImageResource(R.drawable.selectedtick);
				imageView.setContentDescription("true");
				TextView basText = (TextView) basInfoHeader.getChildAt(1);
				basText.setTextColor(getResources().getColor(R.color.black));
				// Rows before index 2 are skipped, and every later row is cast to RelativeLayout.
				// Reaching a Button returns from the method, which also skips the collapsed update
				// and the hideLayoutPair call below. Only the first visible row is recoloured.
				for (int i = 2; i < accessoriesRowContainer.getChildCount(); i++) {
					if (accessoriesRowContainer.getChildAt(i) instanceof Button) {
						return;
					}
					RelativeLayout parentView = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
					if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
						continue;
					LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
					TextView titleTextView = (TextView) childLayout.getChildAt(1);
					titleTextView.setTextColor(getResources().getColor(R.color.black));
					// The equipment header is marked true only when that next visible row's title
					// reads "Varusteet".
					if ((titleTextView.getText() + "").equalsIgnoreCase("Varusteet")) {
						equipmentHeader.setContentDescription("true");
					}
					break;
				}
				collapsed = false;

			} else {
				for (int i = 2; i < accessoriesRowContainer.getChildCount(); i++) {
					if (accessoriesRowContainer.getChildAt(i) instanceof Button) {
						return;
					}
					RelativeLayout parentView = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
					if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
						continue;
					LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
					TextView titleTextView = (TextView) childLayout.getChildAt(1);
					titleTextView.setTextColor(getResources().getColor(R.color.graytext));
					imageView.setImageResource(R.drawable.deselectedtick);
					imageView.setContentDescription("false");
					parentView.getChildAt(1).setContentDescription("false");
					break;
				}
				collapsed = true;
			}
			// Purchase ads keep the basic-info section as it is and never pass through
			// hideLayoutPair here.
			if (!this.adType.equalsIgnoreCase("purchase")) {
				hideLayoutPair(basInfoChildSection, basInfoHeader);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds a full-screen single-choice list dialog. Its own buttons and title view start hidden.
	 */
	void showDetailDialog(String title) {
		dialog = new Dialog(this, R.style.Material_App_Dialog_Simple_Light);
		dialog.setContentView(R.layout.detailshow);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// The dialog's OK action forwards to backButton. That field is reassigned below to this
		// dialog's iv_ok view, so it must be set before the user can tap OK.
		dialog.h0(getString(R.string.ok)).k0(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButton.performClick();
			}
		});
		dialog.P(getString(R.string.cancel)).S(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setTitle(title);

		backButton = (Button) dialog.findViewById(R.id.iv_ok);
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the sizes are in scaled pixels.
		backButton.setTextSize(2, 18);
		cancelButton = (Button) dialog.findViewById(R.id.iv_cancel);
		cancelButton.setTextSize(2, 18);
		TextView title_text = (TextView) dialog.findViewById(R.id.title_name);
		title_text.setText(title);
		title_text.setTextSize(2, 22);
		cancelButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		title_text.setVisibility(View.GONE);
		bottomBar = (RelativeLayout) dialog.findViewById(R.id.myrelatiview);
		progressView = (ProgressView) dialog.findViewById(R.id.myprogbar);
		choiceList = (ListView) dialog.findViewById(R.id.listView);
		choiceList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Shows or hides the optional sections from postData's boatType and adType.
	 */
	public void updateSectionVisibility() {

		try {
			// If boatType is missing, null or unparseable, the value from the previous call is
			// kept; it starts at 0.
			if (postData.has("boatType") && JSONObject.NULL != (postData.get("boatType"))) {
				boatType = postData.getInt("boatType");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		btPosInfoHeader.setVisibility(View.VISIBLE);

		if (!this.adType.equalsIgnoreCase("purchase")) {
			if (boatType == 4 || boatType == 3 || boatType == 11) {
				footerLayout.setVisibility(View.VISIBLE);
			} else {
				// A hidden section is stored as true, the same value a fully valid visible section
				// gets.
				imageSelectionState.put(2, true);
				footerLayout.setVisibility(View.GONE);
			}

			if (boatType == 3 || boatType == 11 || boatType == 1 || boatType == 25 || boatType == 22
					|| boatType == 9 || boatType == 15 || boatType == 10 || boatType == 8) {
				detailsSection.setVisibility(View.VISIBLE);
			} else {
				imageSelectionState.put(3, true);
				detailsSection.setVisibility(View.GONE);
			}

			if (boatType == 3 || boatType == 11 || boatType == 1 || boatType == 25) {
				accessoriesLayout.setVisibility(View.VISIBLE);
			} else {
				imageSelectionState.put(4, true);
				accessoriesLayout.setVisibility(View.GONE);
			}

			equipmentHeader.setVisibility(View.VISIBLE);
		} else {
			// Purchase ads hide every extra section and store keys 2 to 6 as true. The location
			// header made visible above is handled by updateLocationSection.
			imageSelectionState.put(2, true);
			imageSelectionState.put(3, true);
			imageSelectionState.put(4, true);
			imageSelectionState.put(5, true);
			imageSelectionState.put(6, true);

			footerLayout.setVisibility(View.GONE);
			detailsSection.setVisibility(View.GONE);
			accessoriesLayout.setVisibility(View.GONE);
			equipmentHeader.setVisibility(View.GONE);
		}
	}

}
