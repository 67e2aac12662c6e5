package com.galmetra.util;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.RadioButton;

/** Row data and row holder of the make lists. */
public class ListData {

	/** One list row; enabled false marks the row as selected. */
	public static class MyData {
		public String name;
		public int value;
		public boolean enabled;

		public MyData(String name, int value, boolean enabled) {
			this.name = name;
			this.value = value;
			this.enabled = enabled;
		}

		public MyData(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}
	}

	public static class MyViewHolder extends ClickableListAdapter.ViewHolder {
		public TextView titleView;
		public RadioButton radioButton;
		public RelativeLayout fullRow;

		public MyViewHolder(TextView titleView) {
			this.titleView = titleView;
		}

		public MyViewHolder(TextView titleView, RadioButton radioButton, RelativeLayout fullRow) {
			this.titleView = titleView;
			this.radioButton = radioButton;
			this.fullRow = fullRow;
		}
	}
}
