/*
 * Defines the thumb image of a slider, read from XML with an offset, a state, a zoom factor and an
 * image size. Its image name comes through setText and can be overwritten by the owning slider
 * from a base indicator. That name is reported as an image asset only when it is non-empty.
 */
package com.braririx.iviewercore.element;

import android.graphics.Point;

import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.XmlAttributes;

import java.util.Set;

import org.xml.sax.Attributes;

public class SliderIndicator extends Element {
	protected final float zoom;
	protected final int state2;
	protected final Size imageSize;
	protected final Point offset;
	protected boolean positioned;
	protected String imageName;

	public String getName() {
		return imageName;
	}

	public void updateName(String imageName) {
		this.imageName = imageName;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public boolean isPositioned() {
		return positioned;
	}

	public float getZoom() {
		return zoom;
	}

	public void copyOffset(Point p) {
		p.x = offset.x;
		p.y = offset.y;
	}

	public int getState2() {
		return state2;
	}

	public Size getImageSize() {
		return imageSize;
	}

    public SliderIndicator(Attributes a, GuiViewer gui, boolean register) {
        // The base element is always built with false for registration, whatever the register
        // argument is.
        super(a, gui, "_", false);
        String attr = a.getValue("x");
        // Only the presence of an "x" attribute marks the indicator as positioned, whatever its
        // value.
        if (attr != null) {
            this.positioned = true;
        }
        this.offset = new Point(XmlAttributes.getInt(a, "offsetX", 0), XmlAttributes
                .getInt(a, "offsetY", 0));
        this.state2 = XmlAttributes.getInt(a, "state", 0);
        // Zoom is given as a percentage, so the default of 100 becomes 1.0 and 50 becomes 0.5.
        this.zoom = XmlAttributes.getFloat(a, "zoom", 100.0f) / 100.0f;
        this.imageSize = new Size(XmlAttributes.getInt(a, "imgW", 0), XmlAttributes.getInt(a,
                "imgH", 0));
    }

	@Override
	public void setText(String text) {
		this.imageName = text;
	}

	@Override
	public String getTypeName() {
		return "SliderIndicator";
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		super.collectAssets(images, videos, others);
		if (this.imageName != null && !this.imageName.isEmpty()) {
			images.add(this.imageName);
		}
	}
}
