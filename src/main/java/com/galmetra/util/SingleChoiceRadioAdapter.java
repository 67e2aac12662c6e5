/*
 * Backs a list of radio rows, one per BeanItemChoice, where only the row whose index equals
 * selectedPosition is checked. A tap stores that row's position and calls notifyDataSetChanged, so
 * every visible row redraws its check from the new index. It then dismisses the dialog if one was
 * kept. The Dialog constructor keeps the dialog only when dismissOnPick is true, and the Activity
 * constructor never keeps one.
 */
package com.galmetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galmetra.models.BeanItemChoice;
import com.garvolix.galmetra.R;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;

/**
 * Radio rows for a single-choice list. selectedPosition indexes items, the list the caller passed
 * (and may refill); a tap moves it to the tapped row.
 */
public class SingleChoiceRadioAdapter extends BaseAdapter {

	public ArrayList<BeanItemChoice> items;
	public int selectedPosition;
	private final LayoutInflater inflater;
	/** Closed on a tap when set: the quick tag list has no OK button. */
	private Dialog dialog;

	public SingleChoiceRadioAdapter(Activity activity, ArrayList<BeanItemChoice> items, int checkedIndex) {
		this(activity, items, checkedIndex, null);
	}

	public SingleChoiceRadioAdapter(Dialog dialog, ArrayList<BeanItemChoice> items, int checkedIndex, boolean dismissOnPick) {
		this(dialog.getContext(), items, checkedIndex, dismissOnPick ? dialog : null);
	}

	/**
	 * Both public constructors end here; the inflater comes from the activity or from the dialog's
	 * own context.
	 */
	private SingleChoiceRadioAdapter(Context context, ArrayList<BeanItemChoice> items, int checkedIndex, Dialog dialog) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.selectedPosition = checkedIndex;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RadioButton row = (RadioButton) (convertView != null ? convertView
				: inflater.inflate(R.layout.singlechoice_row, parent, false));
		row.setText(items.get(position).getLabel());
		// A recycled row still carries the previous row's check, so the check is set again on
		// every bind.
		row.setCheckedImmediately(position == selectedPosition);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures this bind's position, and each rebind replaces it, so a
				// recycled view reports the position it now shows.
				selectedPosition = position;
				notifyDataSetChanged();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		return row;
	}
}
