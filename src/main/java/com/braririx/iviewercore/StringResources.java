package com.braririx.iviewercore;

public final class StringResources {
    public static final int app_launch_scheme = com.braririx.droidviewer.R.string.app_launch_scheme;
    public static final int debugger_port_in_use_message = com.braririx.droidviewer.R.string.debugger_port_in_use_message;
    public static final int debugger_port_in_use_title = com.braririx.droidviewer.R.string.debugger_port_in_use_title;
    public static final int expired = com.braririx.droidviewer.R.string.expired;
    public static final int expired_title = com.braririx.droidviewer.R.string.expired_title;
    public static final int freeloader_msg = com.braririx.droidviewer.R.string.freeloader_msg;
    public static final int freeloader_title = com.braririx.droidviewer.R.string.freeloader_title;
    public static final int gui_loading_failed = com.braririx.droidviewer.R.string.gui_loading_failed;
    public static final int gui_loading_failed_title = com.braririx.droidviewer.R.string.gui_loading_failed_title;
    public static final int gui_loading_retry = com.braririx.droidviewer.R.string.gui_loading_retry;
    public static final int gui_loading_settings = com.braririx.droidviewer.R.string.gui_loading_settings;
    public static final int gui_pref_title = com.braririx.droidviewer.R.string.gui_pref_title;
    public static final int invalid_button_URL_message = com.braririx.droidviewer.R.string.invalid_button_URL_message;
    public static final int invalid_button_URL_title = com.braririx.droidviewer.R.string.invalid_button_URL_title;
    public static final int menuReload = com.braririx.droidviewer.R.string.menuReload;
    public static final int menuReturn = com.braririx.droidviewer.R.string.menuReturn;
    public static final int menuSettings = com.braririx.droidviewer.R.string.menuSettings;
    public static final int menuStartPage = com.braririx.droidviewer.R.string.menuStartPage;
    public static final int run_without_debugger = com.braririx.droidviewer.R.string.run_without_debugger;
    public static final int unregistered_device = com.braririx.droidviewer.R.string.unregistered_device;
    public static final int unregistered_device_title = com.braririx.droidviewer.R.string.unregistered_device_title;
    public static final int waiting_for_remote_debugger = com.braririx.droidviewer.R.string.waiting_for_remote_debugger;
    public static final int waiting_for_remote_debugger_title = com.braririx.droidviewer.R.string.waiting_for_remote_debugger_title;
}
