/*
 * Holds six fixed integer resource ids for preference screens and headers, so other classes refer
 * to them by constant name rather than raw number.
 */
package com.braririx.iviewercore;

/**
 * Resource ids of the preference screens.
 */
public final class PrefsResourceIds {
    public static final int about_prefs_fragment = 2131755008;
    public static final int debug_prefs_fragment = 2131755009;
    public static final int gui_prefs_fragment = 2131755010;
    public static final int network_prefs_fragment = 2131755011;
    public static final int pref_headers = 2131755012;
    public static final int prefs_os2 = 2131755013;
}
