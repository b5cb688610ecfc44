/*
 * Plain mutable holder for an element's frame, opacity, scale, rotations, theme and translations.
 * Element reads and writes its fields directly and synchronises on the instance around frame
 * access.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

public final class ElementState
{
	public float alpha, scale, xRotation, yRotation, zRotation;
	public ElementStyle theme;
	public int xTranslation, yTranslation;
	public final Rect frame = new Rect();

	public ElementState()
	{
		this.alpha = 1.0f;
		this.scale = 1.0f;
	}

	public ElementState(Element device)
	{
		// If the element is null, every field keeps the Java default of 0, including alpha and
		// scale.
		loadFrom(device);
	}

	public ElementState(ElementState state)
	{
		this.frame.set(state.frame);
		this.alpha = state.alpha;
		this.scale = state.scale;
		this.xRotation = state.xRotation;
		this.yRotation = state.yRotation;
		this.zRotation = state.zRotation;
		this.theme = state.theme;
		this.xTranslation = state.xTranslation;
		this.yTranslation = state.yTranslation;
	}

	/**
	 * Copies the element's frame scaled by its page, along with its other values; the translations
	 * are not copied, so they keep their current values.
	 */
	public void loadFrom(Element device)
	{
		if (device != null)
		{
			frame.set(device.getFrame());
			device.getPage().scaleRectInPlace(frame);
			this.alpha = device.getAlpha();
			this.scale = device.getScale();
			this.xRotation = device.getXRotation();
			this.yRotation = device.getYRotation();
			this.zRotation = device.getZRotation();
			this.theme = device.getTheme();
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
