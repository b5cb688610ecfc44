/*
 * Builds a header-based settings screen whose four nested fragments each load a preference
 * resource into one named shared preferences file, then drop entries that the app's boolean
 * resources turn off. Headers come from a resource in onBuildHeaders, and isValidFragment admits
 * only these four fragment classes. Fragments that keep a text preference attach a layout listener
 * to the activity's content view, so that field's cursor follows the keyboard. The GUI fragment
 * also shows the device resolution as a summary.
 */
package com.braririx.iviewercore.prefs;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.braririx.iviewercore.AttrIds;
import com.braririx.iviewercore.PrefsResourceIds;
import com.braririx.iviewercore.StringResources;

import java.util.List;

public class ViewerPrefsActivity extends PreferenceActivity {

    /**
     * Launching by fragment name works only for exact class-name matches of the nested fragments;
     * any other name, including null, is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return (DebugPrefsFragment.class.getName().equals(fragmentName)
                || GUIPrefsFragment.class.getName().equals(fragmentName)
                || NetworkPrefsFragment.class.getName().equals(fragmentName)
                || AboutPrefsFragment.class.getName().equals(fragmentName));
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(PrefsResourceIds.pref_headers, target);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public static class DebugPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name has to be set before addPreferencesFromResource, because the inflated
            // preferences read and write whichever file the manager names at that moment; every
            // fragment here uses the same file.
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PrefsResourceIds.debug_prefs_fragment);
            PreferenceCategory debugPreference = (PreferenceCategory) findPreference("debug_pref");
            EditTextPreference portTextPreference = (EditTextPreference) findPreference("remoteDebuggingPort");
            EditTextPreference emailTextPreference = (EditTextPreference) findPreference("acra.user.email");

            final ViewGroup rootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            final EditText portEditText = portTextPreference.getEditText();
            final EditText emailEditText = emailTextPreference.getEditText();
            // The port entry depends on the gui_url boolean resource. When it is kept, the
            // listener toggles both the port and email cursors; when it is removed, no listener is
            // attached and neither cursor is managed.
            if (!getResources().getBoolean(AttrIds.gui_url)) {
                debugPreference.removePreference(portTextPreference);
            }  else {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new DebugLayoutListener(this,rootView,emailEditText,portEditText));
            }
        }
    }

    public static class GUIPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PrefsResourceIds.gui_prefs_fragment);
            final ViewGroup rootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            PreferenceCategory guiPref = (PreferenceCategory) findPreference("gui_pref");
            EditTextPreference guiTextPreference = (EditTextPreference) findPreference("gui_url");
            Preference screenPref = findPreference("device_resolution");
            CheckBoxPreference resetApp = (CheckBoxPreference) findPreference("resetApp");
            CheckBoxPreference rememberLastPage = (CheckBoxPreference) findPreference("rememberLastPage");

            guiPref.setTitle(StringResources.gui_pref_title);
            // Each optional entry is dropped when its boolean resource is false; the two reload
            // checkboxes share the reload_options flag.
            if(!getResources().getBoolean(AttrIds.reset_app)) {
                guiPref.removePreference(resetApp);
            }

            if(!getResources().getBoolean(AttrIds.remember_last_gui)) {
                guiPref.removePreference(rememberLastPage);
            }

            if(!getResources().getBoolean(AttrIds.reload_options)) {
                CheckBoxPreference reloadTouchpanel = (CheckBoxPreference) findPreference("reloadGUI");
                CheckBoxPreference reloadAssets = (CheckBoxPreference) findPreference("reloadAssets");
                guiPref.removePreference(reloadTouchpanel);
                guiPref.removePreference(reloadAssets);
            }

            // The summary reads width then height, for example 1080 x 1920; findPreference returns
            // null when the resource has no such key.
            if (screenPref != null) {
                screenPref.setSummary(String.valueOf(getScreenWidth()) + " x " + String.valueOf(getScreenHeight()));
            }

            // This follows the debug fragment's pattern: without the URL entry, no cursor listener
            // is attached.
            if (!getResources().getBoolean(AttrIds.gui_url)) {
                guiPref.removePreference(guiTextPreference);
            } else {
                final EditText guiEditText = guiTextPreference.getEditText();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GuiLayoutListener(this,rootView,guiEditText));
            }
        }

        /**
         * Returns the display height plus the content view's top offset plus the action bar
         * height, for example 1776 + 0 + 168 = 1944. The action bar term stays zero when the
         * activity has no action bar.
         */
        public int getScreenHeight() {
            WindowManager wm = getActivity().getWindowManager();
            Point size = new Point();
            int actionbar = 0;
            if ( getActivity().getActionBar() != null ) {
                actionbar =  getActivity().getActionBar().getHeight();
            }
            ViewGroup content = (ViewGroup)getActivity().findViewById(android.R.id.content);
            int contentTop = content.getTop();
            int resY;

            // From API 11, Display.getSize is used; older releases fall back to the deprecated
            // getHeight.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                wm.getDefaultDisplay().getSize(size);
                resY = size.y;
            } else {
                resY = wm.getDefaultDisplay().getHeight();
            }

            System.out.println("Device resolution: Screen size:" + resY + ", contentTop:" + contentTop + ", actionvbar:" + actionbar);
            return resY + contentTop + actionbar;
        }

        /**
         * Width is the plain display width with no offsets added, unlike getScreenHeight.
         */
        public int getScreenWidth() {
            WindowManager wm = getActivity().getWindowManager();
            Point size = new Point();
            int resX;

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                wm.getDefaultDisplay().getSize(size);
                resX = size.x;
            } else {
                resX = wm.getDefaultDisplay().getWidth();
            }

            System.out.println("Device resolution: Screen Width:" + resX);
            return resX;
        }
    }

    public static class NetworkPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PrefsResourceIds.network_prefs_fragment);
            PreferenceCategory controlPref = (PreferenceCategory) findPreference("gui_main_controlsystem");

            // When the gui_main_controlsystem resource is false, the whole category is removed
            // from the screen itself and no password listener is attached.
            if (!getResources().getBoolean(AttrIds.gui_main_controlsystem)) {
                getPreferenceScreen().removePreference(controlPref);
            } else {
                final ViewGroup rootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
                EditTextPreference passwordTextPreference = (EditTextPreference) findPreference("gui_password");
                final EditText passwordEditText = passwordTextPreference.getEditText();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new NetworkLayoutListener(this,rootView,passwordEditText));
            }
        }
    }

    /**
     * Loads the about entries into the shared file without pruning or listeners.
     */
    public static class AboutPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PrefsResourceIds.about_prefs_fragment);
        }
    }
}
