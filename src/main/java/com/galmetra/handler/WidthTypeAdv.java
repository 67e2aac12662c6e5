/*
 * Shows a two-wheel range picker for one search filter and writes the chosen lower and upper
 * bounds back into the Search activity's filter maps. The constructor reads the filter's keys and
 * title from JSON in the target TextView's tag, and takes any current bounds from searchParams,
 * using -1 when a key is absent. onCreate fills the options from a generated year range, a bundled
 * asset file or an asynchronous request whose result arrives in onTaskComplete. populateYears or
 * applyOptions builds the parallel value and label lists, then setupWheels binds them and selects
 * the current bounds. Dismissing without cancel runs saveSelection.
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

import com.galmetra.main.Search;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.wx.wheelview.widget.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidthTypeAdv extends GalmeTraDialog implements CompleteTaskListner {

	Button okButton2;
	Button cancelButton;
	TextView titleView;
	LinearLayout mainLayout;
	TextView valueView;

	/**
	 * Parallel to valueLabels: values[i] is the search value for label i, with -1 marking the
	 * no-limit entries.
	 */
	List<Object> values = new ArrayList<>();

	List<String> valueLabels = new ArrayList<>();

	/**
	 * Current lower bound, or -1 when unset; applyOptions may swap it for the equal-valued list
	 * element so that later indexOf calls find it.
	 */
	Object minValue;

	Object maxValue;
	String apiKeyName;
	JSONObject config;
	String title = "";
	String placeholder = "";

	/**
	 * minLabels index i matches values index i; for non-year filters, maxLabels index k matches
	 * values index k + 1 because it skips the leading min-limit entry.
	 */
	List<String> minLabels = new ArrayList<>();
	List<String> maxLabels = new ArrayList<>();

	/**
	 * Reads title, apikeyname, keymax and keymin in that order; a failure stops reading there and
	 * leaves the remaining fields at their defaults.
	 */
	public WidthTypeAdv(Search activity, TextView widthText) {
		super(activity, R.layout.wheeldialog);
		this.activity = activity;
		this.valueView = widthText;


		try {
			config = new JSONObject(widthText.getTag().toString());

			title = config.getString("title");

			apiKeyName = config.getString("apikeyname");


			maxKey = config.getString("keymax");

			minKey = config.getString("keymin");

			maxValue = activity.searchParams.has(this.maxKey) ? activity.searchParams.get(this.maxKey) : -1;

			minValue = activity.searchParams.has(this.minKey) ? activity.searchParams.get(this.minKey) : -1;


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds years from three past the current one down to 1901, then prepends -1. Example: in
	 * 2024 values become [-1, 2027, 2026, …, 1901], 128 entries, and both wheel label lists align
	 * with values index for index, with limit labels at 0.
	 */
	private void populateYears() {
		try {
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			for (int i = thisYear + 3; i >= 1901; i--) {
				values.add(i);
				valueLabels.add(Integer.toString(i));
			}


			values.add(0, -1);
			valueLabels.add(0, activity.getResources().getString(R.string.eivalia));
			minLabels.add(0, activity.getResources().getString(R.string.lblMinLimit));
			maxLabels.add(0, activity.getResources().getString(R.string.lblMaxLimit));

			for (int i = 1; i < values.size(); i++) {
				minLabels.add(i, valueLabels.get(i));
				maxLabels.add(i, valueLabels.get(i));
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads id and name pairs into fresh lists, inserts the current bounds if the options lack
	 * them, wraps the list in -1 limit entries, derives both wheel label lists and calls
	 * setupWheels. The insertion keeps ascending order only if the options arrive ascending.
	 */
	private void applyOptions(JSONArray response) throws JSONException {


		values = new ArrayList<>();
		valueLabels = new ArrayList<>();

		int optionSize = response.length();


		for (int i = 0; i < optionSize; i++) {
			Object value = response.getJSONObject(i).get("id");
			String label = response.getJSONObject(i).getString("name");

			if ("enginePower".equalsIgnoreCase(apiKeyName)) {
				try {
					// The label comes from the id: 1500 formats as 1,500, then 1 500 hv; if the id
					// is not an integer, the name from the response stays.
					label = NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(value + "")).replace(",", " ") + " hv";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			values.add(value);
			valueLabels.add(label);


		}

		// Only a non-negative minimum is placed in the list, since -1 means no lower bound.
		if (("" + minValue).trim().length() > 0 && Double.parseDouble("" + minValue) >= 0) {
			// For boatDraft the lookup uses a Double parsed from the bound; other keys look up the
			// stored object as it is.
			int selected = "boatDraft".equalsIgnoreCase(apiKeyName) ? values.indexOf(Double.parseDouble(minValue + "")) : values.indexOf(minValue);
			if (selected < 0) {
				for (int i = 0; i < values.size(); i++) {
					// Object equality fails for Integer 5 against Double 5.0, so this numeric pass
					// matches them and adopts the list's own object.
					if (Double.parseDouble(minValue + "") == Double.parseDouble(values.get(i) + "")) {
						selected = i;
						minValue = values.get(i);
						break;
					}

				}

			}
			// Still missing: append it if it exceeds the last option, else insert it before the
			// first larger one, labelled by formatValue. Example: 3 into [1, 2, 5] gives [1, 2, 3,
			// 5].
			if (selected < 0) {
				if (Double.parseDouble(minValue + "") > Double.parseDouble(values.get(values.size() - 1).toString())) {
					values.add(minValue);
					valueLabels.add(formatValue(apiKeyName, minValue + ""));
				} else {

					for (int i = 0; i < values.size(); i++) {
						if (Double.parseDouble(minValue + "") < Double.parseDouble(values.get(i).toString())) {
							values.add(i, minValue);
							valueLabels.add(i, formatValue(apiKeyName, minValue + ""));
							break;
						}
					}
				}

			}
		}

		if (("" + maxValue).trim().length() > 0 && Double.parseDouble("" + maxValue) >= 0) {
			int selected = "boatDraft".equalsIgnoreCase(apiKeyName) ? values.indexOf(Double.parseDouble(maxValue + "")) : values.indexOf(maxValue);
			if (selected < 0) {
				for (int i = 0; i < values.size(); i++) {
					if (Double.parseDouble(maxValue + "") == Double.parseDouble(values.get(i) + "")) {
						maxValue = values.get(i);
						selected = i;
						break;
					}
				}

			}

			if (selected < 0) {
				if (Double.parseDouble(maxValue + "") > Double.parseDouble(values.get(values.size() - 1).toString())) {
					values.add(maxValue);
					valueLabels.add(formatValue(apiKeyName, maxValue + ""));

				} else {

					// Tracks whether an insert happened, so that a value not below any option is
					// appended instead.
					boolean add = false;
					for (int i = 0; i < values.size(); i++) {
						if (Double.parseDouble(maxValue + "") < Double.parseDouble(values.get(i).toString())) {
							values.add(i, maxValue);
							valueLabels.add(i, formatValue(apiKeyName, maxValue + ""));
							add = true;
							break;
						}
					}
					if (!add) {
						values.add(maxValue);
						valueLabels.add(formatValue(apiKeyName, maxValue + ""));
					}
				}
			}
		}


		// Index 0 becomes the min-limit entry and the new last index the max-limit entry, both -1.
		// Example: options 1, 2, 3 give values [-1, 1, 2, 3, -1].
		values.add(0, -1);
		valueLabels.add(0, activity.getResources().getString(R.string.lblMinLimit));

		int indexOfMaxLimit = values.size();
		values.add(indexOfMaxLimit, -1);
		valueLabels.add(indexOfMaxLimit, activity.getResources().getString(R.string.lblMaxLimit));

		int indexLeft = values.size();


		// minLabels takes every label but the last; maxLabels takes every label but the first,
		// shifted down one. With the example above, minLabels is [min-limit, 1, 2, 3] and
		// maxLabels is [1, 2, 3, max-limit].
		for (int i = 0; i < values.size(); i++) {
			if (i == 0) {
				minLabels.add(i, valueLabels.get(i));
			} else {
				if (i != indexLeft -1) {
					minLabels.add(i, valueLabels.get(i));
				}
				maxLabels.add(i -1, valueLabels.get(i));
			}
		}

		setupWheels();

	}


	/**
	 * Clears the filter's entries from searchParams, displayValues, displayFilters and adFilters,
	 * then writes back each non-negative bound and the summary text; refreshSearchCount runs after
	 * every save.
	 */
	private void saveSelection() {

		WheelView minYearWheelView = null;

		if (minLabels != null && !values.isEmpty()) {

			minYearWheelView = findWheel(R.id.p1);
			int position = minYearWheelView.getCurrentPosition();

			float countOfMin = Float.valueOf(values.get(position) + "");

			try {

				// The max wheel position maps to values directly for years, and one entry further
				// on for other filters because maxLabels is shifted.
				float countOfMax = "mfgYear".equalsIgnoreCase(apiKeyName) ? Float.valueOf(values.get(findWheel(R.id.p2).getCurrentPosition()) + "") : Float.valueOf(values.get(findWheel(R.id.p2).getCurrentPosition() + 1) + "");

				((Search) activity).searchParams.remove(maxKey);
				((Search) activity).searchParams.remove(minKey);

				try {
					((Search) activity).displayValues.put(maxKey, "");


					((Search) activity).displayValues.put(minKey, "");

					((Search) activity).displayFilters.remove(minKey);
					((Search) activity).displayFilters.remove(maxKey);

					((Search) activity).adFilters.remove(minKey);
					((Search) activity).adFilters.remove(maxKey);

				} catch (Exception e) {
					e.printStackTrace();
				}


				// When both bounds are -1, the summary is hidden and its display value cleared.
				if (countOfMin >= 0 || countOfMax >= 0) {
					valueView.setVisibility(View.VISIBLE);



					// Positions are found again from the selected label text; indexOf returns the
					// first match.
					int minPosition = minLabels.indexOf(minWheel.getSelectionItem().toString());
					int maxPosition = maxLabels.indexOf(maxWheel.getSelectionItem().toString());

					try {
						maxValue = "mfgYear".equalsIgnoreCase(apiKeyName) ? values.get(maxPosition) : values.get(maxPosition + 1);

						minValue =  values.get(minPosition);

						// Removing the limit labels leaves that side empty: min-limit to 2020
						// shows " - 2020". replaceAll treats the label as a regular expression.
						String minLimit = minLabels.get(minPosition).replaceAll(activity.getResources().getString(R.string.lblMinLimit), "");
						String maxLimit = maxLabels.get(maxPosition).replaceAll(activity.getResources().getString(R.string.lblMaxLimit), "");

						if (minLimit.trim().length() ==0 && maxLimit.trim().length() == 0) {
							valueView.setText("");
						} else {
							String concat = minLimit + " - " + maxLimit;
							valueView.setText(concat);
						}

						// Each bound goes into searchParams, displayFilters and adFilters only
						// when it is not -1.
						if (Double.parseDouble(maxValue+ "") >= 0) {
							((Search) activity).searchParams.put(maxKey, maxValue);
							((Search) activity).displayFilters.put(maxKey, maxValue + "");
							((Search) activity).adFilters.put(maxKey, maxValue + "");
						}

						if (Double.parseDouble(minValue + "") >= 0) {
							((Search) activity).searchParams.put(minKey, minValue);
							((Search) activity).displayFilters.put(minKey, minValue + "");
							((Search) activity).adFilters.put(minKey, minValue + "");
						}

						// The summary is stored under maxKey only, prefixed with the enginename
						// string for engineMfgYearTo and with the title otherwise.
						if ("engineMfgYearTo".equalsIgnoreCase(maxKey)) {
							((Search) activity).displayValues.put(maxKey, activity.getResources().getString(R.string.enginename) + ":" + valueView.getText().toString());


						} else {
							((Search) activity).displayValues.put(maxKey, config.getString("title") + ":" + valueView.getText().toString());

						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				} else {
					valueView.setVisibility(View.GONE);

					((Search) activity).displayValues.put(maxKey, "");
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		((Search) activity).refreshSearchCount();
	}


	/**
	 * Dismissal is ignored while either wheel is scrolling; dismissing then saves through the
	 * dismiss listener.
	 */
	public View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {


			if (!minWheel.isScrolling() && !maxWheel.isScrolling()) {
				((Search) activity).currentAdvDialog.dismiss();
			}
		}
	};
	private String maxKey = "", minKey = "";

	/**
	 * Selects the stored upper bound on the max wheel and attaches its change listener; each
	 * selection is posted to the wheel's message queue instead of running inline.
	 */
	private void setupWheelListeners() {

		if (maxLabels != null) {

			try {
				if ("mfgYear".equalsIgnoreCase(apiKeyName)) {


					if (Double.parseDouble(maxValue + "") > 0) {

						final int index = values.indexOf(maxValue);


						// For years, maxLabels aligns with values, so the values index is used
						// directly; an index past the wheel's end falls back to 0, the max-limit
						// entry.
						if (index < maxWheel.getWheelCount()) {
							maxWheel.post(new Runnable() {
								@Override
								public void run() {
									maxWheel.setSelection(index);

								}
							});


						} else {
							maxWheel.post(new Runnable() {
								@Override
								public void run() {
									maxWheel.setSelection(0);

								}
							});
						}

					} else {

						maxWheel.post(new Runnable() {
							@Override
							public void run() {
								maxWheel.setSelection(0);

							}
						});
					}

					maxWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int i, Object o) {
							syncMinWheel(maxWheel, minLabels);
						}

					});
				} else {


					// Other filters subtract one to turn a values index into a maxLabels index.
					// Example: values [-1, 1, 2, 3, -1] and bound 2 give index 2, wheel position
					// 1.
					if (("" + maxValue).trim().length() > 0 && Double.parseDouble("" + maxValue) >= 0) {
						final int index = "boatDraft".equalsIgnoreCase(apiKeyName) ? values.indexOf(Double.parseDouble(maxValue + "")) : values.indexOf(maxValue);

						maxWheel.post(new Runnable() {
							@Override
							public void run() {
								maxWheel.setSelection(index - 1);

							}
						});
					} else {
						maxWheel.post(new Runnable() {
							@Override
							public void run() {
								// With no upper bound, the last entry, max-limit, is selected.
								maxWheel.setSelection(maxWheel.getWheelCount() - 1);

							}
						});
					}


					maxWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override
						public void onItemSelected(int i, Object o) {
							syncMaxWheel(maxWheel, minLabels);
						}

					});


				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Labels a bound inserted into the option list. Example: boatWidth 2.5 gives "2,5 m", and
	 * boatWeight gets Utility.formatNumber plus " kg"; keys not listed, such as noOfBeds, get an
	 * empty label.
	 */
	public String formatValue(String apiKeyName, String value) {
		String text = "";
		switch (apiKeyName) {
			case "enginePower":
				text = Utility.formatNumber(value) + " hv";
				break;

			case "engineHours":
				text = Utility.formatNumber(value);
				break;

			case "boatWeight":
				text = Utility.formatNumber(value) + " kg";
				break;


			case "boatLength":
			case "boatWidth":
			case "boatDraft":
			case "boatHeight":


				text = (value + " m").replace(".", ",");
				break;
		}

		return text;
	}


	/**
	 * Needs both label lists built first; afterwards it hides the activity's progressView and
	 * filterLayout.
	 */
	void setupWheels() {


		if (minLabels != null) {

			minWheel.setWheelData(minLabels);
			maxWheel.setWheelData(maxLabels);


			// minLabels aligns with values, so the values index selects the minimum directly;
			// without a bound, position 0, the min-limit entry, is chosen.
			if (("" + minValue).trim().length() > 0 && Double.parseDouble("" + minValue) >= 0) {
				final int index = "boatDraft".equalsIgnoreCase(apiKeyName) ? values.indexOf(Double.parseDouble(minValue + "")) : values.indexOf(minValue);


				minWheel.post(new Runnable() {
					@Override
					public void run() {
						minWheel.setSelection(index);

					}
				});
			} else {
				minWheel.post(new Runnable() {
					@Override
					public void run() {
						minWheel.setSelection(0);

					}
				});
			}


			// Years pair the min wheel with syncMinWheel, and other filters with syncMaxWheel,
			// each given maxLabels.
			if ("mfgYear".equalsIgnoreCase(apiKeyName)) {
				minWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
					@Override
					public void onItemSelected(int i, Object o) {
						syncMinWheel(minWheel, maxLabels);
					}
				});
			} else {
				minWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
					@Override
					public void onItemSelected(int i, Object o) {
						syncMaxWheel(minWheel, maxLabels);
					}
				});

			}

			setupWheelListeners();


			((Search) activity).progressView.setVisibility(View.GONE);
			((Search) activity).filterLayout.setVisibility(View.GONE);


		}

	}


	/**
	 * Receives the enginePower options from the request started in onCreate; the id is not
	 * checked, and a failure is printed, leaving the wheels unfilled.
	 */
	@Override
	public void onTaskComplete(JSONArray result, int id) {
		try {
			applyOptions(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mainLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);

		// Added to the main layout as GONE, so it takes no space.
		Button b = new Button(activity);
		b.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		b.setVisibility(View.GONE);
		mainLayout.addView(b);


		titleView = (TextView) findViewById(R.id.wheel_name);
		titleView.setText(title);


		okButton2 = (Button) findViewById(R.id.iv_ok);

		okButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		okButton2.setOnClickListener(okClickListener);
		cancelButton = (Button) findViewById(R.id.iv_cancel);

		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the dismiss listener from saving.
				cancelled = true;
				((Search) activity).currentAdvDialog.dismiss();
			}
		});


		((Search) activity).filterLayout = (RelativeLayout) findViewById(R.id.myrelatiview);
		((Search) activity).progressView = (ProgressView) findViewById(R.id.myprogbar);


		// Years are generated, listed keys read a bundled asset named after apiKeyName, and
		// enginePower is fetched; any other key loads nothing, so setupWheels is never reached.
		if ("mfgYear".equalsIgnoreCase(apiKeyName)) {
			populateYears();
			setupWheels();
		}
		else {


			if ("boatLength".equalsIgnoreCase(apiKeyName) ||
					"boatWidth".equalsIgnoreCase(apiKeyName) ||
					"boatDraft".equalsIgnoreCase(apiKeyName) ||
					"boatHeight".equalsIgnoreCase(apiKeyName) ||
					"engineHours".equalsIgnoreCase(apiKeyName) ||
					"noOfBeds".equalsIgnoreCase(apiKeyName) ||
					"boatWeight".equalsIgnoreCase(apiKeyName)

					) {

				// options for these keys are bundled as assets
				try {


					StringBuilder buf = new StringBuilder();

					// Lines are joined without separators before parsing as a JSON array.
					InputStream json = ((Search) activity).getAssets().open(apiKeyName + ".json");
					BufferedReader in =
							new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
					String str;

					while ((str = in.readLine()) != null) {
						buf.append(str);
					}

					in.close();

					JSONArray result = new JSONArray(buf.toString());
					applyOptions(result);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			} else {
				if ("enginePower".equalsIgnoreCase(apiKeyName)) {
					String apiUrl = Url.optionsUrl + apiKeyName;

					// Runs on the thread-pool executor, with this dialog as listener and id 1.
					AsyncHttpsRequestManage task = new AsyncHttpsRequestManage (activity, apiUrl, this, 1, false);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}
		}

		// Every dismissal except cancel saves the selection.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!cancelled) {
					saveSelection();
				}
			}
		});

	}

}
