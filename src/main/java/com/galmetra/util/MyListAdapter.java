package com.galmetra.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The rows of a sort dialog: one label each. */
public class MyListAdapter extends ArrayAdapter<String> {

	public MyListAdapter(Context context, String[] labels) {
		super(context, android.R.layout.simple_list_item_1, labels);
	}
}
