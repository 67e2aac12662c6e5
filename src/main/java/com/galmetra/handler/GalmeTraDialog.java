/*
 * Dialog with two wheel pickers for a lower and an upper limit. It is built from a layout passed
 * in by the caller, which must contain the loading views, wheels p1 and p2 and the iv_ok button.
 * Both wheels start with only the two limit labels. Callers later pass a value list to the sync
 * methods, which refill the wheel that was not touched with a slice of that list bounded by the
 * other wheel's choice. The positive action forwards to iv_ok, and the negative action marks the
 * dialog cancelled before dismissing it.
 */
package com.galmetra.handler;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.galmetra.util.Log;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalmeTraDialog extends Dialog {

	RelativeLayout loadingLayout;
	ProgressView progressView;
	public Activity activity;
	public WheelView minWheel, maxWheel;
	Button okButton;
	boolean cancelled;

	public GalmeTraDialog(Activity activity, int _resLayout) {
		super(activity);
		this.activity = activity;
		
		setContentView(_resLayout);

		
		getWindow().setGravity(Gravity.CENTER);

		loadingLayout = (RelativeLayout) findViewById(R.id.myrelatiview);
		progressView = (ProgressView) findViewById(R.id.myprogbar);

		minWheel = (WheelView) findViewById(R.id.p1);
		maxWheel = (WheelView) findViewById(R.id.p2);

		ArrayList<String> wData = new ArrayList<String>();
		ArrayList<String> wIds = new ArrayList<String>();

		wIds.add("-1");
		wData.add(activity.getResources().getString(R.string.lblMinLimit));

		int curLoc = wIds.size();
		wIds.add("-1");
		wData.add(activity.getResources().getString(R.string.lblMaxLimit));

		minWheel = (WheelView) findViewById(R.id.p1);
		minWheel.setWheelAdapter(new ArrayWheelAdapter<>(activity));
		minWheel.setWheelData(wData);

		maxWheel = (WheelView) findViewById(R.id.p2);
		maxWheel.setWheelAdapter(new ArrayWheelAdapter<>(activity));
		maxWheel.setWheelData(wData);

		okButton = (Button) findViewById(R.id.iv_ok);

		// A cancel, such as a back press, only dismisses and leaves cancelled false, unlike the
		// negative action.
		GalmeTraDialog.this.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				GalmeTraDialog.this.dismiss();
			}
		});

		positiveAction(activity.getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks while either wheel is still scrolling are dropped, so no mid-scroll value
				// is read; otherwise the click is forwarded to the iv_ok button so its own
				// listener handles confirmation.
				if (minWheel.isScrolling() || maxWheel.isScrolling())
					return;
				okButton.performClick();
			}
		});
		
		negativeAction(activity.getString(R.string.cancel)).negativeActionClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelled = true;
				GalmeTraDialog.this.dismiss();
			}
		});
	}
	
	protected WheelView findWheel(int wheelId) {
		return (WheelView) findViewById(wheelId);
	}

	protected void syncMinWheel(WheelView currentWheel, List<String> wd) {
		syncMinWheelItems(currentWheel, wd, false);
	}

	/**
	 * A change on minWheel refills maxWheel with wd[0..min index]. A change on any other wheel
	 * refills minWheel with wd[max index..end], headed by lblValitse after a year change or
	 * lblMinLimit otherwise. The refilled wheel keeps its old item when it is still present.
	 */
	protected void syncMinWheelItems(final WheelView currentWheel,
			List<String> wd, boolean yearChanged) {
		List<String> newDataSet = new ArrayList<>();
		WheelView targetWheel;

		if (currentWheel.equals(minWheel)) {
			if (minWheel.getCurrentPosition() < 0)
				return;
			int leftIndex = wd.indexOf(minWheel.getSelectionItem().toString());

			// A min item missing from wd, or the lblValitse placeholder, counts as no bound, so
			// maxWheel gets all of wd.
			if (leftIndex < 0
					|| minWheel.getSelectionItem().toString()
							.equalsIgnoreCase(activity.getString(R.string.lblValitse)))
				leftIndex = wd.size() - 1;
			// Collecting downward and then reversing yields wd[0..leftIndex] in order; e.g. wd [A,
			// B, C, D] with C picked gives [A, B, C].
			for (int k = leftIndex; k >= 0; k--) {
				newDataSet.add(wd.get(k));
			}
			Collections.reverse(newDataSet);

			// If the left wheel was set to empty.
			if (newDataSet.size() <= 0)
				return;

			// Read before setWheelData replaces the items, so the old max choice can be found
			// again in the new list.
			final int selectedIndex = newDataSet.indexOf(maxWheel.getSelectionItem().toString());
			maxWheel.setWheelData(newDataSet);

			// Selection changes are posted so they run later on the UI thread, after setWheelData
			// has returned.
			targetWheel = maxWheel;

			if (selectedIndex < 0)
				// The old max item is gone: the max wheel moves to its last entry.
				targetWheel.post(new Runnable() {
					@Override
					public void run() {
						WheelView wheel = maxWheel;
						wheel.setSelection(wheel.getWheelCount() - 1);
					}
				});
			else
			targetWheel.post(new Runnable() {

				@Override
				public void run() {
					maxWheel.setSelection(selectedIndex);
				}
			});

		} else {
			if (maxWheel.getCurrentPosition() < 0 || maxWheel.getSelectionItem() == null)
				return;
			int rightIndex = wd.indexOf(maxWheel.getSelectionItem().toString());

			if (rightIndex < 0)
				rightIndex = 0;

			for (int k = rightIndex; k < wd.size(); k++) {
				newDataSet.add(wd.get(k));
			}

			// The header label is prepended only if the slice does not already start with it; e.g.
			// wd [A, B, C] with B picked on maxWheel and no year change gives [lblMinLimit, B, C].
			if (yearChanged && !newDataSet.get(0).equalsIgnoreCase(
					activity.getResources().getString(R.string.lblValitse))) {
				newDataSet.add(0, activity.getResources().getString(R.string.lblValitse));
			} else if (!yearChanged && !newDataSet.get(0).equalsIgnoreCase(
					activity.getResources().getString(R.string.lblMinLimit))) {
				newDataSet.add(0, activity.getResources().getString(R.string.lblMinLimit));
			}

			if (newDataSet.size() <= 0)
				return;

			final int selectedIndex = newDataSet.indexOf(minWheel.getSelectionItem().toString());
			minWheel.setWheelData(newDataSet);
			targetWheel = minWheel;

			if (selectedIndex < 0)
				// The old min item is gone: the min wheel moves to its first entry.
				targetWheel.post(new Runnable() {
					@Override
					public void run() {
						minWheel.setSelection(0);
					}
				});
			else
			targetWheel.post(new Runnable() {

				@Override
				public void run() {
					minWheel.setSelection(selectedIndex);
				}
			});
		}
	}

	protected void syncMaxWheel(WheelView currentWheel, List<String> wd) {
		syncMaxWheelItems(currentWheel, wd, false);
	}

	/**
	 * Reverse bounds of syncMinWheelItems: a change on minWheel refills maxWheel with wd[min
	 * index..end], otherwise minWheel gets wd[0..max index]. yearChanged is not read and no header
	 * label is added.
	 */
	protected void syncMaxWheelItems(final WheelView currentWheel,
			List<String> wd, boolean yearChanged) {
		List<String> newDataSet = new ArrayList<>();
		final WheelView targetWheel;
		if (currentWheel.equals(minWheel)) {
			if (minWheel.getCurrentPosition() < 0)
				return;
			int leftIndex = wd.indexOf(minWheel.getSelectionItem().toString());

			// With no min item found, maxWheel gets all of wd; an old max choice that is no longer
			// present falls back to position 0.
			if (leftIndex < 0)
				leftIndex = 0;
			for (int k = leftIndex; k < wd.size(); k++) {
				newDataSet.add(wd.get(k));
			}
			final int selectedIndex = newDataSet.indexOf(maxWheel.getSelectionItem().toString());
			maxWheel.setWheelData(newDataSet);
			targetWheel = maxWheel;
			targetWheel.post(new Runnable() {

				@Override
				public void run() {
					maxWheel.setSelection(selectedIndex < 0 ? 0 : selectedIndex);
				}
			});

			Log.debug("aaaaaaaaa", "left" + wd.toString());

		} else {
			if (maxWheel.getSelectionItem() == null)
				return;
			int rightIndex = wd.indexOf(maxWheel.getSelectionItem().toString());

			// With no max item found, minWheel gets all of wd; an old min choice that is no longer
			// present falls back to the last entry, e.g. max B in [A, B, C] gives [A, B].
			if (rightIndex < 0)
				rightIndex = wd.size() - 1;

			for (int k = rightIndex; k >= 0; k--) {
				newDataSet.add(wd.get(k));
			}

			Collections.reverse(newDataSet);
			final int selectedIndex = newDataSet.indexOf(minWheel.getSelectionItem().toString());
			minWheel.setWheelData(newDataSet);
			targetWheel = minWheel;
			targetWheel.post(new Runnable() {

				@Override
				public void run() {
					minWheel.setSelection(selectedIndex < 0 ? minWheel.getWheelCount() - 1 : selectedIndex);
				}
			});
		}
	}
}
