/*
 * Defines a text element that is built from XML attributes or from explicit bounds, join number
 * and style, and can be copied through its copy constructor. Both building constructors pass "s"
 * to the base element and turn click-through off, and only the XML path reads a word-wrap setting.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import com.braririx.iviewercore.util.TextOverflowMode;
import com.braririx.iviewercore.util.TextParsers;
import com.braririx.iviewercore.util.XmlAttributes;

import org.xml.sax.Attributes;

public class Label extends Element {
	protected final boolean wordWrap;

	@Override
	public Element copy() {
		return new Label(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	@Override
	public void setText(String text) {
		// A null text keeps the previous value instead of clearing it.
		if (text != null) {
			this.value = text;
		}
	}

	public Label(Label label) {
		super(label);
		wordWrap = label.wordWrap;
	}

	public Label(Rect bounds, int joinNumber, ElementStyle style, GuiViewer gui) {
		super("s", bounds, joinNumber, style, gui);
		wordWrap = false;
		clickThrough = false;
	}

	public Label(Attributes attrs, GuiViewer gui, boolean register) {
		super(attrs, gui, "s", register);
		// Word wrap is on only when the "wrap" attribute parses to WordWrap, and a missing
		// attribute is handed to the parser as null.
		wordWrap = TextParsers.parseOverflow(XmlAttributes.getString(attrs, "wrap", null)) == TextOverflowMode.WordWrap;
		clickThrough = false;
	}

	@Override
	public String getTypeName() {
		return "Label";
	}
}
