/*
 * Presents preferences as a header list loaded from PREF_HEADERS, where each header opens one of
 * three nested fragments. Android creates those fragments by class name, and isValidFragment
 * admits them by name suffix. Each fragment switches its PreferenceManager to the same named
 * shared-preferences file before inflating its own resource, so all three read and write one
 * store.
 */
package com.braririx.droidviewer.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.braririx.droidviewer.nativecode.ResourceIds;

import java.util.List;

public class ViewerPrefsActivity extends PreferenceActivity
{
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasHeaders();
    }

	@Override public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(ResourceIds.PREF_HEADERS, target);
    }

    @Override protected boolean isValidFragment(String fragmentName) {
        // Names arrive as full class names, and nested classes use a dollar sign, so a name ending
        // in "ViewerPrefsActivity$DebugPrefsFragment" matches here; any other name falls back to
        // the platform check.
        boolean isValid = fragmentName.endsWith("$GUIPrefsFragment")
                || fragmentName.endsWith("$DebugPrefsFragment")
                || fragmentName.endsWith("$NetworkPrefsFragment");
        return isValid ? true : super.isValidFragment(fragmentName);
    }

    public static class GUIPrefsFragment extends PreferenceFragment {
        @SuppressWarnings("deprecation")
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must come before addPreferencesFromResource, or the inflated preferences would
            // bind to the default shared-preferences file instead of the named one.
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(ResourceIds.PREFS_GUI);
        }
    }

    public static class DebugPrefsFragment extends PreferenceFragment {

        @SuppressWarnings("deprecation")
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            getPreferenceManager().getSharedPreferences();
            addPreferencesFromResource(ResourceIds.PREFS_DEBUG);
        }
    }

    public static class NetworkPrefsFragment extends PreferenceFragment {

        @SuppressWarnings("deprecation")
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(ResourceIds.PREFS_NETWORK);
        }
    }
}
