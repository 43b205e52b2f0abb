/*
 * Turns touch drags and flings into pixel distances for a ScrollListener. Drags are reported
 * directly from ACTION_MOVE, while flings and smoothScrollBy drive a Scroller stepped by Handler
 * messages. Message code 0 ends in onScrollFinished and code 1 ends in onScrollStopped.
 */
package com.example.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scrolling class handles scrolling
 */
public class WheelScroller {

	private GestureDetector gestureDetector;

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		/**
		 * 手势快速滑动时调用
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				final float velocityX, final float velocityY) {
			// The fling starts at 0 with the velocity negated, so the handler's last-minus-current
			// delta carries velocityY's sign.
			lastScrollY = 0;
			scroller.fling(0, lastScrollY, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE,
					Integer.MAX_VALUE);
			sendScrollMessage(0);
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				final float distanceX, final float distanceY) {
			return true;
		}
	};

	/**
	 * Bound to the constructing thread's Looper, so this class must be created on a thread that
	 * has one.
	 */
	private Handler scrollHandler = new Handler() {
		public void handleMessage(final Message msg) {
			scroller.computeScrollOffset();
			int currentScrollY = scroller.getCurrY();
			int delta = lastScrollY - currentScrollY;
			lastScrollY = currentScrollY;
			if (delta != 0) {
				listener.onScrolled(delta);
			}

			// Within a pixel of the target, the scroll is forced to finish.
			if (Math.abs(currentScrollY - scroller.getFinalY()) < 1) {
				currentScrollY = scroller.getFinalY();
				scroller.forceFinished(true);
			}
			if (!scroller.isFinished()) {
				scrollHandler.sendEmptyMessage(msg.what);
			} else if (msg.what == 0) {
				finishScrolling();
			} else {
				stopScrolling();
			}
		}
	};

	private Scroller scroller;

	private boolean isScrolling;

	private int lastScrollY;

	private float lastTouchY;

	private Context context;

	private ScrollListener listener;

	public WheelScroller(Context context, ScrollListener listener) {
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
		this.listener = listener;
		this.context = context;
	}

	private void sendScrollMessage(int what) {
		removeScrollMessages();
		scrollHandler.sendEmptyMessage(what);
	}

	private void removeScrollMessages() {
		scrollHandler.removeMessages(0);
		scrollHandler.removeMessages(1);
	}

	private void finishScrolling() {
		listener.onScrollFinished();
		// sendScrollMessage drops any queued message 0 first, so a smooth scroll started inside
		// onScrollFinished runs under code 1 and ends in stopScrolling.
		sendScrollMessage(1);
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			listener.onScrollStarted();
		}
	}

	void stopScrolling() {
		if (isScrolling) {
			listener.onScrollStopped();
			isScrolling = false;
		}
	}

	/**
	 * distance is in pixels; a duration of 0 means 400 ms.
	 */
	public void smoothScrollBy(int distance, int duration) {
		// Over the scroll the listener receives a total of -distance, since each delta is the last
		// position minus the current one.
		scroller.forceFinished(true);
		lastScrollY = 0;
		int time = duration != 0 ? duration : 400;
		scroller.startScroll(0, 0, 0, distance, time);
		sendScrollMessage(0);
		startScrolling();
	}

	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		scroller = new Scroller(context, interpolator);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			scroller.forceFinished(true);
			removeScrollMessages();
			break;
		case MotionEvent.ACTION_MOVE:

			int distance = (int) (event.getY() - lastTouchY);
			if (distance != 0) {
				startScrolling();
				listener.onScrolled(distance);
				lastTouchY = event.getY();
			}
			break;
		}

		// An up event the detector leaves unconsumed, as after a plain drag, finishes scrolling; a
		// fling is consumed because onFling returns true.
		if (!gestureDetector.onTouchEvent(event)
				&& event.getAction() == MotionEvent.ACTION_UP) {
			finishScrolling();
		}

		return true;
	}

	public void stop() {
		// Leaves queued messages in place; the next one finds the scroller finished and runs
		// finishScrolling or stopScrolling according to its code.
		scroller.forceFinished(true);
	}

	public interface ScrollListener {

		void onScrollStarted();

		void onScrolled(int distance);

		void onScrollFinished();

		void onScrollStopped();

	}

}
