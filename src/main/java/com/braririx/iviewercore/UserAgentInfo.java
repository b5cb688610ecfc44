package com.braririx.iviewercore;

public final class UserAgentInfo {
    private static String userAgentFormat =
            "%s %s (Android; %s; %s; %s)";
    private static String appId = "braririx-app";

    public static final int clickSoundId = ViewerResourceIds.click;

    public static void setAppId(String val) {
        appId = val;
    }

    public static String getUserAgentFormat() {
        return userAgentFormat;
    }

    public static String getAppId() {
        return appId;
    }
}
