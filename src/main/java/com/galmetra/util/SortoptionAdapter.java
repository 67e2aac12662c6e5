/*
 * Shows each BeanSortoption as a single text row. The platform layout supplies the TextView, and
 * the text ArrayAdapter put there is then replaced with the option's label.
 */
package com.galmetra.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galmetra.models.BeanSortoption;

import java.util.ArrayList;

/** The rows of the favourites' sort dialog: each option's label. */
public class SortoptionAdapter extends ArrayAdapter<BeanSortoption> {

	public SortoptionAdapter(Context context, ArrayList<BeanSortoption> options) {
		super(context, android.R.layout.simple_list_item_1, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the root of simple_list_item_1 is a TextView.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getLabel());
		return row;
	}
}
