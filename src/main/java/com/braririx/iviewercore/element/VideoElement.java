/*
 * Describes a video element whose value is the stream URL, read from the url attribute together
 * with playback options, a format and optional play and stop triggers. Each trigger is a
 * VideoTrigger created for the join number given by the play or stop attribute. toJoinMap reports
 * those triggers' join names, and collectAssets adds the URL to the video set when caching is on.
 * The auth_* attributes are copied into the element's properties map.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.TextParsers;
import com.braririx.iviewercore.util.XmlAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class VideoElement extends Element {

    public enum VideoFormat {
        mjpeg, h264, mpeg4, rtsp
    };
    
    /**
     * ARGB value from the bgcolor attribute; 0 is passed as the fallback when the attribute is
     * absent.
     */
    protected final int bgColor;
    protected final VideoFormat format;
    protected VideoTrigger playTrigger;
    protected VideoTrigger stopTrigger;
    protected final boolean showControls;
    protected final boolean autoPlay;
    /**
     * True when the bgupdates attribute is false. That attribute defaults to true, so this flag is
     * false unless updates are switched off.
     */
    protected final boolean bgUpdatesDisabled;
    protected final boolean cacheEnabled;


    public int getBgColor() {
        return bgColor;
    }

    public VideoFormat getFormat() {
        return format;
    }

    public VideoTrigger getPlayTrigger() {
        return playTrigger;
    }

    public VideoTrigger getStopTrigger() {
        return stopTrigger;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isBgUpdatesDisabled() {
        return bgUpdatesDisabled;
    }

    public boolean isShowControls() {
        return showControls;
    }

    /**
     * Copies each trigger into a new VideoTrigger so the copy does not share trigger objects with
     * the original.
     */
    public VideoElement(VideoElement e) {
        super(e);
        if (e.playTrigger != null)
            playTrigger = new VideoTrigger(e.playTrigger);
        if (e.stopTrigger != null)
            stopTrigger = new VideoTrigger(e.stopTrigger);
        bgColor = e.bgColor;
        format = e.format;
        showControls = e.showControls;
        autoPlay = e.autoPlay;
        bgUpdatesDisabled = e.bgUpdatesDisabled;
        cacheEnabled = e.cacheEnabled;
    }
    

    @Override
    public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
        super.collectAssets(images, videos, others);
        // Adds the URL only when caching is enabled and the URL is non-empty; other assets come
        // from the superclass.
        if (cacheEnabled && !value.isEmpty())
            videos.add(value);
    }

    @Override
    public Element copy() {
        return new VideoElement(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public Map<String, Object> toJoinMap(Set<String> joins) {
        Map<String, Object> map = super.toJoinMap(joins);
        // A missing trigger is reported as an empty join name and adds nothing to joins.
        if (playTrigger != null) {
            final String join = playTrigger.getJoinName();
            map.put("playTriggerJoin", join);
            joins.add(join);
        } else
            map.put("playTriggerJoin", "");
        
        if (stopTrigger != null) {
            final String join = stopTrigger.getJoinName();
            map.put("stopTriggerJoin", join);
            joins.add(join);
        } else
            map.put("stopTriggerJoin", "");
        return map;
    }

    public VideoElement(Attributes attr, GuiViewer page, boolean register) {
        super(attr, page, "s", register);

        setValue(XmlAttributes.getString(attr, "url", ""));
        // -1 marks an absent trigger attribute, so no VideoTrigger is created.
        int trigger = XmlAttributes.getInt(attr, "play", -1);
        
        if (trigger != -1)
            playTrigger = new VideoTrigger(page, trigger);
        trigger = XmlAttributes.getInt(attr, "stop", -1);
        if (trigger != -1)
            stopTrigger = new VideoTrigger(page, trigger);

        showControls = XmlAttributes.getBoolean(attr, "showcontrols", false);
        autoPlay = XmlAttributes.getBoolean(attr, "autoplay", false);
        bgColor = TextParsers.parseColor(page.getContext(),
                XmlAttributes.getString(attr, "bgcolor", null), 0);
        String fmt = XmlAttributes.getString(attr, "format", "mpeg4");
        // Matched case-insensitively; an absent or unknown format becomes mpeg4.
        if (fmt.equalsIgnoreCase("mjpeg"))
            format = VideoFormat.mjpeg;
        else if (fmt.equalsIgnoreCase("h264"))
            format = VideoFormat.h264;
        else if (fmt.equalsIgnoreCase("rtsp"))
            format = VideoFormat.rtsp;
        else
            format = VideoFormat.mpeg4;
        // The attribute is inverted: bgupdates="false" sets bgUpdatesDisabled to true.
        bgUpdatesDisabled = !XmlAttributes.getBoolean(attr, "bgupdates", true);
        cacheEnabled = XmlAttributes.getBoolean(attr, "cache", false);

        // Authentication settings
        String username = XmlAttributes.getRawString(attr, "auth_user", "");
        String password = XmlAttributes.getRawString(attr, "auth_password", "");
        String realm = XmlAttributes.getRawString(attr, "auth_realm", "");
        String host = XmlAttributes.getString(attr, "auth_host", "");
        String method = XmlAttributes.getString(attr, "auth_method", "");
        String proxy = XmlAttributes.getString(attr, "auth_proxy", "");
        // A new map holding exactly these six keys replaces the properties field; the auth_user
        // attribute is stored under auth_username.
        properties = new HashMap<String, String>(6);
        properties.put("auth_username", username);
        properties.put("auth_password", password);
        properties.put("auth_realm", realm);
        properties.put("auth_host", host);
        properties.put("auth_method", method);
        properties.put("auth_proxy", proxy);
    }

    @Override
    public String getTypeName() {
        return "Video";
    }
}
