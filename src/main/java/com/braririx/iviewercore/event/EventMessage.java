package com.braririx.iviewercore.event;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Contains message data for the event queue
 */
public class EventMessage {
	private final String name;
	private final Object data;
	private final Map<String, Object> params;
	/**
	 * Not final: publish retargets one shared instance for each subscriber through setRef.
	 */
	private WeakReference<Object> ref;

	public EventMessage(String name, Object data, Map<String, Object> params, WeakReference<Object> ref) {
		super();
		this.name = name;
		this.data = data;
		this.params = params;
		this.ref = ref;
	}
	
	/**
	 * Get the name of the event
	 */
	public String getName() { 
		return name; 
	}
	
	/**
	 * Get the message payload
	 */
	public Object getData() { 
		return data; 
	}
	
	/**
	 * Get the intended recipient for this event
	 */
	public Object getTarget() {
		return ref == null ? null : ref.get();
	}
	
	/**
	 * Get the params for this event
	 * @return Modifiable map with event params, or null if none <br>
	 * <b>Do not retain a reference to this</b>
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	protected void setRef(WeakReference<Object> ref) {
		this.ref = ref;
	}

	/**
	 * A copy that can be kept after the handler's run(). It takes a new weak reference to the
	 * current target, so later setRef calls on the original do not change it. The params map is
	 * shared, not copied. If the target was already collected, getTarget returns null.
	 */
	public EventMessage(EventMessage msg) {
		super();
		this.name = msg.name;
		this.data = msg.data;
		this.params = msg.params;
		if (msg.ref != null && msg.ref.get() != null) {
			this.ref = new WeakReference<Object>(msg.ref.get());
		}
	}
}
