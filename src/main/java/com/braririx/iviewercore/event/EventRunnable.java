package com.braririx.iviewercore.event;

/**
 * Subscriber callback. Subscription.dispatch sets the event before run() and clears it afterwards,
 * so getEvent() is only valid inside run().
 */
public abstract class EventRunnable implements Runnable {
	protected EventMessage event;
	
	
	/**
	 * Get the EventMessage associated with this instance. Message will be
	 * available while run() is being executed and will be null
	 * otherwise.
	 * @return EventMessage instance with message data, or null
	 */
	public final EventMessage getEvent() {
		return event;
	}
	
	/**
	 * Set event message. May be called internally by the EventBus
	 * class.
	 */
	public final void setEvent(EventMessage msg) {
		this.event = msg;
	}
}
