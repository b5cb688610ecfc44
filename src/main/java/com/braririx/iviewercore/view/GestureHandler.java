/*
 * Follows one touch sequence on a view and turns drags along a single axis, chosen at
 * construction, into onScroll and onFling calls on the listener. Touches it does not take over are
 * forwarded to the view's dispatchTouchEvent. ACTION_DOWN saves a copy of the event and posts a
 * LongPressTask for 250 ms later. If the task fires before the drag passes the touch slop, the
 * saved down is sent to the view. When a scroll then starts, the view receives ACTION_CANCEL; if
 * the long press has not fired yet, it is unscheduled instead.
 */
package com.braririx.iviewercore.view;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public final class GestureHandler 
{
	public interface GestureListener
	{
		public boolean onDown(MotionEvent ev);
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		public void onUp(MotionEvent ev);
	}
	
	private final GestureListener listener;
	private final WeakReference<View> viewRef;
	private final int touchSlop;
	private final int maxFlingVelocity;
	private final int minFlingVelocity;
	private final boolean horizontal;
	private VelocityTracker velocityTracker;
	boolean longPressFired;
	MotionEvent downEvent;
	Runnable longPressRunnable;
	private float lastX, lastY;
	private boolean tracking;
	private boolean dispatching;
	/**
	 * True from ACTION_DOWN until movement along the axis passes the touch slop, or until the
	 * gesture ends.
	 */
	private boolean slopPending;
	private boolean scrolled;
	
	/**
	 * Construct a gesture handler for the given view.  The handler will dispatch unused gestures to the given view for normal processing.  
	 */
	public GestureHandler(View view, GestureListener listener, boolean horizontal) {
		viewRef = new WeakReference<View>(view);
		this.listener = listener;
		this.horizontal = horizontal;
		ViewConfiguration config = ViewConfiguration.get(view.getContext());
		this.touchSlop = config.getScaledTouchSlop();
		this.minFlingVelocity = config.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * If a long press is still pending, it is unscheduled and run now, so the view gets the saved
	 * down before ev. LongPressTask clears longPressRunnable first, so the nested call does not
	 * repeat this. Exceptions are swallowed, and false is returned.
	 */
	final boolean dispatchTouch(MotionEvent ev) {
		boolean ret = false;
		dispatching = true;
		try {
			View view = viewRef.get();
			// Just in case somebody is doing something dumb, like remove this view...
			if (longPressRunnable != null) {
				view.getHandler().removeCallbacks(longPressRunnable);
				longPressRunnable.run();
			}
			ret = view.dispatchTouchEvent(ev);
		} catch (Exception e) {
		}
		dispatching = false;
		return ret;
	}
	
	private void beginScroll(MotionEvent ev) {
		// The view already got the down through a long press, so it is cancelled at the down
		// position.
		if (longPressFired) {
			// Abort what we're doing & tell children.  This is normal children won't handle the ACTION_DOWN since
			// they thought it was aborted.
			MotionEvent cancelEvent = MotionEvent.obtain(downEvent.getDownTime(), 
										ev.getEventTime(), 
										MotionEvent.ACTION_CANCEL, 
										downEvent.getX(), 
										downEvent.getY(), 
										0);
			dispatchTouch(cancelEvent);
			cancelEvent.recycle();
		} else if (longPressRunnable != null) {
			viewRef.get().getHandler().removeCallbacks(longPressRunnable);
			longPressRunnable = null;
		}
		scrolled = true;
	}
	
	public boolean isTracking() {
		return tracking;
	}
	
	private void endGesture(MotionEvent ev) {
		if (scrolled) 
			listener.onUp(ev);
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		tracking = false;
		slopPending = false;
		scrolled = false;
	}
	
	public boolean isDispatching() {
		return dispatching;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// Outside a tracked gesture, every event except a down goes straight to the view.
		if (!tracking && action != MotionEvent.ACTION_DOWN) {
			return dispatchTouch(ev);
		}
		float y = ev.getY();
		float x = ev.getX();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		
		boolean ret = true;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// Distance since the last reported scroll point; it is positive when the finger moves
			// left or up. lastX and lastY change only when a scroll is reported, so small moves
			// add up. For example, with touchSlop 8, lastY 100 and y 91, deltaY is 9 and the
			// scroll begins.
			float deltaX = horizontal ? lastX - x : 0;
			float deltaY = horizontal ? 0 : lastY - y;
		    if (slopPending) {
				if (Math.abs(horizontal ? (int) deltaX : (int) deltaY) > touchSlop) {
			    	slopPending = false;
			    	if (!scrolled) 
			    		beginScroll(ev);
					ret = listener.onScroll(downEvent, ev, deltaX, deltaY);
					lastX = x;
					lastY = y;
				}
		    	else if (longPressFired && !scrolled)
		    		ret = dispatchTouch(ev);
			} else if (Math.abs(deltaX + deltaY) >= 1) {
				// Once past the slop, any accumulated move of at least one pixel is reported.
				if (!scrolled) 
					beginScroll(ev);
				ret = listener.onScroll(downEvent, ev, deltaX, deltaY);
				lastX = x;
				lastY = y;
			} else if (longPressFired && !scrolled) {
	    		ret = dispatchTouch(ev);
			}
			break;
		// A cancel or a second finger ends the gesture and goes on to the view.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			endGesture(ev);
			ret = dispatchTouch(ev);
			break;
		case MotionEvent.ACTION_DOWN:
			scrolled = false;
			lastX = x;
			lastY = y;
			if (this.downEvent != null)
				this.downEvent.recycle();
			// A copy is kept because ev belongs to the caller; the previous copy is recycled
			// first.
			this.downEvent = MotionEvent.obtain(ev);
			slopPending = true;
			tracking = true;
			longPressFired = false;
			this.listener.onDown(ev);
			longPressRunnable = new LongPressTask(this);
			viewRef.get().getHandler().postDelayed(longPressRunnable, 250L);			
			break;
		case MotionEvent.ACTION_UP:
			tracking = false;
			if (!slopPending) {
				float velocityX = 0;
				float velocityY = 0;
				// Velocity in pixels per second, capped at the maximum fling velocity. It is
				// checked only if the drag passed the slop.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				velocityX = horizontal ? velocityTracker.getXVelocity() : 0;
				velocityY = horizontal ? 0 : velocityTracker.getYVelocity();
				if (Math.abs(velocityX + velocityY) > minFlingVelocity) {
					if (!scrolled) 
						beginScroll(ev);
					ret = listener.onFling(downEvent, ev, velocityX, velocityY);
				} 
			} 
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			// With no scroll, the up reaches the view so taps still work.
			if (!scrolled) 
				ret = dispatchTouch(ev);
			else {
				listener.onUp(ev);
				scrolled = false;
			}
			break;
		}
		return ret;
	}
	
}
