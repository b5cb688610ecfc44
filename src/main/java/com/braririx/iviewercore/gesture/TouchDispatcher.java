package com.braririx.iviewercore.gesture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the relationship between views and the gesture recognizers of each.
 * <ul>
 * <li>GestureRecognizer instances control their own state management.</li>
 * <li>The TouchDispatcher controls each GestureRecognizer's views.</li>
 * </ul>
 *
 */
public class TouchDispatcher implements View.OnTouchListener
{
	 /** The collection of all active gesture recognizers. */
	private final List<GestureRecognizer> gestures
			= new ArrayList<>();

	 /** The collection of gesture recognizers that need to be checked. */
	private final List<GestureRecognizer> activeGestures
			= new ArrayList<>();

	/** Temporary buffer for locating views. */
	private final int[] location = new int[2];

	/** The density (based on screen resolution) used to calculate deltas. */
	private final float density;

	/** The gesture that has currently captured dispatching control. */
	private GestureRecognizer captured = null;

	/** Whether motion event dispatching is possible. */
	private boolean enabled = true;

	/** Whether to retrieve the current set of GestureRecognizers for processing. */
	private boolean armed = true;

	/**
	 * Creates a TouchDispatcher.
	 * @param context The application context used to determine display properties.
	 */
	public TouchDispatcher(Context context)
	{
		final DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		// The density comes from the default display and is applied to every recognizer added
		// later.
		density = metrics.density;
	}

	/**
	 * Adds multiple GestureRecognizer instances, applying the current density
	 * and attaching itself as each view's touch listener.
	 * @param gestures The gestures to add to its list.
	 */
	public void addGestures(List<GestureRecognizer> gestures)
	{
		if (gestures == null || gestures.isEmpty())
			return;

		View view;
		for (GestureRecognizer gesture : gestures) {
			gesture.setDensity(density);

			view = gesture.getView();
			if (view != null) {
				// Replaces any touch listener the view already had.
				view.setOnTouchListener(this);
			}
		}

		this.gestures.addAll(gestures);
	}

	/**
	 * Toggles whether TouchDispatcher can handle any events.
	 * @param enable Whether to allow processing of events or not.
	 */
	public void setEnabled(boolean enable)
	{
		this.enabled = enable;
		if (!enable) {
			for (GestureRecognizer gesture : gestures) {
				gesture.cancel();
			}
			captured = null;
		}
	}


	/**
	 * Captures all touch events from gesture views, and refreshes the
	 * gesture recognizers under the touch point on a down event while armed.
	 *
	 * @return false, as gestures should not interrupt view-level processing.
	 */
	@Override public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// The active set is rebuilt only on the first down after arming. setArmed(true) is needed
		// before the next rebuild.
		if (armed && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			updateHits(view, motionEvent);
			armed = false;
		}
		// Returns false so the view's own handling continues. Recognition runs through dispatch().
		return false;
	}

	/**
	 * Moves up the entire view hierarchy and determines this node's level.
	 *
	 * @param view The view to process.
	 * @return The depth of detection for the given view.
	 */
	private int getDepth(View view)
	{
		// Counts the ancestors, so a root view has depth 0.
		int depth = 0;
		ViewParent parent = view.getParent();
		while (parent != null) {
			depth++;
			parent = parent.getParent();
		}
		return depth;
	}

	/**
	 * Detaches all recognizers from the given view.
	 * @param view The view to use queries.
	 */
	public void removeGestures(View view)
	{
		final List<GestureRecognizer> removed =
				new ArrayList<>(gestures.size());

		View detachedView;
		for (GestureRecognizer gesture : gestures) {
			if (gesture.getView() == view) {
				gesture.cancel();
				removed.add(gesture);

				detachedView = gesture.getView();
				if (detachedView != null) {
					detachedView.setOnTouchListener(null);
				}
			}
		}
		gestures.removeAll(removed);
	}

	/**
	 * Toggles the check for new views upon a downward touch event.
	 * @param value Whether to check for views.
	 */
	public void setArmed(boolean value)
	{
		this.armed = value;
	}

	/**
	 * Registers all visible views at the given coordinates and adds them to the collection of
	 * event-processing gesture recognizers. Any non-visible views are automatically cancelled
	 * in this process to remove them from processing.
	 * @param view The gesture-associated view.
	 * @param event The event containing the touch point to inspect.
	 */
	private void updateHits(View view, MotionEvent event)
	{
		view.getLocationInWindow(location);
		// The touch point in window coordinates, compared against each view's global visible rect.
		final int rootOffsetX = (int) event.getX() + location[0];
		final int rootOffsetY = (int) event.getY() + location[1];

		final Rect rect = new Rect();
		final Point offset = new Point();

		int i, size, index;
		int depth;
		boolean added;
		GestureRecognizer gesture;
		View attachedView;

		i = 0;
		activeGestures.clear();

		for (GestureRecognizer possibleGesture : gestures) {
			attachedView = possibleGesture.getView();
			if (attachedView == view) {
				//If passed-in view is our attached view, put it first
				//(add at position of i, and increment index)
				activeGestures.add(i++, possibleGesture);
			}
			//Continue processing
			else if (attachedView.isShown() && attachedView.getGlobalVisibleRect(rect, offset)) {
				//Run bounds-check, to determine if we should process it
				if (rect.contains(rootOffsetX, rootOffsetY)) {
					//Set gesture depth
					depth = getDepth(attachedView);
					possibleGesture.setDepth(depth);

					added = false;
					size = activeGestures.size();
					// Inserted before the first deeper recognizer past the front block. Shallower
					// views come first, and equal depths keep registration order.
					for (index = i; index < size; index++) {
						gesture = activeGestures.get(index);
						if (gesture.getDepth() > depth) {
							activeGestures.add(index, possibleGesture);
							added = true;
							break;
						}
					}
					if (!added) {
						activeGestures.add(possibleGesture);
					}
				}
			} else {
				//Not shown or not visible - cancel out of any previous states
				possibleGesture.cancel();
			}
		}
	}

	/**
	 * Fires the event to the correct gesture recognizer.
	 * @param event The motion event to handle.
	 */
	public boolean dispatch(final MotionEvent event)
	{
		//Fast exit - dispatcher disabled, or no gesture recognizers available
		if (!enabled || activeGestures.isEmpty()) {
			// The list is also empty when no down event arrived since arming.
			return false;
		}

		final float rawX = event.getX();
		final float rawY = event.getY();

		if (captured != null) {
			final View view = captured.getView();
			if (view != null && view.isShown()) {
				view.getLocationInWindow(location);

				// The event is shifted into view-local coordinates for hitTest and onEvent, then
				// shifted back. Every recognizer sees the same window coordinates.
				event.offsetLocation(-location[0], -location[1]);

				if (captured.hitTest(event)) {
					captured.onEvent(event, activeGestures);
				}

				event.offsetLocation(location[0], location[1]);

				// Capture is released once the gesture has settled back to WAIT, END or CANCEL.
				if ((captured != null) && (captured.state == GestureRecognizer.State.WAIT ||
						captured.state == GestureRecognizer.State.END ||
						captured.state == GestureRecognizer.State.CANCEL)) {
					captured.reset();
					captured = null;
				}
				//"Capture" control of dispatching
				return true;
			} else {
				//Unexpected state - cancel captured gesture
				captured.cancel();
				captured = null;
			}
		}

		List<GestureRecognizer> begun = null;
		List<GestureRecognizer> decided = null;
		View view;

		for (GestureRecognizer possibleGesture : activeGestures) {
			if (possibleGesture.state == GestureRecognizer.State.CANCEL) {
				continue;
			}

			view = possibleGesture.getView();
			if (view == null || !view.isShown()) {
				//No view - do nothing
				continue;
			}

			view.getLocationInWindow(location);

			event.offsetLocation(-location[0], -location[1]);

			if (possibleGesture.hitTest(event)) {
				possibleGesture.onEvent(event, activeGestures);
			}

			event.offsetLocation(location[0], location[1]);

			if (possibleGesture.state == GestureRecognizer.State.START ||
					possibleGesture.state == GestureRecognizer.State.TRACK) {
				//Gesture began
				if (begun == null) {
					begun = new ArrayList<>(1);
				}
				begun.add(possibleGesture);
			} else if (possibleGesture.state == GestureRecognizer.State.RECOGNIZED) {
				//Possible tap detected - decide once the state has settled
				if (decided == null) {
					decided = new ArrayList<>(1);
				}
				decided.add(possibleGesture);
			}
		}

		// Decisions run after every recognizer has seen the event. onDecide can then inspect the
		// settled states of the others.
		if (decided != null) {
			//Take list of recognized handlers and decide on those
			for (GestureRecognizer possibleDecision : decided) {
				possibleDecision.onDecide(activeGestures);
			}
		}

		if (begun != null) {
			//Capture the first begun gesture and cancel all others
			if (begun.size() > 1) {
				// compareTo is always 0, so the first begun recognizer in active order wins: the
				// touched view's first, then shallower views.
				Collections.sort(begun);
			}
			captured = begun.get(0);

			final List<GestureRecognizer> instantCompletes =
					new ArrayList<>(activeGestures.size());
			for (GestureRecognizer possibleCompletion : activeGestures) {
				if (possibleCompletion != captured) {
					// Continuous losers leave the active set for the rest of this touch. Discrete
					// ones stay, forced back to WAIT.
					possibleCompletion.cancel();
					if (possibleCompletion.isContinuous()) {
						instantCompletes.add(possibleCompletion);
					} else {
						possibleCompletion.state =
								GestureRecognizer.State.WAIT;
					}
				}
			}
			activeGestures.removeAll(instantCompletes);

			// Decided only after the others were cancelled and pruned.
			captured.onDecide(activeGestures);

			return true;
		}

		return false;
	}
}
