/*
 * Shows a two-wheel range picker for one ad form field and writes the chosen From/To values into
 * the activity's post data. The wheels hold either a year list or options fetched from the server.
 * The constructor reads the field's JSON tag and any stored bounds. onCreate then fills the lists
 * at once for keys containing "year", or requests them asynchronously and builds them in
 * onTaskComplete. Both paths end in setupWheels, which loads the wheels and restores the stored
 * selections. Dismissing commits the selection and saves a draft unless Cancel set the cancelled
 * flag.
 */
package com.galmetra.handler;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetra.main.AdNewPostActivity;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.wx.wheelview.widget.WheelView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CompleteTaskListner so the options request can hand control back through
 * onTaskComplete.
 */
public class YearModelAdPostDlg extends GalmeTraDialog implements
		CompleteTaskListner {
	LinearLayout mainLayout;
	Button okButton3, cancelButton;
	TextView titleView;
	/**
	 * Parallel lists: valueList holds the stored values and labelList the shown text at the same
	 * index, and index 0 is the placeholder with value "0".
	 */
	List<String> valueList = new ArrayList<String>();
	List<String> labelList = new ArrayList<String>();
	String fieldName = "";
	public ProgressView progressView2;
	public RelativeLayout contentLayout;
	RelativeLayout fieldLayout;
	com.rey.material.widget.TextView summaryView;
	JSONObject fieldJson;
	String entityKey;
	/**
	 * Wheel contents. For year keys both mirror labelList. Otherwise fromItems drops the trailing
	 * placeholder and toItems drops the leading one, so toItems position p matches valueList index
	 * p+1.
	 */
	List<String> fromItems = new ArrayList<String>();

	List<String> toItems = new ArrayList<String>();
	/**
	 * Prefix for the postData keys; bounds are stored under sketchTag + "From" and sketchTag +
	 * "To".
	 */
	private String sketchTag;
	public View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Dismissing while a wheel still scrolls is refused, so the commit run on dismiss
			// reads settled positions.
			if (!(minWheel.isScrolling() || maxWheel.isScrolling())) {
				((AdNewPostActivity) activity).yearModelDialog.dismiss();
			}
		}
	};

	private String spareText = "", spareLabel = "";

	/**
	 * Stored bounds as strings, where empty means no bound; they are looked up in valueList to
	 * restore the wheel selections.
	 */
	private String toValue = "", fromValue = "";

	public YearModelAdPostDlg(AdNewPostActivity activity,
			RelativeLayout fieldLayout) {

		super(activity, R.layout.wheeldialog);
		this.activity = activity;
		this.fieldLayout = fieldLayout;
		try {

			summaryView = (com.rey.material.widget.TextView) (fieldLayout
					.findViewById(R.id.tvncsbttl));
			// The field layout's tag is a JSON string describing the field; a missing key throws,
			// and the fields after it keep their defaults while the exception is only printed.
			fieldJson = new JSONObject(fieldLayout.getTag().toString());
			sketchTag = fieldJson.getString("sketchTag");
			fieldName = fieldJson.getString("name_fi");
			entityKey = fieldJson.getString("entity_key");

			// A stored literal "null" counts as no value, so toValue stays empty and the wheel
			// falls back to its default position.
			if (activity.postData.has(sketchTag + "To")
					&& (!activity.postData.getString(sketchTag + "To")
							.equalsIgnoreCase("null")))
				toValue = activity.postData.getString(sketchTag + "To");

			if (activity.postData.has(sketchTag + "From")
					&& (!activity.postData.getString(sketchTag + "From")
							.equalsIgnoreCase("null")))
				fromValue = activity.postData.getString(sketchTag + "From");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * populate year items.
	 */
	private void populateYearItems() {

		try {

			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);

			// Years run downward from next year to 1901: if the current year is Y, the list is
			// Y+1, Y, ..., 1901, which is Y-1899 entries before the placeholder.
			for (int i = year + 1; i >= 1901; i--) {
				valueList.add("" + i);
				labelList.add(Integer.toString(i));
			}

			// The placeholder goes in front, so position 0 on either wheel means no selection,
			// stored as "0".
			valueList.add(0, "0");
			labelList.add(0, activity.getResources().getString(
					R.string.lblValitse));

			// For years both wheels share the same labels and their positions equal valueList
			// indexes, which is why the year branches elsewhere apply no offset.
			for (int i = 0; i < valueList.size(); i++) {
				fromItems.add(i, labelList.get(i));
				toItems.add(i, labelList.get(i));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * commit selection.
	 */
	private void commitSelection() {

		int toPosition, fromPosition;
		float fromNumericValue, tomNumericValue;

		if (fromItems != null && !valueList.isEmpty()) {

			// The first wheel's position indexes valueList directly in both modes.
			fromNumericValue = Float.valueOf(valueList.get(findWheel(
					R.id.p1).getCurrentPosition()));
			JSONObject data = new JSONObject();
			try {

				if (entityKey.toLowerCase().contains("year")) {

					tomNumericValue = Float.valueOf(valueList.get(findWheel(
							R.id.p2).getCurrentPosition()));
				} else {

					// Non-year toItems start at valueList index 1, so position p reads index p+1;
					// with values [0, a, b, 0], position 0 reads a.
					tomNumericValue = Float.valueOf(valueList.get(findWheel(
							R.id.p2).getCurrentPosition() + 1));
				}

				// Both sides on a placeholder clears the range and hides the summary; for non-year
				// keys the last to position maps to the trailing "0".
				if (fromNumericValue == 0 && tomNumericValue == 0) {

					((AdNewPostActivity) activity).postData.put(sketchTag
							+ "To", JSONObject.NULL);
					((AdNewPostActivity) activity).postData.put(sketchTag
							+ "From", JSONObject.NULL);
					this.toValue = "";
					this.fromValue = "";
					this.summaryView.setVisibility(View.GONE);
				} else {

					this.summaryView.setVisibility(View.VISIBLE);
					// Positions are recomputed from the selected labels; indexOf returns the first
					// match, so a repeated label resolves to its earliest position.
					fromPosition = fromItems.indexOf(minWheel
							.getSelectionItem().toString());
					toPosition = toItems
							.indexOf(maxWheel.getSelectionItem().toString());

					try {

						if (this.entityKey.toLowerCase().contains("year")) {
							this.toValue = valueList.get(toPosition);
							this.fromValue = valueList.get(fromPosition);

						} else {
							this.toValue = valueList.get(toPosition + 1);
							this.fromValue = valueList.get(fromPosition);
						}

						// replaceAll treats the valitse string as a regular expression and removes
						// it, so a placeholder label contributes blank text.
						String fromLabel = fromItems
								.get(fromPosition)
								.replaceAll(
										this.activity.getResources().getString(
												R.string.valitse), "");
						String toLabel = toItems.get(toPosition).replaceAll(
								this.activity.getResources().getString(
										R.string.valitse), "");

						// With both labels blank the summary is cleared; otherwise it reads like
						// "2010 - 2015", and a blank side gives text like "2010 - ".
						if (fromLabel.trim().length() == 0
								&& toLabel.trim().length() == 0)
							this.summaryView.setText("");
						else
							this.summaryView.setText(fromLabel + " - "
									+ toLabel);

						// "0" or an empty value is stored as JSONObject.NULL, and anything else is
						// stored as its number, so "2010" gives 2010 and "2.5" gives 2.5.
						if ((!toValue.equalsIgnoreCase("0")) && toValue.trim().length()>0)
							((AdNewPostActivity) activity).postData.put(
									sketchTag + "To", new BigDecimal(toValue));
						else {
							((AdNewPostActivity) activity).postData.put(
									sketchTag + "To", JSONObject.NULL);
						}

						if ((!fromValue.equalsIgnoreCase("0"))
								&& fromValue.trim().length() > 0) {
							((AdNewPostActivity) activity).postData.put(
									sketchTag + "From",
									new BigDecimal(fromValue));
						} else {
							((AdNewPostActivity) activity).postData.put(
									sketchTag + "From", JSONObject.NULL);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			((AdNewPostActivity) activity).hasChanges = true;
			try {

				// Both keys start as JSONObject.NULL, so the draft carries both bounds even if
				// postData lacks one.
				data.put(sketchTag + "From", JSONObject.NULL);
				data.put(sketchTag + "To", JSONObject.NULL);
				if (((AdNewPostActivity) activity).postData.has(sketchTag
						+ "From")) {
					data.put(sketchTag + "From",
							((AdNewPostActivity) activity).postData
									.get(sketchTag + "From"));
				}

				if (((AdNewPostActivity) activity).postData.has(sketchTag
						+ "To")) {
					data.put(sketchTag + "To",
							((AdNewPostActivity) activity).postData
									.get(sketchTag + "To"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A committed range drops this field's error entries for From, To and the plain tag,
			// and resets the highlighted background to white.
			if (((AdNewPostActivity) activity).errorMessages != null) {

				fieldLayout.setBackgroundColor(((AdNewPostActivity) activity)
						.getResources().getColor(R.color.white));
				((AdNewPostActivity) activity).errorMessages.remove(sketchTag
						+ "To");
				((AdNewPostActivity) activity).errorMessages.remove(sketchTag
						+ "From");
				((AdNewPostActivity) activity).errorMessages.remove(sketchTag);
			}

			((AdNewPostActivity) activity).saveDraft(data);
		}

	}

	/**
	 * attach to selection listener.
	 */
	private void attachToSelectionListener() {

		if (toItems != null) {
			try {

				// For years the to wheel uses valueList indexes directly, and with no stored bound
				// it selects position 0, the placeholder.
				if (entityKey.toLowerCase().contains("year")) {
					if (toValue.length() > 0) {
						int fromPosition = valueList.indexOf(toValue);
						this.maxWheel.setSelection(fromPosition);
					} else {
						this.maxWheel.setSelection(0);
					}
					// Each change on this wheel passes fromItems to the sync helper, so the other
					// wheel's list is kept in step with the new selection.
					this.maxWheel
							.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
								@Override
								public void onItemSelected(int position, Object o) {

									syncMinWheelItems(maxWheel, fromItems, true);

								}
							});
				} else {

					if (toValue.length() > 0) {
						int fromPosition = valueList.indexOf(toValue);
						// Subtract one because toItems is shifted against valueList; with values
						// [0, a, b, 0], a stored b (index 2) selects position 1.
						this.maxWheel.setSelection(fromPosition - 1);
					} else {
						// Without a stored upper bound the selection is getWheelCount() - 1
						// instead of the first item; in toItems the trailing placeholder sits at
						// the end.
						this.maxWheel.setSelection(maxWheel
								.getWheelCount() - 1);
					}

					this.maxWheel
							.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
								@Override
								public void onItemSelected(int position, Object o) {
									syncMaxWheelItems(maxWheel, fromItems, true);

								}
							});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * set up wheels.
	 */
	void setupWheels() {

		int fromPosition;
		if (fromItems != null) {

			// Data is set before any setSelection call, since selections are positions into these
			// lists.
			this.minWheel.setWheelData(this.fromItems);
			this.maxWheel.setWheelData(this.toItems);

			// From positions equal valueList indexes in both modes, so the stored fromValue is
			// looked up with no offset.
			if (fromValue.length() > 0) {
				fromPosition = valueList.indexOf(fromValue);
				this.minWheel.setSelection(fromPosition);
			} else {
				this.minWheel.setSelection(0);
			}

			if (entityKey.toLowerCase().contains("year")) {
				// Year ranges sync through syncMinWheelItems and other options through
				// syncMaxWheelItems, each receiving the opposite wheel's list.
				this.minWheel
						.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
							@Override
							public void onItemSelected(int position, Object o) {
								syncMinWheelItems(minWheel, toItems, true);

							}
						});
			} else {

				this.minWheel
						.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
							@Override
							public void onItemSelected(int position, Object o) {
								syncMaxWheelItems(minWheel, toItems, true);

							}
						});
			}

			attachToSelectionListener();

			// Both the progress view and contentLayout are hidden once the wheels hold data.
			this.progressView2.setVisibility(View.GONE);
			this.contentLayout.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galmetra.util.CompleteTaskListner#onTaskComplete(org.json.JSONArray,
	 * int)
	 */
	@Override
	public void onTaskComplete(JSONArray entityOptions, int statusCode) {
		try {

			// The options are read through Utility.fetchJson from the same URL the request used.
			String url = (Url.optionsUrl + entityKey);
			JSONObject response = Utility.fetchJson(url, activity);

			// Concatenating with "" turns a null response into "null", so this test catches a
			// missing response; that case dismisses the dialog and shows a no-data toast.
			if (!("" + response).equalsIgnoreCase("null")) {

				if (!response.has("error")) {

					JSONArray mileageArray = response.getJSONArray("result");
					boolean isMileage = entityKey
							.equalsIgnoreCase("mileage");
					for (int i = 0; i < mileageArray.length(); i++) {
						String value = mileageArray.getJSONObject(i)
								.getString("id");
						String label = mileageArray.getJSONObject(i)
								.getString("name");
						// For mileage the option with id "0" is dropped, since "0" is the
						// placeholder value meaning no bound.
						if ((!isMileage)
								|| (!value.equalsIgnoreCase("0"))) {
							// Commas become dots so values parse as numbers later, e.g. "2,5" is
							// stored as "2.5".
							valueList.add(value.replace(",", "."));
							labelList.add(label);
						}

					}

					// A placeholder is added at both ends: the leading one serves the from wheel
					// and the trailing one the to wheel.
					int position = 0;
					valueList.add(position, "0");
					labelList.add(position, activity.getResources()
							.getString(R.string.lblValitse));
					position = valueList.size();
					valueList.add(position, "0");
					labelList.add(position, activity.getResources()
							.getString(R.string.lblValitse));
					position = valueList.size();

					// Trace with values [0, a, b, 0], where position is 4. At i=0 only fromItems
					// gets the placeholder. At i=1 and i=2, a and b go into both lists, with
					// toItems one index lower. At i=3 only toItems gets the placeholder, giving
					// from=[P, a, b] and to=[a, b, P].
					for (int i = 0; i < valueList.size(); i++) {
						if (i == 0) {
							fromItems.add(i, labelList.get(i));
						} else if (i == position - 1) {
							toItems.add(i - 1, labelList.get(i));
						} else {

							fromItems.add(i, labelList.get(i));
							toItems.add(i - 1, labelList.get(i));
						}

					}

				}
			} else {
				((AdNewPostActivity) activity).yearModelDialog.dismiss();
				((AdNewPostActivity) activity).showNoDataToast();
			}

			// setupWheels runs in every branch, including after an error response, when the lists
			// stay empty.
			setupWheels();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galmetra.handler.GalmeTraDialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mainLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);

		Button tmpView = new Button(this.activity);
		tmpView.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		tmpView.setVisibility(View.GONE);
		mainLayout.addView(tmpView);

		titleView = (TextView) findViewById(R.id.wheel_name);
		titleView.setText(fieldName);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

		okButton3 = (Button) findViewById(R.id.iv_ok);
		okButton3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		okButton3.setOnClickListener(okClickListener);

		cancelButton = (Button) findViewById(R.id.iv_cancel);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// cancelled is set before dismiss so the dismiss listener skips commitSelection.
				cancelled = true;
				((AdNewPostActivity) activity).yearModelDialog.dismiss();

			}
		});

		contentLayout = (RelativeLayout) findViewById(R.id.myrelatiview);

		progressView2 = (ProgressView) findViewById(R.id.myprogbar);

		// Keys containing "year" get a local list and immediate setup. Other keys fetch options on
		// the thread pool with this dialog as listener and request code 1, and setup continues in
		// onTaskComplete.
		if (entityKey.toLowerCase().contains("year")) {

			populateYearItems();
			setupWheels();
		} else {

			String url = (Url.optionsUrl + entityKey);
			AsyncHttpsRequestManage asyncTaskCls = new AsyncHttpsRequestManage(
					activity, url, this, 1, false);
			asyncTaskCls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Any dismissal, including the one from OK, commits unless Cancel set the flag first.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if (!cancelled)
					commitSelection();

			}
		});

	}
}
