package com.braririx.iviewercore.gesture;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.view.ModelBound;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates all of the logic in managing the state of a gesture.
 * <p/>
 * A recognizer starts in the WAIT state; its state changes are reported to
 * the attached GestureListener.
 */
public abstract class GestureRecognizer implements Runnable, Comparable<GestureRecognizer> {

	public enum State {
		/** Gesture recognizer is not performing. */
		WAIT,
		/** Gesture recognizer is expecting to respond to a gesture. */
		EXPECT,
		/** For discrete gestures, take action. */
		RECOGNIZED,
		/** For continuous gestures, gesture has begun. */
		START,
		/** For continuous gestures, the gesture continues. */
		TRACK,
		/** For continuous gestures, the gesture has ended. */
		END,
		/** For continuous gestures, the gesture was cancelled. */
		CANCEL
	}

	/**
	 * Coordinates are truncated to int. startTime is wall-clock time, used by recordElapsed.
	 */
	public final class Pointer {

		private final int pointerId;

		private final int startX, startY;
		private int x, y;

		private final long startTime;

		public Pointer(MotionEvent event, int pointerIndex, boolean useVelocityTracker) {
			pointerId = event.getPointerId(pointerIndex);

			startX = x = (int) event.getX(pointerIndex);
			startY = y = (int) event.getY(pointerIndex);

			startTime = System.currentTimeMillis();
		}

		public int distanceMoved() {
			final int dx = x - startX;
			final int dy = y - startY;
			// Straight-line distance from the start, truncated. Example: dx=3, dy=4 gives 5.
			return (int) Math.sqrt(dx * dx + dy * dy);
		}

		public int getPointerId() {
			return pointerId;
		}

		/**
		 * Updates the current position of this pointer object for comparing to
		 * the start position.
		 *
		 * @param event The event to process.
		 * @param pointerIndex The index of this pointer in the event.
		 */
		public void update(MotionEvent event, int pointerIndex) {
			x = (int) event.getX(pointerIndex);
			y = (int) event.getY(pointerIndex);
		}

		public int getY() {
			return y;
		}

		public int getX() {
			return x;
		}
	}

	public static interface GestureListener {
		/**
		 * A GestureListener is notified every time a GestureRecognizer changes
		 * its state.
		 *
		 * @param gesture The gesture raising this event.
		 * @param state The state that was set.
		 */
		public void onStateChanged(GestureRecognizer gesture, State state);
	}

	/** The view for positioning and detecting touch priority. */
	protected final WeakReference<View> view;

	/** The number of pointers needed for the gesture to trigger. */
	protected final int requiredPointers;

	/** The pointer object data (supports multiple) */
	protected final List<Pointer> pointers;

	/** The listener to respond to state changes. */
	protected WeakReference<GestureListener> dispatcher;

	/** The state of this gesture. */
	protected State state;

	/** The depth of the view tree the connected view is in. */
	private int depth;

	/** Whether this instance has recorded its initial parameters. */
	protected boolean started;

	/** The shortest recorded time of a pointer. */
	protected int minElapsed;

	/** The longest recorded time of a pointer. */
	protected int maxElapsed;

	/** The starting bounds. */
	protected Rect startRect = new Rect();

	/** The starting center. */
	protected Point startPoint = new Point();

	/** The latest known bounds. */
	protected Rect baseRect = new Rect();

	/** The latest known center. */
	protected Point basePoint = new Point();

	/** The current bounds. */
	protected Rect currentRect = new Rect();

	/** The current center. */
	protected Point currentPoint = new Point();

	/** Tracker for calculating velocity of motion events. Only used if required. */
	protected VelocityTracker velocityTracker;

	/** The density to calculate pixel deltas. */
	protected float density;

	protected Object tag;

	protected GestureRecognizer(View view, int requiredPointers) {
		this.view = new WeakReference<>(view);
		this.requiredPointers = requiredPointers;

		pointers = new ArrayList<>(requiredPointers);

		state = State.WAIT;
		// reset() runs during construction, before any subclass fields are initialized. Overrides
		// must tolerate that.
		reset();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	protected void handleEvent(MotionEvent evt) {

		final int action = evt.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down event always describes pointer index 0. The list is expected to be empty here
			// after a reset or an ACTION_UP.
			pointers.add(new Pointer(evt, 0, tracksVelocity()));
			if (tracksVelocity()) {
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
			}

			if (velocityTracker != null) {
				velocityTracker.addMovement(evt);
			}

			//If execution reaches here, start gesture
			if (pointers.size() == requiredPointers) {
				computeBounds(startRect, startPoint);

				baseRect.set(startRect);
				basePoint.set(startPoint.x, startPoint.y);

				currentRect.set(startRect);
				currentPoint.set(startPoint.x, startPoint.y);

				started = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (velocityTracker != null) {
				velocityTracker.addMovement(evt);
			}

			//Only track additional pointers once the gesture is not waiting
			if (state != State.WAIT) {
				//Track data
				pointers.add(new Pointer(evt, evt.getActionIndex(), tracksVelocity()));

				//Recalculate trackable rectangle and center point
				if (pointers.size() == requiredPointers) {
					// The start bounds are captured only once. Reaching the required count again
					// only refreshes the current bounds, so deltas stay measured from the original
					// start.
					if (!started) {
						computeBounds(startRect, startPoint);

						baseRect.set(startRect);
						basePoint.set(startPoint.x, startPoint.y);

						currentRect.set(startRect);
						currentPoint.set(startPoint.x, startPoint.y);

						started = true;
					} else {
						computeBounds(currentRect, currentPoint);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			//Only process if we're tracking any pointers
			if (!pointers.isEmpty()) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(evt);
				}

				// Pointers are matched by ID, not by index, because indices shift as pointers
				// leave.
				int pointerIndex = evt.getPointerCount() - 1;
				int pointerId;

				while (pointerIndex >= 0) {
					pointerId = evt.getPointerId(pointerIndex);

					for (Pointer pointer : pointers) {
						if (pointer.getPointerId() == pointerId) {
							pointer.update(evt, pointerIndex);
							recordElapsed(pointer);
							break;
						}
					}
					pointerIndex--;
				}

				//Recalculate trackable rectangle and center
				if (pointers.size() == requiredPointers) {
					computeBounds(currentRect, currentPoint);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (!pointers.isEmpty()) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(evt);
				}

				//Forget tracking of pointer
				final int pointerCount = pointers.size();
				// The pointer going up is still present in this event at the action index.
				final int pointerIndex = evt.getActionIndex();

				Pointer pointer;
				int i;
				for (i = pointerCount - 1; i >= 0; i--) {
					pointer = pointers.get(i);
					if (pointer.getPointerId() ==
							evt.getPointerId(pointerIndex)) {
						recordElapsed(pointer);
						pointers.remove(i);
						break;
					}
				}

				//Recalculate bounds if there are any pointers still tracked
				if (!pointers.isEmpty()) {
					// computeBounds divides by the pointer count, so it must not run with an empty
					// list.
					computeBounds(currentRect, currentPoint);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			//Forget tracking of all points
			if (!pointers.isEmpty()) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(evt);
				}

				for (int i = pointers.size() - 1; i >= 0; i--) {
					recordElapsed(pointers.get(i));
					pointers.remove(i);
				}
			}
			break;
		default:
			//All others are irrelevant
			break;
		}

	}

	/**
	 * Finalizer to cleanup (just in case) any VelocityTracker that may be
	 * available and not recycled.
	 *
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		super.finalize();
	}

	/**
	 * Notifies the currently connected dispatcher that a change has occurred.
	 */
	protected void notifyDispatcher() {
		final GestureListener listener;

		if (dispatcher != null) {
			listener = dispatcher.get();
			if (listener != null) {
				listener.onStateChanged(this, state);
			}
		}
	}

	/**
	 * Implemented by subclasses to handle a MotionEvent.
	 */
	protected abstract void onEvent(MotionEvent event, List<GestureRecognizer> allGestures);

	/** Implemented by subclasses to decide on a recognized or begun gesture. */
	protected abstract void onDecide(List<GestureRecognizer> allGestures);

	/** Whether this is a continuous gesture rather than a discrete one. */
	public abstract boolean isContinuous();

	/**
	 * Removes any pending timeout callback, cancels a tracking gesture and
	 * resets the state.
	 */
	public void cancel() {
		// Removes any timeout that was posted with this recognizer as the Runnable.
		final View layout = getView();
		if (layout != null) {
			final Handler handler = layout.getHandler();
			if (handler != null) {
				handler.removeCallbacks(this);
			}
		}

		// Only a tracking gesture reports CANCEL. The other states reset silently.
		if (state == State.TRACK) {
			state = State.CANCEL;
			notifyDispatcher();
		}
		reset();
	}

	protected void complete() {
		notifyDispatcher();
		// START and TRACK keep their pointer data for later events. Only a finished gesture is
		// reset.
		if (state == State.END || state == State.CANCEL) {
			reset();
		}
	}

	protected void fail() {
		//Expectation of gesture failed - notify dispatcher and reset
		notifyDispatcher();
		reset();
	}

	/** Completes a continuous gesture, otherwise fails it. */
	@Override
	public void run() {
		// Runs as the delayed timeout callback. Continuous gestures complete, and discrete ones
		// fail.
		if (isContinuous()) {
			complete();
		}
		else {
			fail();
		}
	}

	public Object getTag() {
		return tag;
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public Point getBasePoint() {
		return basePoint;
	}

	public VelocityTracker getVelocityTracker() {
		return velocityTracker;
	}

	public View getView() {
		return view.get();
	}

	public int getDepth() {
		return depth;
	}

	protected boolean tracksVelocity() {
		return false;
	}

	protected void reset() {
		pointers.clear();
		state = State.WAIT;

		// -1 means no pointer has been recorded yet.
		minElapsed = -1;
		maxElapsed = 0;

		started = false;

		startRect.set(0, 0, 0, 0);
		startPoint.set(0, 0);

		baseRect.set(0, 0, 0, 0);
		basePoint.set(0, 0);

		currentRect.set(0, 0, 0, 0);
		currentPoint.set(0, 0);

		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}

	public void setDispatcher(GestureListener listener) {
		this.dispatcher = new WeakReference<>(listener);
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Recalculates the bounds and center of the tracked pointers.
	 */
	private void computeBounds(Rect rect, Point point) {
		Pointer pointer;
		int i = 0;
		final int size = pointers.size();

		int x, y;
		int sumX = 0, sumY = 0;

		while (i < size) {
			pointer = pointers.get(i);
			x = pointer.getX();
			y = pointer.getY();
			if (i == 0) {
				// The first pointer seeds a zero-size rect, which later pointers widen.
				rect.set(x, y, x, y);
			} else {
				//Calculate left edge
				if (x < rect.left) {
					rect.left = x;
				} else if (x > rect.right) {
					rect.right = x;
				}
				//Calculate top edge
				if (y < rect.top) {
					rect.top = y;
				} else if (y > rect.bottom) {
					rect.bottom = y;
				}
			}
			++i;
			sumX += x;
			sumY += y;
		}

		// The center is the integer mean of the pointers. Example: (10,20) and (30,40) give
		// (20,30). Zero pointers would divide by zero.
		point.set(sumX / i, sumY / i);
	}

	/**
	 * Calculates the time taken between start and now for a given pointer.
	 */
	private void recordElapsed(Pointer pointer) {
		// The elapsed wall-clock time in ms, narrowed to int.
		final int elapsed = (int) (System.currentTimeMillis() - pointer.startTime);
		if (elapsed > maxElapsed) {
			maxElapsed = elapsed;
		}
		if (minElapsed < 0 || elapsed < minElapsed) {
			minElapsed = elapsed;
		}
	}

	/**
	 * Determines whether or not the given event can be passed into handleEvent
	 * without it going unhandled.
	 *
	 * @param evt The event in question.
	 * @return A boolean flag of whether this recognizer can handle the given
	 * event.
	 */
	protected boolean hitTest(MotionEvent evt) {
		// Only an idle recognizer is hit-tested against its view. Once engaged, every event
		// passes, so moves outside the view are still tracked.
		if (state == State.WAIT) {
			final View layout = getView();
			if (layout == null) {
				//No view - do nothing
				return false;
			}

			if (layout.getVisibility() != View.VISIBLE) {
				//If view is not visible, do nothing
				return false;
			}

			// The view must implement ModelBound, or this cast throws.
			final ElementState properties = ((ModelBound) layout).getDisplayProperties();
			if (properties == null || properties.alpha == 0f) {
				//Alpha is zero, do nothing
				return false;
			}

			final int y = (int) evt.getY();
			final int x = (int) evt.getX();

			// Expects coordinates relative to the view. The dispatcher offsets the event before
			// calling.
			if (x < 0 || y < 0 || x >= layout.getWidth() || y >= layout.getHeight()) {
				return false;
			}
		} else if (state == State.CANCEL) {
			return false;
		}

		return true;
	}

	@Override
	public int compareTo(GestureRecognizer another) {
		// All recognizers compare equal, so a stable sort keeps their existing order.
		return 0;
	}
}
