package com.braririx.droidviewer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braririx.iviewercore.ProjectService;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.gesture.TouchDispatcher;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;

import java.util.LinkedList;
import java.util.Map;

public class SecondAppIcon extends AppCompatActivity implements
        View.OnClickListener {

    TextView guiSettingView;
    TextView reloadGuiView;
    TextView startPageView;
    TextView previousPageView;

    private ProjectService projectService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            projectService = ((ProjectService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            projectService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, ProjectService.class), serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        unbindService(serviceConnection);
        super.onStop();
    }

    private void prepareIntent(Intent intent, boolean isLaunchIntent,
                               ParamMap extra) {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        String appScheme = getString(R.string.app_launch_scheme);
        if (scheme != null && uri != null
                && (scheme.equalsIgnoreCase(appScheme)
                || scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https"))) {

            // Check for launch commands
            LinkedList<String> segments = new LinkedList<String>(uri.getPathSegments());
            String command = segments.isEmpty() ? "" : segments.get(0);
            switch (command) {
                case "page":
                    break;
                case "launchapp":
                case "app":
                    EventBus.publish("appLaunch", uri, null);
                    break;
            }
        }

        if (intent.getType() == null) {
            intent.setDataAndType(intent.getData(), "vnd.braririx/gui");
        }
        if (intent.getType().equals("vnd.braririx/gui")) {
            /* Build gui intent bundle */
            Bundle bundle = buildGuiBundle();

            if (isLaunchIntent) {
                intent.putExtra("forceLoad", true);
                bundle.putBoolean("reloadGUI", true);
                bundle.putBoolean("reloadAssets", true);
            }

            /* JS script to inject after gui load */
            Pair<Integer, String> injectScript = getInjectScript();
            if (injectScript != null) {
                bundle.putInt("injectScriptResource", injectScript.first);
                bundle.putString("injectScriptName", injectScript.second);
            }

            /* Copy extra bundle info into main bundle when provided */
            if (extra != null) {
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof String)
                        bundle.putString(key, (String) value);
                    else if (value instanceof Boolean)
                        bundle.putBoolean(key, (Boolean) value);
                    else
                        bundle.putInt(key, (Integer) value);
                }
            }

            /* Set gui url if not provided */
            if (intent.getData() == null) {
                String guiUrl = bundle.getString("gui_url");
                System.out.println("SecondAppIcon::GuiUrl::" + guiUrl);
                if (guiUrl == null || guiUrl.isEmpty()) {
                    System.out.println("SecondAppIcon::GuiUrl setdatas::");
                    intent.setData(defaultGuiUri());
                } else {
                    System.out.println("SecondAppIcon::GuiUrl else::");
                    try {
                        intent.setData(Uri.parse(guiUrl));
                    } catch (Exception e) {
                        intent.setData(defaultGuiUri());
                    }
                }
            }

            /* Add bundle to intent */
            if (!intent.hasExtra("guiSettings")) {
                if (extra == null)
                    bundle.putBoolean("addedAtLaunch", true);

                if (!isRemoteDebuggingAllowed()) {
                    bundle.putBoolean("remoteDebugging", false);
                }

                intent.putExtra("guiSettings", bundle);
            } else if (!isRemoteDebuggingAllowed()) {
                Bundle guiBundle = intent.getBundleExtra("guiSettings");
                if (guiBundle != null) {
                    guiBundle.putBoolean("remoteDebugging", false);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean hasClaimed = false;

        if (projectService != null) {
            GuiViewer project = projectService.getProject();
            if (project != null) {
                TouchDispatcher touchDispatcher = project
                        .getTouchDispatcher();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchDispatcher.setArmed(true);
                }

                float x = event.getX(), y = event.getY();
                hasClaimed = super.dispatchTouchEvent(event);

                touchDispatcher.setArmed(false);
                event.setLocation(x, y);

                hasClaimed |= touchDispatcher.dispatch(event);
            } else {
                hasClaimed = super.dispatchTouchEvent(event);
            }
        } else {
            hasClaimed = super.dispatchTouchEvent(event);
        }

        return hasClaimed;
    }

    public boolean isRemoteDebuggingAllowed() {
        return true;
    }

    protected Uri defaultGuiUri() {
        return Uri.parse("res:" + Integer.toString(R.raw.default_gui));
    }

    protected Bundle buildGuiBundle() {
        Bundle bundle = new Bundle(16);
        SharedPreferences preferences = getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);

        bundle.putString("gui_password", preferences.getString("gui_password", ""));
        bundle.putString("gui_url", preferences.getString("gui_url", ""));
        bundle.putString("lastGUIURL", preferences.getString("lastGUIURL", ""));
        bundle.putString("lastStartupURL", preferences.getString("lastStartupURL", ""));
        bundle.putBoolean("discard_caches", preferences.getBoolean("discard_caches", false));
        bundle.putBoolean("reloadGUI", preferences.getBoolean("reloadGUI", false));
        bundle.putBoolean("reloadAssets", preferences.getBoolean("reloadAssets", false));
        bundle.putBoolean("rememberLastPage", preferences.getBoolean("rememberLastPage", false));
        bundle.putBoolean("preload", preferences.getBoolean("preload", false));
        bundle.putBoolean("showCacheLoad", preferences.getBoolean("showCacheLoad", false));
        bundle.putBoolean("buttonPressSound", preferences.getBoolean("buttonPressSound", false));
        bundle.putInt("autolockTimeout", NumberParser.parseInt(preferences.getString("autolockTimeout", "0")));
        bundle.putBoolean("allowBackgroundNetworking", preferences.getBoolean("allowBackgroundNetworking", false));
        bundle.putInt("backgroundNetworkingTimeout", NumberParser.parseInt(preferences.getString("backgroundNetworkingTimeout", "0")));
        bundle.putBoolean("remoteDebugging", preferences.getBoolean("remoteDebugging", false));
        bundle.putInt("remoteDebuggingPort", NumberParser.parseInt(preferences.getString("remoteDebuggingPort", "0")));

        return bundle;
    }

    protected Intent prefsIntent() {
        return new Intent(this, ViewerPrefsActivity.class);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.txvStartPage:

                if (projectService != null) {
                    GuiViewer project = projectService.getProject();
                    if (project != null)
                        EventBus.publish("flipToPage", project.getStartPage(), null);

                }
                break;

            case R.id.txvPreviousPage:
                EventBus.publish("flipToPage", "return", null);

                break;

            case R.id.txvGuiSetting:
                startActivity(prefsIntent());
                break;

            case R.id.txvReloadGui:
                if (projectService != null) {

                    Intent intent = new Intent(getIntent());
                    prepareIntent(intent, true,
                            ParamMap.of(true, "reloadGUI", true, "reloadAssets"));
                    intent.putExtra("forceLoad", true);
                    projectService.dispatchIntent(intent);
                }
                break;
        }

    }

    MenuItem settingsItem;
    MenuItem reloadItem;
    MenuItem previousPageItem;
    MenuItem startPageItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_app_icon);

        guiSettingView = (TextView) findViewById(R.id.txvGuiSetting);
        reloadGuiView = (TextView) findViewById(R.id.txvReloadGui);
        previousPageView = (TextView) findViewById(R.id.txvPreviousPage);
        startPageView = (TextView) findViewById(R.id.txvStartPage);

        guiSettingView.setOnClickListener(this);
        reloadGuiView.setOnClickListener(this);

        startPageView.setOnClickListener(this);
        previousPageView.setOnClickListener(this);

        System.out.println("Braririx reload_options:"+  getResources().getBoolean(R.bool.reload_options));

        if(! getResources().getBoolean(R.bool.reload_options)){
            reloadGuiView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return false;

        Intent intent = item.getIntent();
        if (intent == null) {
            if (item == settingsItem) {
                startActivity(prefsIntent());

            } else if (item == reloadItem) {
                if (projectService != null) {

                    intent = new Intent(getIntent());
                    prepareIntent(intent, true,
                            ParamMap.of(true, "reloadGUI", true, "reloadAssets"));
                    intent.putExtra("forceLoad", true);
                    projectService.dispatchIntent(intent);
                    return true;
                }
            } else if (item == previousPageItem) {
                EventBus.publish("flipToPage", "return", null);

            } else if (item == startPageItem) {
                if (projectService != null) {
                    GuiViewer project = projectService.getProject();
                    if (project != null)
                        EventBus.publish("flipToPage", project.getStartPage(), null);
                }
            }

        }

        return super.onOptionsItemSelected(item);
    }

    public Pair<Integer, String> getInjectScript() {
        return null;
    }
}
