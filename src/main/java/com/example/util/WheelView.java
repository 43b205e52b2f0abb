/*
 * A View that only holds its DataAdapter and its cyclic flag. Both are fixed at construction and
 * read through the getters.
 */
package com.example.util;

import android.content.Context;
import android.view.View;

import adapter.DataAdapter;

/**
 * A wheel of items supplied by a DataAdapter; cyclic wheels wrap around at both ends.
 */
public class WheelView extends View {

	private final DataAdapter viewAdapter;
	private final boolean cyclic;

	public WheelView(Context context, DataAdapter viewAdapter, boolean cyclic) {
		super(context);
		this.viewAdapter = viewAdapter;
		this.cyclic = cyclic;
	}

	public DataAdapter getViewAdapter() {
		return viewAdapter;
	}

	public boolean isCyclic() {
		return cyclic;
	}
}
