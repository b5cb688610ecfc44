/*
 * Shows one flat preference screen inflated from the PREFS_V2 resource, using the deprecated
 * PreferenceActivity API without headers or fragments.
 */
package com.braririx.droidviewer.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.braririx.droidviewer.nativecode.ResourceIds;

@SuppressWarnings("deprecation")
public class LegacyPrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(ResourceIds.PREFS_V2);
	}
}
