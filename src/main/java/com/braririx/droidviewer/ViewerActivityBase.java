/*
 * Base activity that keeps ProjectService running, builds the intents that drive GUI loading, and
 * routes menu, touch and key input to the service's current GuiProject. onCreate starts the
 * service and shows the toolbar. onStart rewrites the launch intent into a service intent carrying
 * a "guiSettings" bundle made from stored preferences, and binds with it. Once connected, the
 * activity attaches itself to the service and registers as observer for "openGuiURL" and
 * "openSettings". Two shared static tasks handle those events, finding this activity as the
 * event's observer. onStop removes the observers, detaches and unbinds. Subclasses supply the URL
 * scheme, the default URI and the content container.
 */
package com.braririx.droidviewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.droidviewer.session.GuiSessionHelper;
import com.braririx.droidviewer.touch.TouchTracker;
import com.braririx.droidviewer.project.GuiEventDispatcher;
import com.braririx.droidviewer.project.GuiProject;
import com.braririx.droidviewer.events.AlertDialogHelper;
import com.braririx.droidviewer.events.EventBus;
import com.braririx.droidviewer.nativecode.ResourceIds;
import com.braririx.droidviewer.prefs.ViewerPrefsActivity;
import com.braririx.droidviewer.prefs.LegacyPrefsActivity;
import com.braririx.droidviewer.util.Encodings;
import com.braririx.droidviewer.util.ParamMap;
import com.braririx.droidviewer.util.ToolbarController;

import java.util.Iterator;
import java.util.Map;

public abstract class ViewerActivityBase extends Activity {
	/**
	 * Set only while connected to the service and cleared on disconnect, so every use checks it
	 * for null first.
	 */
	private ProjectService service;
	
	/**
	 * Tracks whether bindService led to a connection; onStop unbinds only when this is true.
	 */
	private boolean serviceBound;
	
	/**
	 * Created once in the constructor so that binding and unbinding use the same connection
	 * object.
	 */
	private final ServiceConnection serviceConnection;
	
	protected ToolbarController toolbar;

    private MenuItem prefsMenuItem;
    private MenuItem reloadMenuItem;
    private MenuItem returnMenuItem;
    private MenuItem pageMenuItem;
    
    private Handler handler;
    private Runnable hideRunnable;
    
	/**
	 * Set by onUserLeaveHint and cleared in onStart and onResume. It lets onPause tell a
	 * user-initiated exit apart from other pauses.
	 */
	private boolean userLeaving;
	
	public ViewerActivityBase() {
		// The anonymous classes below capture this local copy to reach the activity's private
		// fields.
		final ViewerActivityBase activity = this;

		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder is cast to ProjectService's own LocalBinder type, so only an
				// in-process binding of that service works here.
				ProjectService.LocalBinder binder = (ProjectService.LocalBinder) service;
				if (binder != null) {
					activity.service = binder.getService();
					activity.service.attachActivity(activity);
					// The activity registers itself as the observer, and that is how the static
					// tasks find it through getEvent().getObserver(). The null sender argument is
					// passed the same way that LoadErrorTask posts these events.
					EventBus.addObserver("openGuiURL", null, activity, ViewerActivityBase.openGuiUrlTask);
					EventBus.addObserver("openSettings", null, activity, ViewerActivityBase.openSettingsTask );
					activity.serviceBound = true;
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Undoes what onServiceConnected set up, in the same order: observers first, then
				// the service's link to this activity.
				EventBus.removeObserver("openGuiURL", activity );
				EventBus.removeObserver("openSettings", activity );
				if (activity.service != null) {
					activity.service.attachActivity(null);
					activity.service = null;
				}
				activity.serviceBound = false;
			}
		};
		
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
				activity.handler.removeCallbacks(activity.hideRunnable);
				// Each touch restarts a 3000 ms countdown, so the toolbar hides only after three
				// seconds with no touch.
				activity.handler.postDelayed(activity.hideRunnable, 3000);
				return false;
			}
		};
		
		this.handler = new Handler();
		// Hides the toolbar.
		this.hideRunnable = new Runnable() {
			@Override
			public final void run() {
				activity.toolbar.hide();
			}
		};
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The event bus is initialised before anything here registers observers or posts events.
		EventBus.init();

		setContentView(R.layout.main);
        // Starting the service, and not only binding, keeps it alive across unbind. onStart binds
        // with flags 0, which connects only to a service that already exists, so this call must
        // come first.
        this.startService(new Intent(this, ProjectService.class));

        // Add the toolbar.
		toolbar = ToolbarController.create(this, this.findViewById(android.R.id.content), 0);
		toolbar.attach();
		toolbar.show();
	}
	
	/**
	 * A single instance shared by all activities. It reads the target activity from the event's
	 * observer and opens the preferences screen that matches the API level.
	 */
	private static final AlertDialogHelper openSettingsTask = new AlertDialogHelper() {
		@Override
		public void run() {
			ViewerActivityBase activity = (ViewerActivityBase) this.getEvent().getObserver();
			activity.startActivity(activity.createPrefsIntent());
		}
	};
	
	/**
	 * Handles "openGuiURL" by forcing a load of the posted "Uri". The optional "Settings" map is
	 * passed as overrides. When "Settings" is absent, as in the post from LoadErrorTask, the
	 * bundle comes purely from preferences. Nothing happens while the activity has no service.
	 */
	private static final AlertDialogHelper openGuiUrlTask = new AlertDialogHelper() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			ViewerActivityBase activity = (ViewerActivityBase) this.getEvent().getObserver();
	        ProjectService service = activity.service;
			if (service != null) {
				ParamMap args = this.getEvent().getParams();
				Uri destination = (Uri) args.get("Uri");
				ParamMap settings = (ParamMap) args.get("Settings");
				Intent originalIntent = activity.getIntent();

				// Create a new Intent in order to specify a forced load of
		        // the new URL.
		        Intent intent = new Intent(activity, ProjectService.class);
		        // Only the action, categories and data are copied into the service intent. The
		        // data is then replaced with the destination on the next line.
		        intent.fillIn(originalIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_DATA);
		        intent.setDataAndType(destination, "vnd.braririx/gui");
		        intent.putExtra("forceLoad", true);
		        // Removing any settings bundle lets applyGuiIntent attach a freshly built one,
		        // because it never overwrites an existing "guiSettings" extra.
		        intent.removeExtra("guiSettings");
		        // Start the loader.
	            activity.applyGuiIntent(intent, false, settings);
		        service.handleIntent(intent);
	        }
		}
	};
	
	/**
	 * Fills a service intent for GUI loading. It defaults the MIME type to the GUI type and works
	 * only on intents of that type. It builds a settings bundle from stored preferences, applies
	 * forceLoad and then the override map, and picks a URL when the intent has none. It attaches
	 * the bundle only if the intent has no "guiSettings" yet.
	 */
	private void applyGuiIntent(Intent intent, boolean forceLoad, ParamMap overrideSettingMap) {
		// Get the stored preferences.
        SharedPreferences sp;
        // Honeycomb and newer read a named private preferences file; older versions read the
        // default preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sp = this.getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);
        } else {
            sp = PreferenceManager.getDefaultSharedPreferences(this);
        }
        	
		// Set attributes of the Intent.
        String scheme = intent.getScheme();
        Uri data = intent.getData();
        boolean guiScheme = scheme != null && data != null && scheme.equalsIgnoreCase(this.getAppScheme());
        	
       	final String guiType = "vnd.braririx/gui";
       	// An intent with no type is treated as a GUI intent; an intent with any other type is left
       	// unchanged.
       	if (intent.getType() == null) {
       		intent.setType(guiType);
       	}
       		
        if (intent.getType().equals(guiType)) {
        	// Collect the stored settings.
            Bundle settings = new Bundle(16);
            settings.putString("gui_password", sp.getString("gui_password", ""));
	        settings.putString("gui_url", sp.getString("gui_url", ""));
	        settings.putBoolean("discard_caches", sp.getBoolean("discard_caches", false));
	            
            settings.putBoolean("reloadGUI", sp.getBoolean("reloadGUI", false));
            settings.putBoolean("reloadAssets", sp.getBoolean("reloadAssets", false));
            settings.putBoolean("rememberLastPage", sp.getBoolean("rememberLastPage", false));
            settings.putBoolean("preload", sp.getBoolean("preload", false));
            settings.putBoolean("showCacheLoad", sp.getBoolean("showCacheLoad", false));
            settings.putBoolean("buttonPressSound", sp.getBoolean("buttonPressSound", false));
            // Numeric preferences are stored as strings, each defaulting to "0", and converted to
            // ints here.
            settings.putInt("autolockTimeout", Encodings.parseInt(sp.getString("autolockTimeout", "0")));
            settings.putBoolean("allowBackgroundNetworking", sp.getBoolean("allowBackgroundNetworking", false));
            settings.putInt("backgroundNetworkingTimeout", Encodings.parseInt(sp.getString("backgroundNetworkingTimeout", "0")));
            settings.putBoolean("remoteDebugging", sp.getBoolean("remoteDebugging", false ));
            settings.putInt("remoteDebuggingPort", Encodings.parseInt(sp.getString("remoteDebuggingPort", "0")));
	            
            // Check if the forceLoad flag was set.
            if (forceLoad) {
            	intent.putExtra("forceLoad", true);
            	settings.putBoolean("reloadGUI", true);
                settings.putBoolean("reloadAssets", true);
            }
                
	        // Put the other settings in as well.
	        if (overrideSettingMap != null) {
	        	// Each override replaces the stored setting of the same key. A value that is
	        	// neither String nor Boolean is cast to Integer, so override values must be one of
	        	// these three types.
	        	Iterator<Map.Entry<String, Object>> it = overrideSettingMap.entrySet().iterator();
	        	while (it.hasNext()) {
	        		Map.Entry<String, Object> entry = it.next();
	        		String key = entry.getKey();
	        		Object value = entry.getValue();
	        		if (value instanceof String) {
	        			settings.putString(key, (String) value);
	        		}
	        		else if (value instanceof Boolean) {
	        			settings.putBoolean(key, (Boolean) value);
	        		}
	        		else {
	        			settings.putInt(key, (Integer) value);
	        		}
	        	}
	        }

            // If the Intent has no data, use the stored URL or the
            // default one.
            if (intent.getData() == null) {
            	final String fullUrl = settings.getString("gui_url");
            	if (fullUrl == null || fullUrl.isEmpty()) {
					intent.setData(this.getDefaultUri());
            	}
            	else {
	            	try {
	            		intent.setData(Uri.parse(fullUrl));
	            	}
	            	catch (Exception e) {
						intent.setData(this.getDefaultUri());
	            	}
            	}
            }
                
	        // Attach the settings unless they are already present.
	        if (!intent.hasExtra("guiSettings")) {
	        	// "addedAtLaunch" marks a bundle built purely from preferences. onStart drops such
	        	// a bundle so it can be rebuilt from current preferences, while a bundle that
	        	// carries overrides is kept.
	        	if (overrideSettingMap == null) settings.putBoolean("addedAtLaunch", true);
	        	intent.putExtra("guiSettings", settings);
	        }
        }
	}
	
    @Override
    protected void onStart() {
        // Reset here so that a leave hint from an earlier session cannot make the next onPause
        // pause the service.
        this.userLeaving = false;
        super.onStart();
        
        Intent originalIntent = this.getIntent();

        // Copy the current Intent so that it targets the service.
        Intent intent = new Intent(this, ProjectService.class);
        intent.fillIn(originalIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_DATA);
        Bundle settings = intent.getBundleExtra("guiSettings");
        // A bundle marked addedAtLaunch is removed so that the next call rebuilds it. Preference
        // changes made while the activity was stopped then take effect.
        if (settings != null && settings.getBoolean("addedAtLaunch")) intent.removeExtra("guiSettings");
        
        this.applyGuiIntent(intent, false, null);
        
        // Bind to the service.    
        this.setIntent(intent);
        this.bindService(intent, this.serviceConnection, 0);
    }
    
    @Override
    protected void onPause() {
        // The service is paused only when the pause follows a user leave hint, for example the
        // home button, and not for every pause.
        if (this.service != null && this.userLeaving) this.service.pause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	if (this.service != null) this.service.resume();
        this.userLeaving = false;
        
        super.onResume();
        
        String hockeyAppId = this.getHockeyAppId();
        // Nothing is called when getHockeyAppId returns its default empty string.
        if (!hockeyAppId.isEmpty()) net.hockeyapp.android.b_2.a(this, hockeyAppId);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// From Honeycomb on, the options menu is rebuilt so that the menu items are recreated.
        	this.invalidateOptionsMenu();
        }
        
        GuiProject project = this.getProject();
		if (project != null) {
			GuiSessionHelper session = project.getSession();
			// The session of the current project, if there is one, is refreshed whenever the
			// activity comes back.
			if (session != null) session.refresh();
		}
    }

    @Override
    protected void onStop() {
    	// Drops every event observer registered by this activity, including the two added on
    	// connect, before it detaches and unbinds.
    	EventBus.removeAll(this);
        if (this.service != null) this.service.attachActivity(null);
    	if (this.serviceBound) this.unbindService(this.serviceConnection);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches again in case the service is still connected when the activity is destroyed.
    	if (this.service != null) this.service.attachActivity(null);
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    }
	
    @Override
    protected void onUserLeaveHint() {
        this.userLeaving = true;
        super.onUserLeaveHint();
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
    
    public final void setMainView(View aView) {
    	// All existing child views are removed first, so the container holds at most one view.
    	// Passing null just clears it.
    	ViewGroup contentContainer = this.getContentContainer();
    	
    	// Remove the old views.
    	contentContainer.removeAllViews();
    	
    	// Add the new view.
    	if (aView != null) contentContainer.addView(aView);
    }
    
    public final GuiProject getProject() {
    	// Returns null while the service is not bound.
    	return (this.service == null) ? null : this.service.getGuiProject();
    }
    
    public final void setMenuVisibility(boolean backNavVisible, boolean controlsAllowed) {
    	if (this.toolbar != null) {
    		// Toggle the toolbar buttons.
    		int vis = 0;
    		// The mask is chosen as follows: controls not allowed gives 6 whatever backNavVisible
    		// is; controls allowed with no back navigation gives 2; both true gives 0.
    		if (!controlsAllowed) vis = 6;
    		else {
    			if (!backNavVisible) vis = 2;
    		}
    		this.toolbar.setButtonMask(vis);

    		// Update the menu visibility.
            if (this.prefsMenuItem != null) {
        		// Toggle the menu.
                this.prefsMenuItem.setVisible(controlsAllowed);
                // All four items are created together in onCreateOptionsMenu, so a non-null
                // prefsMenuItem means the other three exist too.
                this.reloadMenuItem.setVisible(controlsAllowed);
                this.returnMenuItem.setVisible(controlsAllowed);
                this.pageMenuItem.setVisible(controlsAllowed);
            }
    	}
    }

    protected abstract String getAppScheme();

    protected abstract Uri getDefaultUri();
    
	public abstract ViewGroup getContentContainer();
	
	protected final Intent createPrefsIntent() {
		// Honeycomb and newer use ViewerPrefsActivity; older platforms use LegacyPrefsActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return new Intent(this, ViewerPrefsActivity.class);
		else return new Intent(this, LegacyPrefsActivity.class);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
       	// Items are added without IDs, so onOptionsItemSelected identifies them by reference
       	// against these fields.
       	this.prefsMenuItem = menu.add(this.getString(ResourceIds.menuSettings));
       	this.reloadMenuItem = menu.add(this.getString(ResourceIds.menuReload));
       	this.returnMenuItem = menu.add(this.getString(ResourceIds.menuReturn));
       	this.pageMenuItem = menu.add(this.getString(ResourceIds.menuStartPage));

        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null) return false;
		// Only items without their own intent are handled here. Every path except a successful
		// reload falls through to the superclass.
		if (item.getIntent() == null) {
        	if (item == this.prefsMenuItem) {
        		this.startActivity(this.createPrefsIntent());
        	}
        	else if (item == this.reloadMenuItem) {
        		if (this.service != null) {
        			// Works on a copy so the activity's stored intent is not changed. The copy's
        			// settings bundle is removed so that a new one is built with forced reloads.
        			Intent originalIntent = new Intent(this.getIntent());
        			originalIntent.removeExtra("guiSettings");
        			
    				// Force reloadGUI and reloadAssets in the settings.
        			ParamMap overrides = ParamMap.of(Boolean.valueOf(true), "reloadGUI", Boolean.valueOf(true), "reloadAssets");
        			this.applyGuiIntent(originalIntent, true, overrides);
        			originalIntent.putExtra("forceLoad", true);
        			this.service.handleIntent(originalIntent);
        			return true;
        		}
        	}
        	else if (item == this.returnMenuItem) {
        		// Posted with the string "return" as the sender; the receiver of "flipToPage"
        		// decides what that means.
        		EventBus.post("flipToPage", "return", (ParamMap) null);
        	}
        	else if (item == this.pageMenuItem) {
    			if (this.service != null) {
    				GuiProject project = this.service.getGuiProject();
    				if (project != null) {
    					// The project's start page is the sender here, and nothing is posted while
    					// there is no service or project.
    					EventBus.post("flipToPage", project.getStartPage(), (ParamMap) null);
    				}
    			}
        	}
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		
		GuiProject project = this.getProject();
		if (project != null) {
			GuiSessionHelper session = project.getSession();
			// The session is refreshed once the options menu closes.
			if (session != null) session.refresh();
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean dispatch = false;
		// Touches go to the project's tracker only while a service and project exist; otherwise
		// normal dispatch alone decides the result.
		if (this.service != null) {
			GuiProject project = this.service.getGuiProject();
			if (project != null) {
				TouchTracker touchTracker = project.getTouchTracker();
				
				// Tell the tracker that we're sending an event.
				int action = event.getActionMasked();
				// Only ACTION_DOWN turns the dispatching flag on, but every event turns it off
				// after the activity dispatch.
				if (action == MotionEvent.ACTION_DOWN) touchTracker.setDispatching(true);
				
				// Save the coordinates and restore them.
				float x = event.getX();
				float y = event.getY();
				
				// Dispatch the event to the activity first.
				boolean handled = super.dispatchTouchEvent(event);
				
				// Tell the tracker we're done sending the event.
				touchTracker.setDispatching(false);
				
				// Restore the event coordinates.
				event.setLocation(x, y);
				// The non-short-circuit | makes sure the tracker always receives the event, even
				// when a view already handled it.
				dispatch = touchTracker.track(event) | handled;
			} else {
				dispatch = super.dispatchTouchEvent(event);
			}
		} else {
			dispatch = super.dispatchTouchEvent(event);
		}
		
		return dispatch;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GuiProject project = this.getProject();
		if (project != null) {
			GuiEventDispatcher ed = project.getEventDispatcher();
			// Keys the project's dispatcher handles are consumed on key down and tracked, so the
			// matching onKeyUp sees isTracking() as true.
			if (ed != null && ed.handlesKey(keyCode)) {
				// Notify the system to start tracking this event.
				event.startTracking();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only tracked, uncanceled key-ups reach the dispatcher. When dispatchKeyUp returns false
		// the key-up is consumed here; in every other case it goes to the superclass.
		if (event.isTracking() && !event.isCanceled()) {
			GuiProject project = this.getProject();
			if (project != null) {
				GuiEventDispatcher ed = project.getEventDispatcher();
				if (ed != null && !ed.dispatchKeyUp(event)) return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * @return the HockeyApp app id or an empty string to disable
	 */
	protected String getHockeyAppId() {
		// Returning an empty string turns off the call in onResume; subclasses override this to
		// supply an app id.
		return "";
	}
}
