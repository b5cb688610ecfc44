/*
 * Holds one visual state of a button: an optional image, an optional text label and the style
 * applied to both. The image arrives through setProperty under the name "img". setText creates the
 * label with the join number read from the "s" attribute. setFont pushes a new style to whichever
 * of the two exists, and the owning ButtonElement calls it after storing the state.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import com.braririx.iviewercore.util.XmlAttributes;

import java.util.Set;

import org.xml.sax.Attributes;

public class ButtonState extends Component
{
	/**
	 * Join number from the "s" attribute, 0 when absent, given to each label that setText creates.
	 */
	protected final int textJoin;

	protected GuiViewer parent;
	protected ImageWidget image;
	protected ElementStyle font;
	protected Label text;

	public ElementStyle getFont()
	{
		return font;
	}

	public ImageWidget getImage()
	{
		return image;
	}

	public Label getText()
	{
		return text;
	}

	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others)
	{
		if (font != null)
		{
			font.collectImages(images);
		}

		if (image != null)
			image.collectAssets(images, videos, others);
	}

	@Override
	public void setProperty(String name, Object value)
	{
		// The end-of-parsing call, which passes this object itself, is ignored, and names other
		// than "img" are dropped.
		if (value == this)
		{
			return;
		}

		if (name.equals("img"))
			image = (ImageWidget) value;
	}

	public void setFont(ElementStyle font)
	{
		// The comparison is by reference, so passing the current style again changes nothing.
		if (font != this.font)
		{
			this.font = font;

			if (image != null)
			{
				image.setTheme(font);
			}
			if (text != null)
			{
				text.setTheme(font);
			}
		}
	}

	@Override
	public void setText(String text)
	{
		// Each call replaces the label with a new one that has an empty frame and the current
		// style; ButtonElement later sizes it to the button.
		this.text = new Label(new Rect(), textJoin, font, parent);
		this.text.setValue(text);
	}

	public ButtonState(Attributes attrs, GuiViewer parent, boolean register)
	{
		this.parent = parent;
		this.textJoin = XmlAttributes.getInt(attrs, "s", 0);
	}

	public ButtonState(ButtonState other)
	{
		this.parent = other.parent;
		if (other.image != null)
			this.image = new ImageWidget(other.image);
		if (other.text != null)
			this.text = new Label(other.text);
		// The image and label are copied, while the style reference is shared.
		if (other.font != null)
			this.font = other.font;
		this.textJoin = other.textJoin;
	}
}
