package com.braririx.iviewercore;

public final class LayoutIds {
    public static final int guihud = com.braririx.droidviewer.R.layout.guihud;
    public static final int infohud = com.braririx.droidviewer.R.layout.infohud;
    public static final int main = com.braririx.droidviewer.R.layout.main;
}
