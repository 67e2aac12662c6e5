package com.galmetra.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galmetra.models.BeanItemChoice;
import com.garvolix.galmetra.R;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;

import java.util.List;

/**
 * Check-box rows for a multi-choice list. A tap stores the row's state in its item; the "no
 * matter" radio is checked exactly while no row is.
 */
public class MultipCHKBoxAdapter extends BaseAdapter {

	public List<BeanItemChoice> items;
	private final LayoutInflater inflater;
	private final RadioButton eiValiaButton;

	public MultipCHKBoxAdapter(Activity activity, List<BeanItemChoice> items, RadioButton eiValiaButton) {
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
		this.eiValiaButton = eiValiaButton;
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
		CheckBox row = (CheckBox) (convertView != null ? convertView
				: inflater.inflate(R.layout.multichoice_row, parent, false));
		row.setText(items.get(position).getLabel());
		row.setCheckedImmediately(items.get(position).isChecked());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				items.get(position).setChecked(((CheckBox) v).isChecked());
				boolean anyChecked = false;
				for (BeanItemChoice item : items) {
					anyChecked |= item.isChecked();
				}
				eiValiaButton.setChecked(!anyChecked);
			}
		});
		return row;
	}
}
