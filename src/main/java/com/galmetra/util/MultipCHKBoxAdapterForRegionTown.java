package com.galmetra.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetra.models.BeanItemChoice;
import com.garvolix.galmetra.R;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;

/**
 * Rows of the region and town picker: a heading per region (maxChoices -111), its "all towns" row
 * (-999) and its towns, all grouped by selectedIndex (the region id). Checking a region or town
 * clears the country radios and its region's "all" row; checking "all" clears that region's towns.
 */
public class MultipCHKBoxAdapterForRegionTown extends BaseAdapter {

	public ArrayList<BeanItemChoice> items;
	private final LayoutInflater inflater;
	private final RadioButton eiValiaRadio, clearCountryRadio, clearRegionRadio;

	public MultipCHKBoxAdapterForRegionTown(Activity activity, ArrayList<BeanItemChoice> items, RadioButton eiValiaRadio,
			RadioButton clearCountryRadio, RadioButton clearRegionRadio) {
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
		this.eiValiaRadio = eiValiaRadio;
		this.clearCountryRadio = clearCountryRadio;
		this.clearRegionRadio = clearRegionRadio;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getMaxChoices() == -111 ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BeanItemChoice item = items.get(position);
		if (getItemViewType(position) == 0) {
			View header = convertView != null ? convertView : inflater.inflate(R.layout.mkheaders, parent, false);
			((TextView) header.findViewById(R.id.srchselename)).setText(item.getLabel());
			return header;
		}
		CheckBox row = (CheckBox) (convertView != null ? convertView
				: inflater.inflate(R.layout.multichoice_row, parent, false));
		row.setText(item.getLabel());
		row.setCheckedImmediately(item.isChecked());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setChecked(((CheckBox) v).isChecked());
				if (item.isChecked()) {
					eiValiaRadio.setChecked(false);
					clearCountryRadio.setChecked(false);
					clearRegionRadio.setChecked(false);
					for (BeanItemChoice other : items) {
						boolean allRow = other.getMaxChoices() == -999, selectAll = item.getMaxChoices() == -999;
						if (other != item && other.getSelectedIndex() == item.getSelectedIndex()
								&& other.getMaxChoices() != -111 && (allRow || selectAll)) {
							other.setChecked(false);
						}
					}
					notifyDataSetChanged();
				}
			}
		});
		return row;
	}
}
