/*
 * Holds property-change listeners through weak references, so registering does not keep a listener
 * alive. Listeners live in one general array or in per-name arrays kept in a map. Each array
 * starts at two slots, reuses null or cleared slots, and grows by two when full. Adding and
 * removing are synchronized on the notifier. Firing runs without the lock and calls general
 * listeners first, then those registered under the event's name.
 */
package com.braririx.iviewercore.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class WeakPropertyNotifier
{
	/**
	 * Created on the first named registration; its arrays may hold null slots left by removal.
	 */
	private Map<String, WeakReference<PropertyChangeListener>[]> keyedListeners;
	private WeakReference<PropertyChangeListener>[] weakListeners;
	/**
	 * Held weakly so the notifier does not keep its source alive; each event uses whatever
	 * source.get() returns when it fires.
	 */
	private final WeakReference<Object> source;

	public WeakPropertyNotifier(Object source)
	{
		this.source = new WeakReference<Object>(source);
	}

	/**
	 * Slots are scanned from the end for a null or cleared reference. Only when none is free is
	 * the array copied into one two slots longer. For example, a full array of 2 becomes 4, with
	 * the listener at index 2.
	 */
	public synchronized void addNamedListener(String propertyName, PropertyChangeListener listener)
	{
		WeakReference<PropertyChangeListener>[] listeners;

		if (keyedListeners == null)
			keyedListeners = new HashMap<String, WeakReference<PropertyChangeListener>[]>(1);

		// Adding the same listener twice takes two slots, so it is called twice per event.
		listeners = keyedListeners.get(propertyName);
		if (listeners == null)
		{
			listeners = new WeakReference[2];
			listeners[0] = new WeakReference<PropertyChangeListener>(listener);
			keyedListeners.put(propertyName, listeners);
		}
		else
		{
			int j = listeners.length;
			for (int i = j; --i >= 0;)
			{
				if (listeners[i] == null || listeners[i].get() == null)
				{
					// find empty spot
					listeners[i] = new WeakReference<PropertyChangeListener>(listener);
					return;
				}
			}

			WeakReference<PropertyChangeListener>[] oldListeners = listeners;
			// resize
			listeners = new WeakReference[j + 2];
			System.arraycopy(oldListeners, 0, listeners, 0, j);
			listeners[j] = new WeakReference<PropertyChangeListener>(listener);
			// The map must point at the new, longer array.
			keyedListeners.put(propertyName, listeners);
		}
	}

	/**
	 * Matches by identity. Every matching general slot is cleared, but in each named array only
	 * the first match is cleared.
	 */
	public synchronized void removeListener(PropertyChangeListener listener)
	{
		if (listener == null)
			return;

		if (weakListeners != null)
		{
			for (int i = weakListeners.length; --i >= 0;)
			{
				WeakReference<PropertyChangeListener> ref = weakListeners[i];
				if (ref != null && ref.get() == listener)
					weakListeners[i] = null;
			}
		}

		if (keyedListeners != null)
		{
			for (WeakReference<PropertyChangeListener>[] listenerArrays : keyedListeners.values())
			{
				for (int i = 0; i < listenerArrays.length; i++)
				{
					WeakReference<PropertyChangeListener> ref = listenerArrays[i];
					if (ref != null && ref.get() == listener)
					{
						listenerArrays[i] = null;
						break;
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Clears only the first slot holding this listener; an unknown name or missing map does
	 * nothing.
	 */
	public synchronized void removeNamedListener(String propertyName, PropertyChangeListener listener)
	{
		if (keyedListeners == null)
			return;

		WeakReference<PropertyChangeListener>[] listeners = keyedListeners.get(propertyName);
		if (listeners == null)
			return;

		for (int i = 0; i < listeners.length; i++)
		{
			WeakReference<PropertyChangeListener> ref = listeners[i];
			if (ref != null && ref.get() == listener)
			{
				listeners[i] = null;
				break;
			}
		}
	}

	/**
	 * Uses the same slot reuse and grow-by-two scheme as named listeners, on the general array;
	 * the first call creates it.
	 */
	public synchronized void addListener(PropertyChangeListener listener)
	{
		WeakReference<PropertyChangeListener>[] listeners;

		if (weakListeners == null)
		{
			weakListeners = new WeakReference[2];
			weakListeners[0] = new WeakReference<PropertyChangeListener>(listener);
			return;
		}

		int j = weakListeners.length;
		for (int i = j; --i >= 0;)
		{
			if (weakListeners[i] == null || weakListeners[i].get() == null)
			{
				// find empty spot
				listeners = weakListeners;
				listeners[i] = new WeakReference<PropertyChangeListener>(listener);
				return;
			}
		}

		// resize
		listeners = new WeakReference[j + 2];
		System.arraycopy(weakListeners, 0, listeners, 0, j);
		listeners[j] = new WeakReference<PropertyChangeListener>(listener);
		weakListeners = listeners;
	}

	/**
	 * One event object is built and shared by every listener. Each array is read once into a
	 * local, so a resize during firing leaves this pass on the old array.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue, Object propogationId)
	{
		WeakReference<PropertyChangeListener>[] listenerArrays;
		WeakReference<PropertyChangeListener>[] namedListeners;
		PropertyChangeEvent event;

		event = new PropertyChangeEvent(source.get(), propertyName, oldValue, newValue);
		if (propogationId != null)
			event.setPropagationId(propogationId);

		listenerArrays = weakListeners;
		if (listenerArrays != null)
			for (WeakReference<PropertyChangeListener> weakRef : listenerArrays)
			{
				if (weakRef != null)
				{
					PropertyChangeListener lst = weakRef.get();
					if (lst != null)
						lst.propertyChange(event);
				}
			}

		Map<String, WeakReference<PropertyChangeListener>[]> keyed = keyedListeners;
		if (keyed != null)
		{
			// Lookup is by the event's name, so a null name reaches only listeners registered
			// under null.
			String name = event.getPropertyName();
			namedListeners = keyed.get(name);
			if (namedListeners != null)
			{
				for (WeakReference<PropertyChangeListener> ref : namedListeners)
				{
					if (ref != null)
					{
						PropertyChangeListener lst = ref.get();
						if (lst != null)
							lst.propertyChange(event);
					}
				}
			}
		}
	}

	/**
	 * Fires with no propagation id.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		firePropertyChange(propertyName, oldValue, newValue, null);
	}
}
