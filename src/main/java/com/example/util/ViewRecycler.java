/*
 * Holds views taken off a wheel's item layout for reuse: views for indices outside a non-cyclic
 * adapter go to recycledViews, and the rest go to cachedViews. Both lists are created on first use
 * and hand views back from the front.
 */
package com.example.util;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public class ViewRecycler {

	private List<View> recycledViews;

	private List<View> cachedViews;

	private WheelView wheel;

	public ViewRecycler(WheelView wheel) {
		this.wheel = wheel;
	}

	private View pollFromList(List<View> list) {
		if (list != null && list.size() > 0) {
			View view = list.get(0);
			list.remove(0);
			return view;
		}
		return null;
	}

	private List<View> appendToList(View view, List<View> list) {
		List<View> validViews = list;
		if (validViews == null) {
			validViews = new LinkedList<View>();
		}
		validViews.add(view);
		return validViews;
	}

	private void recycle(View view, int itemIndex) {
		int count = wheel.getViewAdapter().getCount();
		if ((itemIndex < 0 || itemIndex >= count) && !wheel.isCyclic()) {
			recycledViews = appendToList(view, recycledViews);
		} else {
			// A negative cyclic index is raised by whole counts: -3 with 10 items becomes 7.
			while (itemIndex < 0) {
				itemIndex = itemIndex + count;
			}
			int mod = itemIndex % count;
			cachedViews = appendToList(view, cachedViews);
		}
	}

	public int clearInvisibleViews(LinearLayout itemsLayout, int itemIndex,
			IndexRange range) {
		int firstItem = itemIndex;
		// Child i pairs with item itemIndex; i advances only when a child stays, because removal
		// shifts the next child into slot i. Starting at 5 with range 7..11 removes items 5 and 6
		// and returns 7.
		for (int i = 0; i < itemsLayout.getChildCount();) {
			if (!range.contains(itemIndex)) {
				recycle(itemsLayout.getChildAt(i), itemIndex);
				itemsLayout.removeViewAt(i);
				if (i == 0) { // first item
					firstItem++;
				}
			} else {
				i++;
			}
			itemIndex++;
		}
		return firstItem;
	}

	public void clearAll() {
		if (cachedViews != null) {
			cachedViews.clear();
		}
		if (recycledViews != null) {
			recycledViews.clear();
		}
	}

	/**
	 * get a recycled view if it exists. return null otherwise
	 * 
	 * @return a recycled view
	 */
	public View getRecycledView() {
		return pollFromList(recycledViews);
	}

	public View getCachedView() {
		return pollFromList(cachedViews);
	}
}
