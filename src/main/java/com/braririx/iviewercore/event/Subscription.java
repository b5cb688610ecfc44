/*
 * Holds one EventBus subscription: the sender and receiver are held only weakly, and the handler
 * is strong. A null handler marks the subscription as disposed, and EventBus.subscribe can later
 * refill the same slot through update.
 */
package com.braririx.iviewercore.event;

import java.lang.ref.WeakReference;

/**
 * Holds weak references to subscription sender and receiver
 */
final class Subscription {
	WeakReference<Object> sender, receiver;
	volatile EventRunnable handler;

	Subscription(Object sender, Object receiver, EventRunnable handler) throws NullPointerException {
		update(sender, receiver, handler);
	}
	
	void update(Object sender, Object receiver, EventRunnable handler) throws NullPointerException {
		// A null sender leaves the field unchanged. A disposed slot already has it cleared, so a
		// reused slot becomes a match-any-sender subscription.
		if (sender != null)
			this.sender = new WeakReference<Object>(sender);
		this.receiver = new WeakReference<Object>(receiver);
		this.handler = handler;
	}
	
	boolean isDisposed() {
		return handler == null;
	}
	
	synchronized void dispatch(EventMessage event) {
		if (handler != null) {
			handler.setEvent(event);
			handler.run();
			// Checked again because run may dispose this subscription. dispose runs on the same
			// monitor and is re-entrant for this thread.
			if (handler != null)
				handler.setEvent(null); 
		}
	}
	
	synchronized void dispose() {
		if (handler != null) {
			handler = null;
			sender = null;
			receiver = null;
		}
	}
}
