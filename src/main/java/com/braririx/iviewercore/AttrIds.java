/*
 * Holds integer constants referenced by name; their values run consecutively upward by one from
 * the first field, so anything compared against them must use the same numbers.
 */
package com.braririx.iviewercore;

/**
 * Constants only, so the class is final and has no instance state.
 */
public final class AttrIds {
    public static final int abc_action_bar_embed_tabs = 2130968576;
    public static final int abc_allow_stacked_button_bar = 2130968577;
    public static final int abc_config_actionMenuItemAllCaps = 2130968578;
    public static final int gui_main_controlsystem = 2130968579;
    public static final int gui_url = 2130968580;
    public static final int reload_options = 2130968581;
    public static final int remember_last_gui = 2130968582;
    public static final int remote_debugging_port = 2130968583;
    public static final int reset_app = 2130968584;
    public static final int showSettingsIcon = 2130968585;
}
