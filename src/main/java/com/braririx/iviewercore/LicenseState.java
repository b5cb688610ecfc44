package com.braririx.iviewercore;

import com.braririx.iviewercore.display.PageFlipController;

/**
 * The edition of this build, from BuildConfig's flavour: FLAVOR_mode "full" is the registered full
 * edition; any other mode, or none readable, is a trial.
 */
public final class LicenseState {
    public static final LicenseState edition = new LicenseState(PageFlipController.getBuildConfigField("FLAVOR_mode"));

    private final boolean full;

    private LicenseState(Object mode) {
        this.full = "full".equals(mode);
    }

    public boolean isTrial() {
        return !full;
    }

    public boolean isRegistered() {
        return full;
    }
}
