/*
 * Tracks battery status and level from battery broadcasts, plus screen brightness and
 * system-stream volume from system settings, scaling the three levels to 0..1. The constructor
 * registers both the receiver and a settings observer, then reads every value at once. Each new
 * reading is compared against a cached field, and each one that differs is published on the
 * EventBus as devicePropertyChanged with a property code. unregister undoes both registrations.
 */
package com.braririx.iviewercore.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.Settings;

import com.braririx.iviewercore.event.EventBus;

public class DevicePropertiesMonitor extends BroadcastReceiver {

  private final Context context;
  /**
   * Holds one of the BATTERY_STATUS_ constants below; it starts at 0, which equals
   * BATTERY_STATUS_UNKNOWN.
   */
  private int batteryStatus;
  private float batteryLevel;
  /**
   * These fields start at 0, so the first refresh after construction publishes brightness and
   * volume whenever they read as non-zero.
   */
  private float brightness;
  private float volume;
  private SettingsObserver settingsObserver;

  private final class SettingsObserver extends ContentObserver {

    public SettingsObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      refreshFromSettings();
    }

    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }
  }

  private void refreshFromSettings() {
    try {
      float newBrightness, newVolume;
      ContentResolver contentResolver = context.getContentResolver();
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      // Obtain the current brightness (0 to 255) and report it as a value between 0 and 1
      try {

        // A stored brightness of 128 gives 128 / 255, about 0.50; a missing setting throws, and
        // the catch below falls back to 1.
        newBrightness = (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f);

      } // on any error, brightness defaults to full
      catch (Exception ig) {
        newBrightness = 1;
      }



      // Obtain the current volume of the system stream, as a value between 0 and 1
      try {

          // Dividing by at least 1 avoids a zero denominator. For example, volume 5 of max 7 gives
          // about 0.71, and the clamp keeps the result within 0..1.
          newVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / (float) Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
          newVolume = Math.min(1, Math.max(0, newVolume));
      } // as with brightness, on any error the volume defaults to full
      catch (Exception ig) {
          newVolume = 1;
      }

        // Only values that differ from the cached ones are stored and announced, so settings
        // changes that leave these two alone produce no events.
        if (newBrightness != brightness) {
            this.brightness = newBrightness;
            notifyPropertyChanged(PROPERTY_BRIGHTNESS);
        }

        if (newVolume != volume) {
            this.volume = newVolume;
            notifyPropertyChanged(PROPERTY_VOLUME);
        }

    }
    catch (Exception any) {
      // settings could not be read; keep the previous values
    }




}

  public int getBatteryStatus() {
    return batteryStatus;
  }

  public float getBrightness() {
    return brightness;
  }

  public float getVolume() {
    return volume;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int oldBatteryStatus = batteryStatus;

    // Examine battery status: is it charging or discharging?
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    // Not-charging is reported as discharging, and a missing or unrecognised status (the extra
    // defaults to -1) becomes unknown.
    switch (status) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        batteryStatus = BATTERY_STATUS_CHARGING;
        break;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        batteryStatus = BATTERY_STATUS_DISCHARGING;
        break;
	    case BatteryManager.BATTERY_STATUS_FULL:
		    batteryStatus = BATTERY_STATUS_FULL;
		    break;
      case BatteryManager.BATTERY_STATUS_UNKNOWN:
      default:
        batteryStatus = BATTERY_STATUS_UNKNOWN;
        break;
    }

    // Update the battery level
    float oldBatteryLevel = batteryLevel;

    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The float cast avoids integer division: level 45 with scale 100 gives 0.45 rather than 0.
    // Results outside 0..1 are clamped below.
    batteryLevel = (float) level / scale;

    if (batteryLevel < 0) batteryLevel = 0;
    else if (batteryLevel > 1) batteryLevel = 1;

    // When both change, the level is announced before the status.
    if (oldBatteryLevel != batteryLevel) notifyPropertyChanged(PROPERTY_BATTERY_LEVEL);

    if (oldBatteryStatus != batteryStatus) notifyPropertyChanged(PROPERTY_BATTERY_STATUS);

  }

  /**
   * The context field is assigned first because refreshFromSettings reads it. The battery
   * broadcast is sticky, so registerReceiver returns the latest one, which seeds the battery
   * fields through onReceive; events can therefore be published before the constructor returns.
   */
  public DevicePropertiesMonitor(Context context, Handler handler) {
    this.context = context;
    Intent batteryIntent = context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    ContentResolver contentResolver = context.getContentResolver();
    settingsObserver = new SettingsObserver(handler);
    contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

    if (batteryIntent != null) {
      this.onReceive(context, batteryIntent);
    }

    // Immediately load current values from settings
    refreshFromSettings();
  }

  /**
   * Pass a context that can undo both registrations made in the constructor; the observer
   * reference is cleared afterwards.
   */
  public void unregister(Context context) {
    context.unregisterReceiver(this);
    context.getContentResolver().unregisterContentObserver(settingsObserver);
    settingsObserver = null;
  }

  public static final int BATTERY_STATUS_UNKNOWN = 0;
  public static final int BATTERY_STATUS_DISCHARGING = 1;
  public static final int BATTERY_STATUS_CHARGING = 2;
  public static final int BATTERY_STATUS_FULL = 3;

  public static final int PROPERTY_BRIGHTNESS = 1;
  public static final int PROPERTY_VOLUME = 2;
  public static final int PROPERTY_BATTERY_LEVEL = 3;
  public static final int PROPERTY_BATTERY_STATUS = 4;

  /**
   * Publishes with this monitor as sender and a map holding the code under the key property, for
   * example {property=3} for a level change.
   */
  public void notifyPropertyChanged(int property) {
    EventBus.publish("devicePropertyChanged", this, ParamMap.of(property, "property"));
  }

  /**
   * Clamps to 0..1 and scales to 0..255 with truncation, so 0.5 becomes 127. The cached brightness
   * field is not set here; it changes only when the settings observer next refreshes.
   */
  public void setBrightness(float brightness) {
    int brightnessValue = (int) (255.0f * Math.min(1, Math.max(0, brightness)));
    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
  }

  public float getBatteryLevel() {
    return batteryLevel;
  }
}
