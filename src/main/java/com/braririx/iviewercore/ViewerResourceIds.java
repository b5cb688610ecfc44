/*
 * Holds seven fixed integer resource ids as public constants so other classes can name these
 * resources instead of writing the raw numbers.
 */
package com.braririx.iviewercore;

/**
 * Resource ids.
 */
public final class ViewerResourceIds {
    public static final int module_runtime = 2131492869;
    public static final int click = 2131492864;
    public static final int debugger = 2131492865;
    public static final int default_gui = 2131492866;
    public static final int iviewer = 2131492867;
    public static final int launchpad_public_key = 2131492868;
    public static final int scriptview = 2131492870;

}
