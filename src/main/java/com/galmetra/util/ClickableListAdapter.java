/*
 * Abstract list adapter with two row kinds. Positions listed by setSections are type 1 and inflate
 * itemLayoutId; all other positions are type 0 and inflate layoutId. getView reuses a recycled
 * view's ViewHolder from its tag, refreshes the holder's item, position and type, then calls
 * onBindItem and bindViewHolder. The Seprator list also answers the SectionIndexer queries. The
 * nested click listeners carry a holder so subclasses can see which row was clicked.
 */
package com.galmetra.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ClickableListAdapter extends BaseAdapter implements SectionIndexer {

	private LayoutInflater inflater;
	protected List        items;
	private List<Seprator> sections = new ArrayList<Seprator>();
	private List<Integer>  sectionPositions = new ArrayList<Integer>();
	private int           layoutId;
	private int           itemLayoutId;
	
	/**
	 * A null list is replaced by an empty one so getCount always works; a non-null list is kept by
	 * reference, so later changes to it show up in the adapter.
	 */
	public ClickableListAdapter(Context context, int layoutId, List items) {
		this.inflater = LayoutInflater.from(context);
		this.items    = items;
		this.layoutId = layoutId;
		if (items == null)
			this.items = new ArrayList();
	}
	
	public static class ViewHolder {
		public int    viewType;
		/**
		 * Stays -1 until getView first binds the holder.
		 */
		public int position = -1;
		public Object item;
	}
	
	protected abstract ViewHolder createViewHolder(View v, int viewType);
	protected abstract void bindViewHolder(ViewHolder holder);
	protected void onBindItem(View view, int position) {}
	
	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}
	
	/**
	 * Elements must be Seprator, because the unchecked cast fails in the loop otherwise. Positions
	 * are stored in the given order, and getSectionForPosition expects them ascending.
	 */
	public void setSections(List sections) {
		sectionPositions.clear();
		this.sections = sections;
		for (Seprator section : (List<Seprator>) sections)
			sectionPositions.add(section.position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		if ((getCount() > 0) && position < getCount())
			return items.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return sectionPositions.contains(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// A section index past the last one maps to position 0.
		if (sectionPositions.size() > section)
			return sectionPositions.get(section);
		
		return 0;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// Returns the last section starting at or before position; positions before the first
		// section give 0. With positions [0,5,9]: 3 gives 0, 7 gives 1, 5 gives 1, 12 gives 2.
		int section = 0;
		if (sectionPositions.size() > 0) {
			Iterator<Integer> iterator = sectionPositions.iterator();
			Integer callibration = iterator.next();
			
			while (iterator.hasNext()) {
				Integer next = iterator.next();
				if (position < next)
					return section;
				
				callibration = next;
				++section;
			}
		}
		
		return section;
	}

	@Override
	public Object[] getSections() {
		// Null when no sections have been set.
		return sectionPositions.size() > 0 ? sections.toArray() : null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row, section rows included, is reported as clickable.
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View view    = convertView;
		ViewHolder viewHolder;
		
		if (view == null) {
			switch (viewType) {
			case 0:
				// Type 1 rows need setItemLayoutId to have been called before the first one is
				// inflated.
				view = inflater.inflate(layoutId, null);
				break;
			case 1:
				view = inflater.inflate(itemLayoutId, null);
				break;
			}
			
			viewHolder = createViewHolder(view, viewType);
			view.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) view.getTag();
		
		// A recycled view may have shown another position, so all three fields are rewritten on
		// every call before binding.
		viewHolder.item     = getItem(position);
		viewHolder.position = position;
		viewHolder.viewType = viewType;
		onBindItem(view, position);
		bindViewHolder(viewHolder);

		return view;
	}
	
	public static abstract class OnClickListener implements View.OnClickListener {
		
		/**
		 * The holder travels with its view through recycling, so at click time it describes
		 * whichever row was bound to that view last.
		 */
		private ViewHolder holder;
		
		public OnClickListener(ViewHolder holder) {
			this.holder = holder;
		}
		
		@Override
		public void onClick(View v) {
			onItemClick(v, holder);
		}
		
		public abstract void onItemClick(View view, ViewHolder holder);
		
	}
	
	public static abstract class OnLongClickListener implements View.OnLongClickListener {
		
		private ViewHolder holder;
		
		/**
		 * With this constructor the holder stays null, so onItemLongClick receives null.
		 */
		public OnLongClickListener() {
		}
		
		public OnLongClickListener(ViewHolder holder) {
			this.holder = holder;
		}
		
		@Override
		public boolean onLongClick(View v) {
			onItemLongClick(v, holder);
			
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
		
		public abstract void onItemLongClick(View view, ViewHolder holder);
		
	}
	
}
