/*
 * Draws a Label's value as text, keeping the Layout from TextLayoutRenderer between draws and
 * dropping it when the value changes, the view detaches or its bounds change.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.Label;
import com.braririx.iviewercore.util.TextLayoutRenderer;

public final class TextElementView extends ModelView {

	private Layout cachedLayout;

	public TextElementView(final Context context, final Element model) {
		super(context, model);
	}

	@Override
	protected boolean onValueChanged(Object source, String value) {
		cachedLayout = null;
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cachedLayout = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Label e = (Label) model;
		// Nothing is drawn until the label is on a page and a theme is set. The previous layout
		// goes into the renderer, and the layout it returns is kept for the next draw.
		if (e != null && e.getPage() != null && displayProperties.theme != null) {
			cachedLayout = TextLayoutRenderer.drawLayout(canvas, cachedLayout, e.getValue(), getDrawFrameCopy(), displayProperties.theme, e.isWordWrap(), model);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			cachedLayout = null;
		}
	}
}
