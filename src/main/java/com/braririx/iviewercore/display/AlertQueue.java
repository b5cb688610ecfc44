/*
 * Keeps a queue of alert requests, each a ParamMap, and shows them one at a time as non-cancelable
 * AlertDialogs on the attached activity. Alerts arrive through enqueue and are ordered by their
 * "type" value, lowest first. showNext moves the head into current and posts its display to the UI
 * thread, and onDismiss chains on to the next alert. Nothing is shown while paused is set or while
 * no activity or handler is attached, and all queue state is guarded by this object's monitor.
 */
package com.braririx.iviewercore.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

import java.util.ArrayList;
import java.util.List;

public class AlertQueue implements DialogInterface.OnDismissListener
{

	/**
	 * Lets other threads ask for dialog work on the handler's thread: message 1 dismisses the
	 * current dialog and message 2 shows the next pending alert.
	 */
	class AlertHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dismissDialog();
				break;
			case 2:
				showNext();
				break;
			}
		}
	}

	Activity activity;
	AlertDialog dialog;
	Handler handler;

	private ParamMap current;
	/**
	 * IDs start at 1, so they never collide with the -1 that enqueue returns for a rejected alert.
	 */
	private int nextId = 1;
	/**
	 * Sorted by ascending type, with equal types kept in arrival order; the alert on screen is
	 * held in current, not here.
	 */
	private final List<ParamMap> pending = new ArrayList<>(2);
	boolean paused = true;

	public AlertQueue()
	{
		EventBus.subscribe("PUSH_ALERT", null, this, pushListener);
		EventBus.subscribe("DISMISS_ALERT", null, this, dismissListener);
		showNext();
	}

	public void onDismiss(DialogInterface dialogInterface)
	{
		synchronized (this) {
			dialog = null;
			current = null;
			// The page flip layout is refreshed only when no further alert was scheduled, and only
			// if the activity has a GuiViewer with a controller.
			if (!showNext() && activity != null) {
				final GuiViewer viewer = ((ViewerActivityBase)activity).getGuiController();
				if (viewer != null) {
					final PageFlipController controller = viewer.getPageFlipController();
					if (controller != null) {
						controller.refreshLayout();
					}
				}
			}
		}
	}

	/** Returns whether the current thread is safe for manipulating the current dialog. */
	private boolean isOnHandlerThread()
	{
		if (handler == null) {
			return true;
		}
		final Looper looper = handler.getLooper();
		// A handler without a looper counts as being on the right thread, so callers dismiss the
		// dialog directly.
		return looper == null || Thread.currentThread().equals(looper.getThread());
	}

	/** Should only be called on the UI thread. */
	final void showDialog()
	{
		synchronized (this) {
			if (current == null || activity == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title = getText(current, "title");
			if (!title.isEmpty()) {
				builder.setTitle(title);
			}
			builder.setMessage(getText(current, "msg"));

			String positiveText = getText(current, "positiveButton");
			String negativeText = getText(current, "negativeButton");
			final Runnable positiveRunnable = (Runnable) current.get("positiveButtonRunnable");
			if (!positiveText.isEmpty()) {
				builder.setPositiveButton(positiveText, new PositiveClickListener(this, positiveRunnable));
			}
			if (!negativeText.isEmpty()) {
				final Runnable negativeRunnable = (Runnable) current.get("negativeButtonRunnable");
				builder.setNegativeButton(negativeText, new NegativeClickListener(this, negativeRunnable));
			}

			// An alert with no button text still gets a default OK button so it can be closed,
			// except type 5, which gets none.
			if (positiveText.isEmpty() && negativeText.isEmpty() && current.getInt("type", 1) != 5) {
				builder.setPositiveButton(android.R.string.ok, null);
			}

			// Back presses and outside touches can't close the dialog; only its buttons or a
			// dismiss call can.
			builder.setCancelable(false);

			dialog = builder.create();
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	/** Initiates showing of the next pending dialog, if any. */
	final boolean showNext()
	{
		synchronized (this) {
			if (paused || pending.isEmpty() || activity == null || handler == null) {
				return false;
			}
			// The head is removed before its display is posted, so the next call picks the
			// following alert.
			current = pending.get(0);
			pending.remove(0);
			activity.runOnUiThread(new ShowDialogRunnable(this));
			return true;
		}
	}

	public void setActivity(Activity activity)
	{
		synchronized (this) {
			if (activity == null) {
				paused = true;
				if (dialog != null) {
					// The shown alert goes back into the queue before dismissal; since paused is
					// already set, the resulting onDismiss schedules nothing.
					enqueue(current);
					dismissDialog();
				}
				handler = null;
			}
			this.activity = activity;
			if (activity != null) {
				activity.runOnUiThread(new ResumeAlertsRunnable(this));
			}
		}
	}

	/**
	 * Adds a new alert, ordered by its type among the pending ones.
	 * Returns the alert's ID, or -1 if an alert of the same type 5 or 6
	 * is already pending.
	 */
	public int enqueue(final ParamMap alertData)
	{
		synchronized (this) {
			int i = pending.size();
			final int newType = alertData.getInt("type", 0);
			while (i > 0) {
				int match = pending.get(i-1).getInt("type", 0);
				// Types 5 and 6 may be pending only once each; the check covers just the entries
				// scanned from the tail.
				if (match == newType && (match == 5 || match == 6)) {
					return -1;
				}
				//exit this loop, we've found the proper place
				if (match <= newType) {
					break;
				}
				i--;
			}
			alertData.put("ID", nextId);
			pending.add(i, alertData);
			if (current == null) {
				showNext();
			} else if (i == 0 && newType < current.getInt("type", 0)) {
				int type = current.getInt("type", 0);
				i++;
				while (i < pending.size()) {
					if (pending.get(i-1).getInt("type", 0) <= newType) {
						break;
					}
					i++;
				}
				pending.add(i, current);
				dismissDialog();
			}
			return nextId++;
		}
	}

	public void cancelById(int ID)
	{
		synchronized (this) {
			int i = pending.size();
			while (--i >= 0) {
				// IDs are unique, so the scan stops at the first match; the int is boxed to an
				// Integer for equals.
				if (pending.get(i).get("ID").equals(ID)) {
					pending.remove(i);
					break;
				}
			}
			if (current != null && current.get("ID").equals(ID)) {
				if (dialog == null) {
					current = null;
				} else if (isOnHandlerThread()) {
					dialog.dismiss();
				} else {
					// Off the handler's thread, the dismissal is posted as message 1 rather than
					// done here.
					handler.sendMessage(handler.obtainMessage(1));
				}
			}
		}
	}

	public void cancelBySource(Object source)
	{
		synchronized (this) {
			int i = pending.size();
			while (--i >= 0) {
				// Sources are compared by identity, and every matching pending alert is removed.
				if (pending.get(i).get("source") == source) {
					pending.remove(i);
				}
			}
			if (current != null && current.get("source") == source) {
				if (dialog == null) {
					current = null;
				} else if (isOnHandlerThread()) {
					dialog.dismiss();
				} else {
					handler.sendMessage(handler.obtainMessage(1));
				}
			}
		}
	}

	private static final EventRunnable pushListener =
			new PushAlertTask();

	private static final EventRunnable dismissListener =
			new DismissAlertTask();

	private void dismissDialog()
	{
		synchronized (this) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private String getText(ParamMap alertData,
			String propertyName) {
		Object value = alertData.get(propertyName);
		if (null == value)
			return "";

		if (value instanceof String)
			return (String) value;
		else if (value instanceof Number) // must be an ID
			return activity.getString(((Number) value).intValue());

		return "";
	}
}
