package com.braririx.droidviewer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.braririx.iviewercore.prefs.ViewerPrefsActivity;

import java.util.List;

public class SettingActivity extends  PreferenceActivity {
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return ViewerPrefsActivity.DebugPrefsFragment.class.getName().equals(fragmentName)
                || ViewerPrefsActivity.GUIPrefsFragment.class.getName().equals(fragmentName)
                ||ViewerPrefsActivity.NetworkPrefsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }





    public static class GUIPrefsFragment extends PreferenceFragment  {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(R.xml.gui_prefs_fragment);
            PreferenceCategory guiPref = (PreferenceCategory) findPreference("gui_pref");
            EditTextPreference guiUrl =  (EditTextPreference)findPreference("gui_url");
            CheckBoxPreference resetApp =  (CheckBoxPreference)findPreference("resetApp");
            CheckBoxPreference reloadGui =  (CheckBoxPreference)findPreference("reloadGUI");
            CheckBoxPreference reloadAssets =  (CheckBoxPreference)findPreference("reloadAssets");

            System.out.println("Braririx guiurl:"+  getResources().getBoolean(R.bool.gui_url));

            if(! getResources().getBoolean(R.bool.gui_url)){
                guiPref.removePreference(guiUrl);

            }else {
                guiPref.setTitle(R.string.gui_pref_title);
            }
            if(! getResources().getBoolean(R.bool.reset_app)){
                guiPref.removePreference(resetApp);

            }else {
                resetApp.setTitle(R.string.reset_app_title);
            }
            if(! getResources().getBoolean(R.bool.reload_options)){
                guiPref.removePreference(reloadGui);
                guiPref.removePreference(reloadAssets);

            }

        }
    }



    public static class DebugPrefsFragment extends PreferenceFragment  {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            getPreferenceManager().getSharedPreferences();

            addPreferencesFromResource(R.xml.debug_prefs_fragment);
            PreferenceCategory debugPref = (PreferenceCategory) findPreference("debug_pref");
            EditTextPreference port =  (EditTextPreference)findPreference("remoteDebuggingPort");

            System.out.println("Braririx guiurl:"+  getResources().getBoolean(R.bool.gui_url));

            if(! getResources().getBoolean(R.bool.gui_url)){
                debugPref.removePreference(port);

            }

        }
    }

    public static class NetworkPrefsFragment extends PreferenceFragment  {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");

            addPreferencesFromResource(R.xml.network_prefs_fragment);
            PreferenceCategory guiPref = (PreferenceCategory) findPreference("gui_main_controlsystem");


            if(! getResources().getBoolean(R.bool.gui_main_controlsystem)){
                getPreferenceScreen().removePreference(guiPref);

            }

        }
    }


}
