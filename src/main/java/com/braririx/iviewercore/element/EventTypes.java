/*
 * Declares the event types the viewer can raise and a table that resolves their textual names to
 * those types. isSubscribed tests a type against a fixed subset. The file also holds two value
 * matchers that share one interface: one tests a candidate against a single value, the other
 * against a list.
 */
package com.braririx.iviewercore.element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventTypes {
	/**
	 * Only these ten types pass isSubscribed, so JoinChanged, the object, list, movie, connection,
	 * feedback, device property and beacon types all return false.
	 */
	private static final EventType[] subscribedEvents = new EventType[]{EventType.PageFlip, EventType.OrientationChanged, EventType.PreloadingComplete, EventType.KeyboardUp, EventType.KeyboardDown, EventType.GUISuspended, EventType.GUIResumed, EventType.NetworkStatusChanged, EventType.ApplicationCallbackEvent, EventType.PushNotificationEvent};
	/**
	 * Keys must match exactly. Most end in "Event", but the three movie names do not. The 22 is
	 * only an initial capacity, and the static block adds 25 entries.
	 */
	public static final Map<String, EventType> eventsByName = new HashMap<>(22);

	static {
		eventsByName.put("PageFlipEvent", EventType.PageFlip);
		eventsByName.put("OrientationChangeEvent", EventType.OrientationChanged);
		eventsByName.put("JoinChangeEvent", EventType.JoinChanged);
		eventsByName.put("PreloadingCompleteEvent", EventType.PreloadingComplete);
		eventsByName.put("ObjectPressedEvent", EventType.ObjectPressed);
		eventsByName.put("ObjectDraggedEvent", EventType.ObjectDragged);
		eventsByName.put("ObjectReleasedEvent", EventType.ObjectReleased);
		eventsByName.put("InputFieldEditedEvent", EventType.InputFieldEdited);
		eventsByName.put("KeyboardUpEvent", EventType.KeyboardUp);
		eventsByName.put("KeyboardDownEvent", EventType.KeyboardDown);
		eventsByName.put("ListWillStartScrollingEvent", EventType.ListWillStartScrolling);
		eventsByName.put("ListDidScrollEvent", EventType.ListDidScroll);
		eventsByName.put("ListDidEndScrollingEvent", EventType.ListDidEndScrolling);
		eventsByName.put("GUISuspendedEvent", EventType.GUISuspended);
		eventsByName.put("GUIResumedEvent", EventType.GUIResumed);
		eventsByName.put("ApplicationCallbackEvent", EventType.ApplicationCallbackEvent);
		eventsByName.put("PushNotificationEvent", EventType.PushNotificationEvent);
		eventsByName.put("NetworkStatusChangeEvent", EventType.NetworkStatusChanged);
		eventsByName.put("ConnectionStatusChangeEvent", EventType.ConnectionStatusChanged);
		eventsByName.put("FeedbackMatchedEvent", EventType.FeedbackMatched);
		eventsByName.put("MovieInfoReceived", EventType.MovieInfoReceived);
		eventsByName.put("MoviePlaybackStateChanged", EventType.MoviePlaybackStateChanged);
		eventsByName.put("MovieLoadStateChanged", EventType.MovieLoadStateChanged);
		eventsByName.put("DevicePropertyChangedEvent", EventType.DevicePropertyChanged);
		eventsByName.put("BeaconDetectionEvent", EventType.BeaconDetectionEvent);
	}

	/**
	 * Compares by identity in a linear scan, which is correct for enum constants. A null type
	 * matches no entry and returns false.
	 */
	public static boolean isSubscribed(EventType type) {
		EventType[] events;
		int count = (events = subscribedEvents).length;

		for(int index = 0; index < count; ++index) {
			EventType candidate = events[index];
			if(type == candidate) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Declaration order sets ordinal(), which EventTypeOrdinals maps to its own case numbers, so
	 * reordering these constants leaves those numbers unchanged.
	 */
	public static enum EventType {
		PreloadingComplete,
		PageFlip,
		OrientationChanged,
		JoinChanged,
		ObjectPressed,
		ObjectDragged,
		ObjectReleased,
		InputFieldEdited,
		KeyboardUp,
		KeyboardDown,
		ListWillStartScrolling,
		ListDidScroll,
		ListDidEndScrolling,
		GUISuspended,
		GUIResumed,
		ApplicationCallbackEvent,
		PushNotificationEvent,
		NetworkStatusChanged,
		ConnectionStatusChanged,
		FeedbackMatched,
		MovieInfoReceived,
		MoviePlaybackStateChanged,
		MovieLoadStateChanged,
		DevicePropertyChanged,
		BeaconDetectionEvent;
	}

	/**
	 * A candidate matches when the list contains it, which uses equals. getValue hands back the
	 * list reference passed to the constructor.
	 */
	protected static final class ListValueMatcher implements ValueMatcher {
		private final List<Object> values;
		private final String name;

		public ListValueMatcher(List<Object> values, String name) {
			this.values = values;
			this.name = name;
		}

		@Override
		public boolean matches(Object candidate) {
			return this.values.contains(candidate);
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public List<Object> getValue() {
			return this.values;
		}
	}

	/**
	 * The stored value must be non-null, because matches calls equals on it. A null candidate
	 * simply yields false.
	 */
	protected static final class ObjectValueMatcher implements ValueMatcher {
		private final Object value;
		private final String name;

		public ObjectValueMatcher(Object value, String name) {
			this.value = value;
			this.name = name;
		}

		@Override
		public boolean matches(Object candidate) {
			return this.value.equals(candidate);
		}

		@Override
		public Object getValue() {
			return this.value;
		}

		@Override
		public String getName() {
			return this.name;
		}
	}

	/**
	 * Common contract for both matchers: matches decides, getValue exposes the single value or the
	 * list, and getName returns the label given at construction.
	 */
	public interface ValueMatcher {
		boolean matches(Object candidate);

		Object getValue();

		String getName();
	}
}
