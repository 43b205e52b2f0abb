/*
 * Callback that receives a wheel and the position of a selected item.
 */
package com.example.util;

public interface OnWheelItemListener {
	void onItemSelected(WheelView wheel, int position);
}
