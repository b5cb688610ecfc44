/*
 * Tracks battery level and status, screen brightness and music volume as fractions. Whenever one
 * changes, it posts a devicePropertyChanged event with a property index. Battery data arrives
 * through the battery-changed broadcast handled by onReceive, while system setting changes reach
 * refreshSettings through the inner observer on the given Handler. The constructor registers both
 * and reads starting values, and unregister removes both registrations.
 */
package com.braririx.droidviewer.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.Settings;

import com.braririx.droidviewer.events.EventBus;

public class DevicePropertiesMonitor extends BroadcastReceiver {
	private final Context context;
	private SettingsObserver settingsObserver;
	private float batteryLevel, brightness, volume;

	/** 0 unknown, 1 discharging or not charging, 2 charging, 3 full */
	private int batteryStatus;

	public DevicePropertiesMonitor(Context context, Handler handler) {
		this.context = context;

		// register for battery tracking
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent at
		// once, or null if none was sent yet.
		Intent intent = context.registerReceiver(this, filter);

		ContentResolver contentResolver = context.getContentResolver();
		settingsObserver = new SettingsObserver(handler);
		contentResolver.registerContentObserver(Settings.System.CONTENT_URI,
				true, settingsObserver);

		if (intent != null) {
			// Replaying the sticky intent fills the battery fields now instead of at the next
			// broadcast; since the fields start at 0, this can post events 3 and 4.
			onReceive(context, intent);
		}

		refreshSettings();
	}

	public final void unregister(Context context) {
		context.unregisterReceiver(this);
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.unregisterContentObserver(settingsObserver);
		settingsObserver = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Old values are kept so events fire only on an actual change.
		float oldBatteryLevel = batteryLevel;
		int oldBatteryStatus = batteryStatus;

		int status = intent
				.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Maps platform status constants to the code documented on batteryStatus; a missing extra
		// reads as -1 and gives 0.
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			batteryStatus = 2;
			break;

		case BatteryManager.BATTERY_STATUS_DISCHARGING:
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			batteryStatus = 1;
			break;

		case BatteryManager.BATTERY_STATUS_FULL:
			batteryStatus = 3;
			break;

		default:
			batteryStatus = 0;
			break;
		}

		// Level over scale gives a fraction; for example, 45 over 100 gives 0.45. The clamp below
		// pulls results from -1 defaults into 0..1.
		batteryLevel = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
				-1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (batteryLevel < 0) {
			batteryLevel = 0;
		} else if (batteryLevel > 1.0f) {
			batteryLevel = 1.0f;
		}

		// Index 3 means battery level and 4 means battery status; listeners read new values
		// through the getters.
		if (oldBatteryLevel != batteryLevel)
			notifyChanged(3);
		if (oldBatteryStatus != batteryStatus)
			notifyChanged(4);
	}

	private void refreshSettings() {
		try {
			// If a read below throws, its value falls back to 1.0.
			float newBrightness = 1.0f;
			float newVolume = 1.0f;
			ContentResolver contentResolver = context.getContentResolver();

			// fetch our system settings
			try {
				// Brightness is stored as an int and divided by 255; for example, 128 gives about
				// 0.502.
				newBrightness = Settings.System.getInt(contentResolver,
						Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			} catch (Exception e) {
			}
			try {
				// Divided by 15 and clamped; for example, 9 gives 0.6, and a missing key reads as
				// 0.
				newVolume = Settings.System.getFloat(contentResolver,
						"volume_music", 0.0f) / 15.0f;
				newVolume = Math.max(0.0f, Math.min(1.0f, newVolume));
			} catch (Exception e) {
			}

			// update local state
			if (newBrightness != brightness) {
				this.brightness = newBrightness;
				notifyChanged(1);
			}
			if (newVolume != this.volume) {
				this.volume = newVolume;
				notifyChanged(2);
			}
		} catch (Exception e) {
		}
	}

	private void notifyChanged(int index) {
		EventBus.post("devicePropertyChanged", this, ParamMap.create(index, "property"));
	}

	// Setters

	public final void setBrightness(float brightness) {
		// Clamped to 0..1, then scaled to 0..255, so 0.5 writes 127. The cached brightness changes
		// only when the observer calls refreshSettings.
		brightness = Math.min(1.0f, Math.max(0.0f, brightness));
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, (int) (255.0f * brightness));
	}

	// Getters

	public final float getBrightness() {
		return brightness;
	}

	public final float getVolume() {
		return volume;
	}

	public final float getBatteryLevel() {
		return batteryLevel;
	}

	public final int getBatteryStatus() {
		return batteryStatus;
	}

	////////////////////////////////////////////////////////////////////

	// This handles device setting changes
	final class SettingsObserver extends ContentObserver {
		private DevicePropertiesMonitor owner;

		public SettingsObserver(Handler handler) {
			super(handler);
			this.owner = DevicePropertiesMonitor.this;
		}

		@Override
		public final boolean deliverSelfNotifications() {
			// Also requests notifications triggered from this observer's own side.
			return true;
		}

		@Override
		public final void onChange(boolean selfChange) {
			// Any change under Settings.System rereads both brightness and volume on the monitor.
			owner.refreshSettings();
		}
	}
}
