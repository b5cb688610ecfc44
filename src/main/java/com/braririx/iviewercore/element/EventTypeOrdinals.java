/*
 * Fills a lookup table from each EventType's ordinal to a fixed case number between 1 and 25,
 * once, when the class loads. Switch statements can then use these stable numbers whatever order
 * the enum declares its constants in.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.element.EventTypes.EventType;

// Maps event types to the case numbers used when switching over them
class EventTypeOrdinals {
	/**
	 * Indexed by EventType.ordinal(). A constant not assigned below keeps the default 0, which no
	 * case uses because the numbers start at 1.
	 */
	static final int[] ORDINALS;

	static {
		// Sized from the enum itself, so every ordinal is a valid index.
		ORDINALS = new int[EventType.values().length];

		// Each assignment has its own try block. A constant missing at run time then raises
		// NoSuchFieldError for that entry alone, and the rest of the table still fills in, where
		// one failure could otherwise break the class initialization.
		try {
			// Example: PageFlip is declared second in EventType (ordinal 1) and gets case 1, while
			// PreloadingComplete, declared first (ordinal 0), gets case 3.
			ORDINALS[EventType.PageFlip.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.OrientationChanged.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.PreloadingComplete.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.KeyboardUp.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.KeyboardDown.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.GUISuspended.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.GUIResumed.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ApplicationCallbackEvent.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.PushNotificationEvent.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.NetworkStatusChanged.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.JoinChanged.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.InputFieldEdited.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ObjectPressed.ordinal()] = 13;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ObjectDragged.ordinal()] = 14;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ObjectReleased.ordinal()] = 15;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ListWillStartScrolling.ordinal()] = 16;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ListDidScroll.ordinal()] = 17;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ListDidEndScrolling.ordinal()] = 18;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.MovieInfoReceived.ordinal()] = 19;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.MovieLoadStateChanged.ordinal()] = 20;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.MoviePlaybackStateChanged.ordinal()] = 21;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.ConnectionStatusChanged.ordinal()] = 22;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.FeedbackMatched.ordinal()] = 23;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.DevicePropertyChanged.ordinal()] = 24;
		} catch (NoSuchFieldError e) {
			;
		}

		try {
			ORDINALS[EventType.BeaconDetectionEvent.ordinal()] = 25;
		} catch (NoSuchFieldError e) {
			;
		}
	}
}
