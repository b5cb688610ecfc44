/*
 * Element bound to a single join number, used as a video play or stop trigger.
 */
package com.braririx.iviewercore.element;

public class VideoTrigger extends Element {

    public VideoTrigger(VideoTrigger e) {
        super(e);
    }

    @Override
    public Element copy() {
        return new VideoTrigger(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * joinNumber is set before register() is called, so the given join is already in place during
     * registration.
     */
    public VideoTrigger(GuiViewer guiViewer, int join) {
        super(guiViewer, "d");
        joinNumber = join;
        register();
    }

    @Override
    public String getTypeName() {
        return "VideoTrigger";
    }
}
