/*
 * Holds an inclusive index span: start 3 with count 4 covers 3 through 6, and count 0 covers
 * nothing.
 */
package com.example.util;

public class IndexRange {

	private int start;
	private int count;

	public IndexRange() {
		this(0, 0);
	}

	public IndexRange(int start, int count) {
		this.start = start;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public boolean contains(int index) {
		return index >= getStart() && index <= getEnd();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return getStart() + getCount() - 1;
	}
}
