package com.galmetra.util;

import android.content.Context;

import com.galmetra.models.BeanItemChoice;
import com.garvolix.galmetra.R;

import java.util.ArrayList;

/**
 * The fixed option lists of the search form's single-choice criteria. Each choice carries the
 * value sent to the server as its tag, the Finnish text as its label and the English text as its
 * hint (used for the ad filters).
 */
public class LocalDataStoredUtil {

	/** Day counts of maxDaysSinceModification, parallel to R.array.moddays_array. */
	private static final int[] modifiedDays = {1, 3, 7, 14, 30};

	private static BeanItemChoice choice(Object tag, String label, String hint) {
		BeanItemChoice item = new BeanItemChoice();
		item.setTag(tag);
		item.setLabel(label);
		item.setHint(hint);
		return item;
	}

	/** forsale, forrent, purchase and sold; sold must stay at index 3. */
	public static ArrayList<BeanItemChoice> getAdTypeList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		list.add(choice("forsale", context.getString(R.string.adtype_forsale), "For sale"));
		list.add(choice("forrent", context.getString(R.string.adtype_rent), "For rent"));
		list.add(choice("purchase", context.getString(R.string.adtype_purchase), "Wanted"));
		list.add(choice("sold", context.getString(R.string.adtype_sold), "Sold"));
		return list;
	}

	/** "All" (-1), then the day counts of the last modification. */
	public static ArrayList<BeanItemChoice> getDateList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		list.add(choice(-1, context.getString(R.string.kaikki), ""));
		String[] labels = context.getResources().getStringArray(R.array.moddays_array);
		for (int i = 0; i < modifiedDays.length; i++) {
			list.add(choice(modifiedDays[i], labels[i], modifiedDays[i] + " days"));
		}
		return list;
	}

	public static String getDaysSinceModificationText(Context context, int days) {
		String[] labels = context.getResources().getStringArray(R.array.moddays_array);
		for (int i = 0; i < modifiedDays.length; i++) {
			if (modifiedDays[i] == days) {
				return labels[i];
			}
		}
		return "";
	}

	/** The sort options as "order##field"; the search form has no location, so no "closest". */
	public static ArrayList<BeanItemChoice> getSortList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		String[] labels = context.getResources().getStringArray(R.array.searchsort_array);
		for (int i = 0; i < Utility.sortFields.length; i++) {
			if (!"closest".equals(Utility.sortFields[i])) {
				String tag = Utility.sortOrders[i] + "##" + Utility.sortFields[i];
				list.add(choice(tag, labels[i], tag));
			}
		}
		return list;
	}

	/** The label of a stored sort option "order##field", or "" for an unknown one. */
	public static String getSortOptionLabel(Context context, String sortOption) {
		String[] labels = context.getResources().getStringArray(R.array.searchsort_array);
		for (int i = 0; i < Utility.sortFields.length; i++) {
			if ((Utility.sortOrders[i] + "##" + Utility.sortFields[i]).equals(sortOption)) {
				return labels[i];
			}
		}
		return "";
	}

	/** sailCondition: the sail criteria must match ("and") or are nice to have ("or"). */
	public static ArrayList<BeanItemChoice> getSailOptionList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		list.add(choice("and", context.getString(R.string.pitaa), "Must have"));
		list.add(choice("or", context.getString(R.string.hyvaolla), "Nice to have"));
		return list;
	}

	/** boatWithoutEngine: all boats (false) or boats without an engine (true). */
	public static ArrayList<BeanItemChoice> getEngineCriteriaList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		list.add(choice(false, context.getString(R.string.kaikki), ""));
		list.add(choice(true, context.getString(R.string.veneilman), "Boat without engine"));
		return list;
	}

	/** postedBy: all (-1), private sellers or dealers. */
	public static ArrayList<BeanItemChoice> getSellerList(Context context) {
		ArrayList<BeanItemChoice> list = new ArrayList<>();
		list.add(choice(-1, context.getString(R.string.kaikki), ""));
		list.add(choice("seller", context.getString(R.string.ykityinenmyyja), "Seller"));
		list.add(choice("dealer", context.getString(R.string.veneliike), "Dealer"));
		return list;
	}
}
