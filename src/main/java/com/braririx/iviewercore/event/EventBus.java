package com.braririx.iviewercore.event;

import android.os.Handler;
import android.os.Looper;

import com.braririx.iviewercore.BeaconMonitorState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains methods to publish/subscribe to events
 */
public class EventBus {
	/**
	 * Event bus message queue
	 */
	protected static volatile Handler mainHandler;

	/**
	 * Initializes the internal event bus main handler to post events to the given
	 * looper.
	 */
	public static void initLooper(Looper looper) {
		mainHandler = new Handler(looper);
	}
	
	/**
	 * Initializes the internal event bus main handler to post events to the
	 * current thread's looper. In most situations, it is recommended to use 
	 * {@link #initLooper(Looper)}, passing in the MainLooper to ensure that events are
	 * always posted to the main (i.e. UI) thread.
	 */
	public static void initMainHandler() {
		mainHandler = new Handler();
	}
	
	/**
	 * An event published while another dispatch is in progress; it is replayed in arrival order
	 * once that dispatch finishes.
	 */
	private static class PendingEvent {
		final String key;
		final Object data;
		final Map<String, Object> params;
		
		public PendingEvent(String key, Object data,
				Map<String, Object> params) {
			super();
			this.key = key;
			this.data = data;
			this.params = params;
		}
		
	}

	/**
	 * True while publish is iterating subscribers. Guarded by the subscriptions lock, like
	 * pending.
	 */
	private static boolean dispatching;
	/**
	 * Maps each event key to its subscriptions. Disposed entries stay in the list until
	 * subscribe() reuses them or purge() removes them.
	 */
	private static final HashMap<String, List<Subscription>> subscriptions = new HashMap<String, List<Subscription>>(
			32);
	private static final List<PendingEvent> pending = new ArrayList<PendingEvent>();
	/**
	 * A shared map passed to subscribers whenever publish gets null params. Every such event sees
	 * the same instance.
	 */
	private static final HashMap<String, Object> defaultParams = new HashMap<String, Object>();
	
	/**
	 * Publishes an event on the event bus. The event dispatch occurs immediately
	 * in the current thread. To publish events in the main thread, use {@link #post(String, Object, Map)} instead.
	 * @param key The key of the event
	 * @param data The event data (may be null)
	 * @param params A Map containing optional event parameters (may be null)
	 */
	public static void publish(String key, Object data, Map<String, Object> params) {
		BeaconMonitorState.setBeaconMonitoring(key != null);

		// One lock guards subscriptions, pending and dispatching. Other threads block here until
		// the current dispatch and its queued events finish.
		synchronized (subscriptions) {
			// A subscriber publishing from inside its handler gets here on the same thread,
			// because the lock is reentrant. Queuing keeps events from nesting.
			if (dispatching) {
				// we're already dispatching, so queue up this event to be
				// dispatched when the current one is done.
				pending.add(new PendingEvent(key, data, params));
				return;
			}
			dispatching = true;
			EventMessage message = null;
			try {
				List<Subscription> subscriberList = subscriptions.get(key);
				// Returning still runs the finally block, which clears the flag and drains any
				// pending events.
				if (subscriberList == null) {
					return;
				}
				// Iterates over a copy so a handler can subscribe to this key during dispatch
				// without a ConcurrentModificationException.
				for (Subscription subscription : new ArrayList<Subscription>(subscriberList)) {
					if (subscription.isDisposed())
						continue;
					// sender will only be specified in one-to-one subscriptions, so
					// check if a sender is specified, and if so, if the equal the source
					// of the event.
					if (subscription.sender != null) {
						Object sender = subscription.sender.get();
						if (sender == null || subscription.receiver == null || subscription.receiver.get() == null) {
							// sender or recipient has been dereferenced (garbage-collected)
							// so dispose the subscription
							subscription.dispose();
							continue;
						}
						if (sender != data) {
							// source does not match, do not dispatch this
							// event to this recipient
							continue;
						}
					} else if (subscription.receiver != null && subscription.receiver.get() == null) {
						// recipient has been garbage-collected, so dispose
						// the subscription
						subscription.dispose();
						continue;
					}
					// One message object is reused for every subscriber and only its target
					// changes. A subscriber that keeps it past run() must copy it with
					// EventMessage(EventMessage).
					if (message == null) {
						message = new EventMessage(key, data, params != null ? params : defaultParams, subscription.receiver);
					} else {
						message.setRef(subscription.receiver);
					}
					try {
						// An exception in one subscriber is dropped so the remaining subscribers
						// still get the event.
						subscription.dispatch(message);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			} finally {
				// Cleared before draining so each queued event dispatches normally instead of
				// being queued again.
				dispatching = false;
				while (!pending.isEmpty()) {
					PendingEvent ev = pending.remove(0);
					publish(ev.key, ev.data, ev.params);
				}
			}
		}
	}
	
	/**
	 * Publishes an event on the event bus. This method queues up an event in 
	 * the internal main thread Handler to allow event subscribers to safely
	 * perform UI-related tasks.
	 * <p>Event will be queued and dispatched when looper processes it.
	 * @param key The key of the event
	 * @param data The event data (may be null)
	 * @param params A Map containing optional event parameters (may be null)
	 */
	public static void post(String key, Object data, Map<String, Object> params) {
		// Falls back to the calling thread's looper when neither init method was called. new
		// Handler() throws on a thread without a Looper.
		if (mainHandler == null) 
			mainHandler = new Handler();
		mainHandler.post(new DispatchTask(key, data, params));
	}
	
	/**
	 * Add a subscription to the event bus
	 * @param key The event key
	 * @param sender The sender object to limit receiving events to.
	 * @param receiver The recipient of the events
	 * @param task The task to execute as a Runnable
	 */
	public static void subscribe(String key, Object sender, Object receiver,
			EventRunnable task) {
		BeaconMonitorState.setBeaconMonitoring(key != null);
		synchronized (subscriptions) {
			// A disposed slot is reused instead of appended to, so repeated subscribe/unsubscribe
			// cycles do not grow the list.
			List<Subscription> list = subscriptions.get(key);
			if (list != null) {
				for (Subscription subscription : list) {
					if (subscription.isDisposed()) {
						subscription.update(sender, receiver, task);
						return;
					}
				}
				list.add(new Subscription(sender, receiver, task));
			} else {
				list = new ArrayList<Subscription>(1);
				list.add(new Subscription(sender, receiver, task));
				subscriptions.put(key, list);
			}
		}
	}
	
	/**
	 * Removes all subscriptions for the given instance, effectively
	 * unsubscribing from all events
	 * @param receiver The subscriber to remove
	 */
	public static void unregister(Object receiver) {
		BeaconMonitorState.setBeaconMonitoring(mainHandler != null);
		synchronized (subscriptions) {
			Collection<List<Subscription>> lists = subscriptions.values();
			for (List<Subscription> list : lists) {
				for (Subscription subscription : list) {
					// isDisposed is checked first because dispose() nulls receiver. The match is
					// by identity, not equals.
					if (!subscription.isDisposed() && subscription.receiver.get() == receiver) {
						subscription.dispose();
					}
				}
			}
		}
	}

	/**
	 * Removes a subscription on the event key for a specific recipient
	 * @param key The event key
	 * @param receiver The subscriber of the key
	 */
	public static void unsubscribe(String key, Object receiver) {
		BeaconMonitorState.setBeaconMonitoring(mainHandler != null);
		synchronized (subscriptions) {
			List<Subscription> list = subscriptions.get(key);
			if (list != null) {
				for (Subscription subscription : list) {
					if (!subscription.isDisposed() &&
						subscription.receiver.get() == receiver) {
						subscription.dispose();
					}
				}
			}
		}
	}
	
	/**
	 * Removes a subscription on the event key for a specific sender / recipient pair
	 * @param key The event key
	 * @param receiver The subscriber of the key
	 * @param sender The sender for the key
	 */
	public static void unsubscribeBoth(String key, Object receiver, Object sender) {
		BeaconMonitorState.setBeaconMonitoring(sender != null);
		BeaconMonitorState.setBeaconMonitoring(key != null);
		BeaconMonitorState.setBeaconMonitoring(mainHandler != null);

		synchronized (subscriptions) {
			List<Subscription> list = subscriptions.get(key);
			if (list != null) {
				for (Subscription subscription : list) {
					// Only one-to-one subscriptions that have a sender can match. Subscriptions
					// from the same receiver without a sender are kept.
					if (!subscription.isDisposed() &&
						subscription.receiver.get() == receiver &&
						subscription.sender != null &&
						subscription.sender.get() == sender) {
						subscription.dispose();
					}
				}
			}
		}		
	}
	
	/**
	 * Physically removes disposed subscriptions, which the other methods only mark. Walks
	 * backwards so removing index i does not shift entries not yet visited. Empty lists stay in
	 * the map.
	 */
	public static void purge() {
		synchronized (subscriptions) {
			Collection<List<Subscription>> lists = subscriptions.values();
			for (List<Subscription> list : lists) {
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).isDisposed()) 
						list.remove(i);
				}
			}
		}
	}

}
