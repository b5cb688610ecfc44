/*
 * Gauge element whose orientation is fixed from the shape of its frame when it is parsed, and
 * which can be flagged as inverted. On top of the base assets, it gathers the images of two
 * numbered style variants of its theme.
 */
package com.braririx.iviewercore.element;

import java.util.Set;

import com.braririx.iviewercore.util.XmlAttributes;

import org.xml.sax.Attributes;

public class GaugeWidget extends Element {

	protected final boolean landscape;
	protected final boolean inverted;

	public GaugeWidget(GaugeWidget other) {
		super(other);
		this.landscape = other.landscape;
		this.inverted = other.inverted;
	}

	public boolean isLandscape() {
		return this.landscape;
	}

	public boolean isInverted() {
		return this.inverted;
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		super.collectAssets(images, videos, others);
		ElementStyle style = this.state.theme;
		if(style != null) {
			// The page looks up variants 0 and 1 by the theme's name. Either may be missing, hence
			// the separate null checks.
			ElementStyle variant = this.page.getElementStyle(style.getName(), 0);
			if(variant != null) {
				variant.collectImages(images);
			}

			variant = this.page.getElementStyle(style.getName(), 1);
			if(variant != null) {
				variant.collectImages(images);
			}
		}
	}

	@Override
	public Element copy() {
		return new GaugeWidget(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public GaugeWidget(Attributes attributes, GuiViewer page, boolean register) {
		super(attributes, page, "a", register);
		// Landscape only when strictly wider than tall, so a square 100 by 100 frame counts as
		// portrait.
		this.landscape = this.state.frame.width() > this.state.frame.height();
		// False when the invert attribute is absent.
		this.inverted = XmlAttributes.getBoolean(attributes, "invert", false);
	}

	@Override
	public String getTypeName() {
		return "Gauge";
	}
}
